package com.dalretix.davantis.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalretix.davantis.R;
import com.orm.SugarApp;

/**
 * Process-wide access to the app's pref_name preferences, for code that holds no Context (such as
 * CustomInterceptor). instance() opens the running application's preferences when nothing (such
 * as MainActivity's instance(Context, String)) has yet, e.g. in a service started by a push.
 */
public class Appstate {

    private static Appstate instance;

    public Context context;
    private final SharedPreferences prefs;

    private Appstate(Context context, String pref_name) {
        this.context = context;
        this.prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
    }

    public static Appstate instance(Context context, String pref_name) {
        instance = new Appstate(context, pref_name);
        return instance;
    }

    public static Appstate instance() {
        Context app = SugarApp.getSugarContext();
        if (instance == null || instance.context != app) {
            instance(app, app.getString(R.string.pref_name));
        }
        return instance;
    }

    public boolean fetchValueBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Null when the key is absent.
     */
    public String fetchValueString(String key) {
        return prefs.getString(key, null);
    }

    public Long fetchValueLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void storeValueLong(String key, Long value) {
        prefs.edit().putLong(key, value).commit();
    }
}
