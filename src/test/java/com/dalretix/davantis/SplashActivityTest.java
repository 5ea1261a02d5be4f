/*
 * Starts the launch activity under Robolectric twice and checks which activity it hands off to:
 * first with no stored access token, then after one is written to the app's preferences.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dalretix.davantis.user.LoginActivity;
import com.dalretix.davantis.user.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens MainActivity when signed in, else LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Builds a fresh SplashActivity through its full lifecycle on each call, and returns the class
     * name of the activity it started.
     */
    private String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutTokenAndMainWithOne() {
        assertEquals(LoginActivity.class.getName(), launch());
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the second launch reads the token. The first launch
        // must run before this line, while no token is stored.
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE)
                .edit().putString("access_token", "token").commit();
        assertEquals(MainActivity.class.getName(), launch());
    }
}
