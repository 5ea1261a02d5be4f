/*
 * Shows one camera's active state and its output relays, and lets the user flip either one through
 * the REST client. Loading runs as a chain. onCreate calls getData, whose success stores
 * camera_object and calls getCameraRelays, whose success stores the relay list on the camera and
 * calls showRelays, which hides the loading overlay. Both toggles read and flip the cached
 * camera_object and its relay list, so they act only after that chain has run. The three requests
 * sent here through RestClient each handle a 401 the same way: they ask ResetToken for a new token
 * and, on its success, repeat the same call.
 */
package com.dalretix.davantis;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.Camera;
import com.dalretix.davantis.classes.GetCameraRelays;
import com.dalretix.davantis.classes.GetCameraStream;
import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.mjpeg.MjpegViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CameraDetailActivity extends AppCompatActivity {
    RelativeLayout rl_active,rl_loading,rl_live_camera;
    ToggleButton tb_active;
    SharedPreferences prefs;
    Toolbar toolbar;
    LinearLayout ll_outputs;
    ListView lv_outputs;
    List<InOutPut> outputs_list = new ArrayList<InOutPut>();
    TextView tv_status,tv_relays;
    /**
     * Read from the Intent extra in onCreate, and 0 when that extra is absent. It keys the camera,
     * relay and stream requests.
     */
    long camera_id;
    /**
     * Stays null until getData's success callback assigns it. The relay list stored on it is what
     * the output toggles index into.
     */
    Camera camera_object;
    /**
     * Replaced by createCallback before every output request, so that its success and failure
     * handlers capture the index of the row that was tapped.
     */
    Callback cameraOutCallback;
    /**
     * Taken from the Intent and passed only to the stream request. The REST calls in this class
     * read site_id from preferences instead.
     */
    String site_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_detail);
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        camera_id = getIntent().getLongExtra("camera_id",0);
        site_id = getIntent().getStringExtra("site_id");
        rl_active = (RelativeLayout) findViewById(R.id.rl_active);
        rl_live_camera = (RelativeLayout) findViewById(R.id.rl_live_camera);
        tb_active = (ToggleButton) findViewById(R.id.tb_active);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
        ll_outputs = (LinearLayout) findViewById(R.id.ll_outputs);
        tv_relays = (TextView) findViewById(R.id.tv_relays);

        toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The overlay is hidden by showRelays at the end of the load chain, when the camera or
        // relay load fails, or by the status-change callbacks.
        rl_loading.setVisibility(View.VISIBLE);

        // Without a connection no request is sent, so the overlay shown just above stays visible.
        if(((DavantisApplication)getApplication()).isNetworkAvailable()) {
            getData();
        }else{
            Toast.makeText(this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
        }

        // The active row reads camera_object, which is only set once getData succeeds; until then
        // a tap does nothing. The live row uses the Intent's camera_id.
        addListeners();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate arrives as android.R.id.home and is handled as a back
        // press. The call still falls through to the superclass afterwards.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void addListeners() {
        rl_live_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the constructor is called, and the object is not kept. The overrides below
                // receive the outcome and run against this activity.
                new GetCameraStream(getApplication(),camera_id,site_id){
                    @Override
                    public void SuccessAction() {
                        try {
                            Intent startMJPEGActivity = new Intent(getApplicationContext(), MjpegViewActivity.class);

                            // getUrl belongs to the stream helper and builds the stream address
                            // from the preferences. Any exception while building or starting the
                            // viewer shows the same no_stream toast as a failed request.
                            startMJPEGActivity.putExtra("url", getUrl(prefs));

                            startActivity(startMJPEGActivity);
                        }catch(Exception ex){
                            Toast.makeText(CameraDetailActivity.this, R.string.no_stream, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void FailAction() {
                        Toast.makeText(CameraDetailActivity.this, R.string.no_stream, Toast.LENGTH_LONG).show();
                    }
                };
            }
        });

        rl_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (camera_object != null) changeCameraStatus();
            }
        });
    }

    private void showActiveData() {
        // Dereferences camera_object, so it runs only from paths that have already set it:
        // getData's success and the status-change success.
        tb_active.setChecked(camera_object.isActive());
    }


    private void changeCameraStatus() {
        // Disabling the row stops a second tap from sending another request built from the same
        // cached value before this one returns. Both callbacks enable it again.
        rl_active.setEnabled(false);
        rl_loading.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        // Requests the opposite of the cached state. For example, a camera cached as active sends
        // active=false. The cache is flipped only in success, so a failed request leaves it as it
        // was.
        params.put("active", String.valueOf(!camera_object.isActive()));

        // The site and token come from preferences. The camera is addressed by the id of the
        // loaded object, not by the Intent's camera_id.
        RestClient.get().changeStatusCamera("Bearer "+prefs.getString("access_token", ""), prefs.getString("site_id", ""), camera_object.getId(), params, new Callback<Object>() {
            @Override
            public void success(Object object, Response response) {
                try {
                    rl_active.setEnabled(true);
                    // Flips the cached flag locally instead of re-reading the camera, then redraws
                    // the toggle from it.
                    camera_object.setActive(!camera_object.isActive());
                    showActiveData();
                }catch(Exception e){
                    e.printStackTrace();
                }
                rl_loading.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                boolean show_msg = true;
                try {
                    rl_active.setEnabled(true);
                    // A failure with no HTTP response skips the 401 branch and shows the error
                    // toast. On a 401 no toast is shown here. A successful reset re-enters
                    // changeCameraStatus, which disables the row and shows the overlay again, and
                    // a failed reset shows the toast itself.
                    if(error.getResponse()!=null) {
                        int status_code = error.getResponse().getStatus();
                        if (status_code == DavantisApplication.CODE_401) {
                            show_msg = false;
                            new ResetToken(getApplication()){
                                @Override
                                public void SuccessAction() {
                                    changeCameraStatus();
                                }

                                @Override
                                public void FailActionReset() {
                                    Toast.makeText(getApplicationContext(), R.string.err_camera_status_change, Toast.LENGTH_LONG).show();
                                    rl_loading.setVisibility(View.GONE);
                                }

                            };
                        }
                    }

                }catch(Exception e) {
                    e.printStackTrace();
                    // Forces the message on, so an exception thrown even after the 401 branch
                    // started still reports the error and hides the overlay.
                    show_msg = true;
                }
                if(show_msg) {
                    Toast.makeText(getApplicationContext(), R.string.err_camera_status_change, Toast.LENGTH_LONG).show();
                    rl_loading.setVisibility(View.GONE);
                }

            }
        });
    }

    private void getCameraRelays() {
        // The overrides run with the result of the relay request made for camera_id.
        new GetCameraRelays(getApplication(),camera_id ){
            @Override
            public void SuccessAction(){
                try {
                    // Inside this anonymous subclass, getData resolves to the relay loader's own
                    // method, which returns the loaded list, not the activity's getData that
                    // fetches the camera. The list is stored on camera_object first because
                    // changeStatusCameraOutput indexes into camera_object.getReles().
                    camera_object.setReles(getData());
                    showRelays(getData());
                }catch(Exception ex ){
                    ex.printStackTrace();
                }
            }

            @Override
            public void FailAction() {
                // A failed relay load only hides the overlay, with no message, and leaves the
                // outputs section empty.
                rl_loading.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Rebuilds every output row from scratch. With a null or empty list no rows are added, and
     * tv_relays is left as it was. Either way, this hides the loading overlay.
     */
    private void showRelays(List<InOutPut> rows) {
        ll_outputs.removeAllViews();

        if(rows != null && rows.size()>0) {
            tv_relays.setVisibility(View.VISIBLE);
            for (int i =0; i< rows.size(); i++) {
                final LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.switch_row_separator, null);
                // The last row hides its separator so that no line follows it. With 3 rows, rows 0
                // and 1 keep theirs.
                if(i == rows.size() - 1)ll.findViewById(R.id.separator).setVisibility(View.GONE);
                ((TextView)ll.findViewById(R.id.tv_title)).setText(rows.get(i).getAlias());
                ((ToggleButton) ll.findViewById(R.id.tb_option)).setChecked(rows.get(i).getStatus());
                // A final copy of the loop index for the listener. Row positions match the list's
                // order, which is the relay list on camera_object once loading has finished.
                final int j = i;
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStatusCameraOutput(j);
                    }
                });

                ll_outputs.addView(ll);
            }
        }
        rl_loading.setVisibility(View.GONE);

    }

    private void changeStatusCameraOutput(int i) {
        try {
            rl_loading.setVisibility(View.VISIBLE);
            // Builds the callback before the request so it captures this index, which it uses to
            // flip and redraw the matching relay.
            createCallback(i);
            final long id = camera_object.getReles().get(i).getId();

            HashMap<String, String> params = new HashMap<>();
            // Sends the inverse of the cached status. A relay cached as on sends status=false.
            params.put("status", String.valueOf(!camera_object.getReles().get(i).getStatus()));

            // Any exception while building this request is only printed.
            RestClient.get().changeOutputCamera("Bearer " + prefs.getString("access_token", ""), prefs.getString("site_id", ""), camera_object.getId(), id, params, cameraOutCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void createCallback(final int i) {
        cameraOutCallback = new Callback<Object>() {
            @Override
            public void success(Object object, Response response) {
                try {
                    // Flips the cached status of the same index, persists that row with save, then
                    // rebuilds every row so the toggles show the new state.
                    camera_object.getReles().get(i).setStatus(!camera_object.getReles().get(i).getStatus());
                    camera_object.getReles().get(i).save();
                    showRelays(camera_object.getReles());
                }catch(Exception e){
                    e.printStackTrace();
                }
                rl_loading.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                boolean show_msg = true;
                try {
                    if(error.getResponse()!=null) {
                        int status_code = error.getResponse().getStatus();
                        if (status_code == DavantisApplication.CODE_401) {
                            show_msg = false;
                            new ResetToken(getApplication()){
                                @Override
                                public void SuccessAction() {
                                    // Retries with the same index after a successful token reset.
                                    // The retry calls createCallback again, which replaces the
                                    // callback field.
                                    changeStatusCameraOutput(i);
                                }

                                @Override
                                public void FailActionReset() {
                                    Toast.makeText(getApplicationContext(), R.string.err_camera_output_change, Toast.LENGTH_LONG).show();
                                    rl_loading.setVisibility(View.GONE);
                                }

                            };
                        }
                    }

                }catch(Exception e) {
                    e.printStackTrace();
                    show_msg = true;
                }
                if(show_msg) {
                    Toast.makeText(getApplicationContext(), R.string.err_camera_output_change, Toast.LENGTH_LONG).show();
                    rl_loading.setVisibility(View.GONE);
                }
            }
        };
    }

    private void getData(){
        // This local shadows the field but opens the same preferences file in the same mode.
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // The id goes out as a decimal string, so camera_id 42 is sent as "42".
        RestClient.get().getCamera("Bearer "+prefs.getString("access_token", ""), prefs.getString("site_id", ""), ""+camera_id, new Callback<Camera>() {
            @Override
            public void success(Camera object, Response response) {
                Log.i("Davantis", object.toString());
                try {
                    camera_object = object;
                    showActiveData();
                    getCameraRelays();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                boolean show_msg = true;
                try {
                    // With no HTTP response, getResponse is null and this line throws. The catch
                    // then sets show_msg, so the toast and log still run.
                    int status_code = error.getResponse().getStatus();
                    if(status_code == DavantisApplication.CODE_401) {
                        show_msg = false;
                        new ResetToken(getApplication()){
                            @Override
                            public void SuccessAction() {
                                getData();
                            }

                            @Override
                            public void FailActionReset() {
                                // Unlike the two status-change paths, a failed reset here only
                                // hides the overlay and shows no toast.
                                rl_loading.setVisibility(View.GONE);
                            }

                        };
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    show_msg = true;
                }
                if(show_msg) {
                    rl_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.err_cameras_info), Toast.LENGTH_LONG).show();
                    Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));
                }
            }
        });

    }


}
