/*
 * Named stadium owning a list of sectors, with lookup by sector id and two string forms: the bare
 * name and a form with id and name.
 */
package com.rendalin.rendalin;

import java.util.ArrayList;

public class Stadium {
    public int id;
    public String name;
    public ArrayList<Sector> sectors;

    public Stadium(){
        this.id = 0;
        this.name = "default";
        sectors = new ArrayList<Sector>();
    }
    public Stadium(int id, String name){
        this.id = id;
        this.name = name;
        sectors = new ArrayList<Sector>();
    }

    /**
     * Scans sectors in order and returns the first with a matching id, or null if none matches or
     * the list is empty.
     */
    public Sector getSector(int id){
        for (int i=0; i<sectors.size(); i++) {
            Sector sector = sectors.get(i);
            if (id ==  sector.id){
                return sector;
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }

    public String toStringObject(){
        return "{Stadium id=" + id + " name=" + name + "}";
    }
}
