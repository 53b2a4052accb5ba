/*
 * Key/value pair that a spinner's ArrayAdapter shows by its value, with a static lookup of an
 * item's position by key.
 */
package Helpers;

import android.widget.ArrayAdapter;

public class SpinAdapter {
    public String key="";
    public String value="";

    public SpinAdapter(String Key,String Value)
    {
        key=Key;
        value=Value;
    }
    public String toString()
    {
        return value;
    }

    /**
     * Returns the first index whose key equals Key, or 0 when none matches, so a missing key
     * selects the first entry.
     */
    public static int getSpinnerArrayItem(ArrayAdapter<SpinAdapter> arrayAdapter, String Key)
    {
        int position = 0;

        for (int i = 0; i < arrayAdapter.getCount(); i++)
        {
            SpinAdapter spinAdapter = arrayAdapter.getItem(i);
            if (Key.equals(spinAdapter.key))
            {
                position=i;
                break;
            }
        }
        return position;
    }
};
