/*
 * Robolectric tests of AlertDetailActivity against the base test class's backend. Each test opens
 * the detail for one alarm id of site 12, uses waitFor on the background loads, then checks the
 * shown texts, the relay rows, which alerts were saved as read, and what a tap on the video area
 * does. Helpers read a TextView's text and list the alert_id of every saved Alert row.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.Alert;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.TimeZone;

/** The alert detail screen: the alert, its camera and site, its relays, the read mark and the video button. */
public class AlertDetailTest extends StandInTest {

    /**
     * done adds the extra marking an alert already read in the list; the started-activity queue is
     * cleared first, so getNextStartedActivity later sees only launches from this screen.
     */
    private static AlertDetailActivity open(long alertId, boolean done) {
        Intent intent = new Intent(app(), AlertDetailActivity.class).putExtra("alert_id", alertId).putExtra("site_id", "12");
        if (done) intent.putExtra("done", true);
        shadowOf(app()).clearNextStartedActivities();
        return Robolectric.buildActivity(AlertDetailActivity.class, intent).setup().get();
    }

    private static String text(AlertDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static List<Long> readIds() {
        return Alert.listAll(Alert.class).stream().map(Alert::getAlert_id).toList();
    }

    @Test
    public void showsTheAlertInTheDeviceZoneWithItsCameraRelaysAndPlaysItsVideo() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9, so 16:35 UTC on 25 November shows as 01:35 on the 26th; the finally
        // block restores the default zone so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            signIn("installer@example.com", "secret1");
            // The video URL gets its api_key query only when a remote token is stored, so one is
            // set before opening.
            prefs().edit().putString("remote_token", "site12-stream-7f3a").commit();

            // 1036: camera sabotage on camera 1 (Main gate: relays 1 light and 3 Gate opener), 2026-11-25T16:35:00Z.
            AlertDetailActivity detail = open(1036, false);
            LinearLayout outputs = detail.findViewById(R.id.ll_outputs);
            // Relays load in the background; waiting until both rows exist lets the checks below
            // run against the filled screen.
            waitFor("the camera's relays", () -> outputs.getChildCount() == 2);
            assertEquals("Camera sabotage", text(detail, R.id.tv_title));
            assertEquals("26/11/2026", text(detail, R.id.tv_date));
            assertEquals("01:35:00", text(detail, R.id.tv_hour));
            assertEquals("Main gate", text(detail, R.id.tv_camera_name));
            assertEquals("Warehouse North", text(detail, R.id.tv_site_name));
            long[] relays = {1, 3};
            String[] aliases = {"light", "Gate opener"};
            for (int i = 0; i < 2; i++) {
                assertEquals(aliases[i], ((TextView) outputs.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
                // Each toggle must match the relay's current state on the backend rather than a
                // fixed value.
                assertEquals(backend().relayStatus("12", relays[i]), ((ToggleButton) outputs.getChildAt(i).findViewById(R.id.tb_option)).isChecked());
            }
            // Opening an alert without done saves exactly one Alert row, the read mark for its id.
            assertEquals(List.of(1036L), readIds());

            detail.findViewById(R.id.rl_video).performClick();
            Intent viewer = shadowOf(detail).getNextStartedActivity();
            assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // Expected URL: the API root, the video path, then the api_key query with Bearer and
            // the token separated by an encoded space.
            assertEquals(System.getProperty("davantis.base_url") + "api/media/alarms/1036/video.mp4?api_key=Bearer%20site12-stream-7f3a",
                    viewer.getStringExtra("url"));
            assertEquals(1, viewer.getIntExtra("type", 0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSystemAlarmShowsNoRelaysAndNoError() {
        signIn("installer@example.com", "secret1");

        // 1005: a system alarm (camera 0), whose camera has no relays.
        AlertDetailActivity detail = open(1005, false);
        // Waits for either outcome, the camera's relay list arriving (even empty) or the error
        // toast, so the next line can tell which one happened.
        waitFor("the camera's relays", () -> detail.camera_object != null && detail.camera_object.getReles() != null
                || string(R.string.err_camera_output_list).equals(latestToast()));
        assertNotEquals(string(R.string.err_camera_output_list), latestToast());
        assertEquals(0, ((LinearLayout) detail.findViewById(R.id.ll_outputs)).getChildCount());
    }

    @Test
    public void doneAlertsStayUnsavedAndWmvOrMissingVideosAreNotPlayed() {
        signIn("installer@example.com", "secret1");

        // 1021 has its video as .wmv; the list said it was already read.
        AlertDetailActivity detail = open(1021, true);
        waitFor("the alert", () -> !text(detail, R.id.tv_camera_name).isEmpty());
        detail.findViewById(R.id.rl_video).performClick();
        assertEquals(string(R.string.wrong_video_format), latestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
        // With done set, opening the alert saves no read mark.
        assertTrue(readIds().isEmpty());

        // 1045 has no video.
        AlertDetailActivity noVideo = open(1045, false);
        waitFor("the alert", () -> !text(noVideo, R.id.tv_camera_name).isEmpty());
        noVideo.findViewById(R.id.rl_video).performClick();
        assertEquals(string(R.string.no_video), latestToast());
        assertNull(shadowOf(noVideo).getNextStartedActivity());

        // An id the backend does not know ends in the err_alert_info toast.
        open(9999, false);
        waitFor("the refusal", () -> string(R.string.err_alert_info).equals(latestToast()));
    }
}
