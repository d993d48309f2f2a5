package com.rendalin.rendalin;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1, 2 and 5: the app's start from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsIntroAndSkipOrDoneReturnsToLoginChoice() throws Exception {
        ChooseLoginActivity start = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        Intent intro = waitForStart(start);
        assertTrue(start.isFinishing());

        IntroActivity introActivity = launch(IntroActivity.class, intro);
        introActivity.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertTrue(prefs().getBoolean("tutorial-shown", false));
        assertStarts(introActivity, ChooseLoginActivity.class);
        assertTrue(introActivity.isFinishing());

        prefs().edit().clear().commit();
        introActivity = launch(IntroActivity.class, intro);
        ViewPager slides = (ViewPager) introActivity.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(3, slides.getAdapter().getCount());
        slides.setCurrentItem(2);
        introActivity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(prefs().getBoolean("tutorial-shown", false));
        assertStarts(introActivity, ChooseLoginActivity.class);
    }

    @Test
    public void seenTutorialStaysAndButtonsOpenLoginAndRegister() throws Exception {
        ChooseLoginActivity start = startAtLoginChoice();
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
