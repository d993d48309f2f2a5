/*
 * Shows the chosen sector, row and seat from AppData and one fragment per entry of app.colors
 * inside shirt_list_layout. The switch button toggles between single mode, with a plain
 * ColorFragment per color, and multi mode, with a NineColorFragment that also gets that color's
 * neighbors. Each toggle clears the old mode's fragments and views before adding the new ones.
 * isMulti survives recreation through the saved state.
 */
package com.rendalin.rendalin;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorActivity extends AppCompatActivity {

    private ImageView multiPixelImage;
    private View multiSwitchButton;
    private LinearLayout positionDataParent;
    private TextView sectorText;
    private TextView rowText;
    private TextView seatText;
    private View backButton;
    private TextView multiTextView;

    /**
     * True while multi mode is shown; toggled by OnMultipixelSwitch and restored in onCreate.
     */
    private boolean isMulti;
    private AppData app;
    private ArrayList<PixelColor> colors;
    private LinearLayout shirtList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);

        multiPixelImage = (ImageView) findViewById(R.id.multiPixelImage);
        multiSwitchButton = findViewById(R.id.multiSwitchButton);

        multiSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnMultipixelSwitch();
            }
        });

        positionDataParent = (LinearLayout) findViewById(R.id.positionDataParent);
        sectorText = (TextView) findViewById(R.id.sectorText);
        rowText = (TextView) findViewById(R.id.rowText);
        seatText = (TextView) findViewById(R.id.seatText);
        backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        multiTextView = (TextView) findViewById(R.id.multiTextView);

        app = AppData.getInstance();

        shirtList = (LinearLayout) findViewById(R.id.shirt_list_layout);

        // Each label is the resource string, a line break, then the stored name.
        sectorText.setText(getResources().getString(R.string.color_sector) + "\n" + app.sectorName);
        rowText.setText(getResources().getString(R.string.color_row) + "\n" + app.rowName);
        seatText.setText(getResources().getString(R.string.color_seat) + "\n" + app.seatName);

        // Starts in single mode, which matches the default isMulti of false. A recreated screen
        // already holds the restored fragments of the mode it showed.
        if(savedInstanceState == null) {
            AddSingleColors();
        } else if(savedInstanceState.getBoolean("isMulti")) {
            isMulti = true;
            multiTextView.setText(getResources().getString(R.string.multipixel_switch_b));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the mode and the switch text.
        outState.putBoolean("isMulti", isMulti);
    }

    /**
     * isMulti is flipped before RemoveChildren, which picks fragment tags from the new value and
     * so removes the mode being left. Flipping it afterwards would look up the wrong tags and
     * leave the old fragments in the manager.
     */
    private void OnMultipixelSwitch() {
        if(isMulti) {
            isMulti = false;
            multiTextView.setText(getResources().getString(R.string.multipixel_switch_a));
            RemoveChildren();
            AddSingleColors();
        } else {
            isMulti = true;
            multiTextView.setText(getResources().getString(R.string.multipixel_switch_b));
            RemoveChildren();
            AddMultiColors();
        }
    }

    /**
     * Titles and tags count from 1: for three colors the titles are "1", "2", "3" and the tags
     * color1 to color3, which RemoveChildren looks up the same way.
     */
    private void AddSingleColors() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for(int i = 0; i < app.colors.size(); i++) {
            ColorFragment cf = new ColorFragment();
            cf.init(app.colors.get(i).toColor(), Integer.toString(i+1));
            ft.add(R.id.shirt_list_layout, cf, "color" + (i + 1));
        }
        ft.commit();
    }

    /**
     * Tags count from 0 (multicolor0 for the first color) while the number passed is 1-based;
     * RemoveChildren uses the same 0-based tags.
     */
    private void AddMultiColors() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for(int i = 0; i < app.colors.size(); i++) {
            NineColorFragment nf = NineColorFragment.newInstance(app.colors.get(i).toColor(), app.colors.get(i).neighbors, i + 1);
            ft.add(R.id.shirt_list_layout, nf, "multicolor" + i);
        }
        ft.commit();
    }

    /**
     * Removes the fragments of the mode just left from the manager, so that a recreation does not
     * bring them back, and every child except positionDataParent. The i-- makes up for the shift
     * after a removal. For [P, A, B]: i=1 removes A, B moves to index 1, i drops to 0 then rises to
     * 1, and B is removed.
     */
    private void RemoveChildren() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for(int i = 0; i < app.colors.size(); i++) {
            Fragment f = getFragmentManager().findFragmentByTag(isMulti ? "color" + (i + 1) : "multicolor" + i);
            if(f != null)
                ft.remove(f);
        }
        // commit only schedules the removal; the loop below takes the child views out of the
        // layout at once.
        ft.commit();
        for(int i = 0; i < shirtList.getChildCount(); i++) {
            View v = shirtList.getChildAt(i);
            if(v != positionDataParent) {
                shirtList.removeViewAt(i);
                i--;
            }
        }
    }
}
