/*
 * Builds and maintains the sorted list of tours stored in the app's files directory, using the
 * same pattern as the list of points of interest. readPhoneTouren loads each track file through
 * TourDetailRecord2, filters by status and folder, converts each tour with
 * GetAlleTourenRecordFromTour and inserts it at its place by Sortierung. Header rows are grouped
 * by Art. The remove and insert helpers edit the shared globalRef.AllePhoneTouren list in place
 * and recompute the headers. The class also builds a tour's one-line summary text and picks a
 * default thumbnail drawable by name.
 */
package Records;

import Helpers.Constants;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AlleTourenRecord {
	public Boolean newTitel;
	public String Art;
	public String Sortierung;
	public String TrackId;
	public String Titel;
	public String Text;
	public String ArtNr;
	public Boolean thumbVorhanden;
	public Bitmap thumbNail;
	public Boolean thumbGeladen;
	public Boolean thumbAmLaden;
	public String fileName;
	public int PrStatus;
	public long PrModify;
	public String Ordner;
	public long OrdnerModify;
	public Boolean privateTrack;
	public int PrSchoen;
	public int PrSchwer;
	public int PrHart;
	public double PrLang;
	public int PrHoch;
	public int PrAbstieg;
	public double PrZeit;
	public int PrHoPu;
	public double PrPopularitat;

	{
		newTitel = false;
		Art = "";
		Sortierung = "";
		TrackId = "";
		Titel = "";
		Text = "";
		ArtNr = "";
		thumbVorhanden = false;
		thumbNail = null;
		thumbGeladen = false;
		thumbAmLaden = false;
		fileName = "";
		PrStatus = 1;
		PrModify = 0;
		Ordner = "";
		OrdnerModify = 0;
		privateTrack = false;
		PrSchoen = 0;
		PrSchwer = 0;
		PrHart = 0;
		PrLang = 0;
		PrHoch = 0;
		PrAbstieg = 0;
		PrZeit = 0;
		PrHoPu = 0;
		PrPopularitat = 0;
	}

	public static ArrayList<AlleTourenRecord> readPhoneTouren(boolean statusNullAuch) {
		// The folder filter "-1" lets every folder through.
		return readPhoneTouren(statusNullAuch, "-1");
	}

	public static ArrayList<AlleTourenRecord> readPhoneTouren(boolean statusNullAuch, String ordnerFilter) {
		ArrayList<AlleTourenRecord> allePhoneTouren = new ArrayList<>();
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		// Files im App Ordner
		File dir = globalRef.appContext.getFilesDir();
		File[] fileList = dir.listFiles();
		String id;
		String fileName;
        TourDetailRecord2 tour;
		for (File f : fileList) {
			fileName = f.getName();
			// Names must contain "Track_" but not "SingleTrack"; the id is the name with every
			// "Track_" removed, so "Track_42" gives "42".
			if (fileName.contains("Track_") && !fileName.contains("SingleTrack")) {
				id = fileName.replace("Track_", "");
				tour = TourDetailRecord2.loadTourFromHandy(id);
				// wenn TourId vorhanden
				if (tour != null) {
					if (id.length() > 0) {
						// wenn Details angezeigt oder <code>Status</code> groesser Null (= aktiv veroeffentlicht)
						if ((tour.PrStatus > 0) || statusNullAuch) {
							// wenn Ordner in Liste stehen soll
							if (ordnerFilter.equals("-1") || ordnerFilter.equals(tour.Ordner)) {
								AlleTourenRecord record = GetAlleTourenRecordFromTour(tour);
								// Insert Sort
								int recordIndex = 0;
								// The insert position is the number of existing keys that sort
								// strictly before the new key, which keeps the list sorted and
								// places the new record ahead of equal keys.
								for (AlleTourenRecord loopRecord : allePhoneTouren) {
									if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
										recordIndex += 1;
									}
								}
								allePhoneTouren.add(recordIndex, record);
							}
						}
					}
				}
			}
		}
		BestimmeHeaderZeilenAlleTourenRecordArray(allePhoneTouren);
		return allePhoneTouren;
	}

	/**
	 * Copies the tour into a list record. The sort key is ArtNr, then Art, then a dash and a
	 * modify value: PrModify for private tracks, OrdnerModify otherwise. ArtNr "4", Art "X" and
	 * PrModify 1234 give "4X-1234". Keys compare as text, so a smaller modify value sorts first
	 * only when both have the same number of digits.
	 */
	public static AlleTourenRecord GetAlleTourenRecordFromTour(TourDetailRecord2 tour) {
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		AlleTourenRecord record = new AlleTourenRecord();
		// newTitel;
		record.newTitel = false;
		// Art;
		record.Art = tour.Art;
		record.ArtNr = tour.ArtNr;
		// Sortierung;
		if (tour.privateTrack) {
			record.Sortierung = String.format("%s%s-%d", tour.ArtNr, tour.Art, tour.PrModify); // nach Modifydatum
		} else {
			record.Sortierung = String.format("%s%s-%d", tour.ArtNr, tour.Art, tour.OrdnerModify); // nach Ordner Modifydatum
		}
		// TrackId;
		record.TrackId = tour.TrackId;
		// Titel;
		record.Titel = tour.Titel;
		// Text;
		record.Text = GetTourText(tour, tour.PrLang, tour.PrHoch, tour.PrAbstieg, tour.PrZeit, tour.PrHoPu, globalRef.getString(R.string.sz_mum), tour.privateTrack);
		// thumbNail;
		if (tour.thumbNail == null) {
			// Without a thumbnail, a drawable picked from the track id and kind is used, and
			// thumbVorhanden stays false to mark it as a placeholder.
			record.thumbNail = AlleTourenRecord.setDefaultThumbNail(tour.TrackId, tour.ArtNr);
			record.thumbVorhanden = false;
		} else {
			// Bitmap.copy makes a separate mutable bitmap, so the list keeps its own pixels.
			record.thumbNail = tour.thumbNail.copy(tour.thumbNail.getConfig(), true);
			record.thumbVorhanden = true;
		}
		record.thumbGeladen = true;
		record.thumbAmLaden = false;
		// Sonstige Felder
		record.PrStatus = tour.PrStatus;
		record.PrModify = tour.PrModify;
		record.OrdnerModify = tour.OrdnerModify;
		record.privateTrack = tour.privateTrack;
		record.Ordner = tour.Ordner;
		record.PrSchoen = tour.PrSchoen;
		record.PrSchwer = tour.PrSchwer;
		record.PrHart = tour.PrHart;
		record.PrLang = tour.PrLang;
		record.PrHoch = tour.PrHoch;
		record.PrAbstieg = tour.PrAbstieg;
		record.PrZeit = tour.PrZeit;
		record.PrHoPu = tour.PrHoPu;
		record.PrPopularitat = tour.PrPopularitat;
		// This runs after Ordner has been copied, so every non-private tour shows under the
		// configured editorial folder whatever folder it has stored.
		if (!record.privateTrack) {
			// Editoriale Touren kommen in den Ordner fuer Editoriale Touren
			record.Ordner = globalRef.EditorialToursOrdnername;
		}
		return record;
	}

	/**
	 * Recordarray durchgehen und entsprechend Titelzeile setzen.
	 *
	 * @param allePhoneTouren [AlleTourenRecord] : Array
	 */
	public static void BestimmeHeaderZeilenAlleTourenRecordArray(ArrayList<AlleTourenRecord> allePhoneTouren) {
		int iCounter;
		AlleTourenRecord loop;
		String lastHeader = "";
		// Alle durchtesten
		for (iCounter = 0; iCounter < allePhoneTouren.size(); iCounter++) {
			loop = allePhoneTouren.get(iCounter);
			if (!loop.Art.equals(lastHeader)) {
				allePhoneTouren.get(iCounter).newTitel = true;
				lastHeader = loop.Art;
			} else {
				allePhoneTouren.get(iCounter).newTitel = false;
			}
		}
	}

	/**
	 * Wenn Id gefunden im Array wird der Record geloescht.
	 *
	 * @param TrackId [String] : Gloeschter Track
	 * @return Boolean true = Record gefunden und entfernt
	 */
	public static boolean AllePhoneTourenRemoveId(String TrackId) {
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		boolean b = false;
		Iterator<AlleTourenRecord> itr = globalRef.AllePhoneTouren.iterator();
		while (itr.hasNext()) {
			if (itr.next().TrackId.equals(TrackId)) {
				itr.remove();
				b = true;
			}
		}
		// wenn gefunden Header Zeilen neu bestimmen
		if (b) {
			BestimmeHeaderZeilenAlleTourenRecordArray(globalRef.AllePhoneTouren);
		}
		return b;
	}

	/**
	 * Replaces or adds a tour: any old entry is removed, the rebuilt record is inserted at its
	 * sorted place, and the headers are recomputed. The global list must already be sorted by
	 * Sortierung.
	 */
	public static void AllePhoneTourenInsertId(TourDetailRecord2 tour) {
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		// wenn vorhanden raus
		AllePhoneTourenRemoveId(tour.TrackId);
		// neuen Record bauen und dann zufuegen und sortieren
		AlleTourenRecord record = GetAlleTourenRecordFromTour(tour);
		// Insert Sort
		int recordIndex = 0;
		for (AlleTourenRecord loopRecord : globalRef.AllePhoneTouren) {
			if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
				recordIndex += 1;
			}
		}
		globalRef.AllePhoneTouren.add(recordIndex, record);
		BestimmeHeaderZeilenAlleTourenRecordArray(globalRef.AllePhoneTouren);
	}

	/**
	 * Picks a drawable by name and loads it from the app's resources. For ArtNr shorter than three
	 * characters, the name is a base chosen by kind (tour_wandern0 by default) plus the last
	 * character of TrackId; ArtNr "4" with TrackId ending in "3" gives tour_mtb03. Later checks
	 * override earlier ones, and ActiveLog tracks always use their own image.
	 */
	public static Bitmap setDefaultThumbNail(String TrackId, String ArtNr) {
		String letztesZeichen = "8";
		if (TrackId.length() > 0) {
			letztesZeichen = TrackId.substring(TrackId.length() - 1);
		}
		Integer iLetztesZeichen;
		try {
			// A single character decodes only if it is a digit from 0 to 9; any other character
			// falls back to "8", which is also used for an empty TrackId.
			iLetztesZeichen = Integer.decode(letztesZeichen);
			iLetztesZeichen = iLetztesZeichen + 1;
		} catch (NumberFormatException e) {
			letztesZeichen = "8";
		}
		String dateiName = "";
		if (ArtNr.length() < 3) {
			if (ArtNr.equals("1")) dateiName = "tour_fahrrad0";
			if (ArtNr.equals("4")) dateiName = "tour_mtb0";
			if (ArtNr.equals("6")) dateiName = "tour_skitouren0";
			if (ArtNr.equals("7")) dateiName = "tour_schneeschuh0";
			if (ArtNr.equals("8")) dateiName = "tour_alpin0";
			if (ArtNr.equals("9")) dateiName = "tour_nordicwalking0";
			if (ArtNr.equals("12")) dateiName = "tour_nordicwalking0";
			if (ArtNr.equals("20")) dateiName = "tour_mtb0";
			if (ArtNr.equals("21")) dateiName = "tour_winterwandern0";
			if (dateiName.length() < 1) dateiName = "tour_wandern0";
			dateiName += letztesZeichen;
			// These overrides run after the digit is appended, so they replace the whole name.
			if (ArtNr.equals("X1")) dateiName = "tour_steinmitpfeil";
			if (ArtNr.equals("X2")) dateiName = "tour_steinmitpfeil";
			if (TrackId.contains("USER_")) dateiName = "tour_gipfel";
		}
		// Three-character kinds use fixed names with no digit appended; a kind of any other
		// length, or an unmatched three-character kind, falls through to menu2_touren.
		if (ArtNr.length() == 3) {
			if (ArtNr.equals("X01")) dateiName = "tour_fahrrad07";
			if (ArtNr.equals("X02")) dateiName = "menu_suchen_touren";
			if (ArtNr.equals("X03")) dateiName = "tour_wandern07";
			if (ArtNr.equals("X04")) dateiName = "tour_mtb00";
			if (ArtNr.equals("X21")) dateiName = "tour_winterwandern00";
		}
		if (TrackId.contains("ActiveLog")) {
			dateiName = "menu2_backup_letzte_aufzeichnung";
		}
		if (dateiName.length() < 1) dateiName = "menu2_touren";
		Resources myResources = CyvaTra.getInstance().getResources();
		return BitmapFactory.decodeResource(myResources, myResources.getIdentifier(dateiName, "drawable", "com.CyvaTra"));
	}

	/**
	 * Builds a comma-separated summary: length in km to one decimal, climb and descent with
	 * arrows, time, short difficulty label and the count with the sz_mum label. Each part is added
	 * only when its value is positive or non-empty. Private tracks show time as hours, minutes and
	 * seconds, other tours as hours with a fraction and "h". The numbers are formatted in the
	 * default locale.
	 */
	public static String GetTourText(TourDetailRecord2 tour, double PrLang, int PrHoch, int PrAbstieg, double PrZeit, int PrHoPu, String sz_mum, boolean privateTrack) {
		String text = "";
		String up;
		String down;
		up = "\u2191";
		down = "\u2193";
		// Aufbauen Infos: Laenge km, Hoehenmeter m, Zeit, Schwierigkeit, Anzahl mum
		String einheit; 
		if (PrLang > 0) {
			// bei TrackId mit "S" am Anfang keine Laenge anzeigen
			if (!tour.TrackId.substring(0,1).equals("S") ) {
				text += String.format("%.1f", PrLang) + " km, ";
			}
		}
		if (PrHoch > 0 && PrAbstieg > 0) {
			text += up + String.format("%d m, ", PrHoch) + down + String.format("%d m, ", PrAbstieg);
		} else if (PrHoch > 0) {
			text += up + String.format("%d m, ", PrHoch);
		} else if (PrAbstieg > 0) {
			text += down + String.format("%d m, ", PrAbstieg);
		}
		if (PrZeit > 0) {
			if (privateTrack) {
				einheit = Constants.DezimalZeitInHHMMSS(PrZeit);
				text += einheit + ", ";
			} else {
				einheit = Constants.DezimalZeitInHHBruch(PrZeit) + "h";
				text += einheit + ", ";
			}
		}
		// The difficulty label comes from the tour object, not from the separate arguments.
		einheit = TourDetailRecord2.GetSchwerShortLabel(tour.ArtNr, tour.PrSchwer);
		if (einheit.length() > 0) {
			text += einheit + ", ";
		}
		if (PrHoPu > 0) {
			text += String.format("%d", PrHoPu) + " " + sz_mum;
		} else text = (text + " ").replace(",  ", "");
		return text;
	}
}
