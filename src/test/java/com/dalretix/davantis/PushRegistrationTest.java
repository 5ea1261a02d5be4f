/*
 * Checks the two paths by which an FCM token is registered with the backend. A token received
 * while signed in is registered at once and carries the user's push flag, here set to true. A
 * token received while signed out is only stored as firebase_push_token. It is registered when
 * MainActivity starts after sign-in, with push off because no flag was stored for the viewer. Both
 * tests compare the backend's token count before and after, so exactly one registration must be
 * added.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration from MyFirebaseMessagingService.onNewToken and from MainActivity's start. */
public class PushRegistrationTest extends StandInTest {

    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void newTokenWhileSignedInIsRegisteredWithTheUsersPushFlag() {
        signIn("installer@example.com", "secret1");
        prefs().edit().putBoolean("push_enabled_installer@example.com", true).commit();
        int tokens = backend().pushTokenCount();

        service().onNewToken("fcm-token-signed-in");
        // push_id is written only after the backend answers, so its presence marks the
        // registration as finished.
        waitFor("the registration", () -> prefs().contains("push_id"));
        assertEquals(tokens + 1, backend().pushTokenCount());
        assertEquals("fcm-token-signed-in", prefs().getString("firebase_push_token", ""));
        assertTrue(backend().pushTokenEnabled(prefs().getInt("push_id", -1)));
    }

    @Test
    public void tokenArrivingSignedOutIsKeptAndRegisteredWhenTheMainScreenStarts() {
        service().onNewToken("fcm-token-signed-out");
        assertEquals("fcm-token-signed-out", prefs().getString("firebase_push_token", ""));
        assertFalse(prefs().contains("push_id"));

        signIn("viewer@example.com", "secret2");
        int tokens = backend().pushTokenCount();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the registration", () -> prefs().contains("registration_id"));
        assertEquals("fcm-token-signed-out", prefs().getString("registration_id", ""));
        assertEquals(tokens + 1, backend().pushTokenCount());
        assertFalse(backend().pushTokenEnabled(prefs().getInt("push_id", -1)));
    }
}
