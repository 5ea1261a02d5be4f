/*
 * Opens the Settings row of MainActivity's drawer and exercises the push toggle and the logout
 * button against the test backend. openSettings can store a firebase token first, so MainActivity
 * registers it and writes the push_id that the toggle later updates. confirm presses OK on the
 * latest dialog and idles the main looper, and logOut confirms the logout dialog and returns the
 * activity it starts. Push state is checked in three places at once: the toggle, the per-user flag
 * read through DavantisApplication, and the backend's record for push_id.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.Alert;
import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.fragments.SettingsFragment;
import com.dalretix.davantis.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The settings screen (greeting, push toggle through UpdatePushToken, logout). */
public class SettingsTest extends StandInTest {

    private DavantisApplication davantis() {
        return (DavantisApplication) app();
    }

    /** Opens the main screen (registering firebaseToken when given) and its last drawer row, Settings. */
    private MainActivity openSettings(String firebaseToken) {
        if (firebaseToken != null) {
            prefs().edit().putString("firebase_push_token", firebaseToken).commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (firebaseToken != null) {
            // Waiting for push_id keeps the later toggle clicks from racing the registration.
            waitFor("the push registration", () -> prefs().contains("push_id"));
        }
        ListView rows = (ListView) main.findViewById(R.id.navdrawerlist);
        // Settings is the last row, and the row count differs by account, so its position comes
        // from the adapter count.
        shadowOf(rows).performItemClick(rows.getAdapter().getCount() - 1);
        // tv_name exists only once the settings fragment is shown.
        waitFor("the settings screen", () -> main.findViewById(R.id.tv_name) != null);
        return main;
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the caller checks any
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String dialogTitle(AlertDialog dialog) {
        // The dialogs use a custom title view, so the title text is read from that view.
        return ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString();
    }

    @Test
    public void greetsTheUserAndTogglesPushOnTheBackend() {
        signIn("viewer@example.com", "secret2");
        MainActivity main = openSettings("settings-toggle-token");
        int pushId = prefs().getInt("push_id", -1);
        assertEquals(string(R.string.hello) + " viewer@example.com", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.s_notifications);
        assertFalse(toggle.isChecked());
        assertFalse(backend().pushTokenEnabled(pushId));

        // Turning it on asks first; OK sends the update.
        toggle.performClick();
        AlertDialog warning = confirm();
        assertEquals(string(R.string.notifications_warning), dialogTitle(warning));
        waitFor("push turned on", () -> backend().pushTokenEnabled(pushId) && davantis().getPushEnabledForCurrentUser(prefs()));
        assertTrue(toggle.isChecked());
        assertTrue(prefs().getBoolean("push_enabled_viewer@example.com", false));

        // Turning it off sends the update at once.
        toggle.performClick();
        waitFor("push turned off", () -> !backend().pushTokenEnabled(pushId) && !davantis().getPushEnabledForCurrentUser(prefs()));
        assertFalse(toggle.isChecked());
        // It is still the same dialog object, so turning push off opened no new warning.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutARegistrationTheToggleShowsTheError() {
        signIn("viewer@example.com", "secret2");
        MainActivity main = openSettings(null);
        // No firebase token means no push_id, so the change fails: an error toast appears, the
        // flag stays off and no backend token is added.
        int tokens = backend().pushTokenCount();

        main.findViewById(R.id.s_notifications).performClick();
        confirm();
        assertEquals(string(R.string.err_change_push), latestToast());
        assertFalse(davantis().getPushEnabledForCurrentUser(prefs()));
        assertEquals(tokens, backend().pushTokenCount());
    }

    @Test
    public void dismissingTheWarningOrALostConnectionLeavesTheToggleAsStored() {
        signIn("viewer@example.com", "secret2");
        MainActivity main = openSettings("settings-cancel-token");
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.s_notifications);

        toggle.performClick();
        // Cancelling the warning instead of pressing OK must send nothing and leave the toggle
        // off.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());

        // With the connection cut, a confirmed change fails, and both the toggle and the stored
        // flag stay off.
        offline(() -> {
            toggle.performClick();
            confirm();
            waitFor("the error", () -> string(R.string.err_change_push).equals(latestToast()));
        });
        assertFalse(toggle.isChecked());
        assertFalse(davantis().getPushEnabledForCurrentUser(prefs()));
    }

    @Test
    public void answersArrivingAfterLeavingTheScreenAreStillStored() {
        signIn("viewer@example.com", "secret2");
        MainActivity main = openSettings("settings-leave-token");
        // Starts with push on, so the click below turns it off, which is the branch that sends
        // without a dialog.
        davantis().setPushEnabledForCurrentUser(true, prefs());
        FragmentManager fragments = main.getSupportFragmentManager();
        SettingsFragment settings = new SettingsFragment();
        fragments.beginTransaction().replace(R.id.content_frame, settings).commitNow();   // asks for the user

        settings.getView().findViewById(R.id.s_notifications).performClick();   // off: sent at once
        // The fragment is removed before the answer arrives, and the flag must still be written.
        fragments.beginTransaction().remove(settings).commitNow();
        waitFor("push turned off", () -> !davantis().getPushEnabledForCurrentUser(prefs()));
    }

    /** Logs out through the button and its dialog; returns the screen it opened. */
    private Intent logOut(MainActivity main) {
        // Clears earlier starts, such as the one from sign-in, so the next started activity is the
        // one logout opens.
        shadowOf(app()).clearNextStartedActivities();
        main.findViewById(R.id.btn_logout).performClick();
        assertEquals(string(R.string.ask_logout), dialogTitle(confirm()));
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void logoutDeletesThePushTokenAndClearsEverythingButTheKeptKeys() {
        signIn("installer@example.com", "secret1");
        MainActivity main = openSettings("settings-logout-token");
        // Waiting for the cached inputs makes sure the InOutPut table has rows for logout to
        // clear.
        waitFor("the cached inputs", () -> InOutPut.count(InOutPut.class, null, null) > 0);
        Alert read = new Alert();
        read.setAlert_id(1001L);
        // A locally saved alert gives the Alert table a row that logout must also clear.
        read.save();
        prefs().edit().putBoolean("push_enabled_installer@example.com", true).putBoolean("local_mode", false)
                .putString("local_ip_port", "10.0.0.5:8080").putString("protocol", "https").commit();
        int tokens = backend().pushTokenCount();

        Intent opened = logOut(main);
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        // Logout deletes this device's registration, leaving one token fewer on the backend.
        assertEquals(tokens - 1, backend().pushTokenCount());
        assertEquals(0, Alert.count(Alert.class, null, null));
        assertEquals(0, InOutPut.count(InOutPut.class, null, null));
        Set<String> kept = new HashSet<>(Arrays.asList("push_enabled_installer@example.com", "firebase_push_token",
                "local_mode", "local_ip_port", "protocol"));
        // Only the per-user push flag, firebase_push_token, local_mode, local_ip_port and protocol
        // survive. Tokens, the user name, push_id and everything else are removed along with both
        // tables.
        assertEquals(kept, prefs().getAll().keySet());
        assertEquals("settings-logout-token", prefs().getString("firebase_push_token", ""));
        assertEquals("10.0.0.5:8080", prefs().getString("local_ip_port", ""));
    }

    @Test
    public void logoutCompletesWhenTheBackendNoLongerKnowsTheRegistration() {
        signIn("installer@example.com", "secret1");
        MainActivity main = openSettings(null);
        // The backend does not know this id, so the delete fails, yet logout must still finish and
        // clear the access token and push_id.
        prefs().edit().putInt("push_id", 999999).commit();
        int tokens = backend().pushTokenCount();

        Intent opened = logOut(main);
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(tokens, backend().pushTokenCount());
        assertNull(prefs().getString("access_token", null));
        assertFalse(prefs().contains("push_id"));
    }
}
