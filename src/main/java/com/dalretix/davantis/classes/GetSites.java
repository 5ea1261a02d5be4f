/*
 * Fetches the account's site list with the stored bearer token, replaces every saved Site row with
 * it and marks one site as selected. Creating a subclass starts go() from the constructor, and the
 * Retrofit callbacks later call SuccessAction or FailAction. With getsite true, the first returned
 * site becomes the selection, its details go into SharedPreferences, and a second request reloads
 * that site's inputs and relays as InOutPut rows. With getsite false, the previously stored
 * site_id picks the selection. A 401 on either request starts a ResetToken refresh, and a
 * successful refresh reruns go() from the start.
 */
package com.dalretix.davantis.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;
import com.dalretix.davantis.responses.SitesResponse;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class GetSites {

    Context context;
    /**
     * True: select the first returned site and load its inputs and relays. False: keep the
     * selection stored in preferences.
     */
    boolean getsite = false;

    public GetSites(Context context, boolean getsite) {
        this.context = context;
        this.getsite = getsite;
        go();
    }

    public void go() {
        try {

            final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
            RestClient.get().SitesList("Bearer " + prefs.getString("access_token", ""), new Callback<List<SitesResponse>>() {
                @Override
                public void success(List<SitesResponse> sitesResponse, Response response) {
                    Log.i("Davantis", sitesResponse.toString());
                    SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
                    // The table is emptied before reinsertion, so it mirrors only the latest
                    // response; an empty list leaves no sites and SuccessAction receives 0.
                    Site.deleteAll(Site.class);

                    if (sitesResponse.size() > 0) {
                        for (int i = 0; i < sitesResponse.size(); i++) {

                            // Each new Site starts unselected; the later save() calls are what
                            // persist the selected flag.
                            Site site = new Site(sitesResponse.get(i).getId(), sitesResponse.get(i).getIp(), sitesResponse.get(i).getAlias());

                            site.save();

                            if (getsite) {

                                // Only index 0 is chosen; for a list of three sites, the first is
                                // selected and site_length is stored as 3.
                                if (i == 0) {
                                    site.setSelected(true);
                                    SharedPreferences.Editor ed = prefs.edit();
                                    ed.putString("site_id", sitesResponse.get(i).getId());
                                    ed.putInt("site_length", sitesResponse.size());
                                    ed.putString("selected_site", sitesResponse.get(i).getAlias());
                                    ed.putString("site_ip", sitesResponse.get(i).getIp());
                                    Date d = new Date();
                                    // Records the moment of this fetch in epoch milliseconds.
                                    ed.putLong("next_site_update", d.getTime());
                                    Log.v("Davantis", d.getTime() + "");
                                    // apply() updates the in-memory preferences at once, so the
                                    // getSite request below already reads the new site_id.
                                    ed.apply();
                                }

                                site.save();

                            } else {

                                // With no stored site_id, the default "0" is compared, so no site
                                // is selected unless one has that id.
                                if (site.getSite_id().equals(prefs.getString("site_id", "0"))) {
                                    site.setSelected(true);
                                    site.save();
                                }
                            }
                        }

                        if (getsite) {
                            // Removes every InOutPut row, not only this site's, before the
                            // selected site's rows are rebuilt.
                            InOutPut.deleteAll(InOutPut.class);

                            RestClient.get().getSite("Bearer " + prefs.getString("access_token", ""), prefs.getString("site_id", ""), new Callback<SitesResponse>() {
                                @Override
                                public void success(SitesResponse sitesResponse, Response response) {
                                    Log.i("Davantis", sitesResponse.toString());
                                    if (sitesResponse.getInputs() != null) {
                                        for (int i = 0; i < sitesResponse.getInputs().size(); i++) {

                                            InOutPut inout = new InOutPut();
                                            // Long.parseLong needs the stored site_id to be
                                            // numeric.
                                            inout.setSite_id(Long.parseLong(prefs.getString("site_id", "")));
                                            inout.setId_inout(sitesResponse.getInputs().get(i).getId());
                                            // Type 0 marks inputs; relays below use type 1.
                                            inout.setType(0);
                                            inout.setAlias(sitesResponse.getInputs().get(i).getAlias());
                                            inout.setStatus(sitesResponse.getInputs().get(i).getStatus());
                                            inout.save();

                                        }
                                    }

                                    if (sitesResponse.getRelays() != null) {
                                        for (int i = 0; i < sitesResponse.getRelays().size(); i++) {

                                            InOutPut inout = new InOutPut();
                                            inout.setSite_id(Long.parseLong(prefs.getString("site_id", "")));
                                            inout.setType(1);
                                            inout.setId_inout(sitesResponse.getRelays().get(i).getId());
                                            inout.setAlias(sitesResponse.getRelays().get(i).getAlias());
                                            inout.setStatus(sitesResponse.getRelays().get(i).getStatus());
                                            inout.save();

                                        }
                                    }

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    int statusCode = 0;
                                    try {
                                        Log.v("Davantis", error.getMessage());
                                        // A network error has no response, so this throws and the
                                        // empty catch below ends handling silently.
                                        statusCode = error.getResponse().getStatus();

                                        if (statusCode == DavantisApplication.CODE_401) {
                                            // A successful refresh reruns the whole list fetch,
                                            // not only this request; a failed refresh does nothing
                                            // here.
                                            new ResetToken(context) {

                                                @Override
                                                public void SuccessAction() {
                                                    go();
                                                }

                                                @Override
                                                public void FailActionReset() {

                                                }
                                            };
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });

                        }

                    }

                    // Runs as soon as the getSite request is sent, before its inputs and relays
                    // are saved.
                    SuccessAction(sitesResponse.size());

                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // A network error has no response, so this throws and the catch below
                        // gives the same toast and FailAction.
                        int statusCode = error.getResponse().getStatus();

                        if (statusCode == DavantisApplication.CODE_401) {
                            // After a refresh the list request repeats. A failed refresh calls
                            // FailAction.
                            new ResetToken(context) {

                                @Override
                                public void SuccessAction() {

                                    go();
                                }

                                @Override
                                public void FailActionReset() {
                                    FailAction();
                                }
                            };
                        } else {
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.err_nosites), Toast.LENGTH_LONG).show();
                            Log.i(context.getString(R.string.app_name), String.valueOf(error.getMessage()));
                            FailAction();
                        }
                    } catch (Exception e) {

                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.err_nosites), Toast.LENGTH_LONG).show();
                        Log.i(context.getString(R.string.app_name), String.valueOf(error.getMessage()));
                        FailAction();
                    }
                }
            });
        } catch (Exception ex) {
            // Errors thrown while building the request are only printed; neither callback runs.
            ex.printStackTrace();
        }


    }

    /**
     * Receives the number of sites in the response.
     */
    abstract public void SuccessAction(int site_lenght);

    abstract public void FailAction();

}
