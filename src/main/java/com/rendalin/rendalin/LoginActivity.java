/*
 * Runs the sign-in screen. It first tries to skip itself using saved state or a live Facebook
 * token, and otherwise lets the user post an email and password. In onCreate, CheckFacebookLogin
 * runs before CheckLogin, and either may move on to PositionSelectActivity and finish this
 * activity. Email login and the Facebook profile lookup both hand the one HttpClient to a
 * UserProfile stored in AppData.currentUser. Replies come back through onHttpContentGet, which
 * dispatches on the request tag. A "login" SharedPreferences file holds the login and fblogin
 * flags that later launches read.
 */
package com.rendalin.rendalin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity
        extends AppCompatActivity
        implements
        HttpClient.HttpContentListener
{
    private EditText emailBox, passwordBox;
    private Button loginButton, registerButton;
    /**
     * Cached copies of the field text. onFieldChanged and OnLoginButtonClick refresh them, and
     * OnLoginSuccess saves email from here.
     */
    private String email, password;
    /**
     * One client, created with this activity as its listener, serves both the email and the
     * Facebook login requests, so replies for either arrive at onHttpContentGet.
     */
    private HttpClient client;
    /**
     * Set when a request starts. Every HTTP callback dismisses it and resets it to null.
     */
    private ProgressDialog netWaitDialog;
    /**
     * Receives the activity results forwarded by onActivityResult.
     */
    private CallbackManager callbackManager;

    /**
     * Obtained from AppData.getInstance() in onCreate. Its currentUser is replaced with a new
     * UserProfile on every login path.
     */
    AppData app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = AppData.getInstance();

        setContentView(R.layout.activity_login);
        // Registers this activity as the HttpContentListener for the client.
        client = new HttpClient("", this);

        // Facebook callback manager
        callbackManager = CallbackManager.Factory.create();

        // Register button
        registerButton = (Button)findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnRegisterButtonClick();
            }
        });

        // Login button
        loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnLoginButtonClick();
            }
        });

        // Email and password boxes
        emailBox = (EditText)findViewById(R.id.emailBox);
        passwordBox = (EditText)findViewById(R.id.passwordBox);

        // Both watchers call onFieldChanged after each edit, so the login button tracks whether
        // both fields are filled.
        emailBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                onFieldChanged();
            }
        });

        passwordBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                onFieldChanged();
            }
        });

        // Check facebook login
        CheckFacebookLogin();

        // Check if already logged in, unless the Facebook login already went on
        if (!isFinishing())
            CheckLogin();
    }

    private void onFieldChanged()
    {
        email = emailBox.getText().toString();
        password = passwordBox.getText().toString();

        if (!email.isEmpty() && !password.isEmpty())
        {
            loginButton.setEnabled(true);
        }
        else
        {
            loginButton.setEnabled(false);
        }
    }

    /**
     * Shows the progress dialog, re-reads both fields, installs a fresh non-Facebook UserProfile
     * and asks it to post the credentials. The answer arrives later through onHttpContentGet.
     */
    private void OnLoginButtonClick()
    {
        // Show a loading dialog
        netWaitDialog = Util.ShowProgressDialog(this, getResources().getString(R.string.loading_label));

        // Log in an email account
        // Get login information
        email = emailBox.getText().toString();
        password = passwordBox.getText().toString();

        // Create user
        app.currentUser = new UserProfile(false);

        // Send login request to the server
        String url = getResources().getString(R.string.coreo_user_server);

        // Choose localhost for testing
        if (getResources().getString(R.string.localhost_mode).equals("true"))
            url = getResources().getString(R.string.localhost_url);

        // The path is appended with no separator, so the chosen base URL must end with a slash.
        url += "users/login-user.php";
        app.currentUser.Login(client, url, email, password);

    }

    /**
     * Called only for a reply whose result is 1. The profile is updated first; if that throws
     * JSONException, the login flag is not saved and a general error dialog is shown instead of
     * moving on. commit writes synchronously, before the next activity starts.
     */
    private void OnLoginSuccess(JSONObject result)
    {
        try
        {
            // Set current user
            app.currentUser.OnLoginSuccess(result, email);

            // Memorize login
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPref.edit();
            // CheckLogin reads this flag on later launches to skip this screen.
            ed.putBoolean("login", true);
            ed.putString("email", email);
            ed.commit();

            // Proceed to the next activity
            StartPositionActivity();
        }
        catch (JSONException ex)
        {
            Log.e("LOGIN", ex.getMessage());
            Util.ShowMessageDialog(getResources().getString(R.string.login_error_general), getSupportFragmentManager());
        }
    }

    /**
     * Maps the server's result code to a message: -1 is empty fields, -2 is wrong credentials, and
     * anything else is general. When the reply has no result key, getInt throws and the catch
     * shows the general message as well.
     */
    private void OnLoginFailed(JSONObject result)
    {
        try
        {
            int res = result.getInt("result"); // -2: invalid login
            String msg;
            switch (res)
            {
                case -1: // empty fields
                    msg = getResources().getString(R.string.login_error_empty_field);
                    break;
                case -2: // invalid login
                    msg = getResources().getString(R.string.login_error_wrong_credentials);
                    break;
                default: // general error
                    msg = getResources().getString(R.string.login_error_general);
                    break;
            }

            // Show message to the user
            Util.ShowMessageDialog(msg, getSupportFragmentManager());
        }
        catch (JSONException ex)
        {
            Log.e("LOGIN", ex.getMessage());
            Util.ShowMessageDialog(getResources().getString(R.string.login_error_general), getSupportFragmentManager());
        }
    }

    private void OnRegisterButtonClick()
    {
        Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(i);
    }

    /**
     * Auto-login path, active only when the persist_login boolean resource is true. It relies on
     * the stored login flag alone: no request is sent, and the new UserProfile is created without
     * the saved email.
     */
    private void CheckLogin()
    {
        if (getResources().getBoolean(R.bool.persist_login))
        {
            // Check for login credentials
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
            boolean loggedIn = sharedPref.getBoolean("login", false);
            if (loggedIn)
            {
                Log.d("LOGIN", "Already logged in.");

                // Create user
                app.currentUser = new UserProfile(false);

                StartPositionActivity();
            }
            else
                Log.d("LOGIN", "Not logged in.");
        }
    }

    /**
     * A stored fblogin flag moves straight on, like CheckLogin does. Otherwise, a current,
     * unexpired SDK access token marks a Facebook login, blanks the stored email and hash, and
     * starts an asynchronous Graph profile fetch. In both the token and no-token cases this
     * activity is not finished yet, so onCreate goes on to CheckLogin.
     */
    private void CheckFacebookLogin()
    {
        // Check for login credentials
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);

        boolean facebook_login = sharedPref.getBoolean("fblogin", false);
        if (facebook_login)
        {
            // Create user
            app.currentUser = new UserProfile(true);
            StartPositionActivity();
        }
        else
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired())
            {
                Log.d("LOGIN", "Already logged in (FB).");

                // Set facebook login
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putBoolean("fblogin", true);
                // Email and hash are overwritten with empty strings, so only the Facebook flag
                // describes this login.
                ed.putString("email", "");
                ed.putString("hash", "");
                ed.commit();

                getUserDetails(accessToken);
            }
            else
                Log.d("LOGIN", "Not logged in (FB).");
        }
    }

    /**
     * Requests the user's own Graph profile with the fields listed below. On a non-null reply it
     * sets fblogin, installs a Facebook UserProfile, shows the progress dialog and passes the
     * profile JSON to LoginFacebook against users/fb-login.php. A null object leaves the screen
     * unchanged, with no dialog shown.
     */
    private void getUserDetails(AccessToken accessToken)
    {
        // Captured because inside the anonymous callback, this refers to the callback rather than
        // the activity.
        final Activity activity = this;
        GraphRequest data_request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject json_object, GraphResponse response)
                    {
                        if (json_object != null)
                        {
                            Log.d("LOGIN", json_object.toString());

                            // Facebook logged in
                            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = sharedPref.edit();
                            ed.putBoolean("fblogin", true);
                            ed.commit();

                            // Create user
                            app.currentUser = new UserProfile(true);

                            // Show a loading dialog
                            netWaitDialog = Util.ShowProgressDialog(activity, getResources().getString(R.string.loading_label));

                            // Send login request to the server
                            String url = getResources().getString(R.string.coreo_user_server);

                            // Choose localhost for testing
                            if (getResources().getString(R.string.localhost_mode).equals("true"))
                                url = getResources().getString(R.string.localhost_url);

                            url += "users/fb-login.php";
                            app.currentUser.LoginFacebook(client, url, json_object);

                        } // end if
                    } // end completed

                });

        Bundle permission_param = new Bundle();
        // Graph returns only the fields named here. This list is what json_object contains and
        // what LoginFacebook receives.
        permission_param.putString("fields", "id,first_name,last_name,email,age_range,link,gender,locale,timezone");
        data_request.setParameters(permission_param);
        // The callback runs after this method has returned.
        data_request.executeAsync();
    }

    /**
     * Passes activity results to the Facebook callback manager, so SDK flows started from this
     * screen can deliver their outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /* HttpContentListener */
    @Override
    public void onHttpContentGet(String tag, String content)
    {
        // Dispatches on the request tag. For "login", a result of 1 is success, and any other
        // value or a missing key is failure. Content that is not JSON throws to the catch, which
        // closes the dialog and shows the general error. Any unknown tag only closes the dialog.
        try
        {
            switch (tag)
            {
                case "login" :

                    netWaitDialog.dismiss();

                    Log.d("LOGIN", content);
                    JSONObject result = new JSONObject(content);
                    if (result.has("result"))
                    {
                        int res = result.getInt("result");

                        if (res == 1)
                        {
                            OnLoginSuccess(result);
                        }
                        else
                        {
                            OnLoginFailed(result);
                        }
                    }
                    else
                        OnLoginFailed(result);
                    break;
                // The Facebook reply body is only logged; the flow moves on whatever it contains.
                case "fblogin" :

                    netWaitDialog.dismiss();
                    Log.d("LOGIN", content);
                    StartPositionActivity();
                    break;
                default:
                    if (netWaitDialog != null)
                        netWaitDialog.dismiss();
                    break;
            }
        }
        catch (Exception ex)
        {
            Log.e("LOGIN", ex.getMessage());
            if (netWaitDialog != null)
                netWaitDialog.dismiss();
            Util.ShowMessageDialog(getResources().getString(R.string.login_error_general), getSupportFragmentManager());
        }
        // Reached on every path, including the catch, so the next request starts without a stale
        // dialog.
        netWaitDialog = null;
    }

    /**
     * Transport failure for any tag: it closes the dialog if one is up and reports a connection
     * error. No preferences are changed.
     */
    @Override
    public void onHttpContentFail(String tag)
    {
        if (netWaitDialog != null)
            netWaitDialog.dismiss();
        netWaitDialog = null;

        Log.e("REGISTER", "Http content failed");
        Util.ShowMessageDialog(getResources().getString(R.string.connection_error), getSupportFragmentManager());
    }

    /**
     * finish removes this screen, so going back from the position screen does not return here.
     */
    private void StartPositionActivity()
    {
        Intent i = new Intent(LoginActivity.this, PositionSelectActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        LoginActivity.this.finish();
    }
}
