/*
 * Holds a stream URL and builds the request URL by appending the stored remote token as an api_key
 * query parameter when one exists.
 */
package com.dalretix.davantis.responses;

import android.content.SharedPreferences;

/**
 * Stream Response
 */
public class StreamResponse {
    private String url_absolute;

    private String getUrlToken(SharedPreferences sp) {
        if(sp.getString("remote_token","").equals("")){
            return "";
        } else {
            // With token "abc" the suffix is "?api_key=Bearer%20abc" (%20 encodes the space).
            // Because the suffix starts with "?", the base URL is expected to have no query
            // string.
            return "?api_key=Bearer%20" + sp.getString("remote_token", "");
        }
    }


    public String getUrl(SharedPreferences sp) {
        return this.url_absolute + getUrlToken(sp);
    }

    public void setUrl(String url_absolute) {
        this.url_absolute = url_absolute;
    }

}
