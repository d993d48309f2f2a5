/*
 * Start screen that either moves straight on or offers login, registration and Facebook login. On
 * creation it wires the buttons, then checks the "login" preferences. A stored login or Facebook
 * flag, or a live Facebook token, marks the shared AppData as logged in and leads to
 * PositionSelectActivity. Otherwise, if the intro has not been seen, IntroActivity replaces this
 * screen. A Facebook login goes from the SDK callback to getUserDetails, which fetches the Graph
 * API profile, records the login and passes the profile, client and server URL to
 * UserProfile.LoginFacebook. Replies through the client land in onHttpContentGet or
 * onHttpContentFail, which close the progress dialog and either move on or show an error.
 */
package com.rendalin.rendalin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

public class ChooseLoginActivity extends AppCompatActivity implements HttpClient.HttpContentListener {

    /**
     * Shared singleton: loggedIn, currentUser and tutorialShown are read and set here, and
     * tutorialShown is also set by IntroActivity.
     */
    AppData app;

    private Button loginButton;
    private Button registerButton;
    /**
     * Receives the Facebook login screen's result through onActivityResult; the LoginButton
     * callback registered below fires only from there.
     */
    private CallbackManager callbackManager;
    private LoginButton fbLoginButton;
    private HttpClient client;
    /**
     * Progress dialog shown while the Facebook server login runs; the result handlers dismiss it
     * and set it back to null.
     */
    private ProgressDialog netWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = AppData.getInstance();
        setContentView(R.layout.activity_choose_login);

        // Empty tag; this activity is the listener, so replies from this client come to
        // onHttpContentGet and onHttpContentFail.
        client = new HttpClient("", this);

        callbackManager = CallbackManager.Factory.create();

        loginButton = (Button) findViewById(R.id.loginButton);
        registerButton = (Button) findViewById(R.id.registerButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegister();
            }
        });

        fbLoginButton = (LoginButton) findViewById(R.id.fb_login_button);
        // Email permission is needed for the email field that getUserDetails asks the Graph API
        // for.
        fbLoginButton.setReadPermissions("email");

        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token goes to getUserDetails, which fetches the profile and starts the
                // server login; cancel and error only log.
                getUserDetails(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.w("FACEBOOK", "Login cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("FACEBOOK", exception.getMessage());
            }
        });

        // Both checks run in this order, and each may start PositionSelectActivity and finish this
        // screen; the intro check below depends only on whether they set app.loggedIn.
        CheckLogin();
        CheckFacebookLogin();

        // Reached only when neither check set loggedIn and the tutorial flag is unset both in
        // memory and in preferences.
        if(!app.loggedIn && !CheckTutorial()) {
            Intent i = new Intent(this, IntroActivity.class);
            // Clearing the task means Back from the intro does not return here.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }

    /**
     * Runs only when the persist_login resource is true. A stored "login" flag rebuilds a
     * non-Facebook UserProfile, marks the user logged in and moves on at once, with no server
     * call.
     */
    private void CheckLogin() {
        if(getResources().getBoolean(R.bool.persist_login)) {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
            if (pref.getBoolean("login", false)) {
                Log.d("LOGIN", "Already logged in.");
                app.currentUser = new UserProfile(false);
                app.loggedIn = true;

                StartPositionActivity();
            } else {
                Log.d("LOGIN", "Not logged in.");
            }
        }
    }

    /**
     * The stored Facebook flag is checked whatever persist_login says. If the flag is missing but
     * the SDK still holds an unexpired token, the flag is saved, the user counts as logged in (so
     * the intro does not replace this screen) and the profile is fetched again.
     */
    private void CheckFacebookLogin() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
        if(pref.getBoolean("fblogin", false)) {
            app.currentUser = new UserProfile(true);
            app.loggedIn = true;

            StartPositionActivity();
        } else {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if(token != null && !token.isExpired()) {
                Log.d("LOGIN", "Already logged in (FB).");
                app.loggedIn = true;
                // Blank email and hash entries are saved next to the Facebook flag; commit writes
                // synchronously, so the next start takes the first branch above.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("fblogin", true);
                editor.putString("email", "");
                editor.putString("hash", "");
                editor.commit();

                getUserDetails(token);
            } else {
                Log.d("LOGIN", "Not logged in (FB).");
            }
        }
    }

    /**
     * Returns true when tutorialShown is set in memory. Without that flag, it falls back to the
     * stored "tutorial-shown" value, so the intro is not shown again on a later start.
     */
    private boolean CheckTutorial() {
        return app.tutorialShown || getApplicationContext().getSharedPreferences("login", MODE_PRIVATE).getBoolean("tutorial-shown", false);
    }

    private void openLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }
    private void openRegister() {
        Intent i = new Intent(this, RegisterActivity.class);
        startActivity(i);
    }

    private void getUserDetails(AccessToken token) {
        // Inside the anonymous callback, this would name the callback, so the activity is captured
        // here for the progress dialog.
        ChooseLoginActivity activity = this;
        GraphRequest data_request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                // A null object, as after a failed Graph request, does nothing: no flag, no dialog
                // and no navigation.
                if(jsonObject != null) {
                    Log.d("LOGIN", jsonObject.toString());
                    SharedPreferences pref = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("fblogin", true);
                    edit.commit();
                    app.currentUser = new UserProfile(true);

                    netWaitDialog = Util.ShowProgressDialog(activity, getResources().getString(R.string.loading_label));
                    String url;
                    url = getResources().getString(R.string.coreo_user_server);
                    // The localhost_mode string must equal "true" exactly to switch the base URL;
                    // either base needs a trailing slash, since the path is appended directly.
                    if(getResources().getString(R.string.localhost_mode).equals("true")) {
                        url = getResources().getString(R.string.localhost_url);
                    }
                    url = url + "users/fb-login.php";
                    app.currentUser.LoginFacebook(client, url, jsonObject);
                }
            }
        });
        Bundle permission_param = new Bundle();
        // Profile fields the Graph request returns in jsonObject.
        permission_param.putString("fields", "id,first_name,last_name,email,age_range,link,gender,locale,timezone");
        data_request.setParameters(permission_param);
        // Runs off the calling thread; onCompleted is called later with the result.
        data_request.executeAsync();
    }


    /**
     * A reply tagged "fblogin" closes the dialog, logs the body and opens PositionSelectActivity;
     * any other tag only closes the dialog. An exception on the way is logged and shown as the
     * general login error, and the dialog reference is cleared in every case.
     */
    @Override
    public void onHttpContentGet(String tag, String content) {
        try {
            switch(tag) {
                case "fblogin":
                    netWaitDialog.dismiss();
                    Log.d("LOGIN", content);
                    StartPositionActivity();
                    break;
                default:
                    if(netWaitDialog != null) netWaitDialog.dismiss();
                    break;
            }
        } catch (Exception e) {
            Log.e("LOGIN", e.getMessage());
            if(netWaitDialog != null) netWaitDialog.dismiss();
            Util.ShowMessageDialog(getResources().getString(R.string.login_error_general), getSupportFragmentManager());
        }
        netWaitDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to the Facebook SDK, which then calls the LoginButton callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any failed request closes the dialog and shows the connection error; this screen stays open.
     */
    @Override
    public void onHttpContentFail(String tag) {
        if(netWaitDialog != null) netWaitDialog.dismiss();
        netWaitDialog = null;
        Log.e("REGISTER", "Http content failed");
        Util.ShowMessageDialog(getResources().getString(R.string.connection_error), getSupportFragmentManager());
    }

    /**
     * Clears the task and finishes this screen, so Back from the position screen does not return
     * to login.
     */
    private void StartPositionActivity() {
        Intent i = new Intent(this, PositionSelectActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
