/*
 * Mutable list entry for a search keyword hit: kind, sort key, an id or coordinate string, title,
 * extra text and an optional thumbnail with loading flags, all set to empty, false or null.
 */
package Records;

import android.graphics.Bitmap;

public class AlleStichworteRecord {
	public Boolean newTitel;
	public String Art;
	public String Sortierung;
	public String IdOderKoordinate;
	public String Titel;
	public String Zusatz;
	public Bitmap thumbNail;
	public Boolean thumbVorhanden;
	public Boolean thumbGeladen;
	public Boolean thumbAmLaden;

	{
		newTitel = false;
		Art = "";
		Sortierung = "";
		IdOderKoordinate = "";
		Titel = "";
		Zusatz = "";
		thumbNail = null;
		thumbVorhanden = false;
		thumbGeladen = false;
		thumbAmLaden = false;
	}
}
