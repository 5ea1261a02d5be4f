package com.dalretix.davantis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalretix.davantis.user.LoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import davantis.stubs.BackendStandIn;

/**
 * Base of the tests that reach the backend stand-in. It runs for the whole JVM on the port of
 * davantis.base_url (pom.xml), which the hosts file maps to this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    static BackendStandIn backend;

    /** The local-mode tests start the device stand-in instead. */
    @Before
    public void startStandIns() {
        backend();
    }

    static synchronized BackendStandIn backend() {
        if (backend == null) {
            try {
                backend = BackendStandIn.start(URI.create(System.getProperty("davantis.base_url")).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** Runs the step with the backend stopped, as on a lost connection, then starts a new one on its port. */
    static void offline(Runnable step) {
        backend().stop();
        try {
            step.run();
        } finally {
            backend = null;
            backend();
        }
    }

    /** Signs in through the login screen, as a user does; returns it once it has opened MainActivity. */
    static LoginActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Taps row `row` of MainActivity's drawer. */
    static void openRow(MainActivity main, int row) {
        shadowOf((ListView) main.findViewById(R.id.navdrawerlist)).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the shown list or grid `id` holds `count` rows, and returns it. */
    static <T extends AbsListView> T waitForRows(Activity activity, int id, int count) {
        waitFor(count + " rows", () -> activity.findViewById(id) != null && activity.findViewById(id).isShown()
                && ((AbsListView) activity.findViewById(id)).getAdapter().getCount() == count);
        return activity.findViewById(id);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper, 20 ms of its clock at a time, until the condition holds: the app's HTTP
     * answers arrive on it.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return app().getString(id);
    }
}
