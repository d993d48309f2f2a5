/*
 * Checks that a Facebook access token logs the user in. The Facebook button does nothing without a
 * token and forwards to position select with one, and LoginActivity or ChooseLoginActivity forward
 * on start only when the token has not expired. Each success must store the fblogin flag, and the
 * button must also leave a Facebook profile in AppData.
 */
package com.rendalin.rendalin;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: Facebook login, with a token that the test sets in the stand-in SDK, posted to the
 * stand-in user server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest extends AppTest {

    /**
     * 86,400,000 ms is 24 hours after the class loads, so tokens built with this date stay
     * unexpired for the whole run.
     */
    private static final Date TOMORROW = new Date(System.currentTimeMillis() + 86400000L);

    @Test
    public void loginButtonPostsProfileAndOpensPositionSelect() throws Exception {
        ChooseLoginActivity start = startAtLoginChoice();
        start.findViewById(R.id.fb_login_button).performClick();
        // cleanState cleared the token, so the first click must leave the screen open.
        assertFalse(start.isFinishing());

        AccessToken.setCurrentAccessToken(new AccessToken("4711", TOMORROW));
        start.findViewById(R.id.fb_login_button).performClick();
        assertStarts(start, PositionSelectActivity.class);
        assertTrue(prefs().getBoolean("fblogin", false));
        assertTrue(AppData.getInstance().currentUser.isFacebook());
    }

    @Test
    public void unexpiredTokenLogsInOnStartAndExpiredDoesNot() throws Exception {
        // Date(0) is the epoch, so this token counts as expired and LoginActivity neither forwards
        // nor stores fblogin.
        AccessToken.setCurrentAccessToken(new AccessToken("4711", new Date(0)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(prefs().getBoolean("fblogin", false));
        assertFalse(login.isFinishing());

        AccessToken.setCurrentAccessToken(new AccessToken("4711", TOMORROW));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertStarts(login, PositionSelectActivity.class);
        assertTrue(prefs().getBoolean("fblogin", false));

        // With no stored flag and the tutorial not seen, the token goes on, and no intro opens.
        prefs().edit().clear().commit();
        ChooseLoginActivity start = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        assertStarts(start, PositionSelectActivity.class);
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
