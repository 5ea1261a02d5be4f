/*
 * Stores a "remote_token" in SharedPreferences for the selected site, and the constructor starts
 * this at once. In remote mode it asks the server for the site stored as site_id and keeps that
 * site's access token. On failure it stores an empty string. In local mode it copies the account
 * access token without any request. Unlike the other request classes, it does not handle a 401
 * with a refresh.
 */
package com.dalretix.davantis.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalretix.davantis.R;
import com.dalretix.davantis.responses.SitesResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class UpdateRemoteToken {

    Context context;

    public static int CODE_400 = 400;

    public UpdateRemoteToken(Context context) {
        this.context = context;
        goUpdateRemoteToken();
    }

    public void goUpdateRemoteToken() {

        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);

        try {

            // The local_mode flag decides whether a network request is made.
            boolean localMode = Appstate.instance().fetchValueBoolean("local_mode");

            Log.i("Davantis", "SITE ID: "+prefs.getString("site_id", ""));

            if(!localMode) {

                Log.i("Davantis", "SITE ID: "+prefs.getString("site_id", ""));

                RestClient.get().getSiteById("Bearer "+prefs.getString("access_token", ""), prefs.getString("site_id", ""), new Callback<SitesResponse>() {
                    @Override
                    public void success(SitesResponse sitesResponse, Response response) {
                        SharedPreferences.Editor ed2 = prefs.edit();
                        // The token belongs to the site, not to the account.
                        ed2.putString("remote_token", sitesResponse.getAccessToken());
                        ed2.commit();

                        SuccessAction();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        SharedPreferences.Editor ed2 = prefs.edit();
                        // The old remote token is cleared, so callers never keep a stale one.
                        ed2.putString("remote_token", "");
                        ed2.commit();

                        FailAction();

                    }
                });
            }else{

                // In local mode the access token doubles as the remote token
                SharedPreferences.Editor ed2 = prefs.edit();
                ed2.putString("remote_token", prefs.getString("access_token", ""));
                ed2.commit();

                SuccessAction();

            }
        }catch (Exception ex){

            // Exceptions from the synchronous part, including the mode lookup, end in FailAction.
            FailAction();

        }
    }

    abstract public void SuccessAction();
    abstract public void FailAction();

}
