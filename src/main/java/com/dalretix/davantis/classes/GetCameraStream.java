/*
 * Fetches a camera's stream details once and reports the outcome through the subclass's
 * SuccessAction or FailAction. The constructor stores the context, camera id and site, then starts
 * go() at once, so subclasses receive callbacks without a separate start call. The result field is
 * filled on success, and getUrl reads it.
 */
package com.dalretix.davantis.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;
import com.dalretix.davantis.responses.StreamResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class GetCameraStream {
    Context context;
    long id;
    String site;
    StreamResponse result;

    public GetCameraStream(Context c, long cam_id, String s){
        context = c;
        id = cam_id;
        site = s;

        go();
    }

    public void go() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
            // The bearer token comes from the app's shared preferences at each call, so a re-run
            // after a token reset picks up the new token. The camera id is sent as a string.
            RestClient.get().getCameraStream("Bearer " + prefs.getString("access_token", ""), site, id + "", new Callback<StreamResponse>() {
                @Override
                public void success(StreamResponse model, Response response) {
                    Log.i("Davantis",String.valueOf(model));
                    result = model;
                    // A success callback with a null body still counts as a failure.
                    if (model == null) FailAction(); else SuccessAction();
                }

                @Override
                public void failure(RetrofitError error) {
                    //Handle error
                    boolean toasted = false;
                    try{
                        // If the error has no HTTP response (for example, a network failure), this
                        // throws, is caught, and falls through to FailAction below.
                        int code = error.getResponse().getStatus();
                        if(code == DavantisApplication.CODE_401){
                            // On 401, a token reset is started; when the reset reports success,
                            // go() repeats the whole request with the refreshed token.
                            new ResetToken(context) {
                                @Override
                                public void SuccessAction() {
                                    go();
                                }
                                @Override
                                public void FailActionReset() {
                                    // A failed reset only shows a toast; FailAction is not called
                                    // on this path.
                                    Toast.makeText(context, context.getString(R.string.err_alarm_list), Toast.LENGTH_LONG).show();
                                }
                            };
                            toasted = true;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(toasted == false){
                        Log.i(context.getString(R.string.app_name), String.valueOf(error.getMessage()));
                        FailAction();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the stored StreamResponse, so it needs a prior SuccessAction; before that,
     * result is null.
     */
    public String getUrl(SharedPreferences prefs){
        return result.getUrl(prefs);
    }

    public abstract void SuccessAction();
    public abstract void FailAction();
}
