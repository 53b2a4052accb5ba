/*
 * Groups one top-level category with the category numbers it contains and a POI count.
 */
package Records;

import java.util.ArrayList;

public class PoiOberkatsInfo {              //Info zu einer Haupt-Poikategorie
    public int OberkatNr = 0;
    public String OberkatText = "";
    public ArrayList<Integer> enthalteneKats = new ArrayList<>();
    public int anzahlPois = 0;
}
