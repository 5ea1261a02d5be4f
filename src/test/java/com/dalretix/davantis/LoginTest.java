/*
 * Drives LoginActivity against the test backend for both outcomes of the password grant. The
 * success case goes through the shared signIn helper. It then checks what sign-in leaves behind:
 * both tokens, the user name and the cameras flag in preferences, two saved Site records with only
 * site 12 selected, and a start of MainActivity. The failure case clicks the button twice on one
 * screen, first with the password empty and then with a refused password. Neither attempt may
 * store a token or open another screen.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dalretix.davantis.classes.Site;
import com.dalretix.davantis.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Sign in with the password grant; refused and empty credentials. */
public class LoginTest extends StandInTest {

    @Test
    public void signInStoresTokensUserAndSitesThenOpensMain() {
        LoginActivity login = signIn("installer@example.com", "secret1");

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getString("access_token", "").isEmpty());
        assertFalse(prefs().getString("refresh_token", "").isEmpty());
        assertEquals("installer@example.com", prefs().getString("username", ""));
        assertTrue(prefs().getBoolean("cameras", false));
        List<Site> sites = Site.listAll(Site.class);
        assertEquals(2, sites.size());
        assertEquals("12", prefs().getString("site_id", ""));
        for (Site site : sites) {
            // Checked for both sites: the site with id 12 must be selected and the other must not,
            // so a second selected site, or none, fails the test.
            assertEquals(site.getSite_id().equals("12"), site.getSelected());
        }
    }

    @Test
    public void refusedOrEmptyCredentialsShowErrorsAndStoreNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shadowOf(((EditText) login.findViewById(R.id.et_username)).getTypeface()).getFontDescription()
                .getFamilyName().endsWith("Helvetica Neue CE 55 Roman.ttf"));
        type(login, R.id.et_username, "installer@example.com");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(string(R.string.err_empty_field), latestToast());

        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The empty-field toast is asserted at once, but the refusal needs the server's reply, so
        // this waits for it.
        waitFor("the refusal", () -> string(R.string.err_login).equals(latestToast()));
        assertNull(prefs().getString("access_token", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
