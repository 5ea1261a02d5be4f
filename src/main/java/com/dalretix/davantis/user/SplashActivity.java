/*
 * Picks the first real screen and finishes itself so it is not left beneath it: any non-empty
 * stored access_token opens MainActivity, while a missing key (read as "") opens LoginActivity.
 * The token is not checked against the server here.
 */
package com.dalretix.davantis.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalretix.davantis.MainActivity;
import com.dalretix.davantis.R;

/**
 * Launcher: opens MainActivity when an access token is stored, else LoginActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String access_token = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE)
                .getString("access_token", "");
        Class<?> next = access_token.length() > 0 ? MainActivity.class : LoginActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
