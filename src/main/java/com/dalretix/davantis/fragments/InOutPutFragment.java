/*
 * Shows the inputs (list type 0) or outputs (type 1) of the site whose id is in shared
 * preferences, and lets the user switch each one through a REST call. A server fetch goes through
 * callback, which clears the local Sugar table for the type, refills it, and then has showData
 * read back the rows for the current site and type into list_inoutputs, which ListAdapter renders.
 * A Handler refetches every 5 s while the view exists. Tapping a row opens a confirm dialog;
 * confirming sends the inverted status, and the local row is flipped and saved only when the
 * server accepts. A 401 on either call triggers ResetToken and repeats the same request.
 */
package com.dalretix.davantis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;
import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.classes.Site;
import com.dalretix.davantis.classes.UpdateRemoteToken;
import com.dalretix.davantis.interfaces.OnFragmentAttachedListener;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InOutPutFragment extends Fragment {

    /**
     * Argument key read in onAttach to report a section number to the attached listener.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    Activity activity;
    SharedPreferences prefs;
    Site selected_site;
    RelativeLayout rl_loading;
    TextView tv_empty;

    ListView lv_list;
    private ListAdapter mAdapter;

    /**
     * Static, so shared by every instance of this fragment; newInstance sets it. It selects input
     * (0) or output (1) behaviour and indexes the two-element error arrays, so it must stay 0 or
     * 1.
     */
    static int list_type;

    private OnFragmentInteractionListener mListener;

    FragmentManager fragmentManager;
    private static OnFragmentAttachedListener listener = null;

    /**
     * Milliseconds. The runnable reposts itself, so the list is refetched every 5 s from
     * onCreateView until onDestroyView removes it.
     */
    private final int updateIOInterval = 5000;
    private Handler updateIOHandler = new Handler();
    private Runnable updateIORunnable = new Runnable() {
        @Override
        public void run() {
            // The fetch is asynchronous, so the next tick is scheduled straight away and ticks
            // stay 5 s apart however long the response takes.
            getFromServer();
            updateIOHandler.postDelayed(updateIORunnable, updateIOInterval);
        }
    };

    JSONArray list_array = new JSONArray();
    /**
     * Rows shown by ListAdapter; ListView positions index straight into this list. showData
     * replaces it wholesale and the change callback toggles entries in place.
     */
    List<InOutPut> list_inoutputs = new ArrayList<InOutPut>();

    /**
     * Both arrays are indexed by list_type. err_messages is for a failed status change and
     * err_messagesList for a failed list load, e.g. type 1 picks err_output_change or
     * err_output_list.
     */
    int err_messages[] = {R.string.err_input_change, R.string.err_output_change};
    int err_messagesList[] = {R.string.err_input_list, R.string.err_output_list};

    /**
     * Lookup from lowercase alias to icon: the index found in output_names picks the same index in
     * output_icon, so both must keep the same order and length. E.g. alias "Water" becomes
     * "water", index 1, icon_water.
     */
    ArrayList<String> output_names = new ArrayList<String>(Arrays.asList("light", "water", "sound", "panic", "other"));
    int output_icon[] = {R.drawable.icon_light, R.drawable.icon_water, R.drawable.icon_sound, R.drawable.icon_panic, R.drawable.icon_other};

    public InOutPutFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the type both in the static field and in the arguments under "list_type"; the rest of
     * the class reads the static field.
     */
    public static InOutPutFragment newInstance(int list_t) {
        list_type = list_t;
        InOutPutFragment fragment = new InOutPutFragment();
        Bundle args = new Bundle();
        args.putInt("list_type", list_t);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        activity = getActivity();
        // These preferences supply access_token and site_id for every request and for every local
        // query.
        prefs = activity.getSharedPreferences(
                getActivity().getString(R.string.pref_name), Context.MODE_PRIVATE);

        rl_loading = (RelativeLayout)view.findViewById(R.id.rl_loading);
        mAdapter = new ListAdapter();

        lv_list = (ListView)view.findViewById(R.id.lv_list);
        lv_list.setAdapter(mAdapter);
        tv_empty = (TextView)view.findViewById(android.R.id.empty);

        // One callback serves both getInputs and getRelays. It is built here because it needs the
        // views and preferences found above.
        callback = new Callback<List<InOutPut>>() {

            @Override
            public void success(final List<InOutPut> inoutResponse, Response response) {
                // The list is only written inside SuccessAction; FailAction does nothing, so
                // cached rows stay as they were.
                new UpdateRemoteToken(activity.getApplication()) {
                    @Override
                    public void SuccessAction() {
                        try {
                            Log.i("Davantis", inoutResponse.toString());
                            // Removes every cached row of this type before inserting the response,
                            // so entries dropped on the server disappear locally. New rows take
                            // site_id from preferences; an empty or non-numeric value makes
                            // Long.parseLong throw, which the catch below turns into the list
                            // error toast.
                            InOutPut.deleteAll(InOutPut.class, "type = ?", list_type + "");
                            if (inoutResponse != null && inoutResponse.size() > 0) {
                                for (int i = 0; i < inoutResponse.size(); i++) {
                                    InOutPut inout = new InOutPut();
                                    inout.setSite_id(Long.parseLong(prefs.getString("site_id", "")));
                                    inout.setId_inout(inoutResponse.get(i).getId());
                                    inout.setType(list_type);
                                    inout.setAlias(inoutResponse.get(i).getAlias());
                                    inout.setStatus(inoutResponse.get(i).getStatus());
                                    inout.save();
                                }

                                tv_empty.setVisibility(View.GONE);
                            } else {
                                // The empty text is set only when it switches from hidden to
                                // visible, so repeated empty polls do not reset it.
                                if (tv_empty.getVisibility() == View.GONE) {
                                    tv_empty.setVisibility(View.VISIBLE);
                                    tv_empty.setText(getString(list_type == 0 ? R.string.err_empty_input_list : R.string.err_empty_output_list));
                                }
                            }
                            // Reloads from the database instead of using the response directly, so
                            // the adapter always shows the stored rows for the current site.
                            showData();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            if (getActivity() != null && isAdded())
                                Toast.makeText(activity, getString(err_messagesList[list_type]), Toast.LENGTH_LONG).show();

                        }
                    }

                    @Override
                    public void FailAction() {

                    }
                };
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // getResponse() is null when no HTTP reply arrived, e.g. a network failure.
                    // The resulting exception falls to the catch below, which shows the list
                    // error.
                    int status_code = error.getResponse().getStatus();

                    // On a 401 the token is reset and the fetch for this list type is repeated.
                    // Any other status shows the error and logs the message.
                    if (status_code == DavantisApplication.CODE_401) {
                        new ResetToken(activity.getApplication()) {
                            @Override
                            public void SuccessAction() {
                                if (list_type == 0) {
                                    getInputs();
                                } else {
                                    getRelays();
                                }
                            }

                            @Override
                            public void FailActionReset() {
                                Toast.makeText(activity, getString(err_messagesList[list_type]), Toast.LENGTH_LONG).show();

                            }
                        };
                    } else {
                        Toast.makeText(activity, getString(err_messagesList[list_type]), Toast.LENGTH_LONG).show();
                        Log.i(getString(R.string.app_name), error.getMessage());
                    }
                } catch (Exception e1) {
                    if (getActivity() != null && isAdded())
                        Toast.makeText(activity, getString(err_messagesList[list_type]), Toast.LENGTH_LONG).show();
                }
            }
        };

        // Cached rows appear at once, before any network result. Offline, the user sees only the
        // cache plus a no-connection toast, but polling is still scheduled below.
        showData();
        if(((DavantisApplication) activity.getApplication()).isNetworkAvailable())
            getFromServer();
        else
            Toast.makeText(activity, getString(R.string.no_conn), Toast.LENGTH_LONG).show();

        // Scheduled on every onCreateView and removed in onDestroyView, so recreating the view
        // does not stack pollers.
        updateIOHandler.postDelayed(updateIORunnable, updateIOInterval);
        addListeners();

        return view;
    }

    private void getFromServer() {
        if (list_type == 0)
            getInputs();
        else
            getRelays();
    }

    /**
     * Fills list_inoutputs with the stored rows matching the current site_id and list_type. The
     * null guard keeps getCount from failing. Exceptions are only printed, and the previous list
     * stays shown.
     */
    private void showData() {
        try {
            list_inoutputs = SugarRecord.listAll(InOutPut.class);

            if (list_type == 0) {
                list_inoutputs = InOutPut.find(InOutPut.class, "siteId = ? and type=0", prefs.getString("site_id", ""));
            } else {
                list_inoutputs = InOutPut.find(InOutPut.class, "siteId = ? and type=1", prefs.getString("site_id", ""));
            }

            if (list_inoutputs == null) {
                list_inoutputs = new ArrayList<InOutPut>();
            }
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////RestClient functions///////////////////////
    Callback<List<InOutPut>> callback;
    /**
     * Rebuilt for each toggle by createCallback so that it holds the tapped position.
     */
    Callback inoutCallback;

    private void getInputs() {
        // The token and site id are read from preferences at call time, so a token renewed by
        // ResetToken is used on the retry.
        RestClient.get().getInputs(
                "Bearer " + prefs.getString("access_token", ""),
                prefs.getString("site_id", ""),
                callback);
    }

    private void getRelays() {
        RestClient.get().getRelays(
                "Bearer " + prefs.getString("access_token", ""),
                prefs.getString("site_id", ""),
                callback);
    }

    private void addListeners() {
        // Every row tap goes through a confirmation dialog; no status changes without the positive
        // button.
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                           @Override
                                           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                               createAndShowAlertDialog(position);
                                           }
                                       }
        );
    }

    private void createAndShowAlertDialog(final int position) {
        String alertString = String.valueOf(!list_inoutputs.get(position).getStatus()) == "true" ? (list_type == 0 ? getString(R.string.input_activate) : getString(R.string.output_activate)) : (list_type == 0 ? getString(R.string.input_deactivate) : getString(R.string.output_deactivate));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(alertString);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The request is only sent from the positive button; the negative button just
                // cancels the dialog.
                changeStatus(position);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void changeStatus(final int position) {
        // The overlay stays until one of inoutCallback's paths hides it.
        rl_loading.setVisibility(View.VISIBLE);
        // Must run before the request so that inoutCallback refers to this position.
        createCallback(position);
        long id_inout = list_inoutputs.get(position).getId_inout();
        Map<String, String> bodyPart = new HashMap<String, String>();

        // Sends the inverted status plus the id, which also goes in the path. E.g. a row with
        // status true and id 7 sends {"status":"false","id":"7"}.
        bodyPart.put("status", String.valueOf(!list_inoutputs.get(position).getStatus()));
        bodyPart.put("id", String.valueOf(list_inoutputs.get(position).getId_inout()));

        switch (list_type) {
            case 0:
                RestClient.get().changeInput(
                        "Bearer " + prefs.getString("access_token", ""),
                        prefs.getString("site_id", ""),
                        id_inout,
                        bodyPart,
                        inoutCallback);
                break;
            case 1:
                RestClient.get().changeOutput(
                        "Bearer " + prefs.getString("access_token", ""),
                        prefs.getString("site_id", ""),
                        id_inout,
                        bodyPart,
                        inoutCallback);
                break;
            default:
                break;
        }
    }

    private void createCallback(final int position) {
        inoutCallback = new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                try {
                    rl_loading.setVisibility(View.GONE);
                    // The local status is flipped only after the server accepts, and saved so
                    // showData keeps it until the next poll reloads the server state.
                    list_inoutputs.get(position).setStatus(!list_inoutputs.get(position).getStatus());
                    list_inoutputs.get(position).save();
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                rl_loading.setVisibility(View.GONE);
                try {
                    // A null response means no HTTP reply came back, so the code shows the change
                    // error without trying a token reset.
                    if (error.getResponse() != null) {
                        int status_code = error.getResponse().getStatus();

                        // On a 401 the token is reset and changeStatus runs again for the same
                        // position. That shows the overlay again and builds a fresh callback.
                        if (status_code == DavantisApplication.CODE_401) {
                            new ResetToken(activity.getApplication()) {
                                @Override
                                public void SuccessAction() {
                                    changeStatus(position);
                                }

                                @Override
                                public void FailActionReset() {
                                    Toast.makeText(activity, err_messages[list_type], Toast.LENGTH_LONG).show();
                                    rl_loading.setVisibility(View.GONE);
                                }
                            };
                        } else {
                            Toast.makeText(activity, err_messages[list_type], Toast.LENGTH_LONG).show();
                            rl_loading.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(activity, err_messages[list_type], Toast.LENGTH_LONG).show();
                        rl_loading.setVisibility(View.GONE);
                    }
                } catch (Exception e1) {
                    if (getActivity() != null && isAdded())
                        Toast.makeText(activity, err_messages[list_type], Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Parses the response text as JSON and shows the change error when its "status" field is
     * false. A parse failure shows the same error.
     */
    public void success(Object o, Response response) {
        try {
            Log.i(getString(R.string.app_name), o.toString());
            JSONObject json = new JSONObject(o.toString());
            boolean status = json.getBoolean("status");
            if (!status) Toast.makeText(activity, err_messages[list_type], Toast.LENGTH_LONG).show();
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() != null && isAdded())
                Toast.makeText(activity, err_messages[list_type], Toast.LENGTH_LONG).show();
        }
    }
    ///////////////////////End RestClient functions///////////////////////

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        // Reports the section number from the arguments before attaching. Any exception here, such
        // as no listener or no arguments, is ignored so the attach still goes ahead.
        try {
            listener.onFragmentAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        } catch (Exception e) {
        }
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops polling so that no fetch runs against the destroyed views.
        updateIOHandler.removeCallbacks(updateIORunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Reads list_inoutputs directly, so any change to that list must be followed by
     * notifyDataSetChanged. getItemId returns the position.
     */
    private class ListAdapter extends BaseAdapter {

        private ListAdapter() {
        }

        @Override
        public int getCount() {
            return list_inoutputs.size();
        }

        @Override
        public InOutPut getItem(int position) {
            return list_inoutputs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, so views from earlier calls carry no state into
            // this one.
            View row = activity.getLayoutInflater().inflate(R.layout.switch_row, null);

            ToggleButton tb_option = (ToggleButton) row.findViewById(R.id.tb_option);
            TextView tv_title = (TextView) row.findViewById(R.id.tv_title);
            ImageView iv_icon = (ImageView) row.findViewById(R.id.iv_option);

            // Outputs show an icon and the alias when the lowercase alias is in output_names, e.g.
            // id 4 with alias "Panic" gives "4 - Panic" and icon_panic. Other aliases show the id
            // with the no_alias text, and the icon is made visible but not set. Inputs hide the
            // icon and show the id with the input_list text.
            if(list_type == 1){
                iv_icon.setVisibility(View.VISIBLE);
                if (output_names.contains(getItem(position).getAlias().toLowerCase()))
                {
                    iv_icon.setImageDrawable(getResources().getDrawable(output_icon[output_names.indexOf(getItem(position).getAlias().toLowerCase())]));
                    tv_title.setText(getItem(position).getId_inout() + " - " + getItem(position).getAlias());
                } else {
                    tv_title.setText(getItem(position).getId_inout() + " - " + getString(R.string.no_alias));
                }
            } else {
                iv_icon.setVisibility(View.GONE);
                tv_title.setText(getItem(position).getId_inout() + " - " + getString(R.string.input_list));
            }

            try {
                // If reading the status fails, the toggle keeps its state from the row layout.
                tb_option.setChecked(getItem(position).getStatus());
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return row;
        }
    }
}
