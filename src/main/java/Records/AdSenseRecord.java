/*
 * Serializable holder for one ad campaign: campaign id and flags, the title, text and link shown,
 * a stored value string, and counters for views and seconds shown with running totals. The
 * no-argument constructor sets every number to zero and every string to empty, so no field starts
 * null. The other constructor copies each argument unchanged into the field of the same name.
 */
package Records;

import java.io.Serializable;

public class AdSenseRecord implements Serializable {
	/**
	 * Fixed serial version; changing it makes records serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public int kampagneId;
	public int kampagneAktiv;
	public int imageGeladen;
	// Entsprechend Adsenserecord
	public String Titel;
	public String Text;
	public String link;
	// Speichern vom Value
	public String valueText;
	// Zaehler
	public int views;
	public int sekundenGezeigt;
	public int viewsSumme;
	public int sekundenGezeigtSumme;
	// Reserve
	public int valueReserve;
	
	public AdSenseRecord() {
		kampagneId = 0;
		kampagneAktiv = 0;
		imageGeladen = 0;
		Titel = "";
		Text = "";
		link = "";
		valueText = "";
		views = 0;
		sekundenGezeigt = 0;
		viewsSumme = 0;
		sekundenGezeigtSumme = 0;
		valueReserve = 0;
	}
	
	/**
	 * Arguments map one to one onto the fields, in declaration order.
	 */
	public AdSenseRecord(int _kampagneId, int _kampagneAktiv, int _imageGeladen, String _Titel, String _Text
			, String _link, String _valueText, int _views, int _sekundenGezeigt
			, int _viewsSumme, int _sekundenGezeigtSumme, int _valueReserve) {
		kampagneId = _kampagneId;
		kampagneAktiv = _kampagneAktiv;
		imageGeladen = _imageGeladen;
		// Entsprechend Adsenserecord
		Titel = _Titel;
		Text = _Text;
		link = _link;
		// Speichern vom Value
		valueText = _valueText;
		// Zaehler
		views = _views;
		sekundenGezeigt = _sekundenGezeigt;
		viewsSumme = _viewsSumme;
		sekundenGezeigtSumme = _sekundenGezeigtSumme;
		// Reserve
		valueReserve = _valueReserve;
	}
}
