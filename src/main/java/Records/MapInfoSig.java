package Records;

import Helpers.Constants;

import android.text.TextUtils;

import com.CyvaTra.CyvaTra;

import java.io.File;

// Signatur eines Kartenordners unter "Maps/" (z.B. "Maps/K0500/", relativ zu globalRef.SdMapsDir).
//
// Datei "sig.txt" im Kartenordner, eine Zeile:  KuId;Imei;AnzahlDirs
//   KuId        globalRef.KuId beim Schreiben ("" = nicht angemeldet)
//   Imei        globalRef.Imei beim Schreiben
//   AnzahlDirs  Anzahl der Unterverzeichnisse (Kachel-Spalten) des Kartenordners beim Schreiben
// Beispiel: "4711;gA-356938035643809;27"
// Nach jeder gespeicherten Kachel neu geschrieben (Kachel.Verschluesseln), damit die Anzahl stimmt.
public class MapInfoSig {
	public boolean sigVorhanden = false;
	public boolean KuIdKorrekt = false;
	public boolean ImeiKorrekt = false;
	public boolean AnzahlDirsKorrekt = false;
	public int AnzahlDirsPhysisch = 0;

	// Liest die Signatur des Kartenordners und vergleicht sie mit KuId, Imei und den vorhandenen Verzeichnissen
	public void ReadSigFile(String mapPath) {
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		// The lock is on the class, so ReadSigFile and SaveSigFile never interleave, even across
		// different instances.
		synchronized (MapInfoSig.class) {
			File ordner = new File(globalRef.SdMapsDir, mapPath);
			File sigFile = new File(ordner, "sig.txt");
			AnzahlDirsPhysisch = anzahlDirs(ordner);
			sigVorhanden = sigFile.exists();
			// Reset first, so a missing or short sig.txt leaves all three checks false.
			KuIdKorrekt = false;
			ImeiKorrekt = false;
			AnzahlDirsKorrekt = false;
			if (sigVorhanden) {
				String[] felder = TextUtils.split(Constants.readTextFile(sigFile.toString()).trim(), ";");
				// With fewer than three fields the signature counts as wrong in every part.
				if (felder.length >= 3) {
					KuIdKorrekt = felder[0].equals(globalRef.KuId);
					ImeiKorrekt = felder[1].equals(globalRef.Imei);
					// An unparsable count becomes -1, which never equals a directory count.
					AnzahlDirsKorrekt = Constants.tryParseInt(felder[2], -1) == AnzahlDirsPhysisch;
				}
			}
		}
	}

	// Schreibt die Signatur mit der aktuellen KuId, Imei und Verzeichnis-Anzahl.
	// ueberschreiben = false: eine vorhandene Signatur bleibt stehen. Ohne Kartenordner wird nichts geschrieben
	// (er entsteht mit der ersten Kachel, die dann die Signatur schreibt).
	public void SaveSigFile(String mapPath, boolean ueberschreiben) {
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		synchronized (MapInfoSig.class) {
			File ordner = new File(globalRef.SdMapsDir, mapPath);
			File sigFile = new File(ordner, "sig.txt");
			if (!ordner.isDirectory()) return;
			if (sigFile.exists() && !ueberschreiben) return;
			Constants.writeTextFile(sigFile.toString(), globalRef.KuId + ";" + globalRef.Imei + ";" + anzahlDirs(ordner));
		}
	}

	private static int anzahlDirs(File ordner) {
		int anzahl = 0;
		File[] dateien = ordner.listFiles();
		// listFiles gives null when the folder is missing or unreadable. That counts as 0
		// directories.
		if (dateien != null) {
			for (File datei : dateien) {
				if (datei.isDirectory()) anzahl++;
			}
		}
		return anzahl;
	}
}
