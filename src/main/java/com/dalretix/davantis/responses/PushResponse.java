package com.dalretix.davantis.responses;

import com.google.gson.Gson;

/**
 * A push token registration. toString() is its JSON, which callers read back with JSONObject.
 */
public class PushResponse {

    private int id;
    private boolean enabled;

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
