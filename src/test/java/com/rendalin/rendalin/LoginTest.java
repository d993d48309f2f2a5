/*
 * Drives LoginActivity, reached by the login choice's button, against users the test registers on
 * the local server. It checks that the login button needs both fields, and that a right password
 * stores the login flag and email and moves on. It also checks that wrong credentials, a blank
 * email and an unreachable server each give their own message.
 */
package com.rendalin.rendalin;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: email login from the login choice, against the stand-in user server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    private LoginActivity openLogin() throws Exception {
        // openFromLoginChoice only returns the intent, so the LoginActivity is launched from it
        // here.
        return launch(LoginActivity.class, openFromLoginChoice(R.id.loginButton));
    }

    private void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailBox)).setText(email);
        ((EditText) login.findViewById(R.id.passwordBox)).setText(password);
    }

    @Test
    public void rightPasswordStoresLoginAndOpensPositionSelect() throws Exception {
        // Registers the user on the server directly, where %40 is the encoded @ that the form body
        // needs.
        post("users/register-user.php", "firstname=Ann&lastname=Lee&email=ann%40x.it&password=secret");
        LoginActivity login = openLogin();
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        type(login, "ann@x.it", "");
        // A filled email with an empty password still keeps the button disabled.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        type(login, "ann@x.it", "secret");
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());

        // A double tap sends one login.
        login.findViewById(R.id.loginButton).performClick();
        login.findViewById(R.id.loginButton).performClick();
        assertStarts(login, PositionSelectActivity.class);
        assertTrue(prefs().getBoolean("login", false));
        assertEquals("ann@x.it", prefs().getString("email", null));
        assertTrue(AppData.getInstance().currentUser.isLogged());
    }

    @Test
    public void refusedLoginsShowTheirMessages() throws Exception {
        post("users/register-user.php", "firstname=Ann&lastname=Lee&email=ann%40x.it&password=secret");
        LoginActivity login = openLogin();
        type(login, "ann@x.it", "wrong");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(string(R.string.login_error_wrong_credentials), waitForMessage(login));

        login = openLogin();
        // An email of a single space is reported as an empty field, and neither refusal stores the
        // login flag.
        type(login, " ", "secret");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(string(R.string.login_error_empty_field), waitForMessage(login));
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void failedConnectionShowsConnectionError() throws Exception {
        // The screens up to the login form still open with the server down, so only the login
        // request meets the refused connection.
        server.stop();
        LoginActivity login = openLogin();
        type(login, "ann@x.it", "secret");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(string(R.string.connection_error), waitForMessage(login));
    }
}
