/*
 * Shows three intro slides with the AppIntro library, styled with the app's bar, separator and
 * indicator colors and a fade animation. Skip and Done both record that the tutorial was seen, in
 * the "login" preferences and in AppData, then open ChooseLoginActivity and close the intro.
 */
package com.rendalin.rendalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;

public class IntroActivity extends AppIntro {

    /**
     * Loaded in onCreate and read by the slide fragments when they build their views, so the
     * slides depend on this activity having been created first.
     */
    public static Typeface font;
    private AppData app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = AppData.getInstance();

        font = Typeface.createFromAsset(this.getAssets(),"SourceSansPro-Regular.ttf");

        setSkipText(getResources().getString(R.string.intro_skip_button));
        setDoneText(getResources().getString(R.string.intro_done_button));

        // Slides appear in the order added, so IntroSlide2 comes first.
        addSlide(new IntroSlide2());
        addSlide(new IntroSlide1());
        addSlide(new IntroSlide3());

        setBarColor(ContextCompat.getColor(getApplicationContext(), R.color.intro_bar));
        setSeparatorColor(ContextCompat.getColor(getApplicationContext(), R.color.intro_separator));

        //colors below
        setColorDoneText(getResources().getColor(R.color.intro_separator));
        setColorSkipButton(getResources().getColor(R.color.intro_separator));
        setIndicatorColor(getResources().getColor(R.color.intro_unselected_dot), getResources().getColor(R.color.intro_separator));
        setNextArrowColor(getResources().getColor(R.color.intro_separator));

        setFadeAnimation();

        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment fragment) {
        super.onSkipPressed(fragment);
        // Saving first lets ChooseLoginActivity's CheckTutorial see the flag, so it does not send
        // the user back here.
        saveSeen();
        Intent i = new Intent(this, ChooseLoginActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onDonePressed(Fragment fragment) {
        super.onDonePressed(fragment);
        saveSeen();
        Intent i = new Intent(this, ChooseLoginActivity.class);
        startActivity(i);
        finish();
    }

    private void saveSeen() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("tutorial-shown", true);
        edit.commit();
        // Also set on the shared AppData, which CheckTutorial reads before the preferences.
        app.tutorialShown = true;
    }

}
