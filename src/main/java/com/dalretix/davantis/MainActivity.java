/*
 * Runs the app's main screen: a navigation drawer whose rows come from permission flags in shared
 * preferences, each row mapped to a screen code that picks the fragment shown in the content
 * frame. On create it sends the stored push token to the server, builds the menu, then opens the
 * alerts screen when launched with a push_site extra, or else the first or second row depending on
 * whether sites are stored. Each resume reloads the user, then the company, and rebuilds the menu
 * so its rows follow current permissions. Logout clears the local alert and input/output tables
 * and snapshot files, removes the push registration on the server when one is stored, then wipes
 * most preferences and returns to login. Server calls send the stored access token as a Bearer
 * header, and a 401 starts a token reset whose success retries the call.
 */
package com.dalretix.davantis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretix.davantis.classes.Alert;
import com.dalretix.davantis.classes.Appstate;
import com.dalretix.davantis.classes.Company;
import com.dalretix.davantis.classes.GetUser;
import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.fragments.AlertsFragment;
import com.dalretix.davantis.fragments.CamerasFragment;
import com.dalretix.davantis.fragments.InOutPutFragment;
import com.dalretix.davantis.fragments.SettingsFragment;
import com.dalretix.davantis.fragments.SitesFragment;
import com.dalretix.davantis.interfaces.DavantisClient;
import com.dalretix.davantis.responses.PushResponse;
import com.dalretix.davantis.user.LoginActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Last fragment built by changeMenuOption or onCreate; the content frame is replaced only
     * while this is non-null, so a screen code that builds nothing shows the previous fragment
     * again.
     */
    Fragment fragment = null;
    private ListView ndList;
    private ActionBarDrawerToggle drawerToggle;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Row index of the last menu choice, read by onCreateOptionsMenu and onBackPressed; it starts
     * at 0 and is set only in changeMenuOption.
     */
    private int mPosition;
    MenuAdapter ndMenuAdapter;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ImageView iv_company;
    private ScrimInsetsFrameLayout sifl;
    /**
     * opciones, image_options and menu_fragments are parallel: the same index gives a row's text,
     * icon and screen code, and setupMenu rebuilds all three together.
     */
    String[] opciones;
    ArrayList<Integer> image_options;
    ArrayList<Integer> menu_fragments;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Site id from the launching intent; 0 means the activity was not opened from a push.
     */
    public int push_site = 0;
    /**
     * Push token read once in onCreate from "firebase_push_token" in the named preferences file;
     * it is the token sent by the registration and update calls and the one storeRegistrationId
     * saves.
     */
    String regid;
    /**
     * Assigned only after sendFirebasePushTokenToServer has started its request;
     * storeRegistrationId, reached from that request's callback, writes through this field.
     */
    SharedPreferences prefs;
    /**
     * The activity itself, set in onCreate so the anonymous callbacks can pass it as a Context.
     */
    MainActivity instance;
    private String getSiteText() {
        return prefs.getString("selected_site", getString(R.string.no_site_available));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Appstate is set up before anything else with the application context; logout later reads
        // that context to find the snapshot folder.
        Appstate.instance(this.getApplicationContext(), getString(R.string.pref_name));
        sifl = (ScrimInsetsFrameLayout) findViewById(R.id.scrimInsetsFrameLayout);
        this.instance=this;
        iv_company = (ImageView)sifl.findViewById(R.id.iv_company);
        toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        regid = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE).getString("firebase_push_token", "");
        sendFirebasePushTokenToServer();
        prefs = ((DavantisApplication)getApplication()).getSharedPreferences(this);
        ndList = (ListView) findViewById(R.id.navdrawerlist);
        // setupMenu must run before the adapter below exists, because getCount and getView read
        // the arrays it fills.
        setupMenu();
        ndMenuAdapter = new MenuAdapter(this);
        ndList.setAdapter(ndMenuAdapter);
        ndList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeMenuOption(position);
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.orange0));
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Row 0 text is rebuilt on each open because the selected site can change while
                // the drawer is closed.
                opciones[0] = "Site " + getSiteText();
                ndMenuAdapter.notifyDataSetChanged();
            }
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Forces onCreateOptionsMenu to run again, so the toolbar shows the alerts menu or
                // the main menu for the row now chosen.
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        push_site = getIntent().getIntExtra("push_site", 0);
        // Defaults to -1, so the alerts screen opens only when push_site is positive and no
        // push_alert extra came; for example push_site 5 with no push_alert opens AlertsFragment
        // with argument "5".
        int push_alert = getIntent().getIntExtra("push_alert", -1);
        if(push_site > 0) {
            if(push_alert == -1) {
                fragment = new AlertsFragment();
                Bundle arguments = new Bundle();
                arguments.putString("push_site", String.valueOf(push_site));
                fragment.setArguments(arguments);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                ndList.setItemChecked(1, true);
                getSupportActionBar().setTitle(opciones[1]);
            }
        }
        else {
            // performItemClick goes through the click listener into changeMenuOption; with stored
            // sites row 0 (sites) opens, otherwise row 1, which is alerts when permitted or
            // settings when no permission flag is set.
            if (prefs.getInt("site_length", 0) > 0) {
                ndList.performItemClick(ndList.getAdapter().getView(0, null, null), 0, ndList.getAdapter().getItemId(0));
            }
            else {
                ndList.performItemClick(ndList.getAdapter().getView(1, null, null), 1, ndList.getAdapter().getItemId(1));
            }
        }
        // Looked up a second time from the whole window; this result is the view the company logo
        // is loaded into.
        iv_company=(ImageView)findViewById(R.id.iv_company);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //do nothing. Not necessary for api<26
        }
        else {
            // From API 26 notifications need a channel; this registers the "default" channel with
            // high importance, lights, vibration and public lock-screen visibility.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("default", "Default davantis channel", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel description");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
    }
    /**
     * Rows keep a fixed order, site, alerts, cameras, inputs, outputs, settings, and each middle
     * row is added only when its flag is true. With only alerts and outputs granted, opciones has
     * four rows and menu_fragments is [0, 1, 4, 5], so row 2 opens the outputs screen.
     */
    private void setupMenu() {
        ArrayList<String> array = new ArrayList<>();
        image_options = new ArrayList<>();
        menu_fragments = new ArrayList<>();
        array.add("Site " + getSiteText() );
        image_options.add(R.drawable.icon_site);
        menu_fragments.add(0);
        if (prefs.getBoolean(DavantisApplication.alerts_permission,false)) {
            array.add(getString(R.string.title_alarms));
            image_options.add(R.drawable.icon_alarm);
            menu_fragments.add(1);
        }
        if (prefs.getBoolean(DavantisApplication.cameras_permission,false)) {
            array.add(getString(R.string.title_cameras));
            image_options.add(R.drawable.icon_camera);
            menu_fragments.add(2);
        }
        if (prefs.getBoolean(DavantisApplication.inputs_permission,false)) {
            array.add(getString(R.string.title_inputs));
            image_options.add(R.drawable.icon_inputs);
            menu_fragments.add(3);
        }
        if (prefs.getBoolean(DavantisApplication.outputs_permission,false)) {
            array.add(getString(R.string.title_outputs));
            image_options.add(R.drawable.icon_outputs);
            menu_fragments.add(4);
        }

        array.add(getString(R.string.action_settings));
        image_options.add(R.drawable.icon_settings);
        menu_fragments.add(5);

        opciones = array.toArray(new String[0]);
        // A new adapter is set each time so the list picks up the rebuilt arrays, whose length may
        // differ from before.
        ndMenuAdapter = new MenuAdapter(this);
        ndList.setAdapter(ndMenuAdapter);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again each time the activity returns to the front, so permission
        // changes made elsewhere reach the menu.
        getUserInfo();
    }
    public void openMenu() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toolbar's drawer indicator to the drawer's state after any restore.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mPosition is a row index; menu_fragments maps it to its screen code. The alerts screen
        // (code 1) gets the alerts menu, and every other screen gets the main menu.
        if (menu_fragments.get(mPosition) != 1) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.alerts, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Removes every key except those starting with the push_enabled key or "firebase_push_token"
     * and the local_mode, local_ip_port and protocol keys, so push and local connection settings
     * survive logout while the access token and permission flags go. commit writes synchronously
     * before login starts in a fresh task that replaces this one.
     */
    private void deletePrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(DavantisApplication.push_enabled) || entry.getKey().startsWith("firebase_push_token") || "local_mode".equals(entry.getKey()) || "local_ip_port".equals(entry.getKey()) || "protocol".equals(entry.getKey())) {
                Log.i(getString(R.string.app_name), "Keep property:" + entry.getKey());
            }
            else {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        finish();
    }
    /**
     * A push_id of 0 means no server registration is stored, so preferences are cleared at once;
     * otherwise the registration is deleted first and every outcome ends in deletePrefs, except a
     * 401 whose successful token reset runs this method again.
     */
    private void deletePushToken() {
        if (prefs.getInt("push_id",0) == 0) {
            deletePrefs();
        }
        else {
            DavantisClient client = RestClient.get();
            String auth = "Bearer " + prefs.getString("access_token", "");

            /*
             * Delete device ID from server
             */
            client.DeletePushToken(auth, prefs.getInt("push_id", 0), new retrofit.Callback<Object>() {
                @Override
                public void success(Object pushResponse, Response response) {
                    deletePrefs();
                }
                @Override
                public void failure(RetrofitError error) {
                    if (error != null) {
                        if (error.getResponse() != null) {
                            int status = error.getResponse().getStatus();
                            if (status == DavantisApplication.CODE_401) {
                                // Nothing else is done with the ResetToken after it is built;
                                // SuccessAction and FailActionReset give what runs after the
                                // reset.
                                ResetToken resetToken = new ResetToken(getApplication()) {
                                    @Override
                                    public void SuccessAction() {
                                        deletePushToken();
                                    }
                                    @Override
                                    public void FailActionReset() {
                                        deletePrefs();
                                    }
                                };
                            }
                            else {
                                Log.i(getString(R.string.app_name), error.getMessage());
                                deletePrefs();
                            }
                        }
                        else {
                            deletePrefs();
                        }
                    }
                    else {
                        deletePrefs();
                    }
                }
            });
        }
    }
    /**
     * Returns true only when Play services are available; a recoverable problem shows the
     * resolution dialog with request code 9000, and any other problem logs and closes the
     * activity, both returning false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(getString(R.string.app_name), "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Returns an empty string when no id is stored or when it was saved under a different
     * versionCode than the installed one; the Integer.MIN_VALUE default makes a missing version
     * never match.
     */
    private String getRegistrationId(Context context) {

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(getString(R.string.app_name), "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is discarded
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(getString(R.string.app_name), "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * Looks up this app's own package, so the versionCode comes from the installed build; a lookup
     * failure becomes an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Posts regid with os "android", the language code of the default locale (for example "es")
     * and the current user's push-enabled flag. Success saves the server's id through
     * storeRegistrationId; failure shows a toast, and on 401 a successful reset posts again.
     */
    public void sendRegistrationToServer(final int param){
        SharedPreferences prefs;
        try {
            prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

            Map<String, Object> push_params= new HashMap<>();
            push_params.put("token", regid);
            push_params.put("os", "android");
            push_params.put("locale", Locale.getDefault().getLanguage());
            push_params.put("enabled", ((DavantisApplication) getApplication()).getPushEnabledForCurrentUser(prefs));
            Log.i(getString(R.string.app_name), push_params.toString());
            DavantisClient client=RestClient.get();
            String auth = "Bearer " + prefs.getString("access_token", "");
            client.PushToken(auth, push_params, new retrofit.Callback<PushResponse>(){
                @Override
                public void success(PushResponse pushResponse, Response response) {
                    Log.i("Davantis", pushResponse.toString());
                    storeRegistrationId(instance, regid, pushResponse.getId());
                }
                @Override
                public void failure(RetrofitError e) {
                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_push_token), Toast.LENGTH_LONG).show();
                        // A failure with no HTTP response makes getResponse null, so this throws
                        // after the toast has shown and the catch below ends the handling.
                        int status = e.getResponse().getStatus();
                        if (status == DavantisApplication.CODE_401){
                            ResetToken resetToken = new ResetToken(getApplication()) {
                                @Override
                                public void SuccessAction() {
                                    sendRegistrationToServer(1);
                                }
                                @Override
                                public void FailActionReset() {
                                }
                            };
                        }
                        else Log.i(getString(R.string.app_name), e.getMessage());
                    }
                    catch (Exception e1) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Runs only when a push_id is stored (the -1 default means none) and sends the token, locale
     * and enabled flag to that id. On a 401, a successful reset calls sendRegistrationToServer,
     * which creates a registration instead of updating this one.
     */
    public void updatePushTokenToServer(final int param){
        SharedPreferences prefs;
        try {
            prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

            Map<String, Object> push_params= new HashMap<>();
            int push_id = prefs.getInt("push_id", -1);
            if (push_id > -1) {
                push_params.put("token", regid);
                push_params.put("locale", Locale.getDefault().getLanguage());
                push_params.put("enabled", ((DavantisApplication) getApplication()).getPushEnabledForCurrentUser(prefs));
                Log.i(getString(R.string.app_name), push_params.toString());
                DavantisClient client=RestClient.get();
                String auth = "Bearer " + prefs.getString("access_token", "");
                client.UpdatePushToken(auth, push_id, push_params, new retrofit.Callback<PushResponse>(){
                    @Override
                    public void success(PushResponse pushResponse, Response response) {
                        Log.i("Davantis", pushResponse.toString());
                        try {
                            // The id is read by parsing the response's toString as JSON; if that
                            // fails the stored registration stays as it was.
                            JSONObject obj=new JSONObject(pushResponse.toString());
                            storeRegistrationId(instance, regid, obj.getInt("id"));
                        } catch (JSONException e) {
                        }
                    }
                    @Override
                    public void failure(RetrofitError e) {
                        try {
                            int status = e.getResponse().getStatus();
                            if (status == DavantisApplication.CODE_401){
                                ResetToken resetToken = new ResetToken(getApplicationContext()) {
                                    @Override
                                    public void SuccessAction() {
                                        sendRegistrationToServer(1);
                                    }
                                    @Override
                                    public void FailActionReset() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.err_push_token), Toast.LENGTH_LONG).show();
                                    }
                                };
                            }
                            Log.i(getString(R.string.app_name), e.getMessage());
                        }
                        catch (Exception e1) {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_push_token), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Token, installed versionCode and server id are saved in one commit, so getRegistrationId can
     * tell a token saved before an app upgrade.
     */
    public void storeRegistrationId(Context context, String regId, int push_id) {

        int appVersion = getAppVersion(context);
        Log.i(getString(R.string.app_name), "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putInt("push_id", push_id);
        editor.commit();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * position is a row index, turned into a screen code through menu_fragments; codes 3 and 4
     * share InOutPutFragment with argument 0 or 1. With menu_fragments [0, 1, 4, 5], position 2
     * gives code 4 and InOutPutFragment.newInstance(1).
     */
    public void changeMenuOption(final int position) {
        mPosition = position;
        switch (menu_fragments.get(position)) {
            case 0:
                fragment = new SitesFragment();
                break;
            case 1:
                fragment = new AlertsFragment();
                break;
            case 2:
                fragment = new CamerasFragment();
                break;
            case 3:
                fragment = InOutPutFragment.newInstance(0);
                break;
            case 4:
                fragment = InOutPutFragment.newInstance(1);
                break;
            case 5:
                fragment = new SettingsFragment();
                break;
            case 6:
                // Code 6 runs logout; setupMenu adds no row with this code.
                logout();
            default:
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            ndList.setItemChecked(position, true);
            // Row 0's text carries the site name, so the toolbar shows the plain site title for it
            // instead of the row text.
            if (position==0) {
                getSupportActionBar().setTitle(getString(R.string.title_site));
            }
            else {
                getSupportActionBar().setTitle(opciones[position]);
            }
            // sifl is the drawer's content view, so closing it hides the drawer after each choice.
            drawerLayout.closeDrawer(sifl);
        }
    }
    @Override
    public void onBackPressed() {
        // Back from any row returns to the sites row; only from row 0 does it close the activity.
        if (mPosition != 0) {
            changeMenuOption(0);
        } else {
            this.finish();
        }
    }
    /**
     * Reads the outer arrays directly, so any change to them shows only after notifyDataSetChanged
     * or a new adapter.
     */
    public class MenuAdapter extends BaseAdapter {
        Context context;
        int layoutResourceId;

        public MenuAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return opciones.length;
        }

        @Override
        public String getItem(int position) {
            return opciones[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the row index, which is also the index into the three parallel arrays.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, with its text and icon taken from the same
            // index.
            View view = getLayoutInflater().inflate(R.layout.menu_row, null, true);

            TextView drawerListItem = (TextView) view.findViewById(R.id.drawer_item_text);
            drawerListItem.setText(getItem(position));

            ImageView drawerListItemIcon = (ImageView) view.findViewById(R.id.drawer_item_icon);
            drawerListItemIcon.setImageResource(image_options.get(position));

            return view;
        }
    }
    public void logout() {
            // Emptying the tables and their SQLITE_SEQUENCE rows means ids for new alerts and
            // inputs/outputs start again from 1.
            Alert.deleteAll(Alert.class);
            Alert.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ALERT'"); //resets automatic increment
            InOutPut.deleteAll(InOutPut.class);
            InOutPut.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'INOUTPUT'"); //resets automatic increment

            // Only starts the server call; the file deletion below runs straight away, before that
            // call's callback clears preferences and opens login.
            deletePushToken();

            Context context=Appstate.instance().context;
            // Only files directly inside the private camerasnapshots folder are deleted.
            File dir = context.getDir("camerasnapshots", Context.MODE_PRIVATE);
            if (dir.exists() && dir.isDirectory()){
                String[] fileNames = dir.list();
                for (int i = 0; i < fileNames.length; i++){
                    new File(dir,fileNames[i]).delete();
                }
            }
    }
    private void getCompany() {
        // On success the company's logo, name and phone are saved and the logo is loaded with
        // Picasso, with the bundled logo used when the URL is empty; the menu is then rebuilt. A
        // 401 whose reset succeeds fetches the company again; other failures show a toast.
        RestClient.get().getCompany("Bearer " + prefs.getString("access_token", ""), new retrofit.Callback<Company>() {
            @Override
            public void success(Company company, Response response) {
                if(company != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("company_logo", company.getLogo());
                    editor.putString("company_name", company.getName());
                    editor.putString("company_phone", company.getPhone());
                    editor.commit();
                    if(company.getLogo().length()>0){
                        Picasso.with(instance).load(company.getLogo()).into(iv_company);
                    }
                    else{
                        iv_company.setImageResource(R.drawable.logo_davantis);
                    }
                    setupMenu();
                    ndMenuAdapter.notifyDataSetInvalidated();
                }
            }
            @Override
            public void failure(RetrofitError error) {
                try {
                    Log.v("Davantis", error.getMessage());
                    // With no HTTP response this throws, and the catch below shows the same error
                    // toast.
                    int status = error.getResponse().getStatus();
                    if (status == DavantisApplication.CODE_401) {
                        ResetToken resetToken = new ResetToken(getApplicationContext()) {
                            @Override
                            public void SuccessAction() {
                                getCompany();
                            }
                            @Override
                            public void FailActionReset() {
                                Toast.makeText(getApplicationContext(), getString(R.string.err_company), Toast.LENGTH_LONG).show();
                            }
                        };
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_company), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_company), Toast.LENGTH_LONG).show();
                }
            }
        });


    }public void getUserInfo() {
        // Only the GetUser constructor is called; SuccessAction loads the company and rebuilds the
        // menu so rows follow the refreshed permissions, and a failure leaves the screen as it is.
        GetUser user= new GetUser(this.getApplicationContext()){
            @Override
            public void SuccessAction() {
                getCompany();
                setupMenu();
                ndMenuAdapter.notifyDataSetInvalidated();
            }
            @Override
            public void FailAction() {

            }
        };
    }
    /**
     * Reads the token from the named preferences file and does nothing when it is empty. Success
     * stores the server's id with regid, which onCreate read from the same key; failure is only
     * logged.
     */
    public void sendFirebasePushTokenToServer(){
        Log.i("FIREBASE:", "Sending token to Server");
        SharedPreferences sharedPreferences= null;
        try {
            sharedPreferences = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
            String push_token=sharedPreferences.getString("firebase_push_token","");
            Log.i("FIREBASE:", "Sending token to Server:" + push_token);

            if (push_token.length() > 0) {
                Map<String, Object> push_params = new HashMap<>();
                push_params.put("token", push_token);
                push_params.put("os", "android");
                push_params.put("locale", Locale.getDefault().getLanguage());
                push_params.put("enabled", ((DavantisApplication) getApplication()).getPushEnabledForCurrentUser(sharedPreferences));
                Log.i(getString(R.string.app_name), push_params.toString());
                DavantisClient client = RestClient.get();

                String auth = "Bearer " + sharedPreferences.getString("access_token", "");

                client.PushToken(auth, push_params, new retrofit.Callback<PushResponse>() {

                    @Override
                    public void success(PushResponse pushResponse, Response response) {
                        Log.i("Davantis", pushResponse.toString());
                        Log.i("Davantis push response:", pushResponse.toString());
                        int push_id = pushResponse.getId();
                        storeRegistrationId(instance, regid, push_id);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // String.valueOf turns a missing error message into the text "null" for
                        // the log.
                        Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
