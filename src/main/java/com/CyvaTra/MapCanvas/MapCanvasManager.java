/*
 * Runs the map screen. It takes the map, POI and touch views from the activity layout, adds the
 * overlay buttons, data-field bar and message label, and feeds them from GPS, network-location,
 * compass and phone data-state callbacks. A one-second Timer thread runs mainThread() for periodic
 * work: a daily tour reload, server login, five-minute recording saves and the data-field refresh.
 * Any view work is handed to the Handler built in viewGroupEinrichten(), chosen by Message.arg1
 * codes. Location fixes pass through isBetterLocation() into gpsPositionGeander(), which moves the
 * map and the "MyPosition" pin, updates trip statistics and appends points to ActiveLog.
 * ActiveLogSegmente marks which ActiveLog index ranges belong to recordings, and the shown tour
 * and the recording are saved to files so the constructor can restore them.
 */
package com.CyvaTra.MapCanvas;

import Helpers.AdSense;
import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DegreesMinutsSeconds;
import Helpers.TextViewWithBorder;
import Helpers.ViewFade;

import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.Ko2;
import com.CyvaTra.MapCanvasActivity;
import com.CyvaTra.R;
import com.CyvaTra.TourBeschrieb.TourBeschriebFotos;
import com.CyvaTra.TourBeschrieb.TourBeschriebTxt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * One instance per map activity. The constructor registers it as globalRef.mapCanvas, and the rest
 * of the program reaches it there. Most public fields are read and written from outside, by the
 * map views and the activity.
 */
public class MapCanvasManager {
	
	// ================================== ImageViews in der Karteview ==================================
	public MapCanvasMapView mapView;				// Die Hintergrundkarte
	/**
	 * Linked to mapView in the constructor, so each view can reach the other without going through
	 * this manager.
	 */
	public MapCanvasPoiView poiView;				// Die Poi-Ebene

	/**
	 * Gets this manager plus poiView and mapView through setViewInfos(), so touches can switch to
	 * manual panning and move the map.
	 */
	public MapCanvasTouchView touchView;
	
	/**
	 * Container from the activity layout; viewGroupEinrichten() adds every overlay view to it with
	 * RelativeLayout rules.
	 */
	public RelativeLayout mapCanvasViewGroup;
	
	ImageView locateButton;							// Auf Position Springen, wenn die Karte nicht mehr der Position folgt
	ImageView lockButton;							// Karte sperren
	ImageView unlockButton;							// Entsperren
	ImageView menuButton;							// GPS-Tracks Menu anzeigen
	ImageView zoomInButton;							// Zoom In
	ImageView zoomOutButton;						// Zoom Out
	/**
	 * zentrumRefresh() decides its visibility: shown only while the user pans manually and
	 * MapZentrumAnzeigen is on.
	 */
	ImageView zentrumView;							// Das Kreuz als Zentrum

	public MapCanvasMassstabView mstView;			// Massstab-Leiste einblenden
	public MapCanvasDatenfelder datenfelder;		// Datenfeldsleiste einblenden
	
	TextViewWithBorder messageLabel;				// Temporaere Meldungen einblenden, wie GPS Empfang schwach
	
	
	//==================================== Variabeln fuer den MainThread Timer ===========================================
	
	Handler handler;								// Wird in viewGroupEinrichten() erstellt
	/**
	 * Recreated by startMainThread() and cancelled by stoppMainThread(); its TimerTask runs on the
	 * timer's own thread, not the UI thread.
	 */
	Timer mainThreadTimer;
	/**
	 * Holds the epoch second at which the next tick is due. Every deadline compared against it
	 * (timerDesableMessageCount, timerDesableBitteWarten, nextActiveLogSaveTime) is therefore in
	 * epoch seconds too.
	 */
	long timerCount = 0;							// Bei null beginnt der MainThread mit der aktuellen Systemzeit
	/**
	 * Epoch seconds; starting at 0 makes the first tick trigger the reload at once.
	 */
	long NextCalcPhoneTourenAndPois = 0; 			// Nach 24 Std wird eine neue Berechnung angestossen
	
	/**
	 * One slot per priority level, indexed by the stufe argument of displayMessage(); index 0 is
	 * the highest priority and an empty string means no message at that level. Valid stufe values
	 * are 0 to 10.
	 */
	String[] messageTexte = {"", "", "", "", "", "", "", "", "", "", ""};
	/**
	 * Epoch second after which mainThread() clears the stufe-1 message; 0 means no timeout is
	 * pending.
	 */
	long timerDesableMessageCount = 0;
	/**
	 * True while some message has been sent to the label, so displayMessage() fades it out only
	 * once when all slots become empty.
	 */
	boolean messageEin = false;
	
	public long  MeldungKachelnLadenAbServerDeaktiviertStatus = 0;  // Zaehlt die Meldungen, nach 50 Mal wird keine Meldung mehr angezeigt
	
	/**
	 * Created by Handler code 23 and closed by code 24, both on the UI thread.
	 */
	private BitteWarten bitteWarten;
	
	/**
	 * Shared slot for Handler codes 38 and 44; the handler reads it when the message is processed,
	 * not when it is sent.
	 */
	String alertMessage = "";						// Wenn eine Meldung mitgegeben werden muss
	
	/**
	 * Registered in initPhoneStateListener(); only data-connection state changes are delivered.
	 */
	TelephonyManager telephonyManager = null;
	PhoneStateListener phoneStateListener = null;	// Zusammen mit telephonyManager
	/**
	 * Starts as connected, so mainThread() treats the connection as up until the listener reports
	 * otherwise.
	 */
	int telephonyManagerPhoneState = TelephonyManager.DATA_CONNECTED;
	/**
	 * Armed on disconnect or suspend; mainThread() clears it and runs the connection routine once
	 * the state is connected again and the app is active.
	 */
	boolean internetConnectionBoxerAusfuhren = false;

	//================================== GPS-Daten ==================================

	LocationManager locGpsManager = null; 			// Location ueber GPS
	/**
	 * Sends GPS fixes to gpsPositionGeander() with isGps true; created in initLocationListener()
	 * and registered in startGps().
	 */
	LocationListener locGpsListener = null;
	LocationManager locCellManager = null; 			// Location ueber den Celltower
	/**
	 * Sends network-provider fixes with isGps false; isBetterLocation() drops them while GPS is
	 * fresh.
	 */
	LocationListener locCellListener = null;
	boolean GpsAusMeldungZeigen = false;			// = true, wenn LocationManager sich meldet, dass kein GPS vorhanden ist
	boolean GpsAusMeldungGezeigt = false;			// Nur einschalten, wenn nicht seit Programmstart schon einmal Meldung angezeig wurde
	
	public float kompassAzimut = -1;				// Der Kompasswert, dreht sich der Kompass noch nicht, ist kompassAzimut = -1
	/**
	 * Last azimuth that actually rotated the map; kompassWinkelGeandert() ignores changes of 5
	 * degrees or less relative to it.
	 */
	float kompassAzimutAlt = -1;					// Hilfsvariable, um Ruhige Bewegungen der Karte zu erhalten
	
	/**
	 * Milliseconds since 1970 of the last GPS fix; 0 means no GPS fix since start, which lets
	 * network fixes through.
	 */
	long timeLastGpsSignalReceived = 0;
	double lastGpsSpeed = 0.0;						// Geschwindigkeit des letzten Signal in km/h
	
	//================================= Aufzeichnungen ===============================
	
	public String SingleTrackId = "";				// Leer oder enthaelt die TrackId der angezeigten Tour
	/**
	 * Set from the tour record in startSingleTrack(); when true, the position pin keeps moving
	 * while the app is inactive, and stopSingleTrack() removes notification 1.
	 */
	public boolean isMultimediaTour = false;		// Multimedia-Tour aktiv
	/**
	 * Set by addPoiOnMap() for private POIs. It is a separate flag from AufzeichnungPoisVorhanden,
	 * which mainThread() checks before saving the log.
	 */
	boolean AufzeihnungsPoisVorhanden = false;		// true, wenn private Pois in die Karte eingezeichnet wurden
	
	/**
	 * gpsPositionGeander() appends accurate fixes here whether or not a recording runs;
	 * ActiveLogSegmente picks out the ranges that form recordings. Each point's Z is its segment
	 * number only after a save and reload.
	 */
	public ArrayList<Ko2> ActiveLog = new ArrayList<Ko2>();	// Enthaelt alle relevanten Punkte der aktuellen Aufzeichnung
	/**
	 * Pairs of indices into ActiveLog written as "start-end;", with the end exclusive; a trailing
	 * "start-" marks the open segment of a running recording. Example: "0-3;3-5;7-" means points
	 * 0–2 and 3–4 are closed segments and recording has gone on from point 7.
	 */
	public String ActiveLogSegmente = "";			// Beginn und Ende der Segmente aus dem ActiveLog
	public boolean AufzeichnungPoisVorhanden = false;						// true, wenn Aufzeichung eigene Wegpunkte enthaelt
	public int AufzeichnungsStatus = 0;				// 0 : Leer oder letzter Teil, 1: Aufzeichnugn laueft
	public boolean AufzeichnungGespeichert = true;	// Nur noch relevant, wenn AufzeichnungsStatus = 0 und im Log noch Koordinaten vorhanden sind
	public String LetzterTourenName = "";			// Nach dem Speichern den letzten Dateinamen fuer neue Vorschlaege merken
	/**
	 * Epoch second compared with timerCount; aufzeichnungStarten() sets it 300 seconds ahead and
	 * aufzeichnungStoppen() resets it to 0.
	 */
	long nextActiveLogSaveTime = 0;					// Zeit in Sekunden der naechsten Aufzeichnung == 0 wenn nicht in Aufzeichnung

	/**
	 * Highest speed in km/h seen since start; gpsPositionGeander() raises it and never lowers it.
	 */
	public float dataVMax = 0.0f;					// Fuer Datenfelder
	public double dataWegstrecke = 0.0d;			// Seit Programmstart zurueckgelegte Strecke in km
	public double dataTripStrecke = 0.0d;			// Nach Beginn einer Aufzeichnung, bei stopp angehalten, nach aufzeichnungLoeschen() auf null 
	public float dataTripPace = 0.0f;				// Nach Beginn einer Aufzeichnung, bei stopp angehalten, nach aufzeichnungLoeschen() auf null
	public long dataTripSekunden = 0; 				// Nach Beginn einer Aufzeichnung, bei stopp angehalten, nach aufzeichnungLoeschen() auf null
	/**
	 * Epoch seconds from Constants.secSeit1970(); mainThread() adds the time since this value to
	 * dataTripSekunden while it is non-zero.
	 */
	public double dataTripStart = 0.0d;				// Zeitstempel des Aufzeichnungsstarts, 0 wenn die Aufzeichnung gestoppt ist
	public long dataTripAufstieg = 0;				// Nach Beginn einer Aufzeichnung, bei stopp angehalten, nach aufzeichnungLoeschen() auf null
	public long dataTripAbstieg = 0;				// Nach Beginn einer Aufzeichnung, bei stopp angehalten, nach aufzeichnungLoeschen() auf null
	/**
	 * 0 means no baseline altitude yet; the first stored point sets it.
	 */
	public int hoheAlt = 0;							// Wird fuer die Bestimmung des Aufsteigs und Absteigs wahrend der Aufzeichungzeit verwendet.
	/**
	 * Goto forecast values; stopGoto() resets all three together with data fields 11 to 15.
	 */
	public double dataGotoStreckeLastForecast = 0.0d;
	public long dataGotoStreckeZeitLastForecast = 0;
	public double dataGotoMeterProSekunde = 0.0d;
	/**
	 * Bearing saved with the last stored ActiveLog point; the curve test in gpsPositionGeander()
	 * compares the current bearing against it.
	 */
	double LetzterActiveLogWinkel = 0.0d; 			// Fuer eine Kuve muss der naechste Punkte mit kuerzerem Abstand gespeichert werden	
	
	//================================= InfoPois ========================
	
	public boolean CanvasManuellSchieben = false;	// Wenn true, in der Hintergrundkarte nicht mehr der aktuellen Position folgen
	/**
	 * refreshToolbarItems() leaves the buttons untouched while this is true, and only
	 * unlockDisplayPressed() clears it.
	 */
	public boolean DisplayLocked = false;			// Wenn TRUE: alle Knoepfe ausgeblendeten, nur noch ein kleines Schloss angezeigt
	/**
	 * X holds longitude and Y latitude (see gpsPositionGeander()); X and Y both 0 are treated as
	 * no fix yet by setCenterToLastGpsPosition() and the login in mainThread().
	 */
	public Ko2 GpsLastValidPosition;				// Die letzte vom GPS ermittelte Position in Dezimalgrad

	/**
	 * Keyed by POI id; the own-position pin uses the key "MyPosition". Pins of the shown tour
	 * carry its TrackId, so stopSingleTrack() can find them.
	 */
	public TreeMap<String, Poi> Pois;				// Alle Placemarks im MapCanvas
	
	/**
	 * While true, GPS and compass updates redraw the map even when the user pans manually.
	 */
	public boolean gotoEingeschaltet = false;
	public Poi gotoStartPoi = null;
	public Poi gotoEndPoi = null;
	
	/**
	 * Also reset by forceNewServerLogin(), which makes the next qualifying tick log in again.
	 */
	public boolean ServerLoginErfolgt = false;		// Wird erst gesetzt, wenn eine gueltige GPS-Position vorliegt
	public boolean bitteWartenGezeigt = false;		// Wird nur 1x pro Programmstart angezeigt
	boolean bitteWartenEin = false;					// Wenn True, wird die Meldung angeweigt
	long timerDesableBitteWarten = 0;				// Wenn timerCount es ueberschreitet, wird die Bitte Warten Meldung gestoppt
	String bitteWartenDatum = "";					// Damit es ein neues Datum geben muss, bevor "bitte warten" angezeigt wird.

	/**
	 * Taken from the application singleton in the constructor; all settings and the activity are
	 * reached through it.
	 */
	GlobalRef globalRef;							// Zugriff auf Stuff
	
	/**
	 * Must run after the activity's layout exists, because every view is looked up by id.
	 * viewGroupEinrichten() has to come before initLocationListener(), since location callbacks
	 * use datenfelder and the Handler that it creates.
	 */
	public MapCanvasManager() {  // Aktiviert wird eine Karte frühestens mit dem Start einer Aktivity (siehe onCreat)
		
		// The application instance must already hold mapCanvasActivity and appContext.
		this.globalRef = CyvaTra.getInstance().globalRef;

		// Registered first, so handler cases and other code that go through globalRef.mapCanvas
		// find this instance.
		globalRef.mapCanvas = this;
		
		this.mapCanvasViewGroup = (RelativeLayout)globalRef.mapCanvasActivity.findViewById(R.id.MapViewGroup);
		
		// Zuerst die Hintergrundkarte einrichten
		mapView = (MapCanvasMapView)globalRef.mapCanvasActivity.findViewById(R.id.MapCanvas);
		
		// POis Verfügbarmachen
		this.Pois = new TreeMap<String, Poi>();
		
		
		// Nachfolgend alle Placemarkpunkte verfügbar machen

		poiView = (MapCanvasPoiView)globalRef.mapCanvasActivity.findViewById(R.id.MapPoi);
		
		// Cross-linking both layers before any pin is created lets pins and the map share scale
		// and position.
		mapView.setPoiView(poiView);
		poiView.setMapView(mapView);
		
		// Die GPS Position gleich einzeichnen
		
		Poi poi = new Poi(globalRef.mapCanvasActivity);
		// The own-position pin takes its colour from the active-log track colour.
		poi.create(poiView, 80, 1, globalRef.TrackColorActiveLog, "", "", "MyPosition", "MyPosition", false);
		// Centers the map on the last saved position, so the map opens there before any fix
		// arrives.
		mapView.RequestNewMapCenter(globalRef.LastPosi.X, globalRef.LastPosi.Y, 0.0d, true, false);
		poi.newPosition(globalRef.LastPosi.X, globalRef.LastPosi.Y);
		// gpsPositionGeander() fetches the pin under this key for every fix.
		Pois.put("MyPosition", poi);
		
		// Die sichtbaren Hilfsschaltflächen einrichten
		viewGroupEinrichten();
	
		
		// Touch - einrichten
		
		touchView = (MapCanvasTouchView)(globalRef.mapCanvasActivity.findViewById(R.id.MapTouch));
		// The touch view is set up after viewGroupEinrichten(), so the buttons and handler it may
		// trigger already exist.
		touchView.setViewInfos(this, poiView, mapView);
		
		// Variable einrichten
		
		this.CanvasManuellSchieben = false;
		this.DisplayLocked = false;

		// The listener is registered at once, so changes of the data connection are tracked from
		// construction on.
		this.telephonyManager = (TelephonyManager)globalRef.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		initPhoneStateListener();

		// Both fields hold the same system LocationManager; they are kept apart only to pair each
		// with its own listener.
		this.locGpsManager = (LocationManager)globalRef.appContext.getSystemService(Context.LOCATION_SERVICE);
		this.locCellManager = (LocationManager)globalRef.appContext.getSystemService(Context.LOCATION_SERVICE);

		// Created before initLocationListener(), because the listeners write into this object.
		this.GpsLastValidPosition = new Ko2();

		// Also calls startGps(), so fixes can arrive from here on.
		initLocationListener();
 		
		mapView.massstabRefresh();
		
		// Cachepflege
  		Date jetzt = new Date();
		// Milliseconds since 1970, reused below for the age check of the saved single track.
		long lJetzt = jetzt.getTime();
		
		// Cache cleanup: files in the app's files directory whose name contains "TourenFotos_" are
		// deleted once older than TageTourenFotosCaching days.
		File[] fileList = globalRef.appContext.getFilesDir().listFiles();
		for (File f : fileList) {
			// Age limit in milliseconds, for example 7 days × 24 × 3600 × 1000 = 604,800,000 ms.
			if (!f.getName().contains("TourenFotos_")) continue;
			// Datei wird geloescht, wenn aelter als TageTourenFotosCaching Tage
			if((lJetzt - f.lastModified()) > globalRef.TageTourenFotosCaching * 24L*3600L*1000L) f.delete();
		}
		
		
		// Werbung verwalten
		
		globalRef.adSense = new AdSense(); 
		
		globalRef.mapCanvasActivity.calculateServerLoginErfolgt();
		
		// Restores a recording that was running when the app last ended: the saved "ActiveLog"
		// record is reloaded and the segment string rebuilt from its Z values.
		if (globalRef.AufzeichnungAktiv == true) {
			// Die letzte Aufzeichnung wieder laden und die Segmente neu aufbauen
			TourDetailRecord2 activeLogRec = TourDetailRecord2.loadTourFromHandy("ActiveLog");
			if (activeLogRec != null) {
				int altesSegment = -1;
				int counter = 0;
				for (Ko2 trackPoint: activeLogRec.TourTrack) {
					ActiveLog.add(trackPoint);
					// A change of Z starts a new segment; counter is the index of that segment's
					// first point, which also ends the previous one.
					if (altesSegment != trackPoint.Z)
					{
						if (counter == 0) 
						{
							// Erster Block im Array
							ActiveLogSegmente = ActiveLogSegmente + counter + "-";
						} else 
						{
							// Zweite Bloecke
							// 3;5-
							ActiveLogSegmente =  ActiveLogSegmente+ counter + ";" + counter + "-";
						}
						// Z is the segment number written by SaveActiveLog(), which numbers
						// segments from 0 upward.
						altesSegment = trackPoint.Z;
					}
					counter++;
				}
				// Closes the last open segment one past its last point, as aufzeichnungStoppen()
				// does. Example: Z values 0,0,0,1,1 give "0-3;3-5;". With no points the string
				// stays empty, so bestimmeActiveLogAufzeichnungsStatus() returns 0.
				if (counter > 0) ActiveLogSegmente = ActiveLogSegmente + counter + ";";

				// Private waypoints of the recording are put back into PoisDetails so
				// SaveActiveLog() includes them again.
				for (PoiDetailRecord2 einPoi : activeLogRec.TourPois) {
					if (einPoi.privatePoi) {
						AufzeichnungPoisVorhanden = true;  // Beim Stop wieder loeschen
						globalRef.PoisDetails.put(einPoi.PoiId, einPoi);
					}
				}
				// Because the segment string now ends with ";", this opens a new segment at the
				// current log size. The recording therefore goes on after the restored points and
				// also restarts the trip clock.
				aufzeichnungStarten();
			}
		}
		// Reset before the saved tour is checked; startSingleTrack() sets it again from the tour
		// record.
		isMultimediaTour = false;
		// Same file that SaveSingleTrack() writes under the name "SingleTrack".
		String szFile = globalRef.appContext.getFilesDir() + "/Track_" + "SingleTrack";
				
		File file = new File(szFile);
		if (file.exists()) {
			TourDetailRecord2 trackBack = TourDetailRecord2.loadTourFromHandy("SingleTrack");
			if (trackBack != null) {
				// Aelter als ein Tag: nachfragen, ob die Tour wieder eingezeichnet werden soll
				if ((lJetzt - file.lastModified()) > 24L*3600L*1000L)
				{
					// Tours saved more than 24 hours ago are redrawn only after the user says yes.
					String frage = String.format(globalRef.getString(R.string.sz_Moechten_Sie_die_TourPwieder_in_die_Karte_einzeich), trackBack.Titel);
					// The answer goes to Handler code 29, with arg2 == 1 for yes; the Handler
					// already exists because viewGroupEinrichten() ran earlier.
					Alerts.callBackMessage(handler, 29);
					Alerts.JaNein(R.string.sz_Frage_, frage, R.string.sz_Ja_, R.string.sz_Nein_, mapView.getContext());
				}
				else
				{
					// A recent tour is redrawn without asking; the record must be in TourenDetails
					// because startSingleTrack() looks it up there.
					globalRef.TourenDetails.put(trackBack.TrackId, trackBack);
					startSingleTrack(trackBack.TrackId, false);
				}
			}
		}
	 
		// Den mainThread Timer am Ende der Initialisierung starten
		startMainThread();

	}

	/**
	 * Disconnect and suspend arm internetConnectionBoxerAusfuhren; other states only update
	 * telephonyManagerPhoneState.
	 */
	public void initPhoneStateListener() {
		try {
			this.phoneStateListener = new PhoneStateListener() {

				@Override
				public void onDataConnectionStateChanged(int state) {
					telephonyManagerPhoneState = state;
					
					// Nach einem Verbindungsunterbruch beim naechsten Verbinden den Boxer ausfuehren
					switch(state){
					case TelephonyManager.DATA_DISCONNECTED :
						internetConnectionBoxerAusfuhren = true;
						break;
					case TelephonyManager.DATA_SUSPENDED:
						internetConnectionBoxerAusfuhren = true;
						break;
					default:
						break;
					}
				}
			} ;
		} catch (Exception e) { }

		// Registers for data-connection changes only.
		telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);  

	}
	
	/**
	 * Tests whether the GPS provider is on, creates one listener per source and starts updates. A
	 * disabled or failing provider sets GpsAusMeldungZeigen, which mainThread() reports once
	 * through Handler code 33.
	 */
	private void initLocationListener(){
		boolean isGpsEnabled = true;
		try {
			// Stays true if this throws; the catch blocks set the flag directly.
			isGpsEnabled = locGpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
		} catch (IllegalArgumentException argEx) {
			GpsAusMeldungZeigen = true; // Dann ist GPS sicher deaktiviert
		}  catch (Exception e) {
			GpsAusMeldungZeigen = true; // Dann ist GPS sicher deaktiviert
		}

		if (isGpsEnabled == false) GpsAusMeldungZeigen = true;

		// Listener fuer die GPS-Positionen
		this.locGpsListener = new LocationListener() {

			// Both listeners end in the same synchronized method; only the isGps flag differs.
			public void onLocationChanged(Location location) {
				gpsPositionGeander(location, true);
			}	

			public void onProviderDisabled(String provider) { }
			public void onProviderEnabled(String provider) { }
			public void onStatusChanged(String provider, int status, Bundle extras) { }
		};

		// Wird Benutzerposition anhand eines Celltower-Triangulation ermittelt
		this.locCellListener = new LocationListener() {

			// Network fixes pass through isBetterLocation() and are dropped while GPS has
			// delivered within two minutes.
			public void onLocationChanged(Location location) {
				gpsPositionGeander(location, false);	
			}

			public void onProviderDisabled(String provider) { }
			public void onProviderEnabled(String provider) { }
			public void onStatusChanged(String provider, int status, Bundle extras) { }
		};

		// Registration is done in startGps(), which is public, so later callers can restart
		// updates after stoppGps().
		startGps();
	}

	/**
	 * Asks for the enabled provider that best matches fine accuracy with altitude, bearing and
	 * speed. It then registers that provider at 1 s / 5 m and the network provider at 5 s / 50 m.
	 */
	public void startGps() {

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setSpeedRequired(true);
		
		// The second argument limits the choice to enabled providers, so the result need not be
		// the GPS provider.
		String gpsProvider = this.locGpsManager.getBestProvider(criteria, true);

		// Minimum Time 1.000 ms 
		// Minimum Distance 5 Metern

		try {
			// Any failure here sets GpsAusMeldungZeigen, so the user is told once that GPS is off.
			this.locGpsManager.requestLocationUpdates(gpsProvider, 1000, 5, this.locGpsListener);  // Minimum Distanz 5 Meter
		} catch (IllegalArgumentException e) {
			// Kein GPS Empfaenger verfuegbar
			GpsAusMeldungZeigen = true;
		} catch (Exception e) {
			// Kein GPS Empfaenger verfuegbar
			GpsAusMeldungZeigen = true;
		}

		try {
			// Failures of the network provider are ignored without a message; GPS alone then
			// drives the position.
			this.locCellManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 50, this.locCellListener);
		}
		catch (IllegalArgumentException e) {
		}
		catch (Exception e) {
		}
	}

	/**
	 * Removes both listeners; each exception is swallowed so the second removal still runs.
	 */
	public void stoppGps() {
		try {
			this.locGpsManager.removeUpdates(this.locGpsListener);
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}
		try {
			this.locCellManager.removeUpdates(this.locCellListener);
		} catch (IllegalArgumentException e) {
		}
		catch (Exception e) {
		}
	}

	/**
	 * Compass updates rotate the map only while the app is active, the last GPS speed is below
	 * SchwellwertMagnetischerKompass and the angle moved by more than 5 degrees. Example: with
	 * kompassAzimutAlt 100, a reading of 104 is ignored and 106 rotates the map and becomes the
	 * new reference.
	 */
	public void kompassWinkelGeandert(float Winkel) {
		
		// Stored before any test, so gpsPositionGeander() uses the newest reading even when the
		// map does not rotate.
		this.kompassAzimut = Winkel;
		
   		if (globalRef.applicationIsActive == true) {
   			
   			// At higher speeds the GPS bearing in gpsPositionGeander() orients the map instead of
   			// the compass.
   			if (this.lastGpsSpeed < globalRef.SchwellwertMagnetischerKompass && Math.abs(this.kompassAzimut - this.kompassAzimutAlt) > 5) {
   				
				this.kompassAzimutAlt = kompassAzimut;

				if (kompassAzimut != -1) mapView.GpsPositionBearing = kompassAzimut;
				
				// Kompass nicht drehen, wenn Benutzer manuell geschoben hat
				if (CanvasManuellSchieben == false) {
	
					// Ausrichten nach allfaelliger Richtung
					mapView.RequestNewMapCenter(this.GpsLastValidPosition.X, this.GpsLastValidPosition.Y, Winkel, false, false);
					mapView.mapRefreshMitTrackZeichnen(true);
					
				} else {
					
					// While panning manually the map is rotated only when goto mode is on.
					if (this.gotoEingeschaltet == true) {
						mapView.RequestNewMapCenter(this.GpsLastValidPosition.X, this.GpsLastValidPosition.Y, Winkel, false, false);
						mapView.mapRefreshMitTrackZeichnen(true);
					}
				}
			}
		}
	}

	/**
	 * Handles every accepted fix from both listeners, synchronized so GPS and network callbacks do
	 * not interleave. It updates the data fields, moves or rotates the map, decides whether to
	 * store the point in ActiveLog, adds up distance and ascent, and moves the position pin.
	 */
	synchronized private void gpsPositionGeander(Location location, boolean isGps) {

		// Drops network fixes while GPS is fresh; GPS fixes pass and refresh
		// timeLastGpsSignalReceived.
		if ( isBetterLocation(location, isGps) == false ) return;	
		
		// X is longitude and Y latitude, matching how Ko2 values are used elsewhere.
		double GpsX = location.getLongitude();
		double GpsY = location.getLatitude();

		// Da Android nur den Hoehenwert ueber Spheroid (WGS84) liefert, muss das aktuelle Geoid noch
		// zahlenmaessig dazuadiert werden!
		int HoheGeoid = (int)location.getAltitude() + globalRef.Geoid;

		// Geschwindigkeit wird immer in km/h gespeichert
		// Android liefert in Meter/Sekunde -> muss umgerechnet werden!
		this.lastGpsSpeed = location.getSpeed() * 3.6; // Android liefert m/s

		// Written before the map is moved, because RequestNewMapCenter() below takes its
		// coordinates from here.
		this.GpsLastValidPosition.X = GpsX; 			// Wird fuer die Karte nochmals verwendet
		this.GpsLastValidPosition.Y = GpsY;
		mapView.GpsPositionAccuracy = location.getAccuracy();

		// Fewer than 10 km/h is shown with one decimal, more with none: 7.24 becomes "7.2", 12.6
		// becomes "13".
		if (lastGpsSpeed >= 0) {
			if (lastGpsSpeed < 10) datenfelder.preSetValue(0, String.format("%.1f", lastGpsSpeed));
			else datenfelder.preSetValue(0, String.format("%.0f", lastGpsSpeed));
		}
		// dataVMax only grows; slot 1 is updated only when a new maximum is reached.
		if (lastGpsSpeed > dataVMax) {
			dataVMax = (float)lastGpsSpeed;
			if (dataVMax < 10) datenfelder.preSetValue(1, String.format("%.1f", dataVMax));
			else datenfelder.preSetValue(1, String.format("%.0f", dataVMax));
		}
		if (location.getAccuracy() >= 0) datenfelder.preSetValue(8, String.format("%.0f", location.getAccuracy()));

		double Winkel;
		// Chooses the heading: the compass when it has a value and the speed is below the
		// threshold, otherwise the GPS bearing. The same angle feeds the curve test for ActiveLog
		// below.
		if (this.kompassAzimut != -1 && lastGpsSpeed < globalRef.SchwellwertMagnetischerKompass) {
			mapView.GpsPositionBearing = this.kompassAzimut; // Wird fuer die Karte nochmals verwendet
			Winkel = this.kompassAzimut;
		} 
		else {
			mapView.GpsPositionBearing = location.getBearing(); // Wird fuer die Karte nochmals verwendet
			Winkel = location.getBearing(); // Wird fuer ActiveLog noch verwendet
		}
		
		// Map movement is skipped while the app is inactive; ActiveLog and statistics are still
		// updated.
		if (globalRef.applicationIsActive) {
			
			// Hintergrundkarte nachziehen, sobald eine GPS-Position gefunden wurde
			
			if (this.CanvasManuellSchieben == false) {
				
				// Ausrichten nach allfaelliger Richtung
				mapView.RequestNewMapCenter(this.GpsLastValidPosition.X, this.GpsLastValidPosition.Y, Winkel, false, false);
				mapView.mapRefreshMitTrackZeichnen(true);
				
			} else {  // Aber nur, wenn es mit goTo-Funktion zu tun hat
				
				// In manual mode the center stays put, but the map is redrawn so the goto line
				// follows the new position.
				if (this.gotoEingeschaltet == true) {
					mapView.mapRefreshMitTrackZeichnen(true);
				}
				
			}
		}
		
		// Slot 4 gets the angle in degrees and slot 5 the direction text from
		// Constants.RichtungZuWinkel().
		if (Winkel >= 0) {
			datenfelder.preSetValue(4, String.format("%.0f", Winkel));
			datenfelder.preSetValue(5, Constants.RichtungZuWinkel((int)Winkel));
		}
		// HoheGeoid equals Geoid when the fix reports altitude 0, as Location does when it has
		// none; the height field is then left unchanged.
		if (HoheGeoid != globalRef.Geoid) datenfelder.preSetValue(2, String.format("%d", HoheGeoid));
		// Slot 3 is reset to "?" on each fix.
		datenfelder.preSetValue(3, "?");

		// Die Genauigkeit ist in Metern
		if (globalRef.applicationIsActive) {
			// The weak-signal warning uses priority 5 and appears only while recording with
			// accuracy worse than 50 m; otherwise that level is cleared.
			if(mapView.GpsPositionAccuracy > 50 && bestimmeActiveLogAufzeichnungsStatus() == 1) displayMessage(globalRef.getString(R.string.sz_GPS_Empfang_schwach_), 5, 0);  // 5 Prio 
			else displayMessage("", 5, 0);
		}
		
		// Zu ungenaue GPS-Positionen werden nicht ins ActiveLog aufgenommen
		if(mapView.GpsPositionAccuracy <= globalRef.GpsMaxUngenauigkeit) {
			
			// Only fixes within GpsMaxUngenauigkeit metres reach this point; less accurate ones
			// change the display but not the log.
			Date jetzt = new Date();

			// Zeit is then set in seconds since 1970 and Hohe to the geoid-corrected height.
			Ko2 newPosi = new Ko2(GpsX, GpsY, (int)jetzt.getTime());
			newPosi.Zeit = Constants.secSeit1970();
			newPosi.Hohe = HoheGeoid;

			boolean punktImActiveLogSpeichern = false;
			// 99999 marks an empty log: the first point is then always stored, and no distance is
			// added for it.
			double distance = 99999.0d;
			if(this.ActiveLog.size() > 0) distance = newPosi.DistanceTo(this.ActiveLog.get(this.ActiveLog.size() - 1));
				
			// A bearing of exactly 0 is handled as no bearing: only the straight distance counts.
			if (Winkel == 0.0d) {

				// Point is stored once it lies SchwellwertAbstand metres or more from the last
				// stored one.
				if (distance >= globalRef.SchwellwertAbstand) {
					punktImActiveLogSpeichern = true;
				}
			} else {

				// Wenn Winkel bei Kuve aendert, Punkte frueher loggen
				// Ohne Kurve wird der Schwellwert 10 mal so gross angesetzt
				double DeltaWinkel = Math.abs(LetzterActiveLogWinkel - Winkel);

				// Sideways drift is tan(bearing change) × distance. Example with
				// SchwellwertAbstand 10: 40 m at a 20° change gives 0.364 × 40 ≈ 14 m, so the
				// point is stored. Straight on, 100 m are needed. Old 350° and new 10° give a 340°
				// difference, and its absolute tangent equals that of 20°.
				int WinkelAbstand = (int)Math.abs(Math.tan(Math.PI / 180.0 * DeltaWinkel) * distance);
				if ((distance >= globalRef.SchwellwertAbstand * 10) || (WinkelAbstand >= globalRef.SchwellwertAbstand)) {
					//  Kuvenkorrektur: Wenn mehr als SchwellwertAbstand Meter seitlich abgedriftet, abspeichern
					punktImActiveLogSpeichern = true;
				}
			}

			// The stored bearing becomes the reference for the next curve test.
			if (punktImActiveLogSpeichern == true) {
				
				ActiveLog.add(newPosi);
				LetzterActiveLogWinkel = Winkel;

				// Skipped for the first point of an empty log, whose distance is the 99999 marker.
				if (distance < 99999.0d) {

					// Fuer das aktuelle ActiveLog aufsummieren 
					// m: => km
					this.dataWegstrecke += (double)distance/1000.0d;
					// Total distance since start in km, counted whether or not a recording runs.
					datenfelder.preSetValue(16, datenfelder.getKmDoubleValue(dataWegstrecke));
					// Trip distance grows only while recording; slot 18 is refreshed anyway, so it
					// shows the frozen value after a stop.
					if (this.AufzeichnungsStatus == 1) this.dataTripStrecke += (double)distance/1000.0d;
					datenfelder.preSetValue(18, datenfelder.getKmDoubleValue(dataTripStrecke));

					// Wenn Hoehe != 0 ist, so wurde schon einmal die Start-Hoehe gesetzt
					if (hoheAlt != 0) {
						if (this.AufzeichnungsStatus == 1) {
							// Ascent and descent only count steps of at least SchwellwertHohe
							// metres from the baseline. Example with threshold 5 and baseline 500:
							// 503 is ignored and the baseline stays 500; 506 adds 6 m ascent and
							// becomes the new baseline.
							int HoheDiff = HoheGeoid - hoheAlt;
							// Es muss mindestens SchwellwertHohe Meter HoehenDiff sein, sonst wird der Gesamtaufstieg mit jeder Aktualisierung immer groesser
							if (Math.abs(HoheDiff) >= globalRef.SchwellwertHohe) {
								if (HoheDiff > 0) {
									this.dataTripAufstieg += HoheDiff;
									datenfelder.preSetValue(21, String.format("%d", this.dataTripAufstieg));
								} else {
									this.dataTripAbstieg += HoheDiff*-1;
									datenfelder.preSetValue(22, String.format("%d", this.dataTripAbstieg));
								}
								// The baseline moves only when a step is counted, so small
								// up-and-down noise adds nothing.
								hoheAlt = HoheGeoid;
							}
						}
					} else hoheAlt = HoheGeoid;
				}
			}
		}

		// Den Positionspin nachfuehren
		if (globalRef.applicationIsActive == true || this.isMultimediaTour == true) {

			// The pin is also kept current in the background during a multimedia tour.
			Poi poi = this.Pois.get("MyPosition");
			poi.newPosition(GpsX, GpsY);

		}
	}

	/**
	 * Returns whether a fix should be used. GPS fixes always pass; a network fix passes only if no
	 * GPS fix has arrived yet or the last one is older than 120 seconds. Example: last GPS at
	 * 10:00:00, a network fix at 10:01:30 is dropped and one at 10:02:01 is used.
	 */
	protected boolean isBetterLocation(Location location, boolean isGps) {

		Date jetzt = new Date();

		// Recording the time here is what holds back network fixes for the next two minutes.
		if (isGps) this.timeLastGpsSignalReceived = jetzt.getTime();
		else {

			// Wenn GPS in den letzten zwei Minuten noch Fix-Daten lieferte,
			// wird der Celltower nicht benoetigt

			if (this.timeLastGpsSignalReceived == 0) return true;
			else if (jetzt.getTime() - 120000 > timeLastGpsSignalReceived) return true;  // 120000 Millisekunden == 2 Minuten
			else return false;
		}

		return true;
	}

	/**
	 * Returns true and centers the map on the last fix when one exists, leaving manual mode. With
	 * no fix it shows an alert and returns false. The toolbar and center cross are refreshed in
	 * both cases.
	 */
	public boolean setCenterToLastGpsPosition() {
		boolean gpsDa = false;
		// Coordinates of 0 count as no fix, since GpsLastValidPosition starts that way.
		if (this.GpsLastValidPosition.X != 0 && this.GpsLastValidPosition.Y != 0) { 
			gpsDa = true;
			CanvasManuellSchieben = false;
			mapView.RequestNewMapCenter(this.GpsLastValidPosition.X, this.GpsLastValidPosition.Y, 0.0d, true, true);
		} else {
			Alerts.Ok(R.string.sz_Letzte_GPS_Position_nicht_gefunden_, R.string.sz_Seit_dem_letzten_Mal_starten_von_GPS_Tracks_hatte_, mapView.getContext());
		}

		refreshToolbarItems();
		zentrumRefresh();
		
		return gpsDa;
	}


	/*
	 * Startet den MainThread Timer, der einmal pro Sekunde mainThread() aufruft
	 */
	
	public void startMainThread() {
		// Cancelling the previous timer keeps a second call from leaving two timers running
		// mainThread().
		if (mainThreadTimer != null) mainThreadTimer.cancel();	// Konstruktor und onResume starten beide
		mainThreadTimer = new Timer("mapUpdate");
		// Runs every 1000 ms at a fixed rate on the timer thread; mainThread() itself guards
		// against running twice in one second.
		mainThreadTimer.scheduleAtFixedRate(new TimerTask() { // erster Aufruf nach 1 Sekunde
		    public void run() {
		    		mainThread();
		      } 
		    }, 1000, 1000);
	}
	
	public void stoppMainThread() {
		// Expects startMainThread() to have run.
		mainThreadTimer.cancel();
	}

	/**
	 * Per-second tick on the timer thread. It must not touch views directly, so view work is
	 * posted to the Handler as arg1 codes; data-field values go through datenfelder.preSetValue()
	 * and repaintAll().
	 */
	private void mainThread() {

		/*
		 * Thread wird asynchron aufgerufen, Aktionen auf den Views laufen ueber den handler
		 */
		
		Date jetzt = new Date();
		// Seconds since 1970; all tick deadlines use this unit.
		long lJetzt = jetzt.getTime()/1000L;
		
		// The first tick seeds the counter with the current second so the following test passes.
		if (this.timerCount == 0 ) this.timerCount = lJetzt;
		
		// A tick that falls within the second already handled is skipped. After a pause, one tick
		// catches up and the next one is due a second later.
		if (lJetzt >= this.timerCount ) {

			this.timerCount = lJetzt + 1;

			// ========= Alle VIERUNDZWANZIG Stunden Touren und Pois neu einlesen ======================= 
			if (this.NextCalcPhoneTourenAndPois < lJetzt) {
				// Next reload is due 86,400 seconds later; the read runs on its own thread.
				this.NextCalcPhoneTourenAndPois = lJetzt + 24L * 3600L; // 24 Stunden

				// Ruft gleich einen Thread auf
				GlobalRef.ReadAllePhoneTourenAndAllePhonePoisAsThread();
				
			}

			// A center requested from any thread is applied on the UI thread through Handler code
			// 32, which calls setNewMapCenter().
			if (mapView.NewMapCenterRequested == true) {
				Message message = new Message();
				message.arg1 = 32;
				handler.sendMessageDelayed(message, 1);
			}
			
			// Timeouts come from displayMessage() calls with a duration; only stufe 1 is cleared
			// here, the only level this class's callers give a duration.
			if (timerDesableMessageCount != 0 && timerCount > timerDesableMessageCount) {
				this.timerDesableMessageCount = 0;
				displayMessage("", 1, 0);
			}
			
			// Closes the wait dialog through Handler code 24 once its five seconds are over.
			if (this.bitteWartenEin == true && this.timerCount > this.timerDesableBitteWarten) {
				this.bitteWartenEin = false;
				Message message = new Message();
				message.arg1 = 24;
				handler.sendMessageDelayed(message, 1);
			}

			// GpsAusMeldungGezeigt keeps the GPS-off alert (code 33) to once per run.
			if (this.GpsAusMeldungZeigen == true && this.GpsAusMeldungGezeigt == false && this.timerCount > 10) {
				
				GpsAusMeldungGezeigt = true; // Nie mehr wiederholen
				
				Message message = new Message();
				message.arg1 = 33;
				this.handler.sendMessageDelayed(message, 1);
			}	
			
			// While recording, the log is saved every 300 seconds on a new thread, but only if it
			// has points or private waypoints.
			if (this.nextActiveLogSaveTime != 0 && this.timerCount > this.nextActiveLogSaveTime) {
				// Alle 5 Minuten das ActiveLog sichern
				this.nextActiveLogSaveTime = this.timerCount + 300;
				if (this.ActiveLog.size() > 0 || this.AufzeichnungPoisVorhanden) {
			    	new Thread(new Runnable() {
			    	    public void run() {
			    			SaveActiveLog();
			    	    }
			    	  }).start();
				}
			}
			
			// The connection routine runs once per reconnect, and only when loading maps from the
			// server is on.
			if (this.internetConnectionBoxerAusfuhren && this.telephonyManagerPhoneState == TelephonyManager.DATA_CONNECTED && globalRef.applicationIsActive) {
				this.internetConnectionBoxerAusfuhren = false;
				if (globalRef.KartenVomServerLaden) {
					Constants.internetConnectionBoxingGo(globalRef.KartenVomServerLaden, globalRef.Href2, 5.0f);
				}
			}
			
			// The login waits for a real fix; until then a wait dialog is shown for 5 seconds, at
			// most once per run and once per calendar date.
			if (this.timerCount > 3 && ServerLoginErfolgt == false) {

				if (this.bitteWartenGezeigt == false && this.bitteWartenEin == false) {
					// Nur einmal pro Programmstart anzeigen
					String bwJetzt = Constants.zeitJetzt("yyyy-MM-dd"); 
					if (!bwJetzt.equals(this.bitteWartenDatum)) 
					{
						this.bitteWartenDatum = bwJetzt;
						this.bitteWartenEin = true;
						this.bitteWartenGezeigt = true;
						// The dialog is closed by the code-24 branch above once timerCount passes
						// this value.
						this.timerDesableBitteWarten = this.timerCount + 5;
						
						Message message = new Message();
						message.arg1 = 23;
						this.handler.sendMessageDelayed(message, 1);
					}		
				}

				// Logs in once a non-zero fix exists; in the emulator a fixed position is set so
				// login can go ahead without GPS.
				if ((ServerLoginErfolgt == false && GpsLastValidPosition.X != 0 && GpsLastValidPosition.Y != 0) || globalRef.isEmulator)
				{
					// Im Emulator eine feste Position verwenden
					if (globalRef.isEmulator) {
						GpsLastValidPosition.X = 9.285389;
						GpsLastValidPosition.Y = 47.0936566;
					}

					// The flag is set before startGetGeneralInfos() so the following ticks do not
					// log in again.
					ServerLoginErfolgt = true;
					globalRef.LastServerLogin = Constants.zeitJetzt("yyyy-MM-dd");
					globalRef.mapCanvasActivity.startGetGeneralInfos();
				}
			}

			
			// Data fields are refreshed once per second only while the app is active and at least
			// one field is shown.
			if(globalRef.applicationIsActive && globalRef.DatenFelderAnzahl > 0) {

				// Slot 17 shows the number of points in ActiveLog, not only those inside recording
				// segments.
				datenfelder.preSetValue(17, String.format("%d", this.ActiveLog.size()));
				
				DegreesMinutsSeconds KoX = new DegreesMinutsSeconds();
				DegreesMinutsSeconds KoY = new DegreesMinutsSeconds();
				
				Ko2 startKoordinate = new Ko2();
				// Slots 9 and 10 show globalRef.LastPosi, and slots 6 and 7 below show
				// GpsLastValidPosition. The same helpers are reused for both, in the format chosen
				// by KoordinatenSystem.
				startKoordinate.CopyFrom(this.globalRef.LastPosi);
				
				KoX.kalkuliereVonDezimalgrad(startKoordinate.X);
				KoY.kalkuliereVonDezimalgrad(startKoordinate.Y);
				
				Ko swiss = new Ko();
				swiss.CalcLlToSwiss(startKoordinate.X, startKoordinate.Y);
				
		      	// Values other than 0 to 3 leave slots 9 and 10 unchanged.
		      	switch (globalRef.KoordinatenSystem) {
					case 0: // Dezimalgrad
						datenfelder.preSetValue(9, String.format("%s°", KoX.DezimalGrad_TextFeld));
						datenfelder.preSetValue(10, String.format("%s°", KoY.DezimalGrad_TextFeld));
						break;
					case 1: // GradDezimalMinuten
						datenfelder.preSetValue(9, String.format("%s° %s'", KoX.GradDezimalMinuten_Grad_TextFeld, KoX.GradDezimalMinuten_Dezimalminuten_TextFeld));
						datenfelder.preSetValue(10, String.format("%s° %s'", KoY.GradDezimalMinuten_Grad_TextFeld, KoY.GradDezimalMinuten_Dezimalminuten_TextFeld));
						break;
					case 2: // GradMinutenDezimalSekunden
						datenfelder.preSetValue(9, String.format("%s° %s' %s\"", KoX.GradMinutenDezimalsekunden_Grad_TextFeld, KoX.GradMinutenDezimalsekunden_Minuten_TextFeld, KoX.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld));
						datenfelder.preSetValue(10, String.format("%s° %s' %s\"", KoY.GradMinutenDezimalsekunden_Grad_TextFeld, KoY.GradMinutenDezimalsekunden_Minuten_TextFeld, KoY.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld));
						break;
					case 3: // SwissGrid
						datenfelder.preSetValue(9, String.format("%6d", (int)swiss.X));
						datenfelder.preSetValue(10, String.format("%6d", (int)swiss.Y));
						break;
				}

				
				
				// zweites Feld, fuer Letzte Position
				
				startKoordinate.CopyFrom(this.GpsLastValidPosition);
				
				// The helpers are recalculated for the last fix before slots 6 and 7 are filled.
				KoX.kalkuliereVonDezimalgrad(startKoordinate.X);
				KoY.kalkuliereVonDezimalgrad(startKoordinate.Y);
				
				swiss.CalcLlToSwiss(startKoordinate.X, startKoordinate.Y);
				
		      	switch (globalRef.KoordinatenSystem) {
					case 0: // Dezimalgrad
						datenfelder.preSetValue(6, String.format("%s°", KoX.DezimalGrad_TextFeld));
						datenfelder.preSetValue(7, String.format("%s°", KoY.DezimalGrad_TextFeld));
						break;
					case 1: // GradDezimalMinuten
						datenfelder.preSetValue(6, String.format("%s° %s'", KoX.GradDezimalMinuten_Grad_TextFeld, KoX.GradDezimalMinuten_Dezimalminuten_TextFeld));
						datenfelder.preSetValue(7, String.format("%s° %s'", KoY.GradDezimalMinuten_Grad_TextFeld, KoY.GradDezimalMinuten_Dezimalminuten_TextFeld));
						break;
					case 2: // GradMinutenDezimalSekunden
						datenfelder.preSetValue(6, String.format("%s° %s' %s\"", KoX.GradMinutenDezimalsekunden_Grad_TextFeld, KoX.GradMinutenDezimalsekunden_Minuten_TextFeld, KoX.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld));
						datenfelder.preSetValue(7, String.format("%s° %s' %s\"", KoY.GradMinutenDezimalsekunden_Grad_TextFeld, KoY.GradMinutenDezimalsekunden_Minuten_TextFeld, KoY.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld));
						break;
					case 3: // SwissGrid
						datenfelder.preSetValue(6, String.format("%6d", (int)swiss.X));
						datenfelder.preSetValue(7, String.format("%6d", (int)swiss.Y));
						break;
				}
				
				
				
				// drittes Feld, fuer Zeit

				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				// Slot 23 shows the local clock as hours and minutes.
				String formattedDate = sdf.format(new Date());
				datenfelder.preSetValue(23, formattedDate);
				
				
				// Trip time is the stored seconds plus, while recording, the seconds since
				// dataTripStart. Example: 600 stored and started 120 s ago gives 720 s. Stopped,
				// only the stored seconds remain.
				double tripSekunden = 0.0d;
				if (dataTripSekunden + this.dataTripStart != 0.0) {
					if (dataTripStart != 0.0) {
						tripSekunden = (long)(dataTripSekunden + (Constants.secSeit1970() - dataTripStart));
					} else tripSekunden = dataTripSekunden;
					
				}
				
				datenfelder.preSetValue(19, datenfelder.getZeitValue(tripSekunden)); // Vor start und nach stopp, wird die aktuelle tripSekunden schon angezeigt
				
				// Pace in minutes per km, kept unchanged while trip distance is 0. Example: 720 s
				// over 1.5 km gives 720 / 60 / 1.5 = 8.0.
				if (this.dataTripStrecke != 0) dataTripPace = (float)(tripSekunden / 60.0f / dataTripStrecke);
				
				// Splits decimal minutes into minutes and seconds: 7.5 becomes 7 and 30, shown as
				// "7:30".
				int paceMM = (int)Math.floor(dataTripPace);
				int paceSS = (int)Math.floor(60.0f * (dataTripPace - paceMM));
				
				// Pace of 100 minutes or more leaves slot 20 unchanged.
				if (paceMM <= 99) {
					datenfelder.preSetValue(20, String.format("%d:%02d", paceMM , paceSS));

				}	
				
				// Passing false repaints with the values collected above; datenfelderRepaint()
				// uses true.
				datenfelder.repaintAll(false);
			}
		}
	}
	
	
	/**
	 * Locate-button handler. In manual mode it returns to following the position. While already
	 * following, it asks whether to quit, unless background mode is needed; the answer comes back
	 * as Handler code 36.
	 */
	public void goToLastGpsPosition() {
		if (this.CanvasManuellSchieben == true) {
			this.setCenterToLastGpsPosition();
		} else if (globalRef.mapCanvasActivity.isBackgroundModeNotwendig() == false) {
			// Karte folgt bereits der Position: nachfragen, ob GPS-Tracks beendet werden soll
			String frage = globalRef.getString(R.string.sz_Mochten_Sie_GPS_Tracks_beenden_);
			Alerts.callBackMessage(handler, 36);
			Alerts.JaNein(R.string.sz_Frage_, frage, R.string.sz_Ja_, R.string.sz_Nein_, mapView.getContext());
		}
	}

	/**
	 * Stops the map from following GPS; the toolbar swaps to the locate button and the center
	 * cross may appear.
	 */
	public void switchToManuellSchieben() {
		this.CanvasManuellSchieben = true; 
		refreshToolbarItems();
		zentrumRefresh();
	}

	/**
	 * While locked, a tap shows the unlock button in place of the scale bar. Code 0 after 2 s
	 * starts unlockFadeOut(), which fades the button and brings the scale back through code 28
	 * another 2 s later.
	 */
	public void askUnlockingDisplay() {
		if (DisplayLocked == true) {
			mstView.setVisibility(View.INVISIBLE);
			unlockButton.setVisibility(View.VISIBLE); 

			Message message = new Message();
			message.arg1 = 0;
			handler.sendMessageDelayed(message, 2000);
		}
	}

	// Wird 2 Sekunden nach askUnlockingDisplay() ausgefuehrt
	private void unlockFadeOut() {
		// The scale bar comes back through code 28 whether or not the display is still locked.
		Message message = new Message();
		message.arg1 = 28;
		handler.sendMessageDelayed(message, 2000);

		// If the user unlocked within the 2 s, the button is already hidden and is not faded.
		if (this.DisplayLocked == true) {
			ViewFade vf = new ViewFade(unlockButton, 500);
			vf.FadeOut();
		}
	}

	/**
	 * Hides the cross unless manual panning and MapZentrumAnzeigen are both on, and shows it when
	 * both are; the visibility tests skip redundant changes.
	 */
	public void zentrumRefresh() {

		if ((this.CanvasManuellSchieben == false && zentrumView.getVisibility() == View.VISIBLE) || 
			(globalRef.MapZentrumAnzeigen == false && zentrumView.getVisibility() == View.VISIBLE)) zentrumView.setVisibility(View.INVISIBLE);

		if (globalRef.MapZentrumAnzeigen == true && this.CanvasManuellSchieben == true && zentrumView.getVisibility() != View.VISIBLE) zentrumView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows or hides the data-field bar by DatenFelderAnzahl and moves the message label down by
	 * 48 scaled pixels so it sits below the bar.
	 */
	public void datenfelderRepaint() {
		
		// The label's own layout params are changed in place.
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)messageLabel.getLayoutParams();
		if (globalRef.DatenFelderAnzahl > 0) {
			datenfelder.setVisibility(View.VISIBLE);
			datenfelder.repaintAll(true);
			// Meldung unterhalb der Datenfelder anzeigen
			rParams.topMargin = (int)(48 * globalRef.KartenScale);
		} else {
			datenfelder.setVisibility(View.INVISIBLE);
			rParams.topMargin = 0;
		}

	}

	/**
	 * Locking fades the menu, zoom and lock buttons and turns off the idle timer. The lock button
	 * is visible only while following the position, when the locate button is already hidden, so
	 * that button is left alone.
	 */
	public void lockDisplayPressed() {
		if (DisplayLocked == false) {
			DisplayLocked = true; 
			// Each ViewFade runs over 500 ms.
			ViewFade an0 = new ViewFade(menuButton, 500);  
			an0.FadeOut();
			ViewFade an1 = new ViewFade(zoomInButton, 500);  
			an1.FadeOut();
			ViewFade an2 = new ViewFade(zoomOutButton, 500);  
			an2.FadeOut();
			ViewFade an3 = new ViewFade(lockButton, 500);  
			an3.FadeOut();
			this.globalRef.mapCanvasActivity.setIdleTimerDisabled();

			mapView.massstabRefresh();
		}			
	}
	
	/**
	 * Unlocking hides the unlock button, restores the idle timer and shows the toolbar again
	 * through refreshToolbarItems(), which does nothing while DisplayLocked is still true.
	 */
	public void unlockDisplayPressed() {
		DisplayLocked = false;
		unlockButton.setVisibility(View.INVISIBLE);
		this.globalRef.mapCanvasActivity.tryStopIdleTime();
		refreshToolbarItems();

		mapView.massstabRefresh();
	}

	/**
	 * Maps a touch on the data bar to a field number and opens DatenfeldEdit for it with request
	 * code 41. Fields are equal slices of the bar, numbered from 1.
	 */
	public void datenfelderPressed(float x, float y) {
		
		  if (!DisplayLocked && globalRef.DatenFelderAnzahl > 0) {
			  int datenfeldNr;
			  // Example: width 600 and 3 fields give 200 px slices, so x = 450 gives 1 + 2.25,
			  // truncated to field 3. The division of width by count is integer division.
			  datenfeldNr = (int)(1 + x / (this.datenfelder.getWidth() / globalRef.DatenFelderAnzahl));
			  
	 	      Bundle intentParams = new Bundle();

	 	      Intent intentDatenfeldEdit = new Intent(globalRef.mapCanvasActivity, DatenfeldEdit.class);
	 	      intentParams.putInt("BackButtonTitle", R.string.sz_Karte_);
	 	      intentParams.putInt("feldNummer", datenfeldNr);
	          intentDatenfeldEdit.putExtras(intentParams);
	          globalRef.mapCanvasActivity.startActivityForResult(intentDatenfeldEdit, 41);
		  }
	}

	/**
	 * Stores text at priority stufe and shows the first non-empty slot, so smaller indices win.
	 * Example: with a level-3 message shown, a level-1 message replaces it, while a level-5
	 * message only waits in its slot. An empty text clears the level; when all are empty the label
	 * fades out.
	 */
	public void displayMessage(String text, int stufe, int dauer) {
		
		// Es wird immer die Meldung mit der hoechsten Prio (kleinste Stufe) angezeigt
		
		boolean timerSetzen = false;
		
		// Writing an empty string here is how callers clear a level.
		messageTexte[stufe] = text;

		int i;

		// The label update is posted as code 2 with the slot index; the handler reads the slot
		// text when it runs.
		for (i = 0; i < messageTexte.length; i++) {
			if (messageTexte[i].length() > 0) {
				
				Message messageText = new Message();
				messageText.arg1 = 2;
				messageText.arg2 = i;
				handler.sendMessageDelayed(messageText, 1);
				
				this.messageEin = true;
				// A timeout is set only when the message just stored is the one now shown.
				if (dauer != 0 && stufe == i) timerSetzen = true;
				
				// 999 ends the loop and, in the test below, marks that a message was found.
				i = 999;
			}
		}
				
		// No slot holds text: the label fades out once, 10 ms later.
		if (i < 999 && this.messageEin == true) {
			this.messageEin = false;
			
			Message message = new Message();
			message.arg1 = 1;
			handler.sendMessageDelayed(message, 10);
		}
			
		// The timeout is counted in seconds from the current tick.
		if (dauer != 0  && timerSetzen == true) timerDesableMessageCount = timerCount + dauer; 
	}
	
	/**
	 * Fades the label over 1000 ms; run on the UI thread through Handler code 1.
	 */
	private void messageLabelFadeOut() {
		 
		ViewFade vf = new ViewFade(this.messageLabel, 1000);
		vf.FadeOut();
		
	}

	/**
	 * Manual panning shows the locate button; following shows the lock button. Both sit at the
	 * same place, so only one is visible. While locked nothing changes.
	 */
	public void refreshToolbarItems() {
		if (this.DisplayLocked == false) {
			if (CanvasManuellSchieben == true) {
				this.menuButton.setVisibility(View.VISIBLE);
				this.zoomInButton.setVisibility(View.VISIBLE);
				this.zoomOutButton.setVisibility(View.VISIBLE);
				this.locateButton.setVisibility(View.VISIBLE);
				this.lockButton.setVisibility(View.INVISIBLE);
			} else {
				if (this.DisplayLocked) {
					this.menuButton.setVisibility(View.INVISIBLE);
					this.zoomInButton.setVisibility(View.INVISIBLE);
					this.zoomOutButton.setVisibility(View.INVISIBLE);
				} else {
					this.menuButton.setVisibility(View.VISIBLE);
					this.zoomInButton.setVisibility(View.VISIBLE);
					this.zoomOutButton.setVisibility(View.VISIBLE);
				}
				this.locateButton.setVisibility(View.INVISIBLE);
				this.lockButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds the overlay views and adds them to mapCanvasViewGroup, then creates the Handler.
	 * Buttons get fixed ids because the RelativeLayout LEFT_OF rules refer to them: menu at the
	 * bottom right, then zoom out, zoom in, and lock or locate, each to the left of the one
	 * before.
	 */
	private void viewGroupEinrichten() {
		
		// Menu Button
		if (Constants.isSdkAb3() == true) globalRef.mapCanvasActivity.actionBarHide();
		
		// The menu button replaces the action bar hidden on the line above.
		this.menuButton = new ImageView(globalRef.mapCanvasActivity);
		menuButton.setId(R.id.id_7021);
		menuButton.setImageResource(R.drawable.menu_overflow); 
		menuButton.setClickable(true);
		menuButton.setHapticFeedbackEnabled(true); 
		
		// Zoom Out Button
		this.zoomOutButton = new ImageView(globalRef.mapCanvasActivity);
		zoomOutButton.setId(R.id.id_7000);
		zoomOutButton.setImageResource(R.drawable.lupe_minus); 
		zoomOutButton.setClickable(true);
		zoomOutButton.setHapticFeedbackEnabled(true); 
		
		// Zoom In Button
		this.zoomInButton = new ImageView(globalRef.mapCanvasActivity);
		zoomInButton.setId(R.id.id_7002);
		zoomInButton.setImageResource(R.drawable.lupe_plus); 
		zoomInButton.setClickable(true);
		zoomInButton.setHapticFeedbackEnabled(true); 
		
		// Lock Button
		this.lockButton = new ImageView(globalRef.mapCanvasActivity);
		lockButton.setId(R.id.id_7003);
		lockButton.setImageResource(R.drawable.lock); 
		lockButton.setClickable(true);
		lockButton.setVisibility(View.VISIBLE);
		lockButton.setHapticFeedbackEnabled(true); 
		
		// Locate Button
		this.locateButton = new ImageView(globalRef.mapCanvasActivity);
		locateButton.setId(R.id.id_7004);
		locateButton.setImageResource(R.drawable.locate); 
		locateButton.setClickable(true);
		locateButton.setVisibility(View.INVISIBLE);
		locateButton.setHapticFeedbackEnabled(true); 
		
		// Unlock Button
		this.unlockButton = new ImageView(globalRef.mapCanvasActivity);
		unlockButton.setId(R.id.id_7005);
		unlockButton.setImageResource(R.drawable.unlock); 
		unlockButton.setClickable(true);
		unlockButton.setVisibility(View.INVISIBLE);
		unlockButton.setHapticFeedbackEnabled(true); 
		
		zentrumView = new ImageView(globalRef.mapCanvasActivity);
		zentrumView.setId(R.id.id_7006);
		zentrumView.setImageResource(R.drawable.zentrum); 
		zentrumView.setClickable(false);
		zentrumView.setVisibility(View.INVISIBLE);
		zentrumView.setHapticFeedbackEnabled(false);
		
		// Alle Subviews in MapviewGroup eintragen
		RelativeLayout.LayoutParams lpMenu = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bottom-right anchor from which the other toolbar buttons are placed.
		lpMenu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpMenu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.mapCanvasViewGroup.addView(this.menuButton, lpMenu);

		menuButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	globalRef.mapCanvasActivity.showMainMenu();
		    }
		});

		// Each later rule refers to the id of an earlier button, so a view must be added after the
		// view it is placed against.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.LEFT_OF, menuButton.getId());
		this.mapCanvasViewGroup.addView(this.zoomOutButton, lp);

		zoomOutButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        mapView.zoomOutPressed();
		    }
		});
		
		RelativeLayout.LayoutParams lpIn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpIn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpIn.addRule(RelativeLayout.LEFT_OF, zoomOutButton.getId());
		this.mapCanvasViewGroup.addView(this.zoomInButton, lpIn);

		zoomInButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        mapView.zoomInPressed();
		    }
		});
		
		// Lock and locate both sit left of the zoom-in button; refreshToolbarItems() shows only
		// one of them.
		RelativeLayout.LayoutParams lpLock = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLock.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpLock.addRule(RelativeLayout.LEFT_OF, zoomInButton.getId());
		this.mapCanvasViewGroup.addView(this.lockButton, lpLock);
		
		lockButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        lockDisplayPressed();
		    }
		});
		
		// The locate button's click runs goToLastGpsPosition().
		RelativeLayout.LayoutParams lpLocate = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpLocate.addRule(RelativeLayout.LEFT_OF, zoomInButton.getId());
		this.mapCanvasViewGroup.addView(this.locateButton, lpLocate);
		
		locateButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        goToLastGpsPosition();
		    }
		});
		
		// The unlock button sits at the bottom, shown only while the display is locked.
		RelativeLayout.LayoutParams lpUnlock = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpUnlock.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpUnlock.addRule(RelativeLayout.ALIGN_RIGHT);
		this.mapCanvasViewGroup.addView(this.unlockButton, lpUnlock);
		
		unlockButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        unlockDisplayPressed();
		    }
		});
		
		// The cross sits in the exact middle, marking the map point that manual panning has moved
		// to.
		RelativeLayout.LayoutParams lpZentrum = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpZentrum.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpZentrum.addRule(RelativeLayout.CENTER_VERTICAL);
		this.mapCanvasViewGroup.addView(this.zentrumView, lpZentrum);
		
		// Sets the starting toolbar state before the remaining views are added.
		refreshToolbarItems();
		
		// Adding 0.5 before the cast rounds: scale 1.5 gives 4.5 + 0.5 = 5 px.
		int mstMargin = (int)(3 * this.globalRef.KartenScale + 0.5f);
		
		mstView = new MapCanvasMassstabView(globalRef.mapCanvasActivity, mstMargin);
		mstView.setId(R.id.id_7007);
		mstView.setClickable(false);
		mstView.setVisibility(View.VISIBLE);
		mstView.setHapticFeedbackEnabled(false); 
		
		RelativeLayout.LayoutParams lpMst = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpMst.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpMst.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.mapCanvasViewGroup.addView(this.mstView, lpMst);
		
		
		datenfelder = new MapCanvasDatenfelder(globalRef.mapCanvasActivity);
		datenfelder.setId(R.id.id_7008);
		datenfelder.setClickable(false);
		datenfelder.setVisibility(View.VISIBLE);
		datenfelder.setHapticFeedbackEnabled(false); 

		RelativeLayout.LayoutParams lpDatenfelder = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpDatenfelder.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpDatenfelder.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.mapCanvasViewGroup.addView(this.datenfelder, lpDatenfelder);
		
		// The data bar reacts to the finger going down and opens the editor for the touched field.
		datenfelder.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	
		    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    		datenfelderPressed(event.getX(), event.getY());
		    	}
		    	// Returning false leaves the touch unconsumed for other listeners.
		    	return false;
		    }
		});		
		
		// Single-line label with a dark gray border and salmon background, hidden until
		// displayMessage() fades it in.
		messageLabel = new TextViewWithBorder(globalRef.mapCanvasActivity);
		messageLabel.setId(R.id.id_7011);
		messageLabel.setBorder(2, Color.DKGRAY);
		messageLabel.setBackgroundColor(Color.argb(255, 250, 128, 114));
		messageLabel.setTextColor(Color.BLACK);
		messageLabel.setTextSize(14);
		messageLabel.setSingleLine(true);
		messageLabel.setGravity(Gravity.RIGHT);

		// Same rounding as the scale-bar margin.
		int pad = (int)(3 * this.globalRef.KartenScale + 0.5f);
		messageLabel.setPadding(pad, pad, pad, pad);
		messageLabel.setClickable(false);
		messageLabel.setVisibility(View.INVISIBLE);
		messageLabel.setHapticFeedbackEnabled(false); 

		RelativeLayout.LayoutParams lpMessageLabel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpMessageLabel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpMessageLabel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.mapCanvasViewGroup.addView(this.messageLabel, lpMessageLabel);
		
		// Places the label below the data bar at start; datenfelderRepaint() does the same later.
		if (globalRef.DatenFelderAnzahl > 0) {
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)messageLabel.getLayoutParams();
			// Meldung unterhalb der Datenfelder anzeigen
			rParams.topMargin = (int)(48 * globalRef.KartenScale);
		}
		
		// Created on the thread running the constructor, which binds it to that thread's Looper.
		// Timer, GPS and background code send work here by Message.arg1 code.
		handler =  new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each code is sent by one place in this class or by callFunction(); codes not
				// listed are ignored.
				switch (msg.arg1) {
				// Code 0 comes from askUnlockingDisplay() after 2 s.
				case 0:
					unlockFadeOut();
				break;
				case 1:
					messageLabelFadeOut();
				break;
				case 2:
					// The text is read now; if the slot was cleared in the meantime, nothing is
					// shown.
					String txt = messageTexte[msg.arg2];
					if (txt.length() > 0) {
						messageLabel.setText(txt);
						if (messageLabel.getVisibility() != View.VISIBLE) {
							ViewFade vf = new ViewFade(messageLabel, 200);
							vf.FadeIn();
						}
					}
				break;
				case 23:
					// Wait dialog with a 5-second progress; code 24 closes it.
					bitteWarten = new BitteWarten(globalRef.mapCanvasActivity, R.string.sz_Herzlich_willkommen_, R.string.sz_GPS_Tracks_fuers_iPhone_wird_konfiguriert_, -1);
					bitteWarten.zeigeSekundenProgress(5);
				break;
				case 24:
					bitteWarten.stoppMeldung();
				break;
				case 28:
					mstView.setVisibility(View.VISIBLE); 
				break;
				// Answer to the constructor's question about redrawing an older saved tour: yes
				// loads and draws it, no deletes the saved file.
				case 29:
					// Antwort auf die Frage, ob die Tour wieder eingezeichnet werden soll
					if (msg.arg2 == 1) {
						// The file is read again because the constructor kept no reference to the
						// record.
						TourDetailRecord2 trackBack = TourDetailRecord2.loadTourFromHandy("SingleTrack");
						if (trackBack != null) {
							globalRef.TourenDetails.put(trackBack.TrackId, trackBack);
							startSingleTrack(trackBack.TrackId, false);
							globalRef.mapCanvas.mapView.mapRefreshBrutForce();
						}
					} else {
						TourDetailRecord2.deleteTourOnHandy("SingleTrack");
					}
				break;
				// Applies a center that was requested earlier and noticed by mainThread().
				case 32:
					mapView.setNewMapCenter();
				break;
				case 33:
				    // Einmal beim GPS-Aus Melden
					Alerts.Ok(R.string.sz_Information_, R.string.sz_GPS_Empfaenger_ausgeschaltet_, mapView.getContext());
				break;
				case 34:
					// arg2 carries a string resource id, sent by zeigeAlertMitArg2(int).
					Alerts.Ok(R.string.sz_Information_, msg.arg2, mapView.getContext());
				break;
				case 36:
					// arg2 == 1 is the yes answer to the quit question from goToLastGpsPosition().
					if (msg.arg2 == 1) globalRef.mapCanvasActivity.endActivity();
				break;
				case 37:
					// Antwort auf den Haftungsausschluss
					if (msg.arg2 == 1) {
						// Accepting the disclaimer is saved in the app preferences, so
						// startSingleTrack() does not ask again.
						SharedPreferences sharedPreferences = globalRef.appContext.getSharedPreferences("com.CyvaTra.prefs", 0);
						SharedPreferences.Editor appSettings = sharedPreferences.edit();  
						
						globalRef.AgbTourenAkzeptiert = true;
						appSettings.putBoolean("AgbTourenAkzeptiert", globalRef.AgbTourenAkzeptiert);  
						appSettings.commit();
					} else {
						// Declining removes the tour that was just drawn.
						stopSingleTrack();
					}
				break;
				case 38:
					Alerts.Ok(R.string.sz_Information_, alertMessage, mapView.getContext());
				break;
				case 39:
					globalRef.mapCanvas.mapView.mapRefreshBrutForce();
					globalRef.mapCanvas.mapView.massstabRefresh();
				break;
				// A multimedia POI was reached: the device vibrates and the POI's content opens.
				case 44:
					// Multimedia-Poi wurde erreicht
					globalRef.MultiMediaAktiv = true;
					
					// The POI id arrives through alertMessage, set by callFunction().
					String poiId = alertMessage; 
					
					Vibrator mVibrator = (Vibrator)globalRef.appContext.getSystemService(Context.VIBRATOR_SERVICE);
					// Vibration pattern of alternating wait and vibrate times in milliseconds; -1
					// plays it once.
					long[] pattern = {1500, 500, 200, 500, 0};
					mVibrator.vibrate(pattern, -1);
					
					// The id must be in PoisDetails; startSingleTrack() puts a copy of each tour
					// POI there.
					PoiDetailRecord2 poiDetail = globalRef.PoisDetails.get(poiId);
					
					// POIs with photos open TourBeschriebFotos with request code 0, and others
					// open TourBeschriebTxt with code 3.
					if (poiDetail.fotosVorhanden == true) {
						Intent intent = new Intent(globalRef.mapCanvasActivity, TourBeschriebFotos.class);
						
		   	        	Bundle intentParams = new Bundle();
		   	        	intentParams.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
		   	        	intentParams.putString("LocalPfad", "Multimedia_");
		   	        	intentParams.putString("fotoUrls", poiDetail.fotoPfade);
		   	        	intentParams.putString("fotoLegenden", poiDetail.fotoLegenden);
		   	        	intentParams.putString("audioPfad", poiDetail.audioPfad); 
		   	        	intentParams.putString("textToShow", poiDetail.Beschrieb);
		   	        	intentParams.putString("Id", poiId);
		   	        	intentParams.putString("Titel", poiDetail.Titel);
		   	        	
		   	            intent.putExtras(intentParams);
			   	        globalRef.mapCanvasActivity.startActivityForResult(intent, 0);
					} else {
						Intent intent = new Intent(mapView.getContext(), TourBeschriebTxt.class);
						
		   	        	Bundle intentParams = new Bundle();
		   	        	intentParams.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
		   	        	intentParams.putString("Beschrieb", poiDetail.Beschrieb);
		   	        	intentParams.putString("Titel", poiDetail.Titel);
		   	        	
		   	            intent.putExtras(intentParams);
			   	        globalRef.mapCanvasActivity.startActivityForResult(intent, 3);
					}
				break;
				}
			}		
		};
	}
	
	/**
	 * Thread-safe way to show an alert whose text is a string resource id; shown through Handler
	 * code 34.
	 */
	public synchronized void zeigeAlertMitArg2(int arg2) {
		Message message = new Message();
		message.arg1 = 34;
		message.arg2 = arg2;
		handler.sendMessageDelayed(message, 1);
	}

	/**
	 * Same with literal text, passed through alertMessage to code 38.
	 */
	public synchronized void zeigeAlertMitArg2(String szMeldung) {
		Message message = new Message();
		message.arg1 = 38;
		this.alertMessage = szMeldung;
		handler.sendMessageDelayed(message, 1);
	}
	
	/**
	 * General entry for other threads: arg1 picks the Handler case, arg2 and parameter are its
	 * inputs. The text sits in the shared alertMessage until the case runs.
	 */
	public synchronized void callFunction(int arg1, int arg2, String parameter) {
		Message message = new Message();
		message.arg1 = arg1;
		message.arg2 = arg2;
		this.alertMessage = parameter;
		handler.sendMessageDelayed(message, 1);
	}

	/**
	 * Removes the displayed tour: its pins and POI details, the multimedia notification, and the
	 * saved "SingleTrack" file. It then redraws the map.
	 */
	public void stopSingleTrack() {
		
		// Alle Pois der angezeigten Tour sammeln
		ArrayList<String> loeschPoisIds = new ArrayList<String>();
		
		// Notification 1 belongs to multimedia tours; addNotification() posts it in
		// startSingleTrack().
		if (this.isMultimediaTour) {
			this.cancelNotification(1); // Multimedia aktiv - anzeige entfernen
		}
			
		// Ids are collected first, because releasePoi() removes from Pois, and changing a TreeMap
		// while its key set is iterated makes the iterator throw.
		for (String key : this.Pois.keySet()){
			Poi poi = globalRef.mapCanvas.Pois.get(key);
			if (poi.trackId.equals(this.SingleTrackId)) {
				// und diese Pois wegnehmen
				loeschPoisIds.add(poi.poiId);
			}
		}			
			
		// Each pin is stopped and its detail record dropped.
		for (int i = 0; i < loeschPoisIds.size(); i++) {
			String poiId = loeschPoisIds.get(i);
			this.releasePoi(poiId);
			globalRef.PoisDetails.remove(poiId);
		}
		
		this.isMultimediaTour = false;
		
		// Deleting the file keeps the constructor from redrawing this tour on the next start.
		TourDetailRecord2.deleteTourOnHandy("SingleTrack");
		SingleTrackId = "";
		
		mapView.mapRefreshBrutForce();
	}

	/**
	 * Shows one tour: a running one is removed first, then a pin is made per tour POI with an icon
	 * chosen by category. The tour is saved in the background, and a disclaimer or notification
	 * follows when the tour type calls for one.
	 */
	public void startSingleTrack(String TrackId, boolean startpunktSetzen) {
		
		// Only one tour is shown at a time.
		if (this.SingleTrackId.length() > 0) this.stopSingleTrack();
		
		this.SingleTrackId = TrackId;
		
		// Centering happens before the pins exist; it only needs the tour's first track point.
		if (startpunktSetzen) this.gotoSingleTrackStartpunkt();
		
		// The record must already be in TourenDetails; callers put it there before calling.
		TourDetailRecord2 singleTrack = this.globalRef.TourenDetails.get(SingleTrackId);
		
		this.isMultimediaTour = singleTrack.multimediaTour;

		Resources myResources = CyvaTra.getInstance().getResources();
		
		// Checked in order: category 460 or 492, then 455, then autoplay, then 109, then 410. An
		// autoplay POI in category 460 therefore gets the play icon and pin type 2.
		for (PoiDetailRecord2 poiDetailRecord : singleTrack.TourPois) {
			// A copy goes into PoisDetails and is marked as drawn; the thumbnail is set on both
			// the tour's record and the copy.
			PoiDetailRecord2 newPoiDetailRecord = poiDetailRecord.initWithContentOf();
			newPoiDetailRecord.inKarteEingezeichnet = true;
			int poiTyp = 2;
			String iconName;
			
			if (poiDetailRecord.KatNr == 460 || poiDetailRecord.KatNr == 492) {
				iconName = "nadel_play";
				poiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_marienkaefer", "drawable", "com.CyvaTra"));
				newPoiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_marienkaefer", "drawable", "com.CyvaTra"));
			} else if (poiDetailRecord.KatNr == 455) {
				iconName = "nadel_pause";
				poiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pause", "drawable", "com.CyvaTra"));
				newPoiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pause", "drawable", "com.CyvaTra"));
			} else if (poiDetailRecord.autoplayPoi) {
				iconName = "autoplay_poi";
				poiTyp = 3;
				poiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.CyvaTra"));
				newPoiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.CyvaTra"));
			} else if (poiDetailRecord.KatNr == 109) {
				iconName = "nadel_stern";
				poiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.CyvaTra"));
				newPoiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_feldstecher", "drawable", "com.CyvaTra"));
			} else if (poiDetailRecord.KatNr == 410) {
				iconName = "nadel_verzweigung";
				poiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pass", "drawable", "com.CyvaTra"));
				newPoiDetailRecord.thumbNail = BitmapFactory.decodeResource(myResources, myResources.getIdentifier("poi_pass", "drawable", "com.CyvaTra"));
			} else {
				iconName = "nadel09";
				poiDetailRecord.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false, poiDetailRecord.PoiId, poiDetailRecord.OberkatNr);
				newPoiDetailRecord.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false, poiDetailRecord.PoiId, poiDetailRecord.OberkatNr);
			}
					
			// Overwrites any detail record with the same id.
			this.globalRef.PoisDetails.put(newPoiDetailRecord.PoiId, newPoiDetailRecord);

			Poi poi = new Poi(globalRef.mapCanvasActivity);
			// The TrackId given here is how stopSingleTrack() finds these pins again.
			poi.create(poiView, 0, poiTyp, poiDetailRecord.OberkatNr, iconName, TrackId, poiDetailRecord.PoiId, poiDetailRecord.Titel, true);
			poi.newPosition(poiDetailRecord.PosiX, poiDetailRecord.PosiY);
			
			// Autoplay pins use the POI's own range when it is positive, otherwise
			// AutoplayStandardRange.
			if (poiDetailRecord.autoplayPoi == true) {
				if (poiDetailRecord.autoplayRange > 0) poi.makeAutoplay(poiDetailRecord.autoplayRange);
				else poi.makeAutoplay(globalRef.AutoplayStandardRange);
			}
			
			this.Pois.put(poiDetailRecord.PoiId, poi);
		}

		mapView.mapRefreshBrutForce();
		
		// Saved on a new thread, so the constructor can restore the tour after a restart.
		if (this.SingleTrackId.length() > 0) {
	    	new Thread(new Runnable() {
	    	    public void run() {
	    			SaveSingleTrack();
	    	    }
	    	  }).start();
		}

		// Tour types "6", "7" and "8" ask for the disclaimer until it has been accepted; the
		// answer returns as Handler code 37.
		if ((singleTrack.ArtNr.equals("6") || singleTrack.ArtNr.equals("7") || singleTrack.ArtNr.equals("8")) && globalRef.AgbTourenAkzeptiert == false) {
			Alerts.callBackMessage(handler, 37);
			Alerts.JaNein(R.string.sz_Gefahrenhinweis_Haftungsausschluss_, globalRef.getString(R.string.sz_Die_Routenfuhrung_von_Ski_Schneeschuh_und_Alpintouren_liegt_), R.string.sz_Ja_, R.string.sz_Nein_, mapView.getContext());
		}

		// Notification 1 stays until stopSingleTrack() cancels it.
		if (this.isMultimediaTour) {
			this.addNotification(globalRef.getString(R.string.sz_Multimedia_Tour_aktiv), 1);
		}
		
	}

	/**
	 * Writes the displayed tour's record to the "SingleTrack" file; runs on a background thread
	 * started by startSingleTrack().
	 */
	void SaveSingleTrack() {
		
		if (this.SingleTrackId.length() > 0) {
			TourDetailRecord2 singleTrackRecord = this.globalRef.TourenDetails.get(this.SingleTrackId);
			singleTrackRecord.saveTourOnHandy("SingleTrack", false);
		}
	}
	
	/**
	 * Builds a private track record from the recording segments of ActiveLog plus all drawn
	 * private waypoints, and writes it as "ActiveLog". Points are copied, so the running log is
	 * not changed.
	 */
	void SaveActiveLog() {
		int KoCounter = 0;
		int PoiCounter = 0;

		TourDetailRecord2 activeLogRecord = new TourDetailRecord2();
		activeLogRecord.TrackId = "ActiveLog";
		activeLogRecord.Titel = globalRef.getString(R.string.sz_Letzte_Aufzeichnung_) + " " + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");
		activeLogRecord.Text = Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");
		activeLogRecord.Art = globalRef.getString(R.string.sz_Wanderungen_);
		activeLogRecord.ArtNr = "2";
		activeLogRecord.privateTrack = true;
		
		// Alle ActiveLog Abschnitte nach einander anhaengen
		// Format der Segmente z.B. "0-5;7-10;12-"
		String[] Segmente = TextUtils.split(globalRef.mapCanvas.ActiveLogSegmente, ";");
		
		// Reused for every copied point; letzterTrackPoint keeps the previous one for the distance
		// sum.
		Ko2 trackPoint;
		Ko2 letzterTrackPoint = new Ko2();
		// Starts at -1, so the first valid segment is numbered 0. The constructor splits segments
		// again at each change of this number.
		int segmentCounter = -1;
		float wegStrecke = 0.0f; // in Metern
		
		// Example: "0-3;5-7;" gives points 0 to 2 with Z 0 and points 5 and 6 with Z 1; no
		// distance is counted across the gap.
		for (String Segment : Segmente) {
			if (Segment.length() > 0) {

				int StartPointer;
				int EndPointer;
				
				// TextUtils.split keeps a trailing empty part, so an open segment "5-" gives "5"
				// and "".
				String[] SegmentStartEnde = TextUtils.split(Segment, "-");
				StartPointer = Constants.tryParseInt(SegmentStartEnde[0]);
				if (SegmentStartEnde.length > 0) {
					// An empty end means the segment is still open and runs to the current end of
					// the log.
					if (SegmentStartEnde[1].length() > 0) EndPointer = Constants.tryParseInt(SegmentStartEnde[1]);
					else EndPointer = globalRef.mapCanvas.ActiveLog.size();
				} else EndPointer = globalRef.mapCanvas.ActiveLog.size();
				
				// An end of 0 is also read as up to the current log size.
				if (EndPointer == 0) EndPointer = globalRef.mapCanvas.ActiveLog.size();
				
				// Ranges that are empty or point past the log are skipped and get no segment
				// number.
				if (StartPointer < globalRef.mapCanvas.ActiveLog.size() && EndPointer <= globalRef.mapCanvas.ActiveLog.size() && StartPointer < EndPointer) {
					segmentCounter++;
					
					for (int counter = StartPointer; counter < EndPointer; counter++) {
						KoCounter++;
						
						// Punkt kopieren
						trackPoint = new Ko2();
						// Copies, so renumbering Z does not change the points in ActiveLog.
						trackPoint.CopyFrom(this.globalRef.mapCanvas.ActiveLog.get(counter));
						
						// Die Segmente neu durchnummerieren
						trackPoint.Z = segmentCounter;
						activeLogRecord.TourTrack.add(trackPoint);		
						
						// Distance is added only between points of the same segment; the first
						// point has no predecessor.
						if (KoCounter > 1 && letzterTrackPoint.Z == trackPoint.Z) {
							int strecke = trackPoint.DistanceTo(letzterTrackPoint);
							
							// Spruenge von 5 km und mehr nicht mitzaehlen
							if (strecke < 5000) wegStrecke += (float)strecke;
						}
						
						// Steps of 5000 m or more, tested on the line above, are left out of the
						// sum.
						letzterTrackPoint.CopyFrom(trackPoint);
					}

				}
			}
		}

		// Alle privaten, in die Karte eingezeichneten Pois anhaengen
		for (String poiId : globalRef.PoisDetails.keySet()) {
			// Every private POI that is drawn on the map goes into the record, whether it was made
			// during this recording or not.
			PoiDetailRecord2 poiDetail = globalRef.PoisDetails.get(poiId); 
			if (poiDetail.privatePoi && poiDetail.inKarteEingezeichnet) {
				PoiCounter++;
				activeLogRecord.TourPois.add(poiDetail);
			}
		}
		
		// Summary text with point count, waypoint count, distance in km and the raw segment
		// string.
		String t = globalRef.getString(R.string.sz_Letzte_Aufzeichnung_) + "\n";
		t = t + "Time: " + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss") + "\n";
		t = t + "TrackPoints: " + KoCounter + "\n";
		t = t + "WayPoints: " + PoiCounter + "\n";
		t = t + "Distance: " + String.format("%.3f", wegStrecke / 1000f) + " km\n";
		t = t + "\n";
		t = t + "Track-Segments: " + this.ActiveLogSegmente + "\n"; 
		t = t + "\n";
		
		activeLogRecord.Beschrieb = t;
			
		// Same name the constructor loads from when a recording was active.
		activeLogRecord.saveTourOnHandy("ActiveLog", false);
		
	}

	/**
	 * Moves the map to the first track point of the shown tour; does nothing without a tour or
	 * track points.
	 */
	public void gotoSingleTrackStartpunkt() {
		
		if (SingleTrackId.length() > 0) {
			TourDetailRecord2 singleTrack = this.globalRef.TourenDetails.get(this.SingleTrackId);
			if (singleTrack != null && !singleTrack.TourTrack.isEmpty()) {
				Ko2 ko = singleTrack.TourTrack.get(0);
				this.gotoLatLongPoint(ko.X, ko.Y);
			}
		}
	}

	/**
	 * Switches to manual panning first, so the next GPS fix does not pull the map back.
	 */
	public void gotoLatLongPoint(double X, double Y) {
		this.switchToManuellSchieben();
		mapView.RequestNewMapCenter(X, Y, 0.0d, true, true);
	}
	
	/**
	 * Draws a POI from PoisDetails on the map and marks it as drawn; an id already in Pois keeps
	 * its existing pin. With startpunktSetzen the map jumps to it in manual mode.
	 */
	public void addPoiOnMap(String PoiId, boolean startpunktSetzen) {
		
		// An unknown id only writes a log entry.
		PoiDetailRecord2 poiDaten = globalRef.PoisDetails.get(PoiId);
		if (poiDaten != null) {
			
			poiDaten.inKarteEingezeichnet = true;
			
			if (poiDaten.privatePoi) this.AufzeihnungsPoisVorhanden = true; 
		
			String iconName = "nadel0";
			// Icon name is "nadel0" plus the top category, capped at 9: category 4 gives "nadel04"
			// and 12 gives "nadel09".
			if (poiDaten.OberkatNr <= 9) {
				iconName = iconName + poiDaten.OberkatNr;
			} else iconName = iconName + "9";
	
			// A duplicate id does not create a second pin.
			if(this.isPoiIdinPoisArray(PoiId) == null) {
				
				Poi poi = new Poi(globalRef.mapCanvasActivity); 
				poi.create(poiView, 0, 2, poiDaten.OberkatNr, iconName, "", PoiId, poiDaten.Titel, true);
				poi.newPosition(poiDaten.PosiX, poiDaten.PosiY);
				
				this.Pois.put(PoiId, poi);
			}
			
			// Zeige den Waypoint gleich an
			
			if (startpunktSetzen) {
				// Manual mode stops GPS from recentering the map away from the POI.
				this.switchToManuellSchieben();
				mapView.RequestNewMapCenter(poiDaten.PosiX, poiDaten.PosiY, 0.0d, true, false);
			}
			
		} else Constants.AppendLog("Poi nicht gefunden bei MapCanvasManager.addPoiOnMap", PoiId);
	}
	
	/**
	 * Returns the pin or null.
	 */
	private Poi isPoiIdinPoisArray(String PoiId) {
		return Pois.get(PoiId);
	}

	// Den Poi aus der Karte entfernen
	public void releasePoi(String PoiId) {

		// Clears the drawn flag so SaveActiveLog() skips this POI; then stops and removes its pin.
		// Unknown ids do nothing.
		PoiDetailRecord2 poiDaten = globalRef.PoisDetails.get(PoiId);
		if (poiDaten != null) poiDaten.inKarteEingezeichnet = false; 

		Poi einzelPoi = this.Pois.get(PoiId);
		if (einzelPoi != null) {
			einzelPoi.poiStop();  
			Pois.remove(PoiId);
		}
	}

	/**
	 * Moves an existing pin; unknown ids are ignored.
	 */
	public void updatePoiIdKoordinate(String PoiId, double X, double Y) {
		Poi poi = this.isPoiIdinPoisArray(PoiId);
		if (poi != null) poi.newPosition(X, Y);
	}

	
	/**
	 * Looks up both pins by id; an id not in Pois leaves that end null. The map is redrawn at once
	 * so the goto line appears.
	 */
	public void startGoto(String startPoiId, String endPoiId) {
		this.gotoEingeschaltet = true;
		this.gotoStartPoi = globalRef.mapCanvas.Pois.get(startPoiId);
		this.gotoEndPoi = globalRef.mapCanvas.Pois.get(endPoiId);
		mapView.mapRefreshBrutForce(); // Damit Linie sofort sichtbar
	}
	
	/**
	 * Ends goto mode, clears its forecast values and resets data fields 11 to 15 to their empty
	 * display.
	 */
	public void stopGoto(boolean mapRefresh) {
		this.gotoEingeschaltet = false;
		this.dataGotoMeterProSekunde = 0.0d;
		this.dataGotoStreckeZeitLastForecast = 0L;
		this.dataGotoStreckeLastForecast = 0.0d;

		// Slots 11 to 15 hold the goto readings.
		datenfelder.preSetValue(11, "0.00");
		datenfelder.preSetValue(12, "");		
		datenfelder.preSetValue(13, "");
		datenfelder.preSetValue(14, "0:00");
		datenfelder.preSetValue(15, "00:00");
		
		this.gotoStartPoi = null;
		this.gotoEndPoi = null;
		
		if (mapRefresh == true) mapView.mapRefreshBrutForce();
	}

	/**
	 * Clearing both lets mainThread() log in again at the next tick that has a fix.
	 */
	public void forceNewServerLogin() {
		globalRef.LastServerLogin = ""; 
		this.ServerLoginErfolgt = false;
	}
	

	/* ==================================================================================================
	 * 
	 * 		ActiveLogFunktionen
	 * 
	 * ==================================================================================================
	 */

	public int bestimmeActiveLogAufzeichnungsStatus() {
		if (ActiveLogSegmente.length() == 0) return 0; // Es wurde noch nichts aufgezeichnet
		
    	// Reads the last character: "0-3;3-" gives "-" and status 1, while "0-3;" gives ";" and
    	// status 0.
    	String c = ActiveLogSegmente.substring(ActiveLogSegmente.length()-1);
    	
    	if(c.equals(";")) return 0; // Dann ist der letzte Block abgeschlossen
    	else if(c.equals("-")) return 1; // Die Aufzeichnung ist an
    	else return 0;
	}

	/**
	 * Starts or resumes a recording: it opens a segment at the current log size and saves the
	 * active flag in preferences so a restart restores it. It also plans the first save, posts
	 * notification 2 and starts the trip clock. Does nothing when a segment is already open.
	 */
	public void aufzeichnungStarten() {
		// Status 1 means a segment is already open; starting again would add a second "-".
		if(this.bestimmeActiveLogAufzeichnungsStatus() != 1) {
			// Example: with 5 points logged and "0-3;", the string becomes "0-3;5-", so the next
			// point stored gets index 5.
			this.ActiveLogSegmente = this.ActiveLogSegmente + this.ActiveLog.size() + '-';
			
			this.AufzeichnungsStatus = 1;
			this.AufzeichnungGespeichert = false;  // Generell nicht gespeichert

			this.globalRef.mapCanvasActivity.setIdleTimerDisabled();
			
			// Written at once with commit(), so the flag survives even if the process ends soon
			// after.
			SharedPreferences sharedPreferences = globalRef.appContext.getSharedPreferences("com.CyvaTra.prefs", 0);
			SharedPreferences.Editor appSettings = sharedPreferences.edit();   
						
			globalRef.AufzeichnungAktiv = true;
			appSettings.putBoolean("AufzeichnungAktiv", globalRef.AufzeichnungAktiv); 
			appSettings.commit();
			
			// First automatic save is 300 seconds after start.
			this.nextActiveLogSaveTime = this.timerCount + 300; // + 5 Minuten
			
			this.addNotification(this.globalRef.getString(R.string.sz_Aufzeichnung_aktiv), 2);
			
			// The trip clock restarts from now; time spent stopped is not counted.
			this.dataTripStart = Constants.secSeit1970(); // Beim Start die Zeit setzen
		}
	}
	
	/**
	 * Closes the open segment and adds the running time to dataTripSekunden. The steps after the
	 * block also run when nothing was recording, so the preferences, idle timer and notification
	 * are reset in any case.
	 */
	public void aufzeichnungStoppen() {
		// Only a running recording has an open segment to close.
		if (this.bestimmeActiveLogAufzeichnungsStatus() == 1) {
			// Closes the open segment with ActiveLog.size(), one past its last point: every
			// reader of ActiveLogSegmente takes the end as exclusive.
			ActiveLogSegmente = ActiveLogSegmente + ActiveLog.size() + ";";
			
			if (this.dataTripStart != 0) {
				// Example: 300 s stored, started at second 1000 and stopped at 1600, gives 900 s;
				// dataTripStart 0 marks the clock as stopped.
				this.dataTripSekunden = (long)(this.dataTripSekunden + (Constants.secSeit1970() - this.dataTripStart)); 
				this.dataTripStart = 0.0d;
			}
		} 
		
		// Periodic saves stop from here on.
		AufzeichnungsStatus = 0;

		globalRef.mapCanvasActivity.tryStopIdleTime();
		
		SharedPreferences sharedPreferences = globalRef.appContext.getSharedPreferences("com.CyvaTra.prefs", 0);
		SharedPreferences.Editor appSettings = sharedPreferences.edit();   
					
		globalRef.AufzeichnungAktiv = false;
		appSettings.putBoolean("AufzeichnungAktiv", globalRef.AufzeichnungAktiv); 
		appSettings.commit();
		
		// 0 switches off the five-minute save in mainThread().
		nextActiveLogSaveTime = 0;
		this.cancelNotification(2);
	
	}
	
	/**
	 * Drops all recording segments, private waypoints and trip values. ActiveLog keeps its points,
	 * which lie outside any segment afterwards and so are no longer saved.
	 */
	public void aufzeichnungLoeschen() {
		
		// Read before the segment string is cleared, as the reset below would turn any status into
		// 0.
		int alterStatus = bestimmeActiveLogAufzeichnungsStatus();
		
		// nun alles auf anfang
		AufzeichnungGespeichert = true;
		// Set to 0 without calling aufzeichnungStoppen(), so the saved active flag and
		// notification stay as they were.
		AufzeichnungsStatus = 0;
		ActiveLogSegmente = "";
		AufzeichnungPoisVorhanden = false;
		
		ArrayList<String> poiIdsZumLoeschen = new ArrayList<String>();
		// Ids are collected first, because removing from PoisDetails while iterating its key set
		// would make the iterator throw.
		for (String poiId : globalRef.PoisDetails.keySet()) {
			PoiDetailRecord2 poiDetail = globalRef.PoisDetails.get(poiId);
			if (poiDetail.privatePoi == true) poiIdsZumLoeschen.add(poiId);
		}
		
		for (String poiId : poiIdsZumLoeschen) {
			releasePoi(poiId);
			globalRef.PoisDetails.remove(poiId);
		}
		
		LetzterTourenName = ""; 
		
		mapView.mapRefreshBrutForce(); 
		
		// Trip values go back to zero and slots 18, 20, 21 and 22 show the zeros.
		this.dataTripStrecke = 0;
		this.dataTripSekunden = 0;
		this.dataTripStart = 0;
		this.dataTripAufstieg = 0;
		this.dataTripAbstieg = 0;

		this.dataTripPace = 0;
		datenfelder.preSetValue(18, datenfelder.getKmDoubleValue(this.dataTripStrecke));
		datenfelder.preSetValue(21, String.format("%d", this.dataTripAufstieg));
		datenfelder.preSetValue(22, String.format("%d", this.dataTripAbstieg));
		datenfelder.preSetValue(20, String.format("%d:%02d", 0, 0));
		
		// If a recording was running before the reset, a new segment is opened after the trip
		// values are reset, so the recording and its trip clock go on.
		if (alterStatus == 1) aufzeichnungStarten();
			
	}

	/* ==================================================================================================
	 * 
	 * 		Globales
	 * 
	 * ==================================================================================================
	 */
	public void stromfresserMeldung() {
		// Warns about power use with a 15-second message at priority 1, only when background mode
		// is needed. The text names recording first, then multimedia, then the general case.
		if (globalRef.mapCanvasActivity.isBackgroundModeNotwendig() == true) {
			if (this.AufzeichnungsStatus == 1) displayMessage(globalRef.getString(R.string.sz_Aufzeichnung___STROM_), 1, 15);
			else if (this.isMultimediaTour == true) displayMessage(globalRef.getString(R.string.sz_Multimedia___STROM_), 1, 15);
			else displayMessage(globalRef.getString(R.string.sz_STROM_), 1, 15);
		}
	}

	/**
	 * Counts calls. Calls 1 to 49 show the notice at priority 3, and call 50 clears it and sets
	 * the counter to 99999, so both tests fail from then on and the notice stays hidden.
	 */
	public void messageKartenAbServerDeaktiviert() {
		
		this.MeldungKachelnLadenAbServerDeaktiviertStatus++;
		
		if (this.MeldungKachelnLadenAbServerDeaktiviertStatus < 50) {
			
			displayMessage(globalRef.getString(R.string.sz_Kartenladen_deaktiviert_), 3, 0); // Stufe 3 in der Meldungszeile
			
		} else if (MeldungKachelnLadenAbServerDeaktiviertStatus < 99) {
			// Nach 50 Mal wird die Meldung geloescht und nie mehr angezeigt
			displayMessage("", 3, 0);
			// Well above 99, so later increments keep skipping both branches.
			this.MeldungKachelnLadenAbServerDeaktiviertStatus = 99999;	
		}
	}
	
	/**
	 * Zooms without a refresh, then lets Handler code 39 redraw the map and scale bar on the UI
	 * thread.
	 */
	public void setZoomInPressed() {
		mapView.zoomInPressedOhneRefresh();
		Message message = new Message();
		message.arg1 = 39;
		handler.sendMessageDelayed(message, 1);
	}
	
	/**
	 * Uses the standard background-power text as the content.
	 */
	private void addNotification(String notify_message, int notify_nr) {
		this.addNotification(notify_message, globalRef.getString(R.string.sz_Im_Hintergrund_aktiv_Erhohter_Stromverbrauch), notify_nr);
	}
	
	/**
	 * notify_nr is both the notification id and the extra passed back to the activity; this class
	 * uses 1 for multimedia tours and 2 for recordings.
	 */
	private void addNotification(String notify_title, String notify_content, int notify_nr) {
		int logo = R.drawable.logo_geotracks_24;
		NotificationManager notifyMgr = (NotificationManager)globalRef.mapCanvasActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification(logo,  notify_title, System.currentTimeMillis());
		
		Intent intent = new Intent(globalRef.mapCanvasActivity, MapCanvasActivity.class);
		// FLAG_ACTIVITY_SINGLE_TOP brings back a running map activity instead of stacking a new
		// one when it is already on top.
		intent.putExtra("notificationNr", notify_nr);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent startIntent = PendingIntent.getActivity(globalRef.mapCanvasActivity, 0,intent,0);
		notify.setLatestEventInfo(globalRef.mapCanvasActivity, "GPS-Tracks " + notify_title, notify_content , startIntent);
		notifyMgr.notify(notify_nr, notify);
	}

	/**
	 * Cancels by the same id that addNotification() posted.
	 */
	private void cancelNotification(int notify_nr) {
		NotificationManager notifyMgr = (NotificationManager)globalRef.mapCanvasActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(notify_nr);
	}

}
