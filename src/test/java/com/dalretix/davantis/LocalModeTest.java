/*
 * Signs in in local mode against DeviceStandIn, typing its loopback address and port. It checks
 * the stored local settings, the single site "0" and the eight inputs and relays cached from the
 * device. A wrong password is refused with err_login. Opening the cameras grid saves the first
 * camera's snapshot to a private file, whose bytes must match the device's frame.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import davantis.stubs.DeviceStandIn;

/**
 * Local mode, where the app talks to the site's own device (the device stand-in) instead of
 * the cloud. Runs in a JVM of its own (pom.xml), whose base URL has no port.
 */
public class LocalModeTest extends StandInTest {

    /**
     * Static, so one device serves every test of the class in this JVM.
     */
    static DeviceStandIn device;

    /**
     * super is not called, so only the device is started; port 0 takes a free port, read back
     * through device.port(), and an IOException is rethrown unchecked.
     */
    @Override
    public void startStandIns() {
        if (device == null) {
            try {
                device = DeviceStandIn.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns right after the tap; callers wait for the outcome.
     */
    private LoginActivity signInLocally(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_username, "local");
        type(login, R.id.et_password, password);
        ((ToggleButton) login.findViewById(R.id.tb_local_mode)).setChecked(true);
        type(login, R.id.et_ip_port, "127.0.0.1:" + device.port());
        type(login, R.id.et_protocol, "http");
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signsInThroughTheDeviceAndCachesItsInstallation() {
        LoginActivity login = signInLocally("local-secret");
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("local_mode", false));
        assertEquals("127.0.0.1:" + device.port(), prefs().getString("local_ip_port", ""));
        assertEquals("http", prefs().getString("protocol", ""));
        // The interceptor answers the user and site list itself: one site "0", LOCAL.
        assertEquals("0", prefs().getString("site_id", ""));
        assertEquals("LOCAL", prefs().getString("selected_site", ""));
        // The inputs and relays arrive after the sign-in, so their count of 8 is waited for.
        waitFor("the device's inputs and relays", () -> InOutPut.count(InOutPut.class, "siteId = ?", new String[] {"0"}) == 8);
    }

    @Test
    public void wrongDevicePasswordIsRefused() {
        LoginActivity login = signInLocally("wrong");
        waitFor("the refusal", () -> string(R.string.err_login).equals(latestToast()));
        // The empty default shows no access token was stored.
        assertEquals("", prefs().getString("access_token", ""));
    }

    @Test
    public void cameraSnapshotComesFromTheDeviceAndIsSavedToAFile() throws IOException {
        LoginActivity login = signInLocally("local-secret");
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openRow(main, 2);
        GridView grid = waitForRows(main, R.id.gridview, 4);

        // Building row 0's view starts the snapshot download.
        grid.getAdapter().getView(0, null, grid);
        File saved = new File(app().getDir("camerasnapshots", Context.MODE_PRIVATE), "photo_s0_c1.jpg");
        waitFor("the saved snapshot", saved::exists);
        // The file can exist before it is fully written, so the wait goes on until its length
        // matches the frame.
        waitFor("the whole snapshot", () -> saved.length() == DeviceStandIn.frameJpeg(1).length);
        assertArrayEquals(DeviceStandIn.frameJpeg(1), Files.readAllBytes(saved.toPath()));
    }
}
