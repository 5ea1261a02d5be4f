package com.dalretix.davantis.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class GetCameraRelays - Calls the API to get the relays of a camera. Subclasses implement the abstract methods
 *
 * SuccessAction and FailAction
 *
 * SuccessAction is called once the result is available.
 */
public abstract class GetCameraRelays{
    /**
     * The request starts from the constructor, before a subclass's own field initializers have
     * run.
     */
    Context context;
    long id;
    List<InOutPut> result;
    /**
     * Constructor of the class. This constructor must receive as a parameter the context where the call will be made
     *
     * @param c Context of the caller
     * @param cam_id Id of the camera
     */
    public GetCameraRelays(Context c, long cam_id){
        context = c;
        id = cam_id;
        go();
    }

    /**
     * This is the method that calls the API to perform the request. All the error management also happens here.
     */
    public void go() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
            // Token and site id come from shared preferences; missing values are sent as empty
            // strings.
            RestClient.get().getCameraRelays("Bearer " + prefs.getString("access_token", ""), prefs.getString("site_id", ""), id, new Callback<List<InOutPut>>() {
                @Override
                public void success(List<InOutPut> model, Response response) {
                    Log.i("Davantis", String.valueOf(model));
                    try{
                            // A null model becomes an empty list, so getData() is non-null once
                            // SuccessAction runs. Exceptions thrown from SuccessAction are caught
                            // here.
                            if (model != null) {
                                result = model;
                            } else {
                                //Something went wrong
                                result = new ArrayList<>();
                            }
                        SuccessAction();

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    //Handle error
                    boolean toasted = false;
                    try{
                        // getResponse() is null when there was no HTTP response. The resulting
                        // exception is caught and the request falls through to the generic toast.
                        int code = error.getResponse().getStatus();
                        // On 401 the token is reset and go() runs the whole request again. The
                        // generic toast is skipped because ResetToken shows its own on failure.
                        if(code == DavantisApplication.CODE_401){
                            new ResetToken(context.getApplicationContext()) {
                                @Override
                                public void SuccessAction() {
                                    go();
                                }
                                @Override
                                public void FailActionReset() {
                                    Toast.makeText(context, context.getString(R.string.err_camera_output_list), Toast.LENGTH_LONG).show();
                                    FailAction();
                                }
                            };
                            toasted = true;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(toasted == false){
                        Toast.makeText(context, context.getString(R.string.err_camera_output_list), Toast.LENGTH_LONG).show();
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
     * Null until a success callback has run.
     */
    public List<InOutPut> getData(){
        return result;
    }

    public abstract void SuccessAction();
    public abstract void FailAction();
}
