/*
 * Robolectric tests of AlertFilterActivity and of MainActivity's alert list reacting to it. The
 * filter screen gets the current filters as JSON-array extras and lists event types and cameras as
 * toggle rows. On Back it writes the chosen sets, the CRA flag and an end-of-day UTC date to
 * preferences and returns RESULT_OK; the first test feeds that result back to MainActivity and
 * checks the new list request. Tests that depend on dates pin the default zone and restore it in
 * finally.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The alert filters screen, what it stores on Back and the alerts list reloading with it. */
public class AlertFilterTest extends AlertsScreenTest {

    /** Starts the filter screen with the request and waits for its event types (101 left out) and cameras. */
    private static AlertFilterActivity openFilter(Intent request) {
        AlertFilterActivity filter = Robolectric.buildActivity(AlertFilterActivity.class, request).setup().get();
        // Both lists load in the background; these row counts show both have arrived.
        waitFor("the types and cameras", () -> rows(filter, R.id.ll_event_types).getChildCount() == 8
                && rows(filter, R.id.ll_cameras).getChildCount() == 4);
        return filter;
    }

    private static LinearLayout rows(Activity filter, int id) {
        return filter.findViewById(id);
    }

    private static void toggle(Activity filter, int list, int... rows) {
        // Each click on a row flips its toggle.
        for (int row : rows) rows(filter, list).getChildAt(row).performClick();
    }

    private static boolean checked(Activity filter, int list, int row) {
        return ((ToggleButton) rows(filter, list).getChildAt(row).findViewById(R.id.tb_option)).isChecked();
    }

    private static AlertFilterActivity openFilter(String types, String cameras) {
        return openFilter(new Intent(app(), AlertFilterActivity.class).putExtra("event_types", types).putExtra("cameras", cameras));
    }

    @Test
    public void chosenFiltersAreStoredOnBackAndTheAlertsReloadWithThem() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            signIn("installer@example.com", "secret1");
            // Seeds the stored type filter that MainActivity hands to the filter screen in its
            // request.
            prefs().edit().putString("filter_event_types", "[1, 2, 3, 7, 10, 11, 18]").commit();
            openAlerts(20);
            MainActivity main = controller.get();

            shadowOf(main).clickMenuItem(R.id.action_alert_filter);
            // MainActivity starts the filter for a result; the same intent is reused to build the
            // screen and later to deliver its result.
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(AlertFilterActivity.class.getName(), request.intent.getComponent().getClassName());
            AlertFilterActivity filter = openFilter(request.intent);
            // Types listed in order 1, 2, 3, 7, 10, 11, 18, 102: the stored ones start checked.
            assertTrue(checked(filter, R.id.ll_event_types, 6));
            assertFalse(checked(filter, R.id.ll_event_types, 7));
            assertTrue(checked(filter, R.id.ll_cameras, 3));

            // Unchecking types 1, 2, 3, 7 and 10 leaves 11 and 18; with no stored camera filter
            // every camera starts checked, so unchecking rows 1 and 3 leaves cameras 1 and 3.
            toggle(filter, R.id.ll_event_types, 0, 1, 2, 3, 4);
            toggle(filter, R.id.ll_cameras, 1, 3);
            // Turns on the CRA option, stored as filter_cra and sent as cra=sent.
            filter.findViewById(R.id.rl_cra_sent).performClick();
            filter.findViewById(R.id.rl_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months are zero-based, so 10 is November.
            picker.updateDate(2026, 10, 20);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the queued main-thread work so the chosen date reaches the label.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("20/11/2026", ((TextView) filter.findViewById(R.id.tv_selected_date)).getText().toString());
            filter.onBackPressed();

            assertTrue(filter.isFinishing());
            assertEquals("[11, 18]", prefs().getString("filter_event_types", ""));
            assertEquals("[1, 3]", prefs().getString("filter_cameras", ""));
            assertTrue(prefs().getBoolean("filter_cra", false));
            // The end of 20 November in Madrid (UTC+1).
            assertEquals("2026-11-20T22:59:59Z", prefs().getString("filter_date", ""));
            assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

            // Delivers the filter's result intent to MainActivity, which reloads the list with the
            // new filters.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
            // Only alert 1018 passes all the filters; the request carries the sets as comma lists
            // without brackets or spaces.
            assertEquals(List.of(1018L), ids(waitForRows(main, R.id.gridview, 1)));
            Map<String, String> q = lastQuery();
            assertEquals("11,18", q.get("event_id"));
            assertEquals("1,3", q.get("camera_id"));
            assertEquals("sent", q.get("cra"));
            assertEquals("2026-11-20T22:59:59Z", q.get("max_date"));
            assertFalse(q.containsKey("max_id"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noTypeStores80000AndVideoSignalTypesAddTheSystemCamera() {
        signIn("installer@example.com", "secret1");

        AlertFilterActivity filter = openFilter("[]", "[]");
        // An empty types extra starts with every type checked, so toggling all eight rows unchecks
        // them; an empty choice is stored as the single id 80000 rather than as an empty list.
        toggle(filter, R.id.ll_event_types, 0, 1, 2, 3, 4, 5, 6, 7);
        filter.onBackPressed();
        assertEquals("[80000]", prefs().getString("filter_event_types", ""));
        // Untouched cameras from an empty extra come back as every camera id, 1 to 4.
        assertEquals("[1, 2, 3, 4]", prefs().getString("filter_cameras", ""));

        // 102 (video signal recovered) comes from the system, camera 0.
        filter = openFilter("[102]", "[2]");
        filter.onBackPressed();
        assertEquals("[102]", prefs().getString("filter_event_types", ""));
        // Choosing type 102 adds camera 0 to the stored cameras although no camera row has that
        // id: [2] becomes [0, 2].
        assertEquals("[0, 2]", prefs().getString("filter_cameras", ""));

        filter = openFilter("[102]", "[]");
        toggle(filter, R.id.ll_cameras, 0, 1, 2, 3);
        filter.onBackPressed();
        // Even with every camera row unchecked, type 102 keeps camera 0.
        assertEquals("[0]", prefs().getString("filter_cameras", ""));
    }

    @Test
    public void aStoredDateShowsItsDayBehindUtcAndLeavingBeforeTheListsLoadKeepsTheFilters() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            signIn("installer@example.com", "secret1");
            prefs().edit().putString("site_id", "99").commit();   // gone from the backend: both lists fail
            // The end of 5 March in New York (UTC-5).
            AlertFilterActivity filter = Robolectric.buildActivity(AlertFilterActivity.class, new Intent(app(), AlertFilterActivity.class)
                    .putExtra("event_types", "[1, 2]").putExtra("cameras", "[3]").putExtra("date", "2026-03-06T04:59:59Z")).setup().get();
            // The label shows the local day of the stored instant: 04:59:59 UTC on 6 March is
            // 23:59:59 on 5 March in New York.
            assertEquals("05/03/2026", ((TextView) filter.findViewById(R.id.tv_selected_date)).getText().toString());
            // Both lists fail for the unknown site, one toast each; the filters passed in must
            // survive Back unchanged although no rows were built.
            waitFor("both refusals", () -> ShadowToast.shownToastCount() == 2);
            filter.onBackPressed();
            assertEquals("[1, 2]", prefs().getString("filter_event_types", ""));
            assertEquals("[3]", prefs().getString("filter_cameras", ""));
            assertEquals("2026-03-06T04:59:59Z", prefs().getString("filter_date", ""));

            // With no extras and no rows, Back stores an empty list for both filters.
            Robolectric.buildActivity(AlertFilterActivity.class).setup().get().onBackPressed();
            assertEquals("[]", prefs().getString("filter_event_types", ""));
            assertEquals("[]", prefs().getString("filter_cameras", ""));
            // This second screen's two failed loads bring the toast count from 2 to 4.
            waitFor("both refusals", () -> ShadowToast.shownToastCount() == 4);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
