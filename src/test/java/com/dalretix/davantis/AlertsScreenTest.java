package com.dalretix.davantis;

import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.dalretix.davantis.classes.Alert;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The alerts screen as the alerts and filter tests open it (drawer row "Alarms" of the installer). */
public abstract class AlertsScreenTest extends StandInTest {

    ActivityController<MainActivity> controller;

    /**
     * Pausing stops the fragment's 30 s refresh timer; destroying the screen keeps a later layout
     * (whose scroll callback starts a new one) from refreshing it during the next tests.
     */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the installer's alerts row and waits for the given number of alarms. */
    GridView openAlerts(int count) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        openRow(main, 1);
        return waitForRows(main, R.id.gridview, count);
    }

    static List<Long> ids(GridView grid) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(((Alert) grid.getAdapter().getItem(i)).getId());
        return ids;
    }

    static Map<String, String> lastQuery() {
        Map<String, String> q = new HashMap<>();
        for (String kv : backend().lastAlarmsQuery().split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return q;
    }
}
