/*
 * Sign-in is a chain of callbacks: login() checks the network and fields, saves the local-mode
 * settings, then posts the password grant through RestClient. Each success starts the next step:
 * storing tokens, loadUser, loadSites, and finally opening MainActivity and finishing this screen.
 * rl_loading stays visible for the whole chain, and each failure branch hides it again. A failed
 * grant shows err_login only when the server's body contains the app's INVALID_GRANT text, else a
 * generic connection error.
 */
package com.dalretix.davantis.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.MainActivity;
import com.dalretix.davantis.R;
import com.dalretix.davantis.classes.GetSites;
import com.dalretix.davantis.classes.GetUser;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.responses.LoginResponse;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Sign in with the OAuth password grant. On success the tokens and username are stored, then the
 * user (GetUser) and the sites (GetSites, first site selected) are loaded and MainActivity opens.
 * The local-mode settings are stored under local_mode, local_ip_port and protocol.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Opened in onCreate from pref_name; used by the prefill, by login() and by the success
     * callback.
     */
    SharedPreferences prefs;

    EditText et_username;
    EditText et_password;
    ToggleButton tb_local_mode;
    EditText et_ip_port;
    EditText et_protocol;
    Button btn_login;
    TextView tv_forgot_pass;
    RelativeLayout rl_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        tb_local_mode = (ToggleButton) findViewById(R.id.tb_local_mode);
        et_ip_port = (EditText) findViewById(R.id.et_ip_port);
        et_protocol = (EditText) findViewById(R.id.et_protocol);
        btn_login = (Button) findViewById(R.id.btn_login);
        tv_forgot_pass = (TextView) findViewById(R.id.tv_forgot_pass);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);

        // Prefills the local-mode controls from the last attempt; absent keys give an unchecked
        // toggle and empty fields.
        tb_local_mode.setChecked(prefs.getBoolean("local_mode", false));
        et_ip_port.setText(prefs.getString("local_ip_port", ""));
        et_protocol.setText(prefs.getString("protocol", ""));

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        tv_forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPassActivity.class));
            }
        });
    }

    private void login() {
        // Checked before anything is written, so an offline attempt changes no stored setting.
        if (!((DavantisApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_conn, Toast.LENGTH_LONG).show();
            return;
        }
        final String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        // Only emptiness is checked; whitespace-only input goes to the server as typed.
        if ("".equals(username) || "".equals(password)) {
            Toast.makeText(this, R.string.err_empty_field, Toast.LENGTH_LONG).show();
            return;
        }

        // An empty protocol is removed, so CustomInterceptor falls back to https.
        SharedPreferences.Editor editor = prefs.edit();
        // Saved before the request, so these settings persist even when the login then fails.
        editor.putBoolean("local_mode", tb_local_mode.isChecked());
        editor.putString("local_ip_port", et_ip_port.getText().toString());
        if ("".equals(et_protocol.getText().toString())) {
            editor.remove("protocol");
        } else {
            editor.putString("protocol", et_protocol.getText().toString());
        }
        // commit() writes synchronously, so the settings are stored before the request below goes
        // out through CustomInterceptor.
        editor.commit();

        // Form fields of the password grant: the app's client credentials from resources plus the
        // typed username and password.
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", getString(R.string.client_id));
        params.put("client_secret", getString(R.string.client_secret));
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);

        // Shown before the request; each callback below that ends the flow hides it.
        rl_loading.setVisibility(View.VISIBLE);
        RestClient.get().Login(params, new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                // Committed before loadUser runs, so anything reading these preferences from then
                // on sees the new tokens and username.
                prefs.edit()
                        .putString("access_token", loginResponse.getAccess_token())
                        .putString("refresh_token", loginResponse.getRefresh_token())
                        .putString("username", username)
                        .commit();
                loadUser();
            }

            @Override
            public void failure(RetrofitError error) {
                rl_loading.setVisibility(View.GONE);
                // The body is read only when Retrofit kept it as a TypedByteArray; with no
                // response at all, as on a network failure, it stays "" and the connection error
                // is shown.
                String body = "";
                if (error.getResponse() != null && error.getResponse().getBody() instanceof TypedByteArray) {
                    body = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                }
                // Example: a body containing the INVALID_GRANT text shows err_login; a body
                // without it, or none, shows err_cant_conn_server.
                String invalid_grant = ((DavantisApplication) getApplication()).INVALID_GRANT;
                Toast.makeText(LoginActivity.this, body.contains(invalid_grant) ? R.string.err_login : R.string.err_cant_conn_server,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadUser() {
        // Nothing is called on the new object: starting the request and choosing SuccessAction or
        // FailAction are left to GetUser.
        new GetUser(getApplicationContext()) {
            @Override
            public void SuccessAction() {
                loadSites();
            }

            @Override
            public void FailAction() {
                rl_loading.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, R.string.err_user, Toast.LENGTH_LONG).show();
            }
        };
    }

    private void loadSites() {
        new GetSites(getApplicationContext(), true) {
            @Override
            public void SuccessAction(int site_lenght) {
                rl_loading.setVisibility(View.GONE);
                // finish() takes the login screen off the back stack, so Back from MainActivity
                // does not return here.
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void FailAction() {
                // Only the spinner is hidden here; no message is shown by this callback.
                rl_loading.setVisibility(View.GONE);
            }
        };
    }
}
