/*
 * Links a category number and text to its parent category, and finds a category's position in a
 * list.
 */
package Records;

import java.util.ArrayList;

public class PoiKats {          //Poikategorien
    public int KatNr = 0;
    public String KatText = "";
    public int OberkatNr = 0;
    public String OberkatText = "";

    /**
     * Returns the index of the first entry whose KatNr equals Nr, or 0 when none matches; e.g. Nr
     * 7 in [3,7] gives 1, and Nr 9 also gives 0.
     */
    public static int getOberkatIndexArray(int Nr, ArrayList<PoiKats> array) {
        boolean gefunden = false;
        int index = 0;

        for (PoiKats poiKat : array) {
            if (poiKat.KatNr == Nr) {
                gefunden = true;
                break;
            }
            index++;
        }
        if (!gefunden) index = 0;
        return index;
    }

}
