package com.rendalin.rendalin;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1, 2 and 5: the app's start from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsIntroAndSkipReturnsToLoginChoice() throws Exception {
        ChooseLoginActivity start = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        Intent intro = waitForStart(start);
        assertTrue(start.isFinishing());

        IntroActivity introActivity = launch(IntroActivity.class, intro);
        introActivity.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertTrue(prefs().getBoolean("tutorial-shown", false));
        assertStarts(introActivity, ChooseLoginActivity.class);
        assertTrue(introActivity.isFinishing());
    }

    @Test
    public void seenTutorialStaysAndButtonsOpenLoginAndRegister() throws Exception {
        prefs().edit().putBoolean("tutorial-shown", true).commit();
        ChooseLoginActivity start = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        assertFalse(start.isFinishing());
        start.findViewById(R.id.loginButton).performClick();
        assertStarts(start, LoginActivity.class);
        start.findViewById(R.id.registerButton).performClick();
        assertStarts(start, RegisterActivity.class);
    }

    @Test
    public void storedLoginGoesStraightToPositionSelect() throws Exception {
        prefs().edit().putBoolean("login", true).commit();
        ChooseLoginActivity start = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        assertStarts(start, PositionSelectActivity.class);
        assertTrue(start.isFinishing());
    }
}
