/*
 * Mutable entry for one download job: id, kind and URL, an optional map with start and end scale,
 * progress flags, an error count and a helper tile record that starts null.
 */
package Records;

public class DownloadManagerDownloadObject {
	public String Id;
	public String Art;
	public String DownloadUrl;
	// Karte mit Start- und End-Massstab
	public boolean MitKarte;
	public int KarteStartMst;
	public int KarteEndMst;
	
	public boolean InArbeit;
	public boolean Erledigt;
	public int AnzahlFehler;
	// Hilfsobjekt
	public KachelZumDownloadenRecord kachelZumDownloadenRecord;
	{
		Id = "";
		Art = "";
		DownloadUrl = "";
		MitKarte = false;
		KarteStartMst = 0;
		KarteEndMst = 0;
		InArbeit = false;
		Erledigt = false;
		AnzahlFehler = 0;
		kachelZumDownloadenRecord = null;
	}
}
