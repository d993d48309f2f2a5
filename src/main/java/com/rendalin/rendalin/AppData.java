/*
 * Holds one lazily created AppData whose public fields the screens read and write directly.
 * getInstance is synchronized, so concurrent first calls still create only one instance.
 */
package com.rendalin.rendalin;

import java.util.ArrayList;

/**
 * Process-wide state shared by the screens: the login, the tutorial flag, and the seat and colours
 * that PositionSelectActivity hands on to ColorActivity.
 */
public class AppData {

    private static AppData instance;

    public boolean loggedIn;
    public boolean tutorialShown;
    public UserProfile currentUser;
    public ArrayList<PixelColor> colors;
    public String sectorName;
    public String rowName;
    public String seatName;

    public static synchronized AppData getInstance() {
        if (instance == null)
            instance = new AppData();
        return instance;
    }
}
