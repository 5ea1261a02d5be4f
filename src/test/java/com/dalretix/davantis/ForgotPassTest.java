/*
 * Asks ForgotPassActivity for the reset mail and checks the text its sent panel shows for a first
 * and a second request, and for an unknown user under a Spanish locale. It also checks the toast
 * and the hidden overlay when the connection is lost.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.dalretix.davantis.user.ForgotPassActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

/** The reset mail is requested once; a second request and an unknown user get their texts. */
public class ForgotPassTest extends StandInTest {

    /**
     * A fresh activity for each request; success and error texts alike are read from the same
     * panel once it appears.
     */
    private String request(String email) {
        ForgotPassActivity activity = Robolectric.buildActivity(ForgotPassActivity.class).setup().get();
        type(activity, R.id.et_email, email);
        activity.findViewById(R.id.btn_send).performClick();
        waitFor("the answer", () -> activity.findViewById(R.id.ll_password_sent).getVisibility() == View.VISIBLE);
        return ((TextView) activity.findViewById(R.id.tv_pass_sent)).getText().toString();
    }

    @Test
    public void sendsOnceThenSaysAlreadyRequested() {
        assertEquals(string(R.string.check_email_description), request("viewer@example.com"));
        // The second request for the same address gets the already-requested text.
        assertEquals(string(R.string.password_already_requested), request("viewer@example.com"));
    }

    @Test
    public void aLostConnectionHidesTheLoadingAndSaysSo() {
        ForgotPassActivity activity = Robolectric.buildActivity(ForgotPassActivity.class).setup().get();
        type(activity, R.id.et_email, "viewer@example.com");
        offline(() -> {
            activity.findViewById(R.id.btn_send).performClick();
            waitFor("the error", () -> string(R.string.err_cant_conn_server).equals(latestToast()));
        });
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading).getVisibility());
    }

    @Test
    public void spanishDeviceUsesTheEsPathAndUnknownUserGetsTheGenericError() {
        // The default locale is restored in finally, so later tests in this JVM do not run in
        // Spanish.
        Locale.setDefault(new Locale("es"));
        try {
            assertEquals(string(R.string.err_forgot_pass), request("nobody@example.com"));
            assertEquals(string(R.string.check_email_description), request("installer@example.com"));
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }
    }
}
