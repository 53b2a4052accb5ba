/*
 * Builds and maintains the sorted list of points of interest stored in the app's files directory.
 * readPhonePois loads each matching file through PoiDetailRecord2, filters by status and folder,
 * turns each entry into a list record with GetAllePoisRecordFromPoi and inserts it at its place by
 * Sortierung. The remove and insert helpers change the shared globalRef.AllePhonePois list in
 * place. After every change to a list's order, BestimmeHeaderZeilenAllePoisRecordArray must run
 * again so the rows that start a new category header are marked correctly.
 */
package Records;

import android.graphics.Bitmap;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AllePoisRecord {
	public Boolean newTitel;
	public String PoiId;
	public String Titel;
	public int KatNr;
	public String Kat;
	public int OberkatNr;
	public String Oberkat;
	public Bitmap thumbNail;
	public Boolean thumbVorhanden;
	public Boolean thumbGeladen;
	public Boolean thumbAmLaden;
	public String fileName;
	public double PosiX;
	public double PosiY;
	public double distanz;
	public String Sortierung;
	public int Status;
	public long LastUpdate;
	public String Ordner;
	public Boolean privatePoi;

	{
		newTitel = false;
		PoiId = "";
		Titel = "";
		KatNr = 0;
		Kat = "";
		OberkatNr = 0;
		Oberkat = "";
		thumbNail = null;
		thumbVorhanden = false;
		thumbGeladen = false;
		thumbAmLaden = false;
		fileName = "";
		PosiX = 0;
		PosiY = 0;
		distanz = 0;
		Sortierung = "";
		Status = 1;
		LastUpdate = 0;
		Ordner = "";
		privatePoi = false;
	}

	/**
	 * Linear search for the first record whose PoiId equals the argument, returning its position,
	 * or -1 when nothing matches (an empty list included); ids [a, b, c] searched for "b" give 1.
	 */
	public static int getPoiIndex(String PoiId, ArrayList<AllePoisRecord> array) {
		int index = 0;
		boolean bError = true;
		for (AllePoisRecord poi : array) {
			if (poi.PoiId.equals(PoiId)) {
				bError = false;
				break;
			}
			index += 1;
		}
		if (bError) {
			// With no match the loop ran to the end, leaving index equal to the list size, so it
			// is replaced by -1.
			index = -1;
		}
		return index;
	}

	public static ArrayList<AllePoisRecord> readPhonePois(boolean statusNullAuch) {
		// The folder filter "-1" lets every folder through.
		return readPhonePois(statusNullAuch, "-1");
	}

	public static ArrayList<AllePoisRecord> readPhonePois(boolean statusNullAuch, String ordnerFilter) {
		ArrayList<AllePoisRecord> allePhonePois = new ArrayList<>();
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		// Files im App Ordner
		File dir = globalRef.appContext.getFilesDir();
		File[] fileList = dir.listFiles();
		String id;
		String fileName;
		PoiDetailRecord2 poi2;
		for (File f : fileList) {
			fileName = f.getName();
			// contains, not startsWith, so "Poi_" may appear anywhere in the name, and replace
			// strips every occurrence; "Poi_123" gives id "123".
			if (fileName.contains("Poi_")) {
				id = fileName.replace("Poi_", "");
				poi2 = PoiDetailRecord2.loadPoiFromHandy(id);
				// wenn Poi Id vorhanden
				if (poi2 != null) {
					// A file named just "Poi_" yields an empty id and is skipped, even when a
					// record was loaded for it.
					if (id.length() > 0) {
						// wenn Details angezeigt oder Status groesser Null (= aktiv veroeffentlicht)
						if ((poi2.Status > 0) || statusNullAuch) {
							// wenn Ordner in Liste stehen soll
							if (ordnerFilter.equals("-1") || ordnerFilter.equals(poi2.Ordner)) {
								AllePoisRecord record = GetAllePoisRecordFromPoi(poi2);
								// Insert Sort
								int recordIndex = 0;
								// The insert position is the number of records whose key sorts
								// strictly before the new key, so in a sorted list the new record
								// goes ahead of existing equal keys; keys [a, b, c] with new key b
								// give index 1. Each insert scans the whole list.
								for (AllePoisRecord loopRecord : allePhonePois) {
									if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
										recordIndex += 1;
									}
								}
								allePhonePois.add(recordIndex, record);
							}
						}
					}
				}
			}
		}
		// Header flags are set once after all inserts, because each insert can shift which row
		// begins a category.
		BestimmeHeaderZeilenAllePoisRecordArray(allePhonePois);
		return allePhonePois;
	}

	/**
	 * Copies ids, title, position and categories, and measures the distance to globalRef.LastPosi
	 * at build time. distanz and the sort key therefore stay fixed until the record is rebuilt.
	 */
	public static AllePoisRecord GetAllePoisRecordFromPoi(PoiDetailRecord2 poi) {
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		AllePoisRecord record = new AllePoisRecord();
		record.PoiId = poi.PoiId;
		record.Titel = poi.Titel;
		record.newTitel = false;
		record.PosiX = poi.PosiX;
		record.PosiY = poi.PosiY;
		record.Kat = poi.Kat;
		record.KatNr = poi.KatNr;
		record.Oberkat = poi.Oberkat;
		record.OberkatNr = poi.OberkatNr;
		// berechnen Distanz
		Ko koPoi = new Ko(record.PosiX, record.PosiY);
		double distance = koPoi.DistanceTo(globalRef.LastPosi);
		// Example: OberkatNr 3, KatNr 12 and distance 1.5 give the key 3-12-0000000001.500000 (17
		// characters wide, six decimals).
		record.distanz = distance;
		// Key is OberkatNr-KatNr-distance compared as text, so category 10 sorts before category
		// 9; the distance is padded with zeros so that it sorts by value. The distance part
		// follows the default locale.
		record.Sortierung = String.format("%d-%d-%017f", poi.OberkatNr, poi.KatNr, distance);
		// Thumbnail
		if (poi.thumbNail == null) {
			// Without a thumbnail, a default image is used and thumbVorhanden stays false to mark
			// it as a placeholder.
			record.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false, poi.PoiId, poi.OberkatNr);
			record.thumbVorhanden = false;
		} else {
			// Bitmap.copy makes a separate mutable bitmap, so the list record does not share
			// pixels with the source.
			record.thumbNail = poi.thumbNail.copy(poi.thumbNail.getConfig(), true);
			record.thumbVorhanden = true;
		}
		// Both branches above set a bitmap, so the record counts as loaded with no load pending.
		record.thumbGeladen = true;
		record.thumbAmLaden = false;
		// Weitere Felder
		record.Status = poi.Status;
		record.LastUpdate = poi.LastUpdate;
		record.Ordner = poi.Ordner;
		record.privatePoi = poi.privatePoi;
		return record;
	}

	/**
	 * Recordarray durchgehen und entsprechend Titelzeile setzen
	 *
	 * @param allePhonePois [AllePoisRecord] : Array
	 */
	public static void BestimmeHeaderZeilenAllePoisRecordArray(ArrayList<AllePoisRecord> allePhonePois) {
		// A row gets newTitel true when its Kat differs from the row before, so Kat values [A, A,
		// B, A] give [true, false, true, true]. lastHeader starts empty, so the first row is
		// marked unless its Kat is empty. Rows are sorted by category numbers while headers
		// compare Kat text.
		int iCounter;
		AllePoisRecord loop;
		String lastHeader = "";
		// Alle durchtesten
		for (iCounter = 0; iCounter < allePhonePois.size(); iCounter++) {
			loop = allePhonePois.get(iCounter);
			if (!loop.Kat.equals(lastHeader)) {
				allePhonePois.get(iCounter).newTitel = true;
				lastHeader = loop.Kat;
			} else {
				allePhonePois.get(iCounter).newTitel = false;
			}
		}
	}

	/**
	 * Wenn Id gefunden im Array wird der Record geloescht
	 *
	 * @param PoiId [String] : Gloeschter Punkt
	 * @return Boolean true = Record gefunden und entfernt
	 */
	public static boolean AllePhonePoisRemoveId(String PoiId) {
		// Removes every entry with this id, not only the first, using the iterator's remove so the
		// list can change during the loop. Headers are recomputed only when something was removed.
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		boolean b = false;
		Iterator<AllePoisRecord> itr = globalRef.AllePhonePois.iterator();
		while (itr.hasNext()) {
			if (itr.next().PoiId.equals(PoiId)) {
				itr.remove();
				b = true;
			}
		}
		// wenn gefunden Header Zeilen neu bestimmen
		if (b) {
			BestimmeHeaderZeilenAllePoisRecordArray(globalRef.AllePhonePois);
		}
		return b;
	}

	/**
	 * Replaces or adds: any old entry with this id is removed first, then the new record goes in
	 * at its sorted place by the same strictly-less count, and the headers are recomputed. The
	 * global list must already be sorted by Sortierung for the position to be right.
	 */
	public static void AllePhonePoisInsertId(PoiDetailRecord2 poi) {
		CyvaTra cyvaTra = CyvaTra.getInstance();
		GlobalRef globalRef = cyvaTra.globalRef;
		// wenn vorhanden raus
		AllePhonePoisRemoveId(poi.PoiId);
		// neuen Record bauen und dann zufuegen und sortieren
		AllePoisRecord record = GetAllePoisRecordFromPoi(poi);
		// Insert Sort
		int recordIndex = 0;
		for (AllePoisRecord loopRecord : globalRef.AllePhonePois) {
			if (loopRecord.Sortierung.compareTo(record.Sortierung) < 0) {
				recordIndex += 1;
			}
		}
		globalRef.AllePhonePois.add(recordIndex, record);
		BestimmeHeaderZeilenAllePoisRecordArray(globalRef.AllePhonePois);
	}
}
