/*
 * Loads the signed-in user's profile and stores company details and permission flags in
 * SharedPreferences. The constructor starts goGetUser() at once. On success the preferences are
 * committed before SuccessAction runs. A 401 starts a ResetToken refresh that retries goGetUser().
 * Other failures end in FailAction.
 */
package com.dalretix.davantis.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;
import com.dalretix.davantis.responses.UserResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class GetUser {



    Context context;

    public static int CODE_400 = 400;

    public GetUser(Context context) {
        this.context = context;
        goGetUser();
    }



    public void goGetUser() {
        try{
            final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
            RestClient.get().getUser("Bearer " + prefs.getString("access_token", ""), new Callback<UserResponse>() {
                @Override
                public void success(UserResponse userResponse, Response response) {
                    // A null body calls neither SuccessAction nor FailAction.
                    if (userResponse != null) {
                            SharedPreferences.Editor ed = prefs.edit();
                            // Company keys are written only when company data is present;
                            // otherwise their earlier values remain.
                            if (userResponse.getCompany() != null) {
                                ed.putString("company_logo", userResponse.getCompany().getLogo());
                                ed.putString("company_name", userResponse.getCompany().getName());
                                ed.putString("company_phone", userResponse.getCompany().getPhone());
                            }

                        // Store one boolean flag per known permission
                        final List<String> permissionslist = new ArrayList<String>(Arrays.asList(userResponse.getPermissions_names()));

                        // Every known permission is written, so removed permissions become false;
                        // known ["a","b"] with granted ["a"] stores a=true, b=false.
                        for(int i=0;i<DavantisApplication.permissions.length;i++){
                            if(permissionslist.contains(DavantisApplication.permissions[i])){
                                ed.putBoolean(DavantisApplication.permissions[i], true);
                            }else{
                                ed.putBoolean(DavantisApplication.permissions[i], false);
                            }
                        }

                        // commit() writes synchronously, so SuccessAction code reads the new
                        // flags.
                        ed.commit();

                        SuccessAction();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    int statusCode = 0;
                    Log.v("Davantis", String.valueOf(error.getMessage()));
                    try {
                        // A network error has no response, so this throws into the catch, which
                        // shows a toast and calls FailAction.
                        statusCode = error.getResponse().getStatus();
                        if (statusCode == DavantisApplication.CODE_401) {
                            // The refresh uses the application context, which is why ResetToken
                            // starts its activity with FLAG_ACTIVITY_NEW_TASK.
                            new ResetToken(context.getApplicationContext()) {
                                @Override
                                public void SuccessAction() {
                                    goGetUser();
                                }

                                @Override
                                public void FailActionReset() {
                                    FailAction();
                                }
                            };
                        } else {
                            FailAction();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.err_user), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        FailAction();
                    }
                }
            });
        }catch(Exception ex){
            // Setup errors only show a toast; no callback runs.
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.err_user), Toast.LENGTH_LONG).show();
            ex.printStackTrace();

        }
    }

    abstract public void SuccessAction();

    abstract public void FailAction();

}
