/*
 * Receives push intents on the service's worker thread and turns each non-empty message of type
 * "gcm" into a system notification. onHandleIntent reads the site id, alert id and HTML message
 * from the extras and passes them to sendNotification2. sendNotification2 builds a tap intent for
 * the alert detail screen or the main screen, and a notification keyed by that site/alert pair.
 * The notification manager is cached in a field that the notify methods share. The wake lock held
 * for the intent is released at the end of every call.
 */
package com.dalretix.davantis.pushes;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.dalretix.davantis.AlertDetailActivity;
import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.MainActivity;
import com.dalretix.davantis.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handling of GCM broadcast / intents class
 */
public class GcmMessageHandler extends IntentService {

    /**
     * Cached system service: sendNotification2 looks it up only once, while sendNotification
     * fetches it again on every call.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;

    public GcmMessageHandler() {
        // IntentService uses this name for its worker thread; it has no effect on how messages are
        // handled.
        super("GcmIntentService");
    }

    /**
     * Posts nothing unless the stored "registration_id" preference is a non-empty string, so a
     * missing registration silently drops the push.
     */
    private void sendNotification2(String msg, String site_id, String Alert_id) {

        if (!"".equals(((DavantisApplication)getApplication()).getSharedPreferences(this).getString("registration_id",""))){

            if (mNotificationManager == null)
                mNotificationManager = (NotificationManager)
                        this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent;
            Bundle mBundle = new Bundle();

            // An empty alert id marks a site-level push; it becomes "0" for the notification id
            // below.
            if(!"".equals(Alert_id)) {
                intent = new Intent(this, AlertDetailActivity.class);
                // The alert id must be numeric text; Long.valueOf throws NumberFormatException
                // otherwise.
                mBundle.putLong("alert_id",Long.valueOf(Alert_id));
                mBundle.putString("site_id",site_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }else {
                intent = new Intent(this, MainActivity.class);
                // A site-level push needs a numeric site id; an empty or non-numeric one makes
                // Integer.parseInt throw.
                mBundle.putInt("push_site",Integer.parseInt(site_id));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Alert_id = "0";
            }
            intent.putExtras(mBundle);
            // Notification id is the hash of the site id and the alert id
            int notification_id = (site_id + "_" + Alert_id).hashCode();

            // The notification id doubles as the request code, so pending intents for different
            // pairs stay distinct instead of matching one another. FLAG_UPDATE_CURRENT refreshes
            // the extras when the same pair arrives again.
            PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), notification_id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT, mBundle);

            // A local builder is used here, not the builder field. The "default" channel id and
            // the red light pattern (3000 ms on, 1000 ms off) apply to every push posted here.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this,"default")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setGroup(getString(R.string.app_name))
                            .setContentText(msg)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setVibrate(new long[] {0L})
                            .setLights(Color.RED, 3000, 1000);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            mNotificationManager.notify(
                    notification_id,
                    notification);
        }
    }

    /**
     * Always posts under the fixed NOTIFICATION_ID, so each call replaces the previous
     * notification. FLAG_INSISTENT repeats the alert sound until the user opens or clears it, and
     * FLAG_AUTO_CANCEL removes it when tapped.
     */
    private void sendNotification(String msg, int alertId) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(getBaseContext(), MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        mNotificationManager.notify(
                NOTIFICATION_ID,
                notification);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only intents that carry extras and whose GoogleCloudMessaging type is "gcm" produce a
        // notification. Other types skip straight to releasing the wake lock.
        if (!extras.isEmpty()) {
            if ("gcm".equals(messageType)) {
                // Post notification of received message.

                String log = "";
                log += "PUSH NOTIFICATION PROPERTIES: " + "\n";
                Log.v("Davantis push",intent.getExtras().toString());

                String corrected_alert_id = "";
                String corrected_site_id = "";
                if (extras.get(DavantisApplication.push_site)!= null) {
                    corrected_site_id = extras.get(DavantisApplication.push_site).toString();
                }

                // Converting from HTML to plain text means tags never show in the notification and
                // entities such as &amp; are decoded.
                String corrected_push_message = Html.fromHtml(extras.get(DavantisApplication.push_message).toString()).toString();

                // Site and alert ids default to "", so an absent key sends the push down the
                // site-level branch of sendNotification2.
                if (extras.get(DavantisApplication.push_alert)!= null){
                    corrected_alert_id = extras.get(DavantisApplication.push_alert).toString();
                }
                Log.v("Davantis notification",corrected_push_message);
                sendNotification2(corrected_push_message, corrected_site_id, corrected_alert_id);
                Log.i(getString(R.string.app_name), log + corrected_site_id + " " + corrected_alert_id);
            }
        }
        // Runs on every path, including ignored messages. It releases the wake lock tied to this
        // intent so the device is not kept awake.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
