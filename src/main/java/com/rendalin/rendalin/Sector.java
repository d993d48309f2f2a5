/*
 * Named sector holding its seat rows in a list that each constructor starts empty; rowsLoaded
 * starts false and nothing here sets it, and toString returns the name.
 */
package com.rendalin.rendalin;

import java.util.ArrayList;

public class Sector {

    public int id;
    public String name;
    public ArrayList<SeatRow> rows;
    public boolean rowsLoaded = false;

    public Sector(){
        this.id = 0;
        this.name = "default sector";
        this.rows = new ArrayList<SeatRow>();
    }

    public Sector(int id, String name){
        this.id = id;
        this.name = name;
        this.rows = new ArrayList<SeatRow>();
    }

    public String toString() {
        return this.name;
    }
}
