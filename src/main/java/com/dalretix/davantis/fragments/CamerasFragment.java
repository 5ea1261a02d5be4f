/*
 * Shows the cameras of the site held in shared preferences as a grid and opens a stream or a
 * detail screen for a chosen camera. onCreateView builds the views and adapter, loads the
 * preferences and, when the network is up, calls showData, which fetches the list with the stored
 * bearer token. The list replaces cameras_result, the state the adapter and the grid click handler
 * both read. Each cell loads a snapshot with Picasso, and its play button asks GetCameraStream for
 * a stream before opening MjpegViewActivity. A 401 on any request runs ResetToken and then repeats
 * the same request.
 */
package com.dalretix.davantis.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretix.davantis.CameraDetailActivity;
import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;
import com.dalretix.davantis.classes.Appstate;
import com.dalretix.davantis.classes.Camera;
import com.dalretix.davantis.classes.GetCameraStream;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.classes.UpdateRemoteToken;
import com.dalretix.davantis.interfaces.OnFragmentAttachedListener;
import com.dalretix.davantis.mjpeg.MjpegViewActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CamerasFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    Activity activity;
    GridView lv_cameras;
    FragmentManager fragmentManager;
    TextView tv_empty;
    RelativeLayout rl_loading;
    SharedPreferences prefs;
    /**
     * Starts empty so getCount returns 0 before the first response; showData swaps in a new list
     * rather than adding to this one.
     */
    List<Camera> cameras_result = new ArrayList<Camera>();

    private ListAdapter mAdapter;

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Static, so every instance shares it and the last call to newInstance decides who gets told
     * about attaches.
     */
    private static OnFragmentAttachedListener listener;

    /**
     * The section number goes into the arguments so onAttach can read it back and report it.
     */
    public static CamerasFragment newInstance(int sectionNumber, OnFragmentAttachedListener onFragmentAttachedListener) {
        CamerasFragment.listener = onFragmentAttachedListener;
        CamerasFragment fragment = new CamerasFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CamerasFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_2columnsgrid, container,
                false);

        activity = this.getActivity();
        rl_loading = (RelativeLayout) rootView.findViewById(R.id.rl_loading);

        // The adapter is set before showData runs so notifyDataSetChanged in the response callback
        // has a grid to refresh.
        mAdapter = new ListAdapter();
        lv_cameras = (GridView) rootView.findViewById(R.id.gridview);
        lv_cameras.setAdapter(mAdapter);
        tv_empty = (TextView) rootView.findViewById(android.R.id.empty);

        // The same preferences supply the token and site id for every request in this fragment.
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_name),Context.MODE_PRIVATE);

        //Check if there is available network before doing the request
        if  (((DavantisApplication) activity.getApplication()).isNetworkAvailable()) {
            // showData needs prefs, rl_loading, tv_empty and mAdapter, so it has to come after
            // they are all assigned above.
            showData();
        }else{
            Toast.makeText(activity, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
        }

        // The click handler is added even when the request was skipped; with an empty list there
        // is nothing to tap.
        addListeners();

        return rootView;
    }

    /**
     * Shows the loading overlay and requests this site's cameras; a missing token or site id is
     * sent as an empty string.
     */
    private void showData() {

        rl_loading.setVisibility(View.VISIBLE);

        RestClient.get().CamerasListBySite("Bearer " + prefs.getString("access_token", ""),prefs.getString("site_id", ""), new Callback<List<Camera>>() {
            @Override
            public void success(final List<Camera> cameraResponse, Response response) {
                //Update the token before calling the action
                new UpdateRemoteToken(activity.getApplication()) {
                    // The list is applied only once the token update finishes, whichever way it
                    // ends.
                    @Override
                    public void SuccessAction() {
                        try {
                            rl_loading.setVisibility(View.GONE);
                            Log.i("Davantis",cameraResponse.toString());
                            // The adapter reads this field on every call, so pointing it at the
                            // response is enough for the refresh below.
                            cameras_result = cameraResponse;
                            // Exactly zero cameras shows the empty text; any other count hides it,
                            // which also clears it after a later reload.
                            if(cameras_result.size()==0) {
                                tv_empty.setVisibility(View.VISIBLE);
                            }else{
                                tv_empty.setVisibility(View.GONE);
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, getString(R.string.err_cameras_list), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void FailAction() {
                        // The cameras are shown even when the token update fails.
                        SuccessAction();
                    }
                };
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    rl_loading.setVisibility(View.GONE);
                    // If the error carries no response, this call throws and the catch block below
                    // shows the generic error instead.
                    int responseCode = error.getResponse().getStatus();
                    // On 401 the token is reset and showData starts over, overlay included; a
                    // failed reset ends in the same error toast as other codes.
                    if(responseCode == DavantisApplication.CODE_401) {
                        new ResetToken(activity.getApplication()) {
                            @Override
                            public void SuccessAction() {
                                showData();
                            }
                            @Override
                            public void FailActionReset() {
                                Toast.makeText(activity, getString(R.string.err_cameras_list), Toast.LENGTH_LONG).show();
                            }
                        };
                    }else {
                        Toast.makeText(activity, getString(R.string.err_cameras_list), Toast.LENGTH_LONG).show();
                        Log.i(getString(R.string.app_name), error.getMessage());
                    }
                } catch (Exception e) {
                    //This is to avoid crash if trying to show a toast when the fragment is not attached to the activity
                    if(isAdded()){
                        Toast.makeText(activity, getString(R.string.err_cameras_list), Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Errors are swallowed so a missing listener or arguments can't stop the attach below
            // from running.
            listener.onFragmentAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        } catch (Exception e) {
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Positions map straight to indices in cameras_result, so the grid and the click handler agree
     * on which camera a cell is.
     */
    private class ListAdapter extends BaseAdapter {

        public int getCount() {
            return cameras_result.size();
        }

        public Camera getItem(int position) {
            return cameras_result.get(position);
        }

        public long getItemId(int position) {
            // The id is the position, so the id passed to onItemClick equals its position.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View v = getActivity().getLayoutInflater().inflate(R.layout.camera_row, null);
            TextView tv_alias = (TextView) v.findViewById(R.id.tv_alias);
            ImageButton btn_play = (ImageButton) v.findViewById(R.id.btn_camera_play);

            // The id is taken when the row is built, but the click reads isActive again at click
            // time, so it uses the list as it is then.
            final long camera_id = getItem(position).getId();

            try {
                btn_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Inactive cameras get a toast instead of a stream request.
                            if (getItem(position).isActive()) {
                                getCameraStreaming(camera_id);
                            } else {
                                Toast.makeText(getActivity(), R.string.no_stream, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                tv_alias.setText(getItem(position).getAlias());


                //Get the camera snapshot and load it to the imageview using Picasso
                // The site and camera ids fill the %IDSITE% and %IDCAMERA% placeholders. For
                // example, site "7" and camera 12 replace those two tokens with 7 and 12.
                String snapshot_url = DavantisApplication.snapshot_url.replace("%IDSITE%", prefs.getString("site_id",""));
                snapshot_url = snapshot_url.replace("%IDCAMERA%", String.valueOf(getItem(position).getId()));



                final ImageView iv_snapshot = (ImageView) v.findViewById(R.id.iv_snapshot);
                // In local mode the REST snapshot is also requested; Picasso cancels an earlier
                // pending request for the same ImageView, so the request issued last is the one
                // that fills it.
                if(Appstate.instance().fetchValueBoolean("local_mode")){
                    getCameraSnapshot(iv_snapshot, getItem(position).getId());
                }

                try {
                    // The placeholder shows while loading and stays if the load fails, so a cell
                    // is never left blank.
                    Picasso.with(getActivity())
                            .load(snapshot_url)
                            .placeholder(R.drawable.no_screenshot_cameras_list)
                            .error(R.drawable.no_screenshot_cameras_list).into(iv_snapshot);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }
    }

    /**
     * Asks the server for one camera's snapshot and loads the returned file URI into the given
     * cell.
     */
    private void getCameraSnapshot(final ImageView iv_snapshot, final int camera_id){
        RestClient.get().getCameraSnapshot("Bearer " + prefs.getString("access_token", ""),prefs.getString("site_id", ""),camera_id+"", new Callback<Object>() {
            @Override
            public void success(Object object, Response response) {
                try {
                    // The body arrives as a generic Object, so its string form is parsed again as
                    // JSON to read fileURI.
                    JSONObject data = new JSONObject(object.toString());
                    // The URI comes back percent-encoded and is decoded before parsing; for
                    // example "%2F" becomes "/".
                    String url_image = URLDecoder.decode(data.getString("fileURI"),"UTF8");
                    Uri image_uri = Uri.parse(url_image);
                    Log.i(getString(R.string.app_name), "fileURI" + image_uri);
                    Picasso.with(getActivity())
                            .load(image_uri)
                            .placeholder(R.drawable.no_screenshot_cameras_list)
                            .error(R.drawable.no_screenshot_cameras_list).into(iv_snapshot);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    int responseCode = error.getResponse().getStatus();
                    // On 401 the token is reset and the same camera's snapshot is requested again;
                    // if the reset fails, nothing more happens.
                    if(responseCode == DavantisApplication.CODE_401) {
                        new ResetToken(getActivity().getApplication()) {
                            @Override
                            public void SuccessAction() {
                                getCameraSnapshot(iv_snapshot, camera_id);
                            }
                            @Override
                            public void FailActionReset() {
                            }
                        };
                    }else {
                        Log.i(getString(R.string.app_name), error.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // This logs the message of the caught exception, such as a missing response,
                    // not the request error.
                    Log.i(getString(R.string.app_name), e.getMessage());
                }
            }
        });
    }

    /**
     * GetCameraStream prepares the stream for this camera and site; only on success is the URL
     * read back through getUrl with the same preferences.
     */
    private void getCameraStreaming(final long camera_id){

        new GetCameraStream(getActivity().getApplication(), camera_id, prefs.getString("site_id", "")) {
            @Override
            public void SuccessAction() {
                try{
                    Intent videofeed_activity = new Intent(getActivity(), MjpegViewActivity.class);
                    String url_stream = getUrl(prefs);
                    // MjpegViewActivity receives the stream address under the "url" extra.
                    videofeed_activity.putExtra("url",url_stream);
                    videofeed_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(videofeed_activity);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any error while starting the player is reported the same way as a failed
                    // stream request.
                    Toast.makeText(getActivity(), R.string.no_stream, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void FailAction() {
                Toast.makeText(getActivity(), R.string.no_stream, Toast.LENGTH_LONG).show();
            }
        };

    }

    private void addListeners() {
        lv_cameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, CameraDetailActivity.class);
                // The cast makes this a long extra, so it must be read back as a long under
                // "camera_id".
                intent.putExtra("camera_id", (long) cameras_result.get(position).getId());
                // The detail screen gets the site id from the preferences, empty if none is
                // stored.
                intent.putExtra("site_id", prefs.getString("site_id", ""));
                startActivity(intent);
            }
        });
    }

}
