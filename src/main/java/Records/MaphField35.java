package Records;

import Helpers.Constants;

import android.text.TextUtils;

import java.util.ArrayList;

// Eine Teilkarte aus Feld 35 der id.txt einer Maph-Karte (id.txt selbst ist mit "@" getrennt).
//
// Format von Feld 35: Teilkarten durch "|" getrennt, die Felder einer Teilkarte durch ";":
//   Id;Titel;Untertitel;StartX;StartY;Logo;KoX;KoY;WidthPix;HeightPix;PixelBreiteMeter
//   Id               Teilkarten-Id (Kartentyp "Maph<id>-<Id>", Pfad "Maph/<id>/<id>-<Id>/")
//   Titel            Titel in der Liste
//   Untertitel       Massstab-Text in der Liste
//   StartX, StartY   Startposition lon/lat beim Öffnen der Teilkarte
//   Logo             Dateiname des Logos (unter Produkte/Maps/)
//   KoX, KoY         Ecke lon/lat des Download-Bereichs, von der HkfKarteSpeichern nach Osten und Süden
//                    (Pixel-Y wächst nach Süden) lädt, also die linke obere (nordwestliche) Ecke
//   WidthPix         Breite des Download-Bereichs in Pixel
//   HeightPix        Höhe des Download-Bereichs in Pixel
//   PixelBreiteMeter Meter pro Pixel der Teilkarte
// Zahlen mit "." als Dezimalzeichen; Texte ohne "@", "|", ";". Teilkarten mit weniger als 11 Feldern
// werden übergangen. Beispiel:
//   2;Engadin;1:25'000;9.84;46.50;logo2.png;9.70;46.60;6000;5000;2.5|3;Bergell;1:25'000;9.55;46.33;;9.45;46.38;3000;2500;2.5
public class MaphField35 {
	public String Id = "";
	public String Titel = "";
	public String Untertitel = "";
	public double StartX = 0;
	public double StartY = 0;
	public String Logo = "";
	public double KoX = 0;
	public double KoY = 0;
	public int WidthPix = 0;
	public int HeightPix = 0;
	public double PixelBreiteMeter = 0;

	public static MaphField35[] getMaphField35Array(String field35) {
		ArrayList<MaphField35> teilkarten = new ArrayList<>();
		// TextUtils.split takes a regular expression, so the bar must be escaped. A plain "|"
		// would split between every character.
		String[] eintraege = TextUtils.split(field35.trim(), "\\|");
		for (String eintrag : eintraege) {
			String[] felder = TextUtils.split(eintrag, ";");
			// Entries with fewer than 11 fields are skipped. Fields beyond the eleventh are
			// ignored.
			if (felder.length >= 11) {
				MaphField35 teilkarte = new MaphField35();
				// Id and Logo are trimmed because they go into paths and file names. Title texts
				// are kept as they are.
				teilkarte.Id = felder[0].trim();
				teilkarte.Titel = felder[1];
				teilkarte.Untertitel = felder[2];
				// Unparsable numbers become 0 and do not drop the entry.
				teilkarte.StartX = Constants.tryParseDouble(felder[3], 0);
				teilkarte.StartY = Constants.tryParseDouble(felder[4], 0);
				teilkarte.Logo = felder[5].trim();
				teilkarte.KoX = Constants.tryParseDouble(felder[6], 0);
				teilkarte.KoY = Constants.tryParseDouble(felder[7], 0);
				teilkarte.WidthPix = Constants.tryParseInt(felder[8]);
				teilkarte.HeightPix = Constants.tryParseInt(felder[9]);
				teilkarte.PixelBreiteMeter = Constants.tryParseDouble(felder[10], 0);
				teilkarten.add(teilkarte);
			}
		}
		// An empty field 35 gives an empty array, not null.
		return teilkarten.toArray(new MaphField35[0]);
	}
}
