package Records;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

// Ein Ordner (Sammlung) der gespeicherten Touren oder Pois; Name "" = ohne Ordner
public class Ordner {
	public String Name = "";
	public int AnzahlObjekte = 0;

	// Alle Ordner der Touren mit ihrer Anzahl, nach Namen sortiert
	public static ArrayList<Ordner> GetOrdnerFromAlleTouren(ArrayList<AlleTourenRecord> alleTouren) {
		// TreeMap keeps the names sorted, so "" (no folder) comes first. Each record adds one to
		// its folder's count.
		TreeMap<String, Integer> anzahlen = new TreeMap<>();
		for (AlleTourenRecord record : alleTouren) {
			// record.Ordner must not be null, because a TreeMap with natural ordering rejects null
			// keys.
			Integer anzahl = anzahlen.get(record.Ordner);
			anzahlen.put(record.Ordner, anzahl == null ? 1 : anzahl + 1);
		}
		return ordnerListe(anzahlen);
	}

	// Alle Ordner der Pois mit ihrer Anzahl, nach Namen sortiert
	public static ArrayList<Ordner> GetOrdnerFromAllePois(ArrayList<AllePoisRecord> allePois) {
		TreeMap<String, Integer> anzahlen = new TreeMap<>();
		for (AllePoisRecord record : allePois) {
			Integer anzahl = anzahlen.get(record.Ordner);
			anzahlen.put(record.Ordner, anzahl == null ? 1 : anzahl + 1);
		}
		return ordnerListe(anzahlen);
	}

	/**
	 * Produces one Ordner per distinct name, in the map's sorted order.
	 */
	private static ArrayList<Ordner> ordnerListe(TreeMap<String, Integer> anzahlen) {
		ArrayList<Ordner> liste = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : anzahlen.entrySet()) {
			Ordner ordner = new Ordner();
			ordner.Name = entry.getKey();
			ordner.AnzahlObjekte = entry.getValue();
			liste.add(ordner);
		}
		return liste;
	}
}
