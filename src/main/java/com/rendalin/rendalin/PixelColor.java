/*
 * Holds an RGB color built from a packed int or from text such as "(r,g,b)". It also has a
 * nine-slot neighbors array that starts all transparent, and toColor returns the color as an
 * opaque packed int.
 */
package com.rendalin.rendalin;

import android.graphics.Color;

public class PixelColor {

    int r = 0;
    int g = 0;
    int b = 0;

    public int[] neighbors;

    public PixelColor(int color)
    {
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);

        neighbors = new int[9];
        for (int i = 0; i < neighbors.length; i++)
        {
            neighbors[i] = Color.TRANSPARENT;
        }
    }

    /**
     * Example: "(12,34,56)" has commas at 3 and 6 and ")" at 9, giving "12", "34" and "56". Spaces
     * inside the parentheses make parseInt throw.
     */
    public PixelColor(String str_color)
    {
        // Manual parsing
        // Format: (r,g,b)
        int idx_first_comma = str_color.indexOf(',');
        int idx_second_comma = str_color.indexOf(',', idx_first_comma + 1);
        int idx_end = str_color.indexOf(')', idx_second_comma);

        String sr = str_color.substring(1, idx_first_comma);
        String sg = str_color.substring(idx_first_comma + 1, idx_second_comma);
        String sb = str_color.substring(idx_second_comma + 1, idx_end);

        r = Integer.parseInt(sr);
        g = Integer.parseInt(sg);
        b = Integer.parseInt(sb);

        neighbors = new int[9];
        for (int i = 0; i < neighbors.length; i++)
        {
            neighbors[i] = Color.TRANSPARENT;
        }
    }

    /**
     * Alpha is fixed at 255, so any alpha in the int passed to the constructor is dropped.
     */
    public int toColor()
    {
        return Color.argb(255, r, g, b);
    }

}
