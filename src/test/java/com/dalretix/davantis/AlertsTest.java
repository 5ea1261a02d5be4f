package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.dalretix.davantis.classes.Alert;
import com.dalretix.davantis.fragments.AlertsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The alerts grid (drawer row "Alarms"): pages, new vs seen colour, filters, tap to detail. */
public class AlertsTest extends AlertsScreenTest {

    /**
     * Builds a fresh row view for the position and reads the solid background of its read marker,
     * which is orange0 for a new alarm and grey1 for a seen one.
     */
    private static int colour(GridView grid, int position) {
        return ((ColorDrawable) grid.getAdapter().getView(position, null, grid).findViewById(R.id.read).getBackground()).getColor();
    }

    /** The user drags the grid to its end and it comes to rest; waits for the page it asks for, if any. */
    private void scrollToEnd(GridView grid) {
        // Selecting the last row and idling the main looper lays the grid out at its end before
        // the listener decides whether to load more.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // setSelection reports no drag, so the listener kept in the grid's mOnScrollListener field
        // is called directly with SCROLL_STATE_IDLE, as the end of a real drag would report it.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(grid, "mOnScrollListener")
                .onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        View loading = controller.get().findViewById(R.id.rl_loading);
        waitFor("the page", () -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void aReloadThatFailsLeavesNoStaleRowsInTheGrid() {
        signIn("installer@example.com", "secret1");
        GridView grid = openAlerts(20);
        AlertsFragment alerts = (AlertsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);

        offline(() -> {
            // Request code 100 with RESULT_OK is what the fragment gets back from the filters, and
            // it reloads the list while the network is off.
            alerts.onActivityResult(100, Activity.RESULT_OK, null);   // back from the filters
            waitFor("the failed reload", () -> string(R.string.err_alarm_list).equals(latestToast()));
        });
        // The 20 rows shown before the failed reload must be gone.
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void pagesColoursNewAlarmsRemembersTheSeenOnesAndOpensTheDetail() {
        signIn("installer@example.com", "secret1");
        // Alarms above 1030 count as new for site 12; alarm 1044 is also stored as read, which
        // sets its detail's done flag below.
        prefs().edit().putLong("max_id_alarm_for_site12", 1030).commit();
        Alert seen = new Alert();
        seen.setAlert_id(1044L);
        seen.setSite_id(12);
        seen.setRead(true);
        seen.save();

        GridView grid = openAlerts(20);
        // The first page holds 20 alarms, newest first, from 1045 down to 1026.
        assertEquals(1045L, (long) ids(grid).get(0));
        assertEquals(1026L, (long) ids(grid).get(19));
        assertEquals("20", lastQuery().get("limit"));
        assertFalse(lastQuery().containsKey("max_id"));
        int orange = app().getResources().getColor(R.color.orange0), grey = app().getResources().getColor(R.color.grey1);
        // Position 14 is alarm 1045 - 14 = 1031, the first one above the mark.
        assertEquals(orange, colour(grid, 14));   // 1031: newer than the last seen 1030
        assertEquals(grey, colour(grid, 15));     // 1030

        scrollToEnd(grid);
        assertEquals(40, grid.getAdapter().getCount());
        // The second page is asked from the oldest shown id, 1026, and ends at 1006.
        assertEquals("1026", lastQuery().get("max_id"));
        assertEquals(1006L, (long) ids(grid).get(39));
        // Once the list has been shown, its newest alarm counts as seen, for this site.
        assertEquals(1045L, prefs().getLong("max_id_alarm_for_site12", 0));
        assertEquals(grey, colour(grid, 0));

        // Position 1 is alarm 1044, stored as read above, so it opens with done true.
        shadowOf(grid).performItemClick(1);
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AlertDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1044L, detail.getLongExtra("alert_id", 0));
        assertEquals("12", detail.getStringExtra("site_id"));
        assertTrue(detail.getBooleanExtra("done", false));
        shadowOf(grid).performItemClick(2);
        detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(1043L, detail.getLongExtra("alert_id", 0));
        assertFalse(detail.getBooleanExtra("done", true));
    }

    @Test
    public void pagingGoesOnAfterARefreshAndLeavingStopsTheRefreshes() throws InterruptedException {
        signIn("installer@example.com", "secret1");
        // Wall-clock start, so the wait below reaches 33 s after opening, past the 30 s refresh
        // period.
        long opened = System.currentTimeMillis();
        GridView grid = openAlerts(20);
        scrollToEnd(grid);
        scrollToEnd(grid);
        // Two pages of 20 and a last one of 5.
        assertEquals(45, grid.getAdapter().getCount());
        scrollToEnd(grid);   // an empty page: paging stops
        assertEquals("1001", lastQuery().get("max_id"));

        // The user leaves the app: the grid is not refreshed, not even once it has been open for 30 s.
        controller.pause();
        // Each round advances both the looper's clock and real time, so a refresh would have fired
        // by now on either clock.
        while (System.currentTimeMillis() < opened + 33000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(45, grid.getAdapter().getCount());

        // Back in the app, the grid is refreshed from its first page, and paging goes on from there.
        controller.resume();
        // The first 20 rows come back, and the next page is asked from 1026 again, so the paging
        // position was reset with the rows.
        waitForRows(controller.get(), R.id.gridview, 20);
        scrollToEnd(grid);
        assertEquals(40, grid.getAdapter().getCount());
        assertEquals("1026", lastQuery().get("max_id"));
    }

    @Test
    public void storedFiltersReachTheRequest() {
        signIn("installer@example.com", "secret1");
        prefs().edit().putBoolean("filter_cra", true).putString("filter_cameras", "[1, 3]")
                .putString("filter_event_types", "[1, 18]").putString("filter_date", "2026-11-20T23:59:59Z").commit();

        GridView grid = openAlerts(2);
        // cra becomes "sent", and the bracketed lists become ids joined by commas without spaces;
        // only alarms 1018 and 1008 match.
        assertEquals(List.of(1018L, 1008L), ids(grid));
        Map<String, String> q = lastQuery();
        assertEquals("sent", q.get("cra"));
        assertEquals("1,3", q.get("camera_id"));
        assertEquals("1,18", q.get("event_id"));
        assertEquals("2026-11-20T23:59:59Z", q.get("max_date"));
    }

    @Test
    public void aListTheServerRefusesShowsErrAlarmList() {
        signIn("installer@example.com", "secret1");
        // The server refuses site 99, so openAlerts would wait for rows that never come; the row
        // is opened directly and only the toast is awaited.
        prefs().edit().putString("site_id", "99").commit();   // a site no longer on the account
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        openRow(controller.get(), 1);
        waitFor("the refusal", () -> string(R.string.err_alarm_list).equals(latestToast()));
    }
}
