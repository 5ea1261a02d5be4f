/*
 * Lets the user edit an alert filter (an end date, a flag toggled by the sent row, and subsets of
 * the site's event types and cameras) and saves it to the application's preferences on leaving.
 * onCreate seeds state from the launching Intent's extras, then starts two independent REST
 * requests. Each request's success callback builds one toggle row per item and hides the loading
 * overlay. Selections live in boolean arrays indexed like camera_list and event_list, and filter
 * strings use the "[a, b]" form that List.toString produces. Back and the Up button both go to
 * sendData, which turns the arrays back into strings, adjusts some ids, commits the values and
 * finishes with RESULT_OK.
 */
package com.dalretix.davantis;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.Camera;
import com.dalretix.davantis.classes.Event;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AlertFilterActivity extends AppCompatActivity{

    Toolbar toolbar;
    SharedPreferences prefs;

    LinearLayout ll_event_types, ll_cameras;
    RelativeLayout rl_cra_sent, rl_date, rl_event_type, rl_cameras, rl_loading;
    ImageView iv_date, iv_cra_sent, iv_event_type, iv_cameras;
    TextView tv_selected_date;

    String typesArray[];
    /**
     * One flag per entry of event_list, at the same index; it stays null until the event list has
     * loaded, and arrayToString relies on that null to keep the incoming string.
     */
    boolean typesSelected[];

    /**
     * One flag per entry of camera_list, at the same index; null until the camera list has loaded.
     */
    boolean cameraSelected[];

    /**
     * Replaced by the server's list on success; the initial empty list keeps sizes at zero until
     * then.
     */
    List<Camera> camera_list = new ArrayList<>();
    List<Event> event_list = new ArrayList<>();

    /**
     * Expanded state of the two collapsible sections; both start collapsed and each tap on a
     * header flips one.
     */
    boolean event_type_open = false;
    boolean cameras_open = false;

    boolean b_date = false;
    boolean b_cra_send = false;

    private DatePickerDialog startDatePickerDialog;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat dateFormatter_filter;

    /**
     * The filter date as a UTC string in dateFormatter_filter's pattern; this is what gets saved,
     * and it stays as passed in, possibly null, unless a date is picked.
     */
    private String formated_date;

    /**
     * Day the picker opens on, updated after each pick so reopening starts from the last choice.
     */
    private int selectedYear, selectedMonth, selectedDay;

    /**
     * Filter strings such as "[3, 7]"; "[]" means no stored selection, which the show methods
     * treat as everything selected.
     */
    private String sCameraList, sTypesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_filter);

        toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        ll_event_types = (LinearLayout) findViewById(R.id.ll_event_types);
        ll_cameras = (LinearLayout) findViewById(R.id.ll_cameras);
        rl_cra_sent = (RelativeLayout) findViewById(R.id.rl_cra_sent);
        rl_date = (RelativeLayout) findViewById(R.id.rl_date);
        rl_event_type = (RelativeLayout) findViewById(R.id.rl_event_type);
        rl_cameras = (RelativeLayout) findViewById(R.id.rl_cameras);
        // Brought to front so the overlay covers the rows until a list has been built.
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading); rl_loading.bringToFront();

        iv_date = (ImageView) findViewById(R.id.iv_date);
        iv_cra_sent = (ImageView) findViewById(R.id.iv_check_cra_sent);
        iv_event_type = (ImageView) findViewById(R.id.iv_event_type);
        iv_cameras = (ImageView) findViewById(R.id.iv_cameras);

        tv_selected_date = (TextView) findViewById(R.id.tv_selected_date);

        formated_date = getIntent().getStringExtra("date");
        b_cra_send = getIntent().getBooleanExtra("cra", false);
        // Null or empty extras become "[]" so later length, replace and contains calls never see
        // null.
        sCameraList = getIntent().getStringExtra("cameras"); if ("".equals(sCameraList) || sCameraList == null) sCameraList = "[]";
        sTypesList = getIntent().getStringExtra("event_types"); if ("".equals(sTypesList) || sTypesList == null) sTypesList = "[]";

        // Only the checked case changes the icon here.
        if (b_cra_send){
            iv_cra_sent.setImageDrawable(getResources().getDrawable(R.drawable.checked));
        }

        // Display format, using the device's default time zone.
        dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        // The 'Z' is a quoted literal, not a zone pattern, so the formatter is set to UTC for the
        // stored date to be read as the UTC time it is.
        dateFormatter_filter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormatter_filter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Defaults to now, so the picker opens on today when no date was passed or parsing failed;
        // on failure the label keeps its existing text.
        Calendar newCalendar = Calendar.getInstance();
        if (!"".equals(formated_date) && formated_date != null) {
            try {
                newCalendar.setTime(dateFormatter_filter.parse(formated_date));
                // The UTC instant is shown in the device zone, so a stored time of 23:30:00Z
                // appears as the next day on a device one or more hours ahead of UTC.
                tv_selected_date.setText(dateFormatter.format(newCalendar.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        selectedYear = newCalendar.get(Calendar.YEAR);
        selectedMonth = newCalendar.get(Calendar.MONTH);
        selectedDay = newCalendar.get(Calendar.DAY_OF_MONTH);

        // Listeners go on first; the two requests run independently and may answer in either
        // order.
        addListeners();
        getCameras();
        getEvents();

    }

    private void addListeners(){
        rl_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
        rl_event_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state, showing the list with a down arrow or hiding it with a
                // right arrow.
                event_type_open = !event_type_open;
                if (event_type_open){
                    ll_event_types.setVisibility(View.VISIBLE);
                    iv_event_type.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
                }
                else{
                    ll_event_types.setVisibility(View.GONE);
                    iv_event_type.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                }
            }
        });
        rl_cameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameras_open = !cameras_open;
                if (cameras_open){
                    ll_cameras.setVisibility(View.VISIBLE);
                    iv_cameras.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
                }
                else{
                    ll_cameras.setVisibility(View.GONE);
                    iv_cameras.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                }
            }
        });
        iv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_date = !b_date;
                if (b_date){
                    iv_date.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_orange));
                }
                else{
                    iv_date.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_orange));
                }
            }
        });
        rl_cra_sent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flag is what sendData saves as filter_cra.
                b_cra_send = !b_cra_send;
                if (b_cra_send){
                    iv_cra_sent.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                }
                else{
                    iv_cra_sent.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
                }
            }
        });
    }

    private void showCameras(){
        // A fresh array sized to the list, so flag indexes match row positions.
        cameraSelected = new boolean[camera_list.size()];
        // A string of length two or less, i.e. "[]", means every camera starts selected.
        if (sCameraList.length() <= 2){
            Arrays.fill(cameraSelected, true);
        }
        else{
            Arrays.fill(cameraSelected, false);
        }
        // For example "[3, 7]" becomes "3,7" and splits into {"3", "7"}; with "[]" the result is
        // not consulted.
        String aCam[] = sCameraList.replace("[", "").replace("]", "").replace(" ", "").split(",");
        for (int i = 0; i < camera_list.size(); i++){
            final int position = i;
            final LinearLayout option_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.switch_row_separator, null);
            // The last row hides its separator.
            if (i == camera_list.size() - 1) option_layout.findViewById(R.id.separator).setVisibility(View.GONE);
            TextView tv_option = (TextView) option_layout.findViewById(R.id.tv_title);
            final ToggleButton tb_option = (ToggleButton) option_layout.findViewById(R.id.tb_option);
            if (sCameraList.length() <= 2) {
                tb_option.setChecked(true);
            }
            else {
                // Ids are compared as strings, so a camera whose id is 7 matches the entry "7".
                if (Arrays.asList(aCam).contains(camera_list.get(i).getId() + "")){
                    cameraSelected[i] = true;
                    tb_option.setChecked(cameraSelected[i]);
                }
            }
            // Tapping anywhere on the row flips the flag and mirrors it on the toggle; position is
            // captured per row.
            option_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraSelected[position] = !cameraSelected[position];
                    tb_option.setChecked(cameraSelected[position]);
                }
            });
            tv_option.setText(camera_list.get(i).getAlias());
            ll_cameras.addView(option_layout);
        }
        rl_loading.setVisibility(View.GONE);
    }

    private void getCameras(){
        // Token and site id come from preferences, falling back to empty strings when absent.
        RestClient.get().CamerasListBySite("Bearer " + prefs.getString("access_token", ""), prefs.getString("site_id", ""), new Callback<List<Camera>>() {
            @Override
            public void success(List<Camera> resul, Response response) {
                Log.i("Davantis", resul.toString());
                try {
                    // Any exception while building rows is only logged, so the overlay then stays
                    // visible.
                    camera_list = resul;
                    showCameras();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                boolean isErrorView = true;
                try {

                    // When no HTTP response came back, this call throws, the catch swallows it,
                    // and the generic error toast still shows.
                    int status = error.getResponse().getStatus();

                    // On 401, ResetToken's success callback reissues the whole request and its
                    // failure callback shows the toast; clearing isErrorView keeps the toast below
                    // from also showing.
                    if (status == DavantisApplication.CODE_401){
                        new ResetToken(getApplication()){
                            @Override
                            public void SuccessAction() {
                                getCameras();
                            }

                            @Override
                            public void FailActionReset() {
                                Toast.makeText(getApplicationContext(), getString(R.string.err_cameras_list), Toast.LENGTH_LONG).show();

                            }
                        };
                        isErrorView = false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                if (isErrorView) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_cameras_list), Toast.LENGTH_LONG).show();
                    Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));
                }
            }
        });
    }

    private void getEvents(){
        // The device's language code is sent with the request.
        RestClient.get().getEvents("Bearer " + prefs.getString("access_token", ""), Locale.getDefault().getLanguage(), prefs.getString("site_id", ""), new Callback<List<Event>>() {
            @Override
            public void success(List<Event> resul, Response response) {
                Log.i("Davantis", resul.toString());
                try {
                    event_list = resul;
                    // The first entry with id 101 is dropped before showEvents sizes
                    // typesSelected, so flags stay aligned with the rows shown; the break stops
                    // after one removal.
                    for (int i = 0; i < event_list.size(); i++){
                        if (event_list.get(i).getId() == 101) {
                            event_list.remove(i); break;
                        }
                    }
                    showEvents();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                boolean isErrorView = true;
                try {

                    int status = error.getResponse().getStatus();

                    if (status == DavantisApplication.CODE_401){
                        new ResetToken(getApplication()){
                            @Override
                            public void SuccessAction() {
                                getEvents();
                            }

                            @Override
                            public void FailActionReset() {
                                Toast.makeText(getApplicationContext(), getString(R.string.err_events_list), Toast.LENGTH_LONG).show();
                            }
                        };
                        isErrorView = false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                if (isErrorView) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_events_list), Toast.LENGTH_LONG).show();
                    Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));
                }
            }
        });
    }

    /**
     * Mirrors showCameras for event types, labelling each row with its translated code.
     */
    private void showEvents(){
        typesSelected = new boolean[event_list.size()];
        String aEve[] = sTypesList.replace("[", "").replace("]", "").replace(" ", "").split(",");
        if (sTypesList.length() <= 2){
            Arrays.fill(typesSelected, true);
        }
        else{
            Arrays.fill(typesSelected, false);
        }
        for (int i = 0; i < event_list.size(); i++){
            final int position = i;
            final LinearLayout option_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.switch_row_separator, null);
            if (i == event_list.size() - 1) option_layout.findViewById(R.id.separator).setVisibility(View.GONE);
            TextView tv_option = (TextView) option_layout.findViewById(R.id.tv_title);
            final ToggleButton tb_option = (ToggleButton) option_layout.findViewById(R.id.tb_option);
            if (sTypesList.length() <= 2) {
                tb_option.setChecked(true);
            }
            else {
                if (Arrays.asList(aEve).contains(event_list.get(i).getId() + "")){
                    typesSelected[i] = true;
                    tb_option.setChecked(typesSelected[i]);
                }
            }
            option_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typesSelected[position] = !typesSelected[position];
                    tb_option.setChecked(typesSelected[position]);
                }
            });
            // Rows use the translated text while selection matching uses the numeric id.
            tv_option.setText(event_list.get(i).getCode_translation());
            ll_event_types.addView(option_layout);
        }
        rl_loading.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through sendData; every item reports as handled.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home){
            sendData();
        }
        return true;
    }

    @Override
    public void onBackPressed(){
        sendData();
    }

    private void sendData(){
        // Must run first so the strings reflect the current toggles before anything is saved.
        arrayToString();
        Intent resultIntent = new Intent();
        DavantisApplication mApp = (DavantisApplication) getApplication();
        // Values go to the preferences supplied by the application object, not to the prefs field
        // read in onCreate.
        SharedPreferences.Editor applicationEditor = mApp.getSharedPreferences(this).edit();
        applicationEditor.putString("filter_date", formated_date);
        applicationEditor.putBoolean("filter_cra", b_cra_send);
        // If the event list loaded but nothing was ticked, arrayToString yields "[]" and "[80000]"
        // is saved instead; if the list never loaded, typesSelected is null and "[]" is kept.
        if ("[]".equals(sTypesList) && typesSelected != null) sTypesList = "[80000]";
        applicationEditor.putString("filter_event_types", sTypesList);
        // A 0 is prepended when the camera string lacks "[0" and the types string contains "[0" or
        // "102]". For example cameras "[4, 11]" with types "[0, 5]" become "[0, 4, 11]"
        // (substring(1) drops the old opening bracket), and "[]" becomes "[0]".
        if (!sCameraList.contains("[0") && (sTypesList.contains("[0") || sTypesList.contains("102]"))){
            if ("[]".equals(sCameraList)){
                sCameraList = "[0]";
            }
            else{
                sCameraList = "[0, " + sCameraList.substring(1);
            }
        }
        applicationEditor.putString("filter_cameras", sCameraList);
        // commit writes synchronously, so the values are stored before finish.
        applicationEditor.commit();
        // The result carries no extras; the filter is passed back only through the preferences.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Rebuilds both filter strings from the selection flags, in list order. For example, flags
     * {true, false, true} over ids 4, 9, 11 give "[4, 11]". A list that never loaded leaves its
     * array null and its filter string as it came in.
     */
    private void arrayToString(){
        ArrayList<Integer> id_types = new ArrayList<Integer>();
        if (typesSelected != null) {
            for (int i = 0; i < typesSelected.length; i++) {
                if (typesSelected[i]) {
                    id_types.add(event_list.get(i).getId());
                }
            }
        }
        if (typesSelected != null) sTypesList = id_types.toString();
        ArrayList<Integer> id_cams = new ArrayList<Integer>();
        if (cameraSelected != null) {
            for (int i = 0; i < cameraSelected.length; i++) {
                if (cameraSelected[i]) {
                    id_cams.add(camera_list.get(i).getId());
                }
            }
        }
        if (cameraSelected != null) sCameraList = id_cams.toString();
    }

    private void openDatePicker(){
        // The dialog opens on selectedYear, selectedMonth and selectedDay, which reflect the last
        // pick or the loaded date.
        startDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.setTimeZone(TimeZone.getDefault());
                // The end of the chosen day in local time; in a zone two hours ahead of UTC this
                // is saved as 21:59:59Z, while in a zone behind UTC the saved string falls on the
                // next day.
                newDate.set(year, monthOfYear, dayOfMonth, 23,59,59);
                tv_selected_date.setText(dateFormatter.format(newDate.getTime()));
                // The formatter formats in UTC to match how onCreate parses the stored value.
                dateFormatter_filter.setTimeZone(TimeZone.getTimeZone("UTC"));
                formated_date = dateFormatter_filter.format(newDate.getTime());
                selectedYear = year;
                selectedMonth = monthOfYear;
                // Keeps the chosen day so the next opening of the picker starts there.
                selectedDay = dayOfMonth;
            }

        },selectedYear, selectedMonth, selectedDay);
        startDatePickerDialog.show();
    }
}
