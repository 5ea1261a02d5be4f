/*
 * Plays a camera's MJPEG stream. onCreate reads the "url" extra and starts DoRead, which opens the
 * HTTP connection off the UI thread and returns an MjpegInputStream, or null on failure, to the UI
 * thread for the MjpegView. A null result shows an error toast and closes the activity, and
 * onPause stops playback.
 */
package com.dalretix.davantis.mjpeg;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MjpegViewActivity extends AppCompatActivity {

    private MjpegView mv;
    String stream_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mjpeg_view);

        mv = (MjpegView) findViewById(R.id.mjpegview);

        // getExtras() must be non-null, so the launching Intent has to carry extras or this line
        // throws.
        stream_url = getIntent().getExtras().getString("url");

        // doInBackground reads the stream_url field, so the argument passed here does not decide
        // which URL is opened.
        new DoRead().execute(stream_url);
    }

    @Override
    public void onPause() {
        super.onPause();
        mv.stopPlayback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
        @Override
        protected MjpegInputStream doInBackground(String... url) {
            HttpURLConnection res;
            Log.d(getString(R.string.app_name), "1. Sending http request");
            try {
                // Creamos la Url del streaming
                URL endpoint = new URL(stream_url);

                // Abrimos la conexion
                res = (HttpURLConnection)endpoint.openConnection();
                // Only the connect phase is bounded, to 5000 ms. getResponseCode sends the request
                // and waits for the status line, and later calls return the same cached code.
                res.setConnectTimeout(5000);
                res.getResponseCode();

                Log.d(getString(R.string.app_name), "2. Request finished, status = " + res.getResponseCode());
                // A 401 reply is handled like a failure: the connection is closed, and the null
                // result makes onPostExecute report the error.
                if(res.getResponseCode() == DavantisApplication.CODE_401){
                    res.disconnect();
                    return null;
                }
                return new MjpegInputStream(res.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(getString(R.string.app_name), "Request failed-IOException", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any caught exception, so every failure path ends in the same null
            // result.
            return null;
        }

        @Override
        protected void onPostExecute(MjpegInputStream result) {
            // Runs on the UI thread. The view receives the source before the null check, so a
            // failed request still sets a null source.
            mv.setSource(result);
            if (result == null){
                Toast.makeText(MjpegViewActivity.this,R.string.err_mjpeg, Toast.LENGTH_LONG).show();
                // finish only schedules the close, so the display-mode calls below still run on
                // the null path.
                finish();
            }
            // Ponemos el modo de visualizacion a 4

            mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
            mv.showFps(false);
        }
    }

}
