/*
 * Drives RegisterActivity from the login choice. A full, valid form must show the success message,
 * store the login, finish, and go on through LoginActivity to position select, after which the
 * server accepts the new credentials. A blank email, a mismatched confirmation, unchecked terms
 * and an email already taken each show their own message, without finishing or storing a login.
 * The back button closes the screen.
 */
package com.rendalin.rendalin;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: registration from the login choice, against the stand-in user server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    private RegisterActivity openRegister() throws Exception {
        return launch(RegisterActivity.class, openFromLoginChoice(R.id.registerButton));
    }

    private void fill(RegisterActivity register, String email, String password, String confirm, boolean terms) {
        ((EditText) register.findViewById(R.id.nameText)).setText("Ann");
        ((EditText) register.findViewById(R.id.lastnameText)).setText("Lee");
        ((EditText) register.findViewById(R.id.emailText)).setText(email);
        ((EditText) register.findViewById(R.id.passwordText)).setText(password);
        ((EditText) register.findViewById(R.id.confirmText)).setText(confirm);
        ((CheckBox) register.findViewById(R.id.termsCheckBox)).setChecked(terms);
        // fill always submits, so every call is one registration attempt.
        register.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void registerStoresLoginAndGoesOnThroughLogin() throws Exception {
        RegisterActivity register = openRegister();
        fill(register, "ann@x.it", "secret", "secret", true);
        assertEquals(string(R.string.register_success), waitForMessage(register));
        assertTrue(prefs().getBoolean("login", false));
        // The screen finishes once registration succeeds, and the activity it starts next is
        // launched below.
        assertTrue(register.isFinishing());

        // The stored login lets LoginActivity forward to position select without any typing.
        LoginActivity login = launch(LoginActivity.class, waitForStart(register));
        assertStarts(login, PositionSelectActivity.class);
        // A reply containing "result":1 shows the server holds the user with this password.
        assertTrue(post("users/login-user.php", "email=ann%40x.it&password=secret").contains("\"result\":1"));
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        post("users/register-user.php", "firstname=Bo&lastname=Ek&email=ann%40x.it&password=other");
        // Each row holds email, password, confirmation, terms checked and the expected message,
        // and in the second row the passwords differ only in case.
        String[][] cases = {
                { "  ", "secret", "secret", "true", string(R.string.register_error_empty_field) },
                { "ann@x.it", "secret", "secreT", "true", string(R.string.register_dialog_password_error) },
                { "ann@x.it", "secret", "secret", "false", string(R.string.require_terms) },
                { "ann@x.it", "secret", "secret", "true", string(R.string.register_error_email_occupied) },
        };
        for (String[] c : cases) {
            // A fresh screen for each case, so no earlier input carries over.
            RegisterActivity register = openRegister();
            fill(register, c[0], c[1], c[2], Boolean.parseBoolean(c[3]));
            assertEquals(c[4], waitForMessage(register));
            assertFalse(register.isFinishing());
        }
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void backButtonClosesRegister() throws Exception {
        RegisterActivity register = openRegister();
        ArrayList<View> back = new ArrayList<>();
        // Finds the views whose text is R.string.back, and the first match is clicked.
        register.getWindow().getDecorView().findViewsWithText(back, string(R.string.back), View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue(register.isFinishing());
    }
}
