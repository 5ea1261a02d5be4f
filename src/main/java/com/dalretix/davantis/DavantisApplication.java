/*
 * Application class, built on SugarApp, that holds app-wide constants and shared helpers: HTTP
 * status codes, the server timestamp pattern, media and push key names, and permission names.
 * isNetworkAvailable reports whether an active network is connected. refreshAccessToken exchanges
 * the stored refresh token through the Login endpoint and writes the new token pair back to the
 * private preferences file. Push enablement is stored per user under a key built from the
 * username, with a fallback to a global key. getDateFormat and getHourFormat parse timestamps in
 * the server pattern as UTC and render the date or time in the device's zone.
 */
package com.dalretix.davantis;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.dalretix.davantis.classes.Installation;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.responses.LoginResponse;
import com.orm.SugarApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DavantisApplication extends SugarApp {


    public static final String PROPERTY_PUSH_ID = "push_id";
    public static int CODE_400 = 400;
    /**
     * Compared with the status of a failed response to decide whether to reset the token and
     * retry.
     */
    public static int CODE_401 = 401;
    public static int items_page = 20;
    /**
     * The trailing Z is a quoted literal, not a zone letter, so no offset is parsed. The two
     * formatters below set UTC on the parser to fix the zone.
     */
    public static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static String media_status_non = "unavailable";
    public static String media_status_ready = "ready";
    public static String media_status_rec = "recording";
    public static String push_alert = "idalarm";
    public static String push_message = "message";
    public static String push_site = "site_id";
    /**
     * Holds the %IDSITE% and %IDCAMERA% placeholders, which this class does not fill in.
     */
    public static String snapshot_url = RestClient.ROOT + "api/site/%IDSITE%/cameras/%IDCAMERA%/snapshot";

    public static String alerts_permission = "alerts";
    public static String cameras_permission = "cameras";
    public static String inputs_permission = "inputs";
    public static String outputs_permission = "outputs";
    public static String push_permission = "push";
    public static String push_enabled = "push_enabled";
    /**
     * Lists the five permission names above, in that order.
     */
    public static String[] permissions = { alerts_permission, cameras_permission , inputs_permission, outputs_permission, push_permission };


    List<Installation> installations;
    public String INVALID_GRANT = "invalid_grant";


    @Override
    public void onCreate() {
        super.onCreate();
    }



    public boolean isNetworkAvailable(){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * The Context argument is not read. The result is always the private preferences file named by
     * pref_name.
     */
    public SharedPreferences getSharedPreferences(Context mContext){
        return getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
    }





    /**
     * The key is push_enabled, an underscore and the username, so user1 maps to
     * push_enabled_user1. commit writes the value before this method returns.
     */
    public void setPushEnabledForCurrentUser (boolean value, SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        //Active push for current user
        editor.putBoolean(push_enabled+"_"+prefs.getString("username", ""), value);
        editor.commit();
    }

    public boolean getPushEnabledForCurrentUser (SharedPreferences prefs){
        boolean push_active = false;
        // The per-user key takes precedence. The global push_enabled value is read only when the
        // per-user key is missing and the global key exists. When neither key exists, the result
        // is false.
        if(!prefs.contains(push_enabled+"_"+prefs.getString("username", "")) && prefs.contains(push_enabled)){
            push_active = prefs.getBoolean(push_enabled, false);
        }else{
            push_active = prefs.getBoolean(push_enabled+"_"+prefs.getString("username", ""), false);
        }
        return push_active;
    }

    /**
     * Returns the bare token with no "Bearer " prefix, or "" when none is stored.
     */
    public String getHeader(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString("access_token", "");
    }


    /**
     * Returns before the response arrives, so callers cannot wait on it. On success both tokens
     * are replaced with apply, which writes asynchronously. A failure shows the login error toast
     * and leaves the stored tokens unchanged.
     */
    public void refreshAccessToken() {
        try {
            final SharedPreferences prefs = this.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

            HashMap<String, String> params = new HashMap<>();
            params.put("client_id", getString(R.string.client_id));
            params.put("client_secret",  getString(R.string.client_secret));
            params.put("grant_type", "refresh_token");
            params.put("refresh_token",  prefs.getString("refresh_token", ""));

            RestClient.get().Login(params, new Callback<LoginResponse>() {
                @Override
                public void success(LoginResponse object, Response response) {
                    Log.i("Davantis", object.toString());
                    final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("access_token", object.getAccess_token());
                    editor.putString("refresh_token", object.getRefresh_token());
                    editor.apply();
                }

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_login), Toast.LENGTH_LONG).show();
                    Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Renders the timestamp as dd/MM/yyyy in the device's zone, so a late UTC time can show the
     * next day in zones ahead of UTC. MONTH is zero-based, hence the +1: day 5 with MONTH 2 gives
     * "05/03/" followed by the year. Returns "" if parsing fails.
     */
    public String getDateFormat(String date_format){
        String date = "";
        try {
            DateFormat original_format = new SimpleDateFormat(dateFormat);
            original_format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar_date = Calendar.getInstance();

            calendar_date.setTimeZone(TimeZone.getTimeZone("0"));
            calendar_date.setTime(original_format.parse(date_format));
            calendar_date.setTimeZone(TimeZone.getDefault());

            if(calendar_date.get(Calendar.DAY_OF_MONTH)<10) date += "0";
            date += "" + calendar_date.get(Calendar.DAY_OF_MONTH) + "/";
            if(calendar_date.get(Calendar.MONTH)+1<10) date += "0";
            date += "" + (calendar_date.get(Calendar.MONTH)+1) + "/" + calendar_date.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * Renders HH:mm:ss in the device's zone, padding each part to two digits. Hour 9, minute 5 and
     * second 30 give "09:05:30". Returns "" if parsing fails.
     */
    public String getHourFormat(String date_format){
        String date = "";
        try {
            DateFormat original_format = new SimpleDateFormat(dateFormat);
            original_format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar_date = Calendar.getInstance();

            calendar_date.setTime(original_format.parse(date_format));
            calendar_date.setTimeZone(TimeZone.getDefault());

            if(calendar_date.get(Calendar.HOUR_OF_DAY)<10) date += "0";
            date += "" + calendar_date.get(Calendar.HOUR_OF_DAY) + ":";
            if(calendar_date.get(Calendar.MINUTE)<10) date += "0";
            date += "" + calendar_date.get(Calendar.MINUTE) + ":";
            if(calendar_date.get(Calendar.SECOND)<10) date += "0";
            date += "" + calendar_date.get(Calendar.SECOND);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


}
