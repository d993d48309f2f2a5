/*
 * Shows one numbered shirt tinted with the player's own color, surrounded by eight other shirts
 * tinted from a color list. newInstance packs the color, list and number into the fragment
 * arguments, onCreate reads them back, and onCreateView applies them to the inflated views.
 * Entries equal to Color.TRANSPARENT hide their shirt instead of tinting it.
 */
package com.rendalin.rendalin;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NineColorFragment extends Fragment {

    // the fragment initialization parameters
    private static final String p_ColorList = "colorList";
    private static final String p_Number = "colorNumber";
    private static final String p_OwnColor = "ownColor";
    /**
     * Must hold at least eight entries, because onCreateView reads indices 0 to 7.
     */
    private int[] colors;
    private int number, ownColor;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NineColorFragment.
     */
    public static NineColorFragment newInstance(Integer color, int[] colors, int number) {
        // The color is auto-unboxed by putInt, so a null Integer throws NullPointerException here.
        NineColorFragment frag = new NineColorFragment();
        Bundle args = new Bundle();
        args.putIntArray(p_ColorList, colors);
        args.putInt(p_Number, number);
        args.putInt(p_OwnColor, color);
        frag.setArguments(args);
        return frag;
    }

    public NineColorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults. getInt falls back to 0 for missing
        // keys.
        if (getArguments() != null) {
            colors = getArguments().getIntArray(p_ColorList);
            number = getArguments().getInt(p_Number, 0);
            ownColor = getArguments().getInt(p_OwnColor, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_nine_color, container, false);

        // Set number text
        TextView text = (TextView)v.findViewById(R.id.shirtText);
        text.setText(String.valueOf(number));

        // Set color shirt
        ImageView own = (ImageView)v.findViewById(R.id.shirtView);
        ImageView i0 = (ImageView)v.findViewById(R.id.shirtView0);
        ImageView i1 = (ImageView)v.findViewById(R.id.shirtView1);
        ImageView i2 = (ImageView)v.findViewById(R.id.shirtView2);
        ImageView i3 = (ImageView)v.findViewById(R.id.shirtView3);
        ImageView i4 = (ImageView)v.findViewById(R.id.shirtView4);
        ImageView i5 = (ImageView)v.findViewById(R.id.shirtView5);
        ImageView i6 = (ImageView)v.findViewById(R.id.shirtView6);
        ImageView i7 = (ImageView)v.findViewById(R.id.shirtView7);

        // MULTIPLY scales each image pixel by the color, so white parts of the shirt take the
        // color and dark outlines stay dark.
        own.setColorFilter(ownColor, PorterDuff.Mode.MULTIPLY);
        text.setTextColor(getTextColor(ownColor));
        setImage(i0, 0);
        setImage(i1, 1);
        setImage(i2, 2);
        setImage(i3, 3);
        setImage(i4, 4);
        setImage(i5, 5);
        setImage(i6, 6);
        setImage(i7, 7);

        return v;
    }

    /**
     * Only exact opaque black gets white text. Any other color, even a dark gray such as
     * 0xFF101010, gets black.
     */
    private int getTextColor(int shirt_color)
    {
        if (shirt_color == Color.BLACK)
            return Color.WHITE;
        else
            return Color.BLACK;

    }

    /**
     * Tints the shirt with colors[index], or hides it when the entry is transparent. INVISIBLE
     * keeps the view's layout space, so the other shirts do not shift.
     */
    private void setImage(ImageView img, int index)
    {
        Log.d("Color", String.valueOf(colors[index]));
        if (colors[index] != Color.TRANSPARENT)
        {
            img.setColorFilter(colors[index], PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            img.setVisibility(View.INVISIBLE);
        }
    }
}
