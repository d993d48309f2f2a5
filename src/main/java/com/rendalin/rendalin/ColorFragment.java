/*
 * Shows a shirt image tinted with one color and an optional title; ColorActivity calls init before
 * adding the fragment.
 */
package com.rendalin.rendalin;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ColorFragment extends Fragment {

    private String title;
    /**
     * Black stays the color when init is never called and no arguments are set.
     */
    private int color = Color.BLACK;
    private ImageView image;
    private TextView text;


    public ColorFragment() {
    }

    /**
     * No title, so the text view is left empty.
     */
    public void init(int c) {
        init(c, null);
    }

    public void init(int c, String t) {
        color = c;
        title = t;
        // Kept in the arguments too, so a fragment that the system recreates gets them back.
        Bundle args = new Bundle();
        args.putInt("color", c);
        args.putString("title", t);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_color, container, false);
        // The stored arguments win over the fields, so a recreated fragment shows the same color
        // and title.
        if(getArguments() != null) {
            color = getArguments().getInt("color");
            title = getArguments().getString("title");
        }
        image = (ImageView) view.findViewById(R.id.shirtView);
        text = (TextView) view.findViewById(R.id.shirtText);

        // White text keeps the title readable on a black shirt; other colors keep the layout's
        // text color.
        if(color == Color.BLACK) {
            text.setTextColor(Color.WHITE);
        }

        // Each pixel is multiplied by the color, so dark parts stay dark and white parts take on
        // the color.
        image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        if(title == null) {
            text.setText("");
        } else {
            text.setText(title);
        }

        return view;
    }
}
