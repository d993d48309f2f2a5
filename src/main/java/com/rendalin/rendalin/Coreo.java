/*
 * Plain holder for an id, a name, an optional Stadium and a list of integer images that starts
 * empty; toString returns only the name.
 */
package com.rendalin.rendalin;

import java.util.ArrayList;

public class Coreo {
    public int id;
    public String name;
    public ArrayList<Integer> images;
    public Stadium stadium;

    public Coreo(int id, String name) {
        this.id = id;
        this.name = name;

        images = new ArrayList<>();
    }

    public Coreo(int id, String name, Stadium stadium) {
        this.id = id;
        this.name = name;
        this.stadium = stadium;

        images = new ArrayList<>();
    }

    public String toString() { return name; }
}
