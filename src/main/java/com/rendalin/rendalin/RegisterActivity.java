/*
 * Runs the sign-up form. Every edit or checkbox change copies the field values into fields, and
 * the register button checks those copies for empty values, a matching confirmation and accepted
 * terms before posting. The request goes through a new UserProfile kept in AppData.currentUser,
 * using this activity's HttpClient, and replies tagged "register" are handled in onHttpContentGet.
 * On success the login flag and email are saved and LoginActivity is started again, where
 * CheckLogin can move on when persist_login is set.
 */
package com.rendalin.rendalin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity
        extends AppCompatActivity
        implements
        HttpClient.HttpContentListener
{
    private EditText nameBox, lastnameBox, emailBox, passwordBox, confirmBox;
    private CheckBox termsBox;
    private Button registerButton;
    /**
     * These start empty, so a click before any edit fails the empty-field check instead of
     * throwing.
     */
    private String name = "", lastname = "", email = "", password = "", confirm = "";
    /**
     * Mirrors the checkbox and is set only in onFieldChanged.
     */
    private boolean terms = false;
    private HttpClient client;
    private ProgressDialog netWaitDialog;

    private AppData app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = AppData.getInstance();

        setContentView(R.layout.activity_register);
        client = new HttpClient("", this);

        // Register button
        registerButton = (Button)findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onRegisterClick();
            }
        });

        // Input fields
        nameBox = (EditText)findViewById(R.id.nameText);
        lastnameBox = (EditText)findViewById(R.id.lastnameText);
        emailBox = (EditText)findViewById(R.id.emailText);
        passwordBox = (EditText)findViewById(R.id.passwordText);
        confirmBox = (EditText)findViewById(R.id.confirmText);
        termsBox = (CheckBox)findViewById(R.id.termsCheckBox);

        // Support HTML for the checkbox
        termsBox.setMovementMethod(LinkMovementMethod.getInstance());

        // Every input, including the checkbox below, routes to onFieldChanged, which keeps the
        // cached values current.
        nameBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                onFieldChanged();
            }
        });

        lastnameBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                onFieldChanged();
            }
        });

        emailBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                onFieldChanged();
            }
        });

        passwordBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                onFieldChanged();
            }
        });

        confirmBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                onFieldChanged();
            }
        });

        termsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                onFieldChanged();
            }
        });
    }

    /**
     * Public with a View parameter, the form a layout onClick attribute can bind to. It only
     * closes the form.
     */
    public void onBackClick(View v)
    {
        finish();
    }

    /**
     * Name, last name and email are trimmed, so input of only spaces counts as empty. Password and
     * confirm are kept as typed, so "abc " and "abc" do not match.
     */
    private void onFieldChanged()
    {
        name = nameBox.getText().toString().trim();
        lastname = lastnameBox.getText().toString().trim();
        email = emailBox.getText().toString().trim();
        password = passwordBox.getText().toString();
        confirm = confirmBox.getText().toString();
        terms = termsBox.isChecked();
    }

    /**
     * Checks run in this order: empty fields, password match, then terms. The first failure is
     * shown and nothing is sent. The checks use the cached values from onFieldChanged, not the
     * boxes directly.
     */
    private void onRegisterClick()
    {
        // Check if all fields are non-empty
        if (name.isEmpty() || lastname.isEmpty() || email.isEmpty() || password.isEmpty() || confirm.isEmpty())
        {
            Util.ShowMessageDialog(getResources().getString(R.string.register_error_empty_field), getSupportFragmentManager());
            return;
        }

        // Check if the password is confirmed
        if (!password.equals(confirm))
        {
            Util.ShowMessageDialog(getResources().getString(R.string.register_dialog_password_error), getSupportFragmentManager());
            return;
        }

        // Check if the terms are accepted
        if (!terms)
        {
            Util.ShowMessageDialog(getResources().getString(R.string.require_terms), getSupportFragmentManager());
            return;
        }


        // Show dialog while it is loading
        netWaitDialog = Util.ShowProgressDialog(this, getResources().getString(R.string.loading_label));

        // Send a register request to server
        // Get register data
        name = nameBox.getText().toString().trim();
        // The values are re-read from the boxes with the same trimming as onFieldChanged, so they
        // match what was validated.
        lastname = lastnameBox.getText().toString().trim();
        email = emailBox.getText().toString().trim();
        password = passwordBox.getText().toString();

        // Create new user
        app.currentUser = new UserProfile(false);

        // Send register request
        String url = getResources().getString(R.string.coreo_user_server);

        // Choose localhost for testing
        if (getResources().getString(R.string.localhost_mode).equals("true"))
            url = getResources().getString(R.string.localhost_url);

        // No separator is added, so the selected base URL must end with a slash.
        url += "users/register-user.php";
        app.currentUser.Register(client, url, name, lastname, email, password);
    }

    /**
     * Called only for result 1. A missing userid throws JSONException, which shows the general
     * error and skips saving the login. On success the message dialog is shown before LoginNewUser
     * finishes this activity.
     */
    private void OnRegisterSuccess(JSONObject result)
    {
        try
        {
            String userid = result.getString("userid");

            // Set userid for the current user
            app.currentUser.OnRegisterSuccess(userid);

            // Register success
            Util.ShowMessageDialog(getResources().getString(R.string.register_success), getSupportFragmentManager());

            // Login with the registered account
            LoginNewUser();

        }
        catch (JSONException ex)
        {
            Log.e("REGISTER", ex.getMessage());
            Util.ShowMessageDialog(getResources().getString(R.string.register_error_general), getSupportFragmentManager());
        }
    }

    /**
     * These codes differ from the login screen's: -1 is general, -2 is an empty field, -3 is an
     * email already taken, and any other value is general. A reply without result makes getInt
     * throw, which also ends in the general message.
     */
    private void OnRegisterFailed(JSONObject result)
    {
        try
        {
            int res = result.getInt("result");
            String msg;
            switch (res)
            {
                case -1: // general error
                    msg = getResources().getString(R.string.register_error_general);
                    break;
                case -2: // empty field
                    msg = getResources().getString(R.string.register_error_empty_field);
                    break;
                case -3: // email occupied
                    msg = getResources().getString(R.string.register_error_email_occupied);
                    break;
                default: // general error
                    msg = getResources().getString(R.string.register_error_general);
                    break;
            }

            // Show message to the user
            Util.ShowMessageDialog(msg, getSupportFragmentManager());
        }
        catch (JSONException ex)
        {
            Log.e("REGISTER", ex.getMessage());
            Util.ShowMessageDialog(getResources().getString(R.string.register_error_general), getSupportFragmentManager());
        }
    }

    /**
     * Saves the same login flag and email that LoginActivity.OnLoginSuccess writes. It then starts
     * LoginActivity and finishes this one, so on the fresh login screen CheckLogin can skip
     * straight ahead.
     */
    private void LoginNewUser()
    {
        // Memorize login credentials
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("login", true);
        ed.putString("email", email);
        ed.commit();

        // Go back to the login window
        Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        RegisterActivity.this.finish();
    }

    /* HttpContentListener */
    @Override
    public void onHttpContentGet(String tag, String content)
    {
        // Only the "register" tag is parsed: result 1 is success, and any other value or a missing
        // key is failure. Content that is not JSON throws to the catch, which closes the dialog
        // and shows the general error. Any other tag only closes the dialog.
        try
        {
            switch (tag) {
                case "register":
                    netWaitDialog.dismiss();
                    Log.d("REGISTER", content);

                    JSONObject result = new JSONObject(content);

                    if (result.has("result"))
                    {
                        int res = result.getInt("result");

                        if (res == 1)
                        {
                            OnRegisterSuccess(result);
                        }
                        else
                        {
                            OnRegisterFailed(result);
                        }
                    }
                    else
                        OnRegisterFailed(result);
                    break;
                default:
                    if (netWaitDialog != null)
                        netWaitDialog.dismiss();
                    break;
            }

        } catch (Exception ex)
        {
            Log.e("REGISTER", ex.getMessage());
            if (netWaitDialog != null)
                netWaitDialog.dismiss();
            Util.ShowMessageDialog(getResources().getString(R.string.register_error_general), getSupportFragmentManager());
        }
        // Cleared on every path, so a later request starts without a stale dialog.
        netWaitDialog = null;
    }

    /**
     * Network failure for any request: it closes the dialog if shown and reports a connection
     * error.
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
}
