/*
 * Mutable list entry for partner content: labels, sort key, id, an optional thumbnail with its
 * loading flags, category numbers and a position.
 */
package Records;

import android.graphics.Bitmap;

import com.CyvaTra.Ko;

public class AllePartnerContentRecord {
	public String ContentArt;
	public String ContentTitel;
	public Boolean newTitel;
	public String Art;
	public String Sortierung;
	public String Id;
	public String Titel;
	public String Zusatz;
	public Bitmap thumbNail;
	public Boolean thumbVorhanden;
	public Boolean thumbGeladen;
	public Boolean thumbAmLaden;
	public int ArtNr;
	public int OberkatNr;
	public String Oberkat;
	public Ko Posi;

	{
		ContentArt = "";
		ContentTitel = "";
		newTitel = false;
		Art = "";
		Sortierung = "";
		Id = "";
		Titel = "";
		Zusatz = "";
		thumbNail = null;
		thumbVorhanden = false;
		thumbGeladen = false;
		thumbAmLaden = false;
		ArtNr = 0;
		OberkatNr = 0;
		Oberkat = "";
		// Each record gets its own Ko instance, so records never share one position object.
		Posi = new Ko();
	}
}
