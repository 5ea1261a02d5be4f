/*
 * Lists the current site's alerts in a two-column grid, pulling pages from the REST service and
 * reloading the first page every 30 seconds while the fragment is resumed. onResume starts a Timer
 * whose tasks post myRunnable to the Handler, which calls showData(true) when the network is up;
 * scrolling pushes that refresh back and, near the bottom, calls showData(false) to append the
 * next page. showData builds query parameters from filter values kept in SharedPreferences and the
 * id of the last loaded alert. Its callback updates the token before adding results to
 * alert_result, the list the adapter and click handler index. The highest alert id seen is stored
 * per site through Appstate, so rows above the previous maximum get a different marker color.
 */
package com.dalretix.davantis.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretix.davantis.AlertDetailActivity;
import com.dalretix.davantis.AlertFilterActivity;
import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.MainActivity;
import com.dalretix.davantis.R;
import com.dalretix.davantis.classes.Alert;
import com.dalretix.davantis.classes.Appstate;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.classes.UpdateRemoteToken;
import com.dalretix.davantis.interfaces.OnFragmentAttachedListener;
import com.orm.SugarRecord;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the alerts of the current site in a grid, refreshing them periodically.
 * Use the {@link AlertsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AlertsFragment extends Fragment {
    /**
     * Bundle key for the section number that onAttach reports to the attached listener.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    Activity activity;
    private OnFragmentInteractionListener mListener;
    /**
     * Static, so one value is shared by every instance; each newInstance call overwrites it.
     */
    private static OnFragmentAttachedListener listener;

    GridView lv_alerts;
    TextView tv_empty;
    /**
     * Rows shown by the grid; each page is appended, and a reset or filter change replaces it with
     * an empty list.
     */
    List<Alert> alert_result = new ArrayList<Alert>();
    /**
     * Every locally stored Alert, read once in onCreateView and used only by isAlarmDone.
     */
    List<Alert> alerts_bd = new ArrayList<Alert>();
    RelativeLayout rl_loading;
    FragmentManager fragmentManager;
    /**
     * Set when a page comes back empty; while true the scroll listener requests no more pages.
     */
    boolean page_end = false;
    private ListAdapter mAdapter;
    String site_id;
    String filter_date;
    String filter_cameras;
    String filter_eventtypes;
    boolean filter_cra = false;
    /**
     * Threshold for isNewAlarm. For example, with 120 stored and this at 0, the first showData
     * raises it to 120, so rows 121 and up show as new.
     */
    Long max_previous_id_alarm = 0l;
    /**
     * Id of the first alert of the latest non-empty response; showData promotes it to the previous
     * maximum on the next call.
     */
    Long max_current_id_alarm = 0l;
    SharedPreferences prefs;
    final static String TAG = "Davantis";
    /**
     * The timer thread only posts to this Handler, so showData and its view updates run on the
     * thread that created the fragment.
     */
    final Handler myHandler = new Handler();
    /**
     * Replaced, not reused, on each restart, since a cancelled java.util.Timer accepts no more
     * tasks.
     */
    Timer myTimer = new Timer();
    /**
     * The key adds the site id read from Appstate, not the site_id field, so each site keeps its
     * own maximum.
     */
    private void save_max_id_alarm(){
        String site_id = Appstate.instance().fetchValueString("site_id");
        Appstate.instance().storeValueLong("max_id_alarm_for_site"+site_id, max_current_id_alarm);
    }
    /**
     * Loads the stored maximum into the current value, which the next showData copies into the
     * previous one.
     */
    private void read_max_id_alarm(){
        String site_id = Appstate.instance().fetchValueString("site_id");
        max_current_id_alarm=Appstate.instance().fetchValueLong("max_id_alarm_for_site"+site_id);
    }
    /**
     * Each tick reloads from the first page when online; offline it only shows a toast, leaving
     * the grid as it is.
     */
    final Runnable myRunnable = new Runnable() {
        public void run(){
            Log.i(TAG,"run timer");
            if(((DavantisApplication)activity.getApplication()).isNetworkAvailable()){
                showData(true);
            }else{
                Toast.makeText(activity,getString(R.string.no_conn),Toast.LENGTH_LONG).show();
            }

        }
    };
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param sectionNumber.
     * @return A new instance of fragment AlertsFragment.
     */
    public static AlertsFragment newInstance(int sectionNumber, OnFragmentAttachedListener listener2) {
        // The listener is kept statically because the fragment itself is built with the required
        // empty constructor.
        listener = listener2;
        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    public AlertsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the updatedToken value in Appstate to 0 whenever the view is created.
        Appstate.instance().storeValueLong("updatedToken",0L);
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        // A push site of 0 means none was given, so the site saved in preferences is used, or an
        // empty string if none is saved.
        site_id = String.valueOf(((MainActivity)getActivity()).push_site);
        if("0".equals(site_id)){
            site_id = prefs.getString("site_id","");
        }


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_2columnsgrid, container, false);
        activity = getActivity();

        rl_loading = (RelativeLayout) v.findViewById(R.id.rl_loading);

        // Loaded once per view; alerts stored later are not seen by isAlarmDone until the view is
        // created again.
        alerts_bd= SugarRecord.listAll(Alert.class);

        mAdapter = new ListAdapter();

        lv_alerts = (GridView) v.findViewById(R.id.gridview);
        lv_alerts.setAdapter(mAdapter);
        tv_empty = (TextView) v.findViewById(android.R.id.empty);
        addListeners();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays hidden until a successful response makes the grid visible again.
        lv_alerts.setVisibility(View.INVISIBLE);
        read_max_id_alarm();

        //set timer to update the alarms every 30 seconds
        Log.i(TAG,"restart timer");
        // Stops any timer left from an earlier onResume or onScroll; the new one fires at once,
        // then every 30000 ms.
        myTimer.cancel();
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                myHandler.post(myRunnable);
            }
        }, 0, 30000);

    }

    @Override
    public void onPause() {
        super.onPause();
        //clean the timer when on pause
        Log.i(TAG,"cancel timer");
        // No refresh runs while paused; onResume builds a new timer.
        myTimer.cancel();
    }

    //verify if the alarm is already stored locally as done
    private boolean isAlarmDone(long id){
        // Linear scan that stops at the first stored alert whose alert id equals the given id;
        // false on an empty list.
        boolean found=false;
        int i;
        i=0;
        while (i<alerts_bd.size()&&!found){
            if(alerts_bd.get(i).getAlert_id()==id){
                found= true;
            }
            i++;
        }
        return found;
    }
    //verify if is a new alarm to show it different
    private boolean isNewAlarm(long id){
        // Strictly greater, so an id equal to the saved maximum counts as already seen.
        if(id>max_previous_id_alarm){
            return true;
        }else{
            return false;
        }
    }

    /**
     * reset true starts again from the first page with paging reopened; false appends the page
     * after the last loaded row.
     */
    private void showData(Boolean reset){

        if(reset){
            alert_result= new ArrayList<Alert>();
            page_end = false;
        }
        // The list may have been replaced above or by onActivityResult, so the grid is told now.
        mAdapter.notifyDataSetChanged();
        rl_loading.setVisibility(View.VISIBLE);

        // Filters are re-read on every call, so changes saved by the filter screen apply to the
        // next request.
        filter_date = prefs.getString("filter_date","");
        filter_cra = prefs.getBoolean("filter_cra", false);
        filter_cameras = prefs.getString("filter_cameras","[]");
        filter_eventtypes = prefs.getString("filter_event_types","[]");

        final Map<String, String> params = new HashMap<String, String>();
        params.put("limit", DavantisApplication.items_page + "");
        if(alert_result.size()>0){
            // Continues from the last loaded row, e.g. max_id=80 when the grid ends with alert 80;
            // an empty list sends no max_id and gets the first page.
            params.put("max_id", alert_result.get(alert_result.size() - 1).getId()+"");
        }
        if(!"".equals(filter_date) && filter_date != null){

            params.put("max_date", filter_date);

        }
        if(filter_cra){
            params.put("cra", "sent");
        }
        if(!"[]".equals(filter_cameras) && filter_cameras != null){
            // Turns the stored list text into comma-separated ids, e.g. "[3, 7]" becomes "3,7".
            params.put("camera_id", filter_cameras.replace("[","").replace("]","").replace(" ",""));
        }
        if(!"[]".equals(filter_eventtypes) && filter_eventtypes != null){
            params.put("event_id", filter_eventtypes.replace("[","").replace("]","").replace(" ",""));
        }
        //if the current_id_alarm is bigger than the previous we have alarms to show
        if(max_current_id_alarm>max_previous_id_alarm){
            max_previous_id_alarm= max_current_id_alarm;
            save_max_id_alarm();
        }
        // Sends the stored access token as a Bearer header, the device language code and the site
        // id with the parameters built above.
        RestClient.get().AlertsListBySite("Bearer " + prefs.getString("access_token", ""), Locale.getDefault().getLanguage(), site_id, params, new Callback<List<Alert>>() {
            @Override
            public void success(final List<Alert> alarmsResponse, Response response) {

                // The grid and the loading indicator are only updated inside SuccessAction,
                // which FailAction runs too, so the alerts show even when the token update fails.
                new UpdateRemoteToken(activity.getApplication()) {
                    @Override
                    public void SuccessAction() {
                        Log.i(TAG,"Success have the alarms and the token");
                        rl_loading.setVisibility(View.GONE);
                        if(alarmsResponse!=null) {
                            Log.i(TAG, "max_" + Arrays.toString(alarmsResponse.toArray()));
                            if (alarmsResponse.size() > 0) {
                                // The first alert of the page becomes the new current maximum,
                                // used by the next showData call.
                                max_current_id_alarm = alarmsResponse.get(0).getId();
                            }
                            Log.i(TAG, " max_current_id_alarm" + max_current_id_alarm.toString());
                            Log.i(TAG," max_previous_id_alarm"+max_previous_id_alarm.toString());
                            try {
                                if (alarmsResponse.size() == 0) {
                                    // An empty page stops scroll paging until a refresh or a
                                    // filter change starts again from the first page.
                                    page_end = true;
                                }
                                // Appends, so a reset list holds only the first page while scroll
                                // paging grows it.
                                alert_result.addAll(alarmsResponse);


                                if (alert_result.size() == 0) {
                                    tv_empty.setVisibility(View.VISIBLE);
                                } else {
                                    tv_empty.setVisibility(View.GONE);
                                }

                                mAdapter.notifyDataSetChanged();
                                // Re-enables scroll paging, which the scroll listener turned off
                                // while this page loaded.
                                mAdapter.Loaded = true;
                                lv_alerts.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            // A null response adds nothing and shows the empty view, leaving
                            // Loaded unchanged.
                            mAdapter.notifyDataSetChanged();
                            tv_empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void FailAction() {
                        SuccessAction();
                    }
                };
            }

            @Override
            public void failure(RetrofitError e) {
                rl_loading.setVisibility(View.GONE);
                if(e!=null){
                    try {
                        // With no response, as in a network error, this throws and the catch below
                        // shows the generic error toast.
                        int code = e.getResponse().getStatus();

                        // A 400 with a camera filter starting with id 0 is treated as a deleted
                        // camera: the leading 0 is removed from the saved list, e.g. "[0, 4]"
                        // becomes "[4]" and "[0]" becomes "[]", and the same page is requested
                        // again.
                        if (code == DavantisApplication.CODE_400) {
                            //camera deleted
                            if(params.get("camera_id").charAt(0)=='0'){
                                // if is true we are here for non existing camera
                                filter_cameras = prefs.getString("filter_cameras", "[]");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("filter_cameras");
                                editor.putString("filter_cameras",filter_cameras.replace("[0, ","[").replace("[0]","[]"));
                                editor.commit();
                                // Retries without reset, keeping rows already loaded.
                                showData(false);


                            }
                        }else{
                            // A 401 asks ResetToken for a new token and retries the same page only
                            // when that succeeds.
                            if (e.getResponse().getStatus() == DavantisApplication.CODE_401) {
                                new ResetToken(activity.getApplication()) {
                                    @Override
                                    public void SuccessAction() {
                                        showData(false);
                                    }
                                    @Override
                                    public void FailActionReset() {
                                        Toast.makeText(activity, getString(R.string.err_alarm_list), Toast.LENGTH_LONG).show();
                                    }
                                };
                            }else{
                                Toast.makeText(activity, getString(R.string.err_alarm_list), Toast.LENGTH_LONG).show();
                                Log.i(getString(R.string.app_name), e.getMessage());
                            }

                        }
                    } catch (Exception e1) {
                        // Shows the toast only while the fragment is still attached to its
                        // activity.
                        if(isAdded()) {
                            Toast.makeText(activity, getString(R.string.err_alarm_list), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    private void addListeners(){
        lv_alerts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more when scrolling stops with the last visible item at or past the
                // second-to-last, e.g. position 18 of 20 rows, if paging is open and no page is
                // loading.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Now your listview has hit the bottom
                    if (lv_alerts.getLastVisiblePosition() >= lv_alerts.getCount() - 1 - 1 && !page_end
                            && mAdapter.Loaded) {


                        // Cleared before the request so further idle events cannot start a second
                        // load of the same page.
                        mAdapter.Loaded = false;
                        showData(false);

                    }

                }
            }

            // Each scroll event cancels the pending refresh and schedules the next one 30 seconds
            // later, so the list is not reset while the user is browsing.
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //restart timer
                myTimer.cancel();
                myTimer= new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        myHandler.post(myRunnable);
                    }
                }, 30000, 30000);
            }
        });

        lv_alerts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The grid position indexes alert_result directly, matching getItemId.
                long alert_id = alert_result.get(position).getId();
                // Only alerts with a positive id open the detail screen.
                if (alert_id > 0) {

                    Intent i = new Intent(activity, AlertDetailActivity.class);
                    i.putExtra("alert_id", alert_id);
                    i.putExtra("site_id", site_id);
                    // Tells the detail screen whether the alert is among the locally stored ones.
                    i.putExtra("done",isAlarmDone(alert_result.get(position).getId()));

                    startActivity(i);
                }

            }
        });

    }

    /**
     * Does nothing unless mListener has been set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        try {
            // Any exception is swallowed, e.g. when no listener or no arguments are set, so
            // attaching goes on.
            listener.onFragmentAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }catch (Exception e){

        }


        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Listener for interaction events coming from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used by the filter action; only an OK result starts paging again
        // from the first page.
        if (requestCode == 100) {
            if (resultCode  ==  Activity.RESULT_OK) {
                page_end = false;
                alert_result.clear();

                alert_result = new ArrayList<Alert>();

                showData(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment receive menu selections, including the filter action.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        if (action == R.id.action_alert_filter) {
            // Passes the filter values read by the latest showData so the filter screen opens with
            // them.
            Intent i = new Intent(activity, AlertFilterActivity.class);
            i.putExtra("date", filter_date);
            i.putExtra("cra", filter_cra);
            i.putExtra("event_types",filter_eventtypes);
            i.putExtra("cameras", filter_cameras);

            startActivityForResult(i, 100);
        }
        return super.onOptionsItemSelected(item);
    }

    // adapter
    private class ListAdapter extends BaseAdapter {
        /**
         * False while a scroll-triggered page is loading; SuccessAction sets it back to true.
         */
        public boolean Loaded = true;

        @Override
        public int getCount() {
            return alert_result.size();
        }

        @Override
        public Alert getItem(int position) {
            return alert_result.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so clicks map straight to alert_result indexes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row from the alert_row layout.
            View row = activity.getLayoutInflater().inflate(R.layout.alert_row, null);
            TextView tv_date = (TextView) row.findViewById(R.id.tv_date);
            TextView tv_hour = (TextView) row.findViewById(R.id.tv_hour);
            try {

                View read = row.findViewById(R.id.read);
                // Rows up to the previous maximum get grey, newer ones orange.
                if(!isNewAlarm(getItem(position).getId())){
                    read.setBackgroundColor(getResources().getColor(R.color.grey1));
                }else{
                    read.setBackgroundColor(getResources().getColor(R.color.orange0));
                }
                if (getItem(position).getDate() != null) {
                    tv_date.setText(((DavantisApplication) activity.getApplication()).getDateFormat(getItem(position).getDate()));
                    tv_hour.setText(((DavantisApplication)activity.getApplication()).getHourFormat(getItem(position).getDate()));
                }

                // A missing or empty snapshot shows the info icon centered; otherwise Picasso
                // loads it with a placeholder, the info icon on error, and fits it to the view.
                String snapshot = getItem(position).getSnapshot(prefs);
                ImageView miniature = (ImageView) row.findViewById(R.id.iv_snapshot);


                if ("".equals(snapshot) || snapshot == null) {
                    miniature.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_list));
                    miniature.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                } else {
                    try {
                       Picasso.with(activity).load(snapshot)
                                .placeholder(R.drawable.no_screenshot_cameras_list)
                                .error(R.drawable.icon_info_list)
                                .fit()
                                .into(miniature);

                    } catch (Exception e) {
                        e.printStackTrace();
                        miniature.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }

                }


            } catch (Exception e) {
                // Any error while filling the row still returns it, with the fields set so far.
                e.printStackTrace();
            }
            return row;
        }
    }
}
