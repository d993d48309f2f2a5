/*
 * Named row holding its seats in a list that each constructor starts empty; seatsLoaded starts
 * false and nothing here sets it, and toString returns the name.
 */
package com.rendalin.rendalin;

import java.util.ArrayList;

public class SeatRow {

    public int id;
    public String name;
    public ArrayList<Seat> seats;
    public boolean seatsLoaded = false;

    public SeatRow(){
        this.id = 0;
        this.name = "default row";
        this.seats = new ArrayList<Seat>();
    }

    public SeatRow(int id, String name){
        this.id = id;
        this.name = name;
        this.seats = new ArrayList<Seat>();
    }

    public String toString() {
        return this.name;
    }
}
