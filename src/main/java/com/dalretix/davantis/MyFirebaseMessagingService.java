/*
 * Firebase messaging service that registers this device for push and turns data messages into
 * notifications. A new token is saved in preferences and, when an access token is already stored,
 * sent to the server with the device language and the current user's push setting. The integer id
 * from the reply is saved under PROPERTY_PUSH_ID. Each data message needs body, site_id and
 * idalarm values. It becomes a notification that opens the alert detail, or the main screen for
 * the site when the alert id is empty.
 */
package com.dalretix.davantis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.responses.PushResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Firebase: ";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        super.onNewToken(token);

        // The token is saved before registering because sendRegistrationToServer reads it back
        // from preferences. Without a stored access token, the token is only saved.
        SharedPreferences mPrefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("firebase_push_token", token);
        edit.commit();

        if(mPrefs.getString("access_token", "").length()>0){
            sendRegistrationToServer();
        }

    }

    /**
     * Push to server token notification
     *
     */


    public void sendRegistrationToServer (){


        // Any exception while building or sending the request is printed and swallowed.
        try {
            final SharedPreferences mPrefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
            String push_token = mPrefs.getString("firebase_push_token", "");
            // With no stored push token, nothing is sent.
            if(push_token.length()>0) {
                // A raw map, so enabled can go in as a Boolean while the other values are Strings.
                HashMap params = new HashMap<>();
                params.put("token", push_token);
                params.put("os", "android");
                params.put("locale", Locale.getDefault().getLanguage());
                params.put("enabled", ((DavantisApplication) getApplication()).getPushEnabledForCurrentUser(mPrefs));

                Log.i(getString(R.string.app_name), params.toString());

                RestClient.get().PushToken("Bearer " + mPrefs.getString("access_token", ""), params, new Callback<PushResponse>() {
                    @Override
                    public void success(PushResponse object, Response response) {
                        Log.i("Davantis", object.toString());

                        try {
                            // The reply's toString is parsed as JSON and its integer id is stored.
                            // If parsing or the lookup fails, nothing is stored.
                            JSONObject jObject = new JSONObject(object.toString());
                            storeRegistrationId(jObject.getInt("id"));
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));
                    }
                });

            }

        }catch(Exception e){e.printStackTrace();}

    }

    /**
     * Stores the push registration ID in the application's
     * shared preferences.
     *
     * @param push_id registration ID
     */
    public void storeRegistrationId(int push_id) {

        Log.i(getString(R.string.app_name), "Saving regId");
        final SharedPreferences prefs = getSharedPreferences(
                getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(DavantisApplication.PROPERTY_PUSH_ID, push_id);
        // commit writes the id synchronously, before this method returns.
        editor.commit();
    }


    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String PROPERTY_REG_ID = "registration_id";


    /**
     * Created on the first notification and then reused by this service instance.
     */
    private NotificationManager mNotificationManager;




    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        String from = remoteMessage.getFrom();
        Map data = remoteMessage.getData();

        Log.i("FIREBASE RECEIVED", from);
        Log.i("FIREBASE RECEIVED", data.toString());

        try {
            // A missing key makes get return null and toString throw. The multi-catch, which also
            // takes Error, logs it, and no notification is shown.
            String msg = data.get("body").toString();
            String site_id = data.get("site_id").toString();
            String alert_id = data.get("idalarm").toString();

            Log.i("FIREBASE MESSAGE DATA:", msg + ";" + site_id + ";" + alert_id);
            sendNotification(msg, site_id, alert_id);
        }catch(Exception | Error e){
            Log.i("FIREBASE MESSAGE ERROR:", e.toString());
        }

    }


    private void sendNotification(String msg, String id_site, String id_alert) {
        if (mNotificationManager == null) { mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); }
        Bundle bundle = new Bundle();
        Intent resultIntent;
        // A non-empty alert id must be numeric for Long.valueOf. In the other branch, site_id must
        // parse as an int. Either parse failure escapes to onMessageReceived's catch.
        if(!"".equals(id_alert)){
            resultIntent = new Intent(this, AlertDetailActivity.class);
            bundle.putLong("alert_id", Long.valueOf(id_alert));
            bundle.putString("site_id", id_site);
            // The alert branch clears activities above an existing AlertDetailActivity. The
            // main-screen branch adds FLAG_ACTIVITY_NEW_TASK instead.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }else{
            resultIntent = new Intent(this, MainActivity.class);
            bundle.putInt("push_site", Integer.parseInt(id_site));
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            id_alert = "0";  // Notifications without an alert use "0" as alert part of the id
        }

        resultIntent.putExtras(bundle);

        // The same key serves as the PendingIntent request code and the notification id. For
        // example, alert "12" at site "3" hashes "12_3". A repeat of the same pair replaces the
        // shown notification and, through FLAG_UPDATE_CURRENT, its intent extras.
        int int_intent_id = id_alert.concat("_").concat(id_site).hashCode();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        getBaseContext(),
                        int_intent_id,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT,
                        bundle
                );

        // Posts on the "default" channel and puts every notification from this service in one
        // group, keyed by the app name.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default")
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notificationbn)
                .setContentTitle(getString(R.string.app_name))

                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setGroup(getString(R.string.app_name))
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setVibrate(new long[]{0L})
                .setLights(Color.RED, 3000, 1000);

        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();

        mNotificationManager.notify(int_intent_id, notification);
    }

}
