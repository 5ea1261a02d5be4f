package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.GetCameraRelays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The camera detail screen; its active toggle and relay rows change the camera on the backend. */
public class CameraDetailTest extends StandInTest {

    /**
     * Set by openLoadingBay and read by the helpers below.
     */
    private CameraDetailActivity detail;
    private LinearLayout outputs;

    /** Camera 3 (Loading bay) of site 12, whose relays are 3 (Gate opener) and 4 (other). */
    private void openLoadingBay() {
        signIn("installer@example.com", "secret1");
        Intent intent = new Intent(app(), CameraDetailActivity.class).putExtra("camera_id", 3L).putExtra("site_id", "12");
        // The camera id goes as a long extra and the site id as a String; the wait needs both
        // relay rows and a hidden overlay, that is, a finished load.
        detail = Robolectric.buildActivity(CameraDetailActivity.class, intent).setup().get();
        outputs = (LinearLayout) detail.findViewById(R.id.ll_outputs);
        waitFor("the camera's relays", () -> outputs.getChildCount() == 2
                && detail.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
    }

    private boolean activeShown() {
        return ((ToggleButton) detail.findViewById(R.id.tb_active)).isChecked();
    }

    private boolean relayShown(int row) {
        return ((ToggleButton) outputs.getChildAt(row).findViewById(R.id.tb_option)).isChecked();
    }

    @Test
    public void showsTheCameraAndItsRelaysAndTogglesThemOnTheBackend() {
        openLoadingBay();
        // Expected states are read from the backend instead of being fixed, so the test holds
        // whatever state earlier tests left.
        boolean active = backend().cameraActive("12", 3);
        assertEquals(active, activeShown());
        assertEquals("Gate opener", ((TextView) outputs.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("other", ((TextView) outputs.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        boolean relay4 = backend().relayStatus("12", 4);
        assertEquals(backend().relayStatus("12", 3), relayShown(0));
        assertEquals(relay4, relayShown(1));

        // The captured state is compared after the tap, so the flip is checked both on screen and
        // on the backend.
        detail.findViewById(R.id.rl_active).performClick();
        waitFor("the camera flip", () -> activeShown() != active);
        assertEquals(!active, backend().cameraActive("12", 3));

        outputs.getChildAt(1).performClick();
        waitFor("the relay flip", () -> relayShown(1) != relay4);
        assertEquals(!relay4, backend().relayStatus("12", 4));
    }

    @Test
    public void aCameraThatFailsToLoadUnblocksTheScreenAndItsRowsStillAnswer() {
        signIn("installer@example.com", "secret1");
        Intent intent = new Intent(app(), CameraDetailActivity.class).putExtra("camera_id", 99L).putExtra("site_id", "12");
        detail = Robolectric.buildActivity(CameraDetailActivity.class, intent).setup().get();
        waitFor("the refusal", () -> string(R.string.err_cameras_info).equals(latestToast()));
        assertEquals(View.GONE, detail.findViewById(R.id.rl_loading).getVisibility());

        // After the failed load a tap on the active row must not bring the overlay back.
        detail.findViewById(R.id.rl_active).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.rl_loading).getVisibility());
        detail.findViewById(R.id.rl_live_camera).performClick();
        waitFor("no stream", () -> string(R.string.no_stream).equals(latestToast()));
    }

    @Test
    public void aRelayListThatFailsToLoadReportsItsFailure() {
        signIn("installer@example.com", "secret1");
        boolean[] failed = {false};
        // Constructing the subclass starts the request for camera 99; the one-element array lets
        // the callback record the failure for the wait.
        new GetCameraRelays(app(), 99) {
            @Override
            public void SuccessAction() {
            }

            @Override
            public void FailAction() {
                failed[0] = true;
            }
        };
        waitFor("the failure", () -> failed[0]);
        // The toast comes from the request itself, besides its call to FailAction.
        assertEquals(string(R.string.err_camera_output_list), latestToast());
    }

    @Test
    public void refusedChangesLeaveTheTogglesAndSayWhy() {
        openLoadingBay();
        boolean active = activeShown();
        boolean relay3 = relayShown(0);
        // Switching the stored site to 99 after the load makes both change requests refused.
        prefs().edit().putString("site_id", "99").commit();

        detail.findViewById(R.id.rl_active).performClick();
        waitFor("the refusal", () -> string(R.string.err_camera_status_change).equals(latestToast()));
        assertEquals(active, activeShown());
        assertEquals(active, backend().cameraActive("12", 3));

        outputs.getChildAt(0).performClick();
        waitFor("the refusal", () -> string(R.string.err_camera_output_change).equals(latestToast()));
        assertEquals(relay3, relayShown(0));
        assertEquals(relay3, backend().relayStatus("12", 3));
        // Not VISIBLE allows either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, detail.findViewById(R.id.rl_loading).getVisibility());
    }
}
