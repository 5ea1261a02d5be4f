/*
 * Opens the cameras grid, drawer row 2, of the installer's site 12. The test checks the four
 * aliases, and that play opens MjpegViewActivity with a stream URL keyed by the stored
 * remote_token. It also checks that an inactive camera only gets a no-stream toast, and that a tap
 * opens CameraDetailActivity, whose live button builds the same kind of URL.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalretix.davantis.mjpeg.MjpegViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The cameras grid of the drawer; play opens the keyed live stream, a tap opens the camera's detail and its live button. */
public class CamerasTest extends StandInTest {

    private MainActivity main;
    private GridView grid;

    private void openCameras() {
        signIn("installer@example.com", "secret1");
        // Drops activities started before, so the getNextStartedActivity calls below see only the
        // ones this grid starts.
        shadowOf(app()).clearNextStartedActivities();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openRow(main, 2);
        grid = waitForRows(main, R.id.gridview, 4);
    }

    private View row(int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void gridListsTheSiteCamerasAndPlayOpensTheKeyedStream() {
        openCameras();
        String[] aliases = {"Main gate", "Parking", "Loading bay", "Back fence"};
        for (int i = 0; i < aliases.length; i++) {
            assertEquals(aliases[i], ((TextView) row(i).findViewById(R.id.tv_alias)).getText().toString());
        }
        // The token stored while the grid loads is the one the play URL carries.
        assertEquals("site12-stream-7f3a", prefs().getString("remote_token", ""));

        row(0).findViewById(R.id.btn_camera_play).performClick();
        waitFor("the live view", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(MjpegViewActivity.class.getName(), live.getComponent().getClassName());
        // The davantis.base_url property, then stream/<site>/<camera>, with the token sent as
        // "Bearer <token>" and its space encoded as %20; row 0 is camera 1.
        assertEquals(System.getProperty("davantis.base_url") + "stream/12/1?api_key=Bearer%20site12-stream-7f3a",
                live.getStringExtra("url"));
    }

    @Test
    public void inactiveCameraHasNoStreamAndATapOpensTheDetailWithItsLiveView() {
        openCameras();
        row(3).findViewById(R.id.btn_camera_play).performClick();
        assertEquals(string(R.string.no_stream), latestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Row 1 is camera 2, passed on as a long extra.
        grid.performItemClick(row(1), 1, grid.getAdapter().getItemId(1));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2L, detail.getExtras().get("camera_id"));
        assertEquals("12", detail.getStringExtra("site_id"));

        // The live button of the detail screen that the grid opened
        CameraDetailActivity parking = Robolectric.buildActivity(CameraDetailActivity.class, detail).setup().get();
        // Parking has one relay row, so a single row means the detail has loaded.
        waitFor("the camera", () -> ((LinearLayout) parking.findViewById(R.id.ll_outputs)).getChildCount() == 1);
        parking.findViewById(R.id.rl_live_camera).performClick();
        waitFor("the live view", () -> shadowOf(parking).peekNextStartedActivity() != null);
        assertEquals(System.getProperty("davantis.base_url") + "stream/12/2?api_key=Bearer%20site12-stream-7f3a",
                shadowOf(parking).getNextStartedActivity().getStringExtra("url"));
    }
}
