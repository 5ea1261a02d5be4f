package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.InOutPut;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The inputs and outputs lists of the drawer: rows, icons, confirm-and-toggle, the 5 s poll. */
public class InOutPutTest extends StandInTest {

    private ListView list;
    private MainActivity main;

    /** Opens drawer row 3 (Inputs) or 4 (Outputs) of the installer, whose site 12 has 4 of each. */
    private void openList(int drawerRow) {
        signIn("installer@example.com", "secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openRow(main, drawerRow);
        list = waitForRows(main, R.id.lv_list, 4);
    }

    /**
     * Rows are rebuilt through the adapter on each call, so they show its current data.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_title)).getText().toString();
    }

    private boolean shown(int position) {
        return ((ToggleButton) row(position).findViewById(R.id.tb_option)).isChecked();
    }

    /** Taps the row and answers Yes; returns the confirm dialog's title. */
    private String confirmTap(int position) {
        shadowOf(list).performItemClick(position);
        // The dialog's title asks to activate or deactivate, depending on the row's current state;
        // Yes sends the change.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(dialog).getTitle().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return question;
    }

    @Test
    public void outputsShowAliasesAndIconsAndATapTogglesTheRelay() {
        openList(4);
        // Titles are "<id> - <alias>", with the no_alias text for relay 3, which has none.
        String[] titles = {"1 - light", "2 - sound", "3 - " + string(R.string.no_alias), "4 - other"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], title(i));
            assertEquals(View.VISIBLE, row(i).findViewById(R.id.iv_option).getVisibility());
            // Position i is relay id i + 1.
            assertEquals(backend().relayStatus("12", i + 1), shown(i));
        }

        boolean before = backend().relayStatus("12", 2);
        assertEquals(string(before ? R.string.output_deactivate : R.string.output_activate), confirmTap(1));
        waitFor("the relay flip", () -> shown(1) != before);
        assertEquals(!before, backend().relayStatus("12", 2));
    }

    @Test
    public void inputsShowTheirRowsTogglesAndThePollPicksUpChanges() {
        openList(3);
        for (int i = 0; i < 4; i++) {
            // Inputs carry the input_list text in place of an alias, and no icon.
            assertEquals((i + 1) + " - " + string(R.string.input_list), title(i));
            assertEquals(View.GONE, row(i).findViewById(R.id.iv_option).getVisibility());
            assertEquals(backend().inputStatus("12", i + 1), shown(i));
        }

        boolean door = backend().inputStatus("12", 3);
        assertEquals(string(door ? R.string.input_deactivate : R.string.input_activate), confirmTap(2));
        waitFor("the input flip", () -> shown(2) != door);
        assertEquals(!door, backend().inputStatus("12", 3));

        // Two rounds show the poll repeats rather than firing once.
        for (int poll = 0; poll < 2; poll++) {   // the poll repeats: each change on the backend shows up
            boolean other = !backend().inputStatus("12", 4);
            backend().setInputStatus("12", 4, other);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor("the poll", () -> shown(3) == other);
        }
    }

    @Test
    public void leavingTheListStopsItsPoll() {
        openList(3);
        // Row 0 replaces the list, which must end its poll.
        openRow(main, 0);
        boolean other = !backend().inputStatus("12", 4);
        backend().setInputStatus("12", 4, other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 1.5 s of real time, enough for a poll's answer to arrive had a request been sent.
        long end = System.currentTimeMillis() + 1500;
        waitFor("the time a poll takes", () -> System.currentTimeMillis() > end);
        // The stored type-0 record with id 4 for site 12 must still hold the old status.
        assertEquals(!other, InOutPut.find(InOutPut.class, "siteId = ? and type=0", "12").stream()
                .filter(input -> input.getId_inout() == 4).findFirst().get().getStatus());
    }
}
