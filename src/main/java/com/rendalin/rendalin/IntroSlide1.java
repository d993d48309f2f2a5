/*
 * Inflates the first intro slide and sets the shared static typeface on its title and text views
 * before returning the view.
 */
package com.rendalin.rendalin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Intro slide whose title and text use IntroActivity.font. That field is set in
 * IntroActivity.onCreate before the slides are added.
 */
public class IntroSlide1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves the view unattached, because the fragment manager adds the returned
        // view to the container itself.
        View v = inflater.inflate(R.layout.fragment_intro_slide1, container, false);
        TextView title = (TextView) v.findViewById(R.id.title1);
        title.setTypeface(IntroActivity.font);
        TextView text = (TextView) v.findViewById(R.id.text1);
        text.setTypeface(IntroActivity.font);
        return v;
    }
}
