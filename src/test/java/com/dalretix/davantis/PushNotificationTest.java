/*
 * Feeds pushes into two entry points and reads the resulting notifications from Robolectric's
 * NotificationManager shadow. FCM pushes go to MyFirebaseMessagingService.onMessageReceived, and
 * GCM pushes arrive as a c2dm RECEIVE broadcast that starts GcmMessageHandler. opens unwraps the
 * intent saved in each notification's content PendingIntent, which tells the two targets apart. A
 * push with an alarm id opens AlertDetailActivity with alert_id and site_id, while an empty alarm
 * id opens MainActivity with push_site. GCM pushes are notified only once a registration_id is
 * stored, and malformed FCM pushes produce nothing.
 */
package com.dalretix.davantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import com.dalretix.davantis.fragments.AlertsFragment;
import com.dalretix.davantis.pushes.GcmMessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** FCM and GCM pushes become notifications that open the alert or the site's alerts. */
public class PushNotificationTest extends StandInTest {

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The intent the notification opens. */
    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static void fcm(String body, String siteId, String alarmId) {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        data.putString("body", body);
        data.putString("site_id", siteId);
        data.putString("idalarm", alarmId);
        // Calls the service method directly with a RemoteMessage built from the bundle, so no
        // Firebase delivery is involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void fcmAlarmPushOpensTheAlertDetail() {
        fcm("Intrusion at the loading bay", "15", "2003");

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Intrusion at the loading bay", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent intent = opens(n);
        assertEquals(AlertDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The alarm id arrives as the string "2003" and must come out as a long extra.
        assertEquals(2003L, intent.getLongExtra("alert_id", 0));
        assertEquals("15", intent.getStringExtra("site_id"));
    }

    @Test
    public void fcmSitePushOpensThatSitesAlerts() {
        signIn("installer@example.com", "secret1");
        assertEquals("12", prefs().getString("site_id", ""));
        fcm("Site 15 lost its connection", "15", "");

        Intent intent = opens(notifications().get(0));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // push_site is an int extra, while alert_id is a long and site_id a string. The pushed
        // site, 15, is used rather than the selected site 12 checked above.
        assertEquals(15, intent.getIntExtra("push_site", 0));

        // Replays the notification's intent into a new MainActivity, which must land on site 15's
        // alerts screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AlertsFragment);
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        waitFor("site 15's alarms", () -> grid.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList(2008L, 2007L, 2006L, 2005L, 2004L, 2003L, 2002L, 2001L), AlertsScreenTest.ids(grid));
        // Once the intent has been replayed, the activity is taken through its whole lifecycle
        // before the test ends.
        controller.pause().stop().destroy();   // ends the list's refresh timer, which would outlive the test
    }

    @Test
    public void largeIdsAreNotifiedAndMalformedPushesAreDropped() {
        prefs().edit().putString("registration_id", "gcm-registration").commit();
        gcm("Door opened", "15", "123456789");
        assertEquals(123456789L, opens(notifications().get(0)).getLongExtra("alert_id", 0));

        fcm("Door opened", null, "2005");
        fcm("Door opened", "15", "door");
        // Neither a null site id nor the non-numeric alarm id "door" adds a notification, so the
        // count stays at the single GCM one.
        assertEquals(1, notifications().size());
    }

    /** Sends a GCM push to the app and runs the handler service the receiver started. */
    private static void gcm(String message, String siteId, String alarmId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("message", message).putExtra("site_id", siteId).putExtra("idalarm", alarmId);
        app().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the handler service. Robolectric records that start, so the
        // test checks its target and then runs the intent service itself on the same intent.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmMessageHandler.class, started).create().handleIntent();
    }

    @Test
    public void gcmPushNotifiesOnlyOnceARegistrationIsStored() {
        gcm("<b>Door</b> opened", "15", "2005");
        // Without a stored registration_id, the push produces no notification.
        assertEquals(0, notifications().size());

        prefs().edit().putString("registration_id", "gcm-registration").commit();
        gcm("<b>Door</b> opened", "15", "2005");
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // The bold tags are stripped, so the notification shows the plain sentence.
        assertEquals("Door opened", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent alert = opens(n);
        assertEquals(AlertDetailActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(2005L, alert.getLongExtra("alert_id", 0));
        assertEquals("15", alert.getStringExtra("site_id"));

        gcm("Site 15 armed", "15", "");
        assertEquals(2, notifications().size());
        // The order of the two notifications is not asserted, so the loop searches for the one
        // that opens MainActivity.
        for (Notification each : notifications()) {
            Intent intent = opens(each);
            if (intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                assertEquals(15, intent.getIntExtra("push_site", 0));
                return;
            }
        }
        throw new AssertionError("no notification opens the main screen");
    }
}
