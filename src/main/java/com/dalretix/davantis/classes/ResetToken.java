/*
 * Renews the stored OAuth access token with the standard refresh_token grant, using the client
 * credentials from string resources. Creating a subclass sends the request from the constructor.
 * On success the new access and refresh tokens are committed before SuccessAction, so a retried
 * request sends the new token. Every failure path ends in FailActionReset. An HTTP 400 also clears
 * the access token and restarts the app at SplashActivity.
 */
package com.dalretix.davantis.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dalretix.davantis.R;
import com.dalretix.davantis.responses.LoginResponse;
import com.dalretix.davantis.user.SplashActivity;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ResetToken {

    Context context;
    SharedPreferences prefs;

    public static int CODE_400 = 400;

    public ResetToken(Context context) {
        this.context = context;
        goReset();
    }

    public void goReset() {

        try{
            final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
            HashMap<String, String> options=new HashMap<String, String>();
            options.put("client_id", context.getString(R.string.client_id));
            options.put("client_secret", context.getString(R.string.client_secret));
            options.put("grant_type", "refresh_token");
            // An empty string is sent when no refresh token was saved.
            options.put("refresh_token", prefs.getString("refresh_token", ""));

            RestClient.get().ResetToken(options, new Callback<LoginResponse>() {
                @Override
                public void success(LoginResponse loginResponse, Response response) {

                    Log.i("Davantis", loginResponse.toString());

                    SharedPreferences.Editor ed = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit();
                    ed.putString("access_token", loginResponse.getAccess_token());
                    // The server's new refresh token replaces the old one.
                    ed.putString("refresh_token", loginResponse.getRefresh_token());
                    // commit() finishes before SuccessAction, so callers that retry read the new
                    // token.
                    ed.commit();

                    SuccessAction();

                }

                @Override
                public void failure(RetrofitError error) {
                    if(error!=null) {
                        Log.i("ResetToken"+context.getString(R.string.app_name), String.valueOf(error.getMessage()));
                        // Network errors carry no response
                        if (error.getResponse() != null && error.getResponse().getStatus() == CODE_400) {
                            // A 400 means the refresh token was rejected, so the access token is
                            // removed.
                            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("access_token").commit();

                            Log.i(context.getString(R.string.app_name), error.getMessage());
                            Intent i = new Intent(context.getApplicationContext(), SplashActivity.class);
                            // NEW_TASK is needed because the context may be an application
                            // context; CLEAR_TASK drops the existing back stack.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(i);

                        }else {
                            // Any other status, or no response at all, only shows a connection
                            // toast.
                            Toast.makeText(context, context.getApplicationContext().getResources().getString(R.string.no_conn),
                                    Toast.LENGTH_LONG).show();

                        }
                    }else{
                        Toast.makeText(context, context.getApplicationContext().getResources().getString(R.string.no_conn),
                                Toast.LENGTH_LONG).show();

                    }
                    // Runs after the toast or the restart alike.
                    FailActionReset();
                }

            });
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    abstract public void SuccessAction();

    abstract public void FailActionReset();

}
