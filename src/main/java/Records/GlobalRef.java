/*
 * Holds the shared settings, server data, loaded lists and runtime references of the app as plain
 * public fields without locking. The lookup helpers scan a list linearly by id and return -1 when
 * nothing matches. ReadAllePhoneTourenAndAllePhonePoisAsThread replaces the two phone lists from a
 * background thread; those two fields are volatile so that other threads see each new list once it
 * is assigned.
 */
package Records;

import Helpers.AdSense;
import Helpers.Constants;

import android.content.Context;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.MapCanvas.MapCanvasManager;
import com.CyvaTra.MapCanvasActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

// Applikationsweite Werte, einmal in CyvaTra.onCreate() erzeugt und in CyvaTra.initGlobalRef() aus den Prefs gefüllt.
// Zugriff über CyvaTra.getInstance().globalRef
public class GlobalRef {
	// Server und Gerät
	public String Server = "";
	public String Href2 = "";
	/**
	 * Unlike the other strings this one starts as null, so readers must handle null.
	 */
	public String DeviceId = null;
	public String Imei = "";
	public boolean isEmulator = false;
	public boolean isSdkAb3 = false;
	public boolean isTablet = false;
	public boolean isChrigel = false;
	/**
	 * Must be set before getString is called, because getString dereferences it.
	 */
	public Context appContext = null;
	public File SdMapsDir = null;				// null = noch nicht bestimmt (CyvaTra.initGlobalRef prüft darauf)
	public File SdMediaDir = null;
	public String Version = "1.00";

	// Karte
	public String LastMapType = "";
	public int LastZoomLevel = 0;
	/**
	 * Starts as a fresh Ko, so it is never null before the first position is saved.
	 */
	public Ko LastPosi = new Ko();
	public Ko AlleSuchenKoordinaten = new Ko();	// Ort, an dem AlleTouren/AllePois/Oberkats geladen wurden
	public float KartenScale = 1.0f;
	public int MaxKacheln = 0;
	public boolean KarteSkalieren2 = false;
	public boolean KarteBewegungsrichtung = false;
	public boolean ZoomInStufen = false;
	public boolean PinchZoomWechseltMstNicht = false;
	public boolean MassstabAnzeigen = false;
	public boolean MapZentrumAnzeigen = false;
	public boolean MagnetischerKompass = false;
	public boolean OrientationLandscape = false;
	public int KoordinatenSystem = 0;
	public int GpsMaxUngenauigkeit = 0;
	public int Geoid = 0;

	// Feste Werte (werden nirgends gesetzt)
	public int SchwellwertAbstand = 10;				// m bis zum nächsten Punkt im ActiveLog (gerade: 10-fach)
	public int SchwellwertHohe = 10;				// m Höhendifferenz bis Auf-/Abstieg zählt
	public double SchwellwertMagnetischerKompass = 5.0;	// km/h, darunter gilt der Kompass statt der GPS-Richtung
	public int AutoplayStandardRange = 50;			// m Autoplay-Radius eines Pois ohne eigenen Wert
	public int TageTourenFotosCaching = 30;			// Tage, danach werden TourenFotos_* gelöscht
	public int TourenUmkreisMeter = 30000;			// m Suchradius Touren
	public int PoisUmkreisMeter = 10000;			// m Suchradius Pois
	public boolean TourenStartJump = true;			// Karte beim Öffnen einer Tour auf den Startpunkt
	public boolean FreundeImHintergrundAktiv = false;

	// Kacheln
	public boolean KartenVomServerLaden = false;
	public boolean KachelCachingEinV2 = false;
	public int KachelnAvailable = 0;
	public int AnzahlDownloadVersuche = 1;
	public String FreigeschalteneKarten = "";
	/**
	 * Entries "Prefix;Datum" separated by "@"; Constants.getKartenAblaufDatum returns the second
	 * part of the first entry whose prefix matches, so with "A;x@B;y" prefix "B" gives "y", and an
	 * unknown prefix gives "".
	 */
	public String KartenAblaufDaten = "";
	/**
	 * One month count per overlay, separated by "@" in the order Hike, Mtb, Velo, Steep, Ski,
	 * Wild; Constants.extractOverlayLastUpdate gives 0 for a missing or non-numeric field.
	 */
	public String OverlayLastUpdate = "";
	public String OpenstreetmapTileServer = "";
	public String OpenstreetmapTileKey = "";
	public String OpentopomapTileServer = "";
	public String OpentopomapTileKey = "";
	public int HikeAppCh = 0;
	public int MtbAppCh = 0;
	public int VeloAppCh = 0;
	public int SkiAppCh = 0;
	public int SteepCh = 0;
	public int WildAppCh = 0;

	// Benutzer
	public String KuId = "";
	public String Benutzername = "";
	public String Passwort = "";
	public String Sprache = "";
	public String TourenWptsLaden = "";
	public String LastServerLogin = "";
	public String AktuellsterRelease = "";
	public boolean AgbTourenAkzeptiert = false;
	public boolean gANullFixDone = false;

	// Ordner, Kategorien, Synch
	public String EditorialToursOrdnername = "";
	public String LetzterTourenOrdner = "";
	public String LetzteTourenKategorie = "";
	public String LetzterPoiOrdner = "";
	public int LetztePoiKategorie = 0;
	public int SynchTourenIntervalH = 0;
	public int SynchTourenMode = 0;
	public long SynchTourenLastTime = 0;

	// Tracks und Datenfelder
	public int TrackLinienDicke = 0;
	public int TrackTransparenz = 0;
	public int TrackColorHauptroute = 0;
	public int TrackColorVariante = 0;
	public int TrackColorActiveLog = 0;
	public int DatenFelderAnzahl = 0;
	public int Datenfeld1 = 0;
	public int Datenfeld2 = 0;
	public int Datenfeld3 = 0;
	public int Datenfeld4 = 0;
	public boolean AufzeichnungAktiv = false;

	// Partner und Werbung
	public boolean PartnerWahlAutomatisch = false;
	public String Partner = "";
	public String PartnerSelected = "";
	public String PartnerTouren = "";
	public String PartnerPois = "";
	public String WerbeLogoNamen = "";
	public String WerbeSpruch = "";
	public AdSense adSense = null;

	// Laufzeit
	public MapCanvasManager mapCanvas = null;
	public MapCanvasActivity mapCanvasActivity = null;
	public boolean applicationIsActive = false;
	public boolean MultiMediaAktiv = false;

	// Listen
	public ArrayList<AlleTourenRecord> AlleTouren = new ArrayList<>();
	public ArrayList<AllePoisRecord> AllePois = new ArrayList<>();
	public ArrayList<AllePartnerContentRecord> AllePartnerContent = new ArrayList<>();
	public ArrayList<AlleStichworteRecord> AlleStichworte = new ArrayList<>();
	public ArrayList<PoiOberkatsInfo> Oberkats = new ArrayList<>();
	/**
	 * Replaced as a whole by the background reader, not changed in place; a caller holding an
	 * older reference keeps iterating the old list.
	 */
	public volatile ArrayList<AlleTourenRecord> AllePhoneTouren = new ArrayList<>();	// im Hintergrund neu eingelesen
	public volatile ArrayList<AllePoisRecord> AllePhonePois = new ArrayList<>();
	public HashMap<String, TourDetailRecord2> TourenDetails = new HashMap<>();
	public HashMap<String, PoiDetailRecord2> PoisDetails = new HashMap<>();

	public String getString(int resId) {
		return appContext.getString(resId);
	}

	/**
	 * Returns the first match only, so with duplicate TrackIds later entries are never found; a
	 * null argument never matches and gives -1.
	 */
	public int getAlleTourenIndex(String TrackId) {
		for (int i = 0; i < AlleTouren.size(); i++) {
			if (AlleTouren.get(i).TrackId.equals(TrackId)) return i;
		}
		return -1;
	}

	public int getAlleStichworteArrayIndex(String IdOderKoordinate) {
		for (int i = 0; i < AlleStichworte.size(); i++) {
			if (AlleStichworte.get(i).IdOderKoordinate.equals(IdOderKoordinate)) return i;
		}
		return -1;
	}

	public int getAllePartnerContentIndex(String Id) {
		for (int i = 0; i < AllePartnerContent.size(); i++) {
			if (AllePartnerContent.get(i).Id.equals(Id)) return i;
		}
		return -1;
	}

	public int getAllePoisArrayIndex(String PoiId) {
		return AllePoisRecord.getPoiIndex(PoiId, AllePois);
	}

	// Touren und Pois auf dem Handy im Hintergrund neu einlesen
	public static void ReadAllePhoneTourenAndAllePhonePoisAsThread() {
		// The thread is started and not kept, so callers cannot wait for it or stop it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GlobalRef globalRef = CyvaTra.getInstance().globalRef;
					// Tours are assigned before POIs, so for a moment the new tour list can be
					// visible together with the old POI list.
					globalRef.AllePhoneTouren = AlleTourenRecord.readPhoneTouren(false);
					globalRef.AllePhonePois = AllePoisRecord.readPhonePois(false);
				} catch (Exception e) {
					Constants.AppendLog("ReadAllePhoneTourenAndAllePhonePoisAsThread", e.getMessage());
				}
			}
		}).start();
	}
}
