/*
 * Lets a user request a password reset by entering an email. The send button checks connectivity
 * and a non-empty email, shows a loading overlay, then calls PasswordServer. PasswordServer posts
 * the request to a locale-specific endpoint with a callback from ResetPasswordCallback. On success
 * or a readable error, the callback hides the input panel and overlay and shows a message in the
 * result panel. The login button and the toolbar's up arrow both just close the screen.
 */
package com.dalretix.davantis.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.R;
import com.dalretix.davantis.classes.RestClient;

import java.util.HashMap;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Forgot Password Activity: Allows the user to introduce his/her email in order to receive a new password
 */

public class ForgotPassActivity extends AppCompatActivity {

    Toolbar toolbar;

    EditText et_email;

    TextView tv_pass_sent;
    TextView tv_pass_check;
    Button btn_send;
    Button btn_login;
    LinearLayout ll_enter_email;
    LinearLayout ll_password_sent;
    RelativeLayout rl_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        et_email = (EditText) findViewById(R.id.et_email);
        tv_pass_sent = (TextView) findViewById(R.id.tv_pass_sent);
        tv_pass_check = (TextView) findViewById(R.id.tv_pass_check);
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_login = (Button) findViewById(R.id.btn_login);
        ll_enter_email = (LinearLayout) findViewById(R.id.ll_enter_email);
        ll_password_sent = (LinearLayout) findViewById(R.id.ll_password_sent);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);

        addListeners();
    }

    private void addListeners() {

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, nothing is sent and only a toast is shown.
                if(((DavantisApplication)getApplication()).isNetworkAvailable()) {
                    if (!"".equals(et_email.getText().toString())) {
                        // The overlay is shown before the request starts, and each callback path
                        // hides it again.
                        rl_loading.setVisibility(View.VISIBLE);
                        PasswordServer();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_email_empty), Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(ForgotPassActivity.this,R.string.no_conn,Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Builds a fresh callback for each request. Retrofit delivers these callbacks on the main
     * thread, so they can update views directly.
     */
    private Callback<Object> ResetPasswordCallback(){
        return new Callback<Object>() {
            @Override
            public void success(Object reset_object, Response response) {
                Log.i("Davantis",reset_object.toString());
                ll_password_sent.setVisibility(View.VISIBLE);

                String password = et_email.getText().toString();
                password = password.substring(0, 2);

                if(et_email.getText().toString().indexOf("@")!=-1) {
                    String email_to_substring = et_email.getText().toString();
                    password += et_email.getText().toString().substring(
                            email_to_substring.indexOf("@"),
                            email_to_substring.indexOf("@")+2);
                }

                // On success, the result panel shows the generic "check your email" text and the
                // input panel is hidden.
                tv_pass_sent.setText(getString(R.string.check_email_description));
                ll_enter_email.setVisibility(View.GONE);
                rl_loading.setVisibility(View.GONE);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // An error without a byte-array body, such as one with no HTTP response, throws
                // here and falls to the catch, which hides the overlay and shows a toast.
                try {
                    // The error body is read as raw bytes only to search it for a marker string;
                    // it is not parsed as JSON.
                    TypedByteArray response = (TypedByteArray) retrofitError.getResponse().getBody();
                    String json = new String(response.getBytes());
                    Log.i("Davantis",retrofitError.getMessage());
                    tv_pass_check.setVisibility(View.GONE);
                    rl_loading.setVisibility(View.GONE);
                    ll_password_sent.setVisibility(View.VISIBLE);
                    // A body containing "already_requested" gets its own message. Any other server
                    // error falls back to the generic failure text, shown in red.
                    if(json.contains("already_requested")){
                        tv_pass_sent.setText(getString(R.string.password_already_requested));
                    }else{
                        tv_pass_sent.setText(getString(R.string.err_forgot_pass));
                    }
                    tv_pass_sent.setTextColor(getResources().getColor(R.color.red));
                    ll_enter_email.setVisibility(View.GONE);
                }catch(Exception e){
                    e.printStackTrace();
                    rl_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.err_cant_conn_server), Toast.LENGTH_LONG).show();
                    Log.v("Davantis",String.valueOf(retrofitError.getMessage()));
                }
            }
        };
    }

    //Server call and response
    private void PasswordServer(){

        // Request body: the client id and secret come from string resources, and the username is
        // the email exactly as typed, with no trimming.
        HashMap<String,String> map1 = new HashMap<String,String>();
        map1.put("client_id", getString(R.string.client_id));
        map1.put("client_secret", getString(R.string.client_secret));
        map1.put("username", et_email.getText().toString());

        // A device language of "es" selects the Spanish reset endpoint; every other language uses
        // the default one.
        if(Locale.getDefault().getLanguage().equals("es")) {
            RestClient.get().ResetPasswordES(map1, ResetPasswordCallback());
        }else{
            RestClient.get().ResetPassword(map1, ResetPasswordCallback());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty, menu);
        // Returning true displays the menu, which stays empty because the inflated resource
        // defines no items.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()){
            // The up arrow closes the screen, the same as the login button, returning to whatever
            // activity is below it in the task.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
