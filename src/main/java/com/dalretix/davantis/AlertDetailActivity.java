/*
 * Shows the details of one alert, fetched from a REST service, and then looks up its camera, live
 * stream and relay outputs in a chain of callbacks. onCreate reads the intent extras and binds the
 * views, then calls getData if the network is available. A successful getData may mark the alert
 * as read in local storage, stores alert_object, then calls showData and getCamera. getCamera
 * fills the camera and site labels and then creates the stream and relay tasks; the relay
 * callbacks lead to showCameraData. The click listeners read alert_object, has_stream and
 * stream_url as those callbacks leave them, and a 401 reply creates a ResetToken whose success
 * repeats the request.
 */
package com.dalretix.davantis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalretix.davantis.classes.Alert;
import com.dalretix.davantis.classes.Camera;
import com.dalretix.davantis.classes.GetCameraRelays;
import com.dalretix.davantis.classes.GetCameraStream;
import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.mjpeg.MjpegViewActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AlertDetailActivity extends AppCompatActivity {

    /**
     * Taken from the "alert_id" intent extra, 0 when absent, and sent as a string in the alert
     * request.
     */
    long alert_id;
    String site_id;

    SharedPreferences prefs;
    Toolbar toolbar;
    Alert alert_object;
    Camera camera_object;

    TextView tv_title;
    TextView tv_date;
    TextView tv_hour;
    TextView tv_camera_name;
    TextView tv_camera_default;
    TextView tv_site_name;
    TextView tv_site_default;

    RelativeLayout rl_video;
    RelativeLayout rl_support;
    RelativeLayout rl_live_camera;
    ImageView iv_snapshot;
    ImageView iv_support;
    ImageView iv_video;
    ImageView iv_live_camera;
    LinearLayout rl_camera;

    View video_line;
    LinearLayout ll_outputs;

    /**
     * Both set only by the stream task's SuccessAction, and only for a non-empty URL; until then
     * the live camera row shows the no_stream message.
     */
    String stream_url = "";
    boolean has_stream = false;
    //Si és cert, l'alerta no es desa com a llegida.
    boolean done;

    /**
     * prefs must be loaded before getData, because the request reads access_token from it.
     * Listeners are attached even when offline; alert_object then stays null, so the video and
     * support clicks throw inside their try and nothing happens.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_detail);

        prefs = this.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        alert_id = getIntent().getLongExtra("alert_id", 0);
        site_id = getIntent().getStringExtra("site_id");
        // Defaults to false, which means the alert is saved as read once it has been loaded.
        done = getIntent().getBooleanExtra("done", false);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_hour = (TextView) findViewById(R.id.tv_hour);
        tv_camera_name = (TextView) findViewById(R.id.tv_camera_name);
        tv_camera_default = (TextView) findViewById(R.id.camera_default);
        tv_site_name = (TextView) findViewById(R.id.tv_site_name);
        tv_site_default = (TextView) findViewById(R.id.site_default);

        iv_snapshot = (ImageView) findViewById(R.id.iv_snapshot);
        iv_support = (ImageView) findViewById(R.id.iv_support);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        iv_live_camera = (ImageView) findViewById(R.id.iv_live_camera);

        rl_video = (RelativeLayout) findViewById(R.id.rl_video);
        rl_support = (RelativeLayout) findViewById(R.id.rl_support);
        rl_camera = (LinearLayout) findViewById(R.id.rl_camera);
        rl_live_camera = (RelativeLayout) findViewById(R.id.rl_live_camera);
        ll_outputs = (LinearLayout) findViewById(R.id.ll_outputs);


        toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected, which simply finishes
        // this activity.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a network, nothing is requested and only the no_conn toast is shown.
        if (((DavantisApplication) getApplication()).isNetworkAvailable()) {
            getData();
        } else {
            Toast.makeText(this,getString(R.string.no_conn), Toast.LENGTH_LONG).show();
        }

            addListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes this screen instead of navigating to a parent activity; the item is still
        // passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void addListeners() {
        rl_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A video opens only when its status equals media_status_ready and the
                    // absolute URL is non-empty, non-null and does not contain ".wmv". For
                    // example, a ready URL ending in "clip.wmv" shows wrong_video_format, while a
                    // status that is not ready shows no_video.
                    if (DavantisApplication.media_status_ready.equals(alert_object.getVideo_status())) {

                        if (!"".equals(alert_object.getVideo_absolute(prefs)) && alert_object.getVideo_absolute(prefs) != null) {

                            if (!alert_object.getVideo_absolute(prefs).contains(".wmv")) {

                                Intent intent = new Intent(getApplicationContext(), ViewerActivity.class);
                                intent.putExtra("url", alert_object.getVideo_absolute(prefs));
                                intent.putExtra("type", 1);
                                startActivity(intent);

                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.wrong_video_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_video), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_video), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rl_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same checks as the video row, but on the support video fields, with
                    // no_support as the message for a missing video.
                    if (DavantisApplication.media_status_ready.equals(alert_object.getSupportvideo_status())) {

                        if (!"".equals(alert_object.getSupport_absolute(prefs)) && alert_object.getSupport_absolute(prefs) != null) {

                            if (!alert_object.getSupport_absolute(prefs).contains(".wmv")) {

                                Intent intent = new Intent(getApplicationContext(), ViewerActivity.class);
                                intent.putExtra("url", alert_object.getSupport_absolute(prefs));
                                intent.putExtra("type", 1);
                                startActivity(intent);

                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.wrong_video_format), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_support), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_support), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rl_live_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // has_stream is false until getCameraStream succeeds, so a tap before the
                    // stream lookup finishes shows no_stream.
                    if (has_stream) {

                        Intent intent = new Intent(getApplicationContext(), MjpegViewActivity.class);
                        intent.putExtra("url", stream_url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(AlertDetailActivity.this,R.string.no_stream,Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Kept in a field so the Target object stays referenced for as long as the activity does,
     * while Picasso delivers the bitmap to it asynchronously.
     */
    Target picassoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                int new_width = 0;
                int new_height = 0;

                // Compares aspect ratios so the bitmap fits inside the view. Bitmap 1600x900
                // (1.78) in a view of 800x600 (1.33) is wider, so the width becomes 800 and the
                // height 800/1600*900 = 450. Bitmap 600x800 (0.75) in the same view takes the else
                // branch: height 600, width 600/800*600 = 450.
                if ((float) bitmap.getWidth() / (float) bitmap.getHeight() > (float) iv_snapshot.getWidth() / (float) iv_snapshot.getHeight()) {
                    //l'amplada ha de coincidir. Redimensionem l'alçada.
                    new_width = iv_snapshot.getWidth();
                    new_height = (int) ((float) iv_snapshot.getWidth() / (float) bitmap.getWidth() * (float) bitmap.getHeight());
                } else {
                    //l'alçada ha de coincidir. Redimensionem l'amplada.
                    new_width = (int) ((float) iv_snapshot.getHeight() / (float) bitmap.getHeight() * (float) bitmap.getWidth());
                    new_height = iv_snapshot.getHeight();
                }

                // If the view has not been laid out yet (0x0), the ratio is NaN, the else branch
                // yields 0 for both sizes, and scaling is skipped.
                if (new_width > 0 && new_height > 0) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the unscaled bitmap is still shown if scaling throws.
            iv_snapshot.setImageBitmap(bitmap);
        }

        // Empty, so the placeholder and error drawables Picasso hands to these callbacks are never
        // shown; the view keeps whatever it already displayed.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };


    /**
     * Reads alert_object, so it runs only after getData has stored it. Any exception, for example
     * from parseInt, skips the remaining steps.
     */
    private void showData() {
        try {
            tv_title.setText(alert_object.getDescription_translation());


            String url = alert_object.getSnapshot_absolute(prefs);
            DavantisApplication app = (DavantisApplication) getApplication();
            // The snapshot is loaded only when its status is ready and the URL is not empty. The
            // result arrives later through picassoTarget.
            if (DavantisApplication.media_status_ready.equals(alert_object.getSnapshot_status()) && !"".equals(url)) {
                Picasso.with(this)
                        .load(url)
                        .placeholder(R.drawable.no_screenshot_alarm_detail)
                        .error(R.drawable.no_screenshot_alarm_detail)
                        .into(picassoTarget);
                iv_snapshot.bringToFront();
            }
            // Date and hour both come from the same alert date, formatted by the application
            // object.
            tv_date.setText(app.getDateFormat(alert_object.getDate()));
            tv_hour.setText(app.getHourFormat(alert_object.getDate()));

            if (!DavantisApplication.media_status_ready.equals(alert_object.getSupportvideo_status())) {
                iv_support.setImageDrawable(getResources().getDrawable(R.drawable.icon_suport_video_nop));
            }

            if (!DavantisApplication.media_status_ready.equals(alert_object.getVideo_status())) {
                iv_video.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch_video_nop));
            }
            // An alert whose camera id is 0, or whose description matches the pattern (for example
            // "x.cam.video.lost.y", since each "." matches any character), shows the info icon.
            // Otherwise the no-screenshot image is shown only when the snapshot is not ready.
            if((Integer.parseInt(alert_object.getCamara_id())==0) || (alert_object.getDescription().matches(".*cam.video.(recovered|lost).*")) ) {
                iv_snapshot.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_big));
            } else {
                if (!DavantisApplication.media_status_ready.equals(alert_object.getSnapshot_status())) {
                    iv_snapshot.setImageDrawable(getResources().getDrawable(R.drawable.no_screenshot_alarm_detail));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getData() {
        try {

            // The bearer token and the device language go with the site and alert ids. An empty
            // token is sent if none is stored.
            RestClient.get().getAlert("Bearer " + prefs.getString("access_token", ""), Locale.getDefault().getLanguage(), "" + site_id, "" + alert_id, new Callback<Alert>() {
                @Override
                public void success(Alert alert, Response response) {
                    Log.i("Davantis", alert.toString());

                    try {
                        // The read record takes its site id from the "site_id" preference, not
                        // from the intent extra. If that preference is empty or not numeric,
                        // parseLong throws, and the catch also skips showData and getCamera.
                        if (!done) {
                            Alert db_alert = new Alert();
                            db_alert.setAlert_id(alert.getId());
                            db_alert.setSite_id(Long.parseLong(prefs.getString("site_id", "")));
                            db_alert.setRead(true);
                            db_alert.save();
                        }
                        // Assigned before showData and getCamera, since both read alert_object.
                        alert_object = alert;
                        showData();
                        getCamera();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    boolean show_error = true;
                    try {
                        // For errors without an HTTP response, getResponse gives null. The
                        // resulting exception is caught, show_error stays true, and the generic
                        // error toast appears.
                        int code = error.getResponse().getStatus();
                        if (code == DavantisApplication.CODE_401) {
                            // On 401, a ResetToken is created whose SuccessAction repeats getData.
                            // Its FailActionReset is empty, so a failed reset shows no message,
                            // because show_error is cleared.
                            ResetToken reset = new ResetToken(getApplication()) {
                                @Override
                                public void SuccessAction() {
                                    AlertDetailActivity.this.getData();
                                }

                                @Override
                                public void FailActionReset() {

                                }
                            };
                            show_error = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (show_error) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_alert_info), Toast.LENGTH_LONG).show();
                        Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCameraStream() {
        // The camera id is parsed from the alert's string id and passed with site_id. The result
        // comes back only through SuccessAction.
        GetCameraStream task = new GetCameraStream(getApplication(), Long.parseLong(alert_object.getCamara_id()), site_id) {
            @Override
            public void SuccessAction() {
                try {
                    // An empty URL leaves has_stream false and keeps the default live icon.
                    stream_url = getUrl(prefs);
                    if (!"".equals(stream_url)) {
                        has_stream = true;
                        iv_live_camera.setImageDrawable(getResources().getDrawable(R.drawable.icon_live));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void FailAction() {

            }
        };
    }

    private void getCamera() {
        // Needs alert_object for the camera id, so it is called only after getData has succeeded.
        RestClient.get().getCamera("Bearer " + prefs.getString("access_token", ""), "" + site_id, "" + alert_object.getCamara_id(), new Callback<Camera>() {
            @Override
            public void success(Camera camera, Response response) {
                Log.i("Davantis", camera.toString());

                try {
                    camera_object = camera;
                    // An id of 0 keeps the default camera label and removes "System" from the
                    // alias. For example, "System Events" becomes " Events".
                    if (camera_object.getId() != 0) {
                        tv_camera_default.setText(R.string.camera);
                        tv_camera_name.setText(camera_object.getAlias());
                    } else {
                        tv_camera_name.setText(camera_object.getAlias().replace("System",""));
                    }

                    tv_site_default.setText(R.string.site);
                    // Falls back to no_site_available when no site has been selected.
                    tv_site_name.setText(prefs.getString("selected_site", getString(R.string.no_site_available)));
                    // Both lookups start only here, because getCameraRelays needs camera_object's
                    // id.
                    getCameraStream();
                    getCameraRelays();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                boolean show_error = true;
                try {
                    int code = error.getResponse().getStatus();
                    if (code == DavantisApplication.CODE_401) {
                        ResetToken reset = new ResetToken(getApplication()) {
                            @Override
                            public void SuccessAction() {
                                // After a renewed token the camera is fetched again.
                                getCamera();
                            }

                            @Override
                            public void FailActionReset() {
                                Toast.makeText(getApplicationContext(), getString(R.string.err_cameras_info), Toast.LENGTH_LONG).show();
                            }
                        };
                        show_error = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (show_error) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_cameras_info), Toast.LENGTH_LONG).show();
                    Log.i(getString(R.string.app_name), String.valueOf(error.getMessage()));
                }
            }
        });
    }

    private void getCameraRelays() {
        // Both outcomes end in showCameraData. On failure, the rows come from whatever relay list
        // camera_object already holds.
        new GetCameraRelays(getApplication(), camera_object.getId()) {
            @Override
            public void SuccessAction() {
                try {
                    // A fresh list is set before copying the task's data, so earlier relays are
                    // dropped. Exceptions here are ignored.
                    camera_object.setReles(new ArrayList<InOutPut>());
                    camera_object.getReles().addAll(getData());
                } catch (Exception e) {

                }
                showCameraData();
            }

            @Override
            public void FailAction() {
                showCameraData();
            }
        };
    }

    private void showCameraData() {
        try {
            // A null relay list adds no rows. An empty list adds none either.
            if (camera_object.getReles() != null) {
                for (int i = 0; i < camera_object.getReles().size(); i++) {
                    LinearLayout output;
                    output = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.switch_row_separator, null);

                    // Every row except the last keeps its separator. With 3 relays, rows 0 and 1
                    // show a separator and row 2 hides it.
                    if (i == camera_object.getReles().size() - 1) {
                        View separator = output.findViewById(R.id.separator);
                        separator.setVisibility(View.GONE);
                    }
                    TextView title = (TextView) output.findViewById(R.id.tv_title);
                    title.setText(camera_object.getReles().get(i).getAlias());
                    ToggleButton switch1 = (ToggleButton) output.findViewById(R.id.tb_option);
                    switch1.setChecked(camera_object.getReles().get(i).getStatus());
                    // The toggles only display the relay status. Neither the switch nor its row
                    // reacts to taps.
                    switch1.setClickable(false);

                    output.setClickable(false);
                    // Rows are appended without clearing ll_outputs, so each call adds one row per
                    // relay.
                    ll_outputs.addView(output);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
