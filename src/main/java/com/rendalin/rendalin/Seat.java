/*
 * Plain seat record with an id, a display name and a grid position; toString returns only the name
 * for display.
 */
package com.rendalin.rendalin;

public class Seat {

    public int id;
    public String name;
    public int posX;
    public int posY;

    public Seat(){
        this.id = 0;
        this.name = "default seat";
    }

    /**
     * posX and posY stay 0 here.
     */
    public Seat(int id, String name){
        this.id = id;
        this.name = name;
    }

    public Seat(int id, String name, int posX, int posY){
        this.id = id;
        this.name = name;
        this.posX = posX;
        this.posY = posY;
    }

    public String toString() {
        return this.name;
    }
}
