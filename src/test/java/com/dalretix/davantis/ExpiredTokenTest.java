/*
 * Runs GetUser after spoiling the stored access token. The call must be repeated with fresh
 * tokens, or, when the refresh token is refused too, the access token must be dropped and Splash
 * started as a new task.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalretix.davantis.classes.GetUser;
import com.dalretix.davantis.user.SplashActivity;

import org.junit.Test;

/** A call answered 401 is retried after the refresh; a refused refresh restarts at Splash. */
public class ExpiredTokenTest extends StandInTest {

    /**
     * One-element arrays let the anonymous callbacks record the outcome; JUnit builds a new
     * instance for each test, so both start false.
     */
    private final boolean[] loaded = {false};
    private final boolean[] failed = {false};

    private void loadUser() {
        new GetUser(app()) {
            @Override
            public void SuccessAction() {
                loaded[0] = true;
            }

            @Override
            public void FailAction() {
                failed[0] = true;
            }
        };
    }

    @Test
    public void unknownAccessTokenIsRefreshedAndTheCallRepeated() {
        signIn("installer@example.com", "secret1");
        String refresh = prefs().getString("refresh_token", "");
        // alerts is cleared first, so finding it true afterwards shows that the repeated call's
        // answer reached the preferences.
        prefs().edit().putString("access_token", "expired").putBoolean("alerts", false).commit();

        loadUser();
        waitFor("the repeated call", () -> loaded[0]);
        assertNotEquals("expired", prefs().getString("access_token", ""));
        // The refresh token is replaced too, not only the access token.
        assertNotEquals(refresh, prefs().getString("refresh_token", ""));
        assertTrue(prefs().getBoolean("alerts", false));
    }

    @Test
    public void refusedRefreshDropsTheTokenAndRestartsAtSplash() {
        signIn("installer@example.com", "secret1");
        shadowOf(app()).clearNextStartedActivities();
        prefs().edit().putString("access_token", "expired").putString("refresh_token", "revoked").commit();

        loadUser();
        waitFor("the refusal", () -> failed[0]);
        assertFalse(prefs().contains("access_token"));
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Only the two flag bits are compared; any other flags on the restart are masked out.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(loaded[0]);
    }
}
