/*
 * Drives the app's map screen under Robolectric: it feeds GPS fixes, multi-touch gestures, key
 * events and menu clicks, then checks the map's fields, preferences, notifications and saved
 * tours. Every test begins with starteApp, and the helpers below work on the running map: m()
 * reads its manager, fix advances one shared receiver clock, and meineTouren stores the opened
 * search menu in the field menu so aufzeichnungStarten can step back through it to the map. A
 * custom runner turns System.exit into a recorded property so that quitting the app does not end
 * the JVM. After each test, the map's timers and GPS are stopped.
 */
package com.CyvaTra.MapCanvas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.CyvaTra;
import com.CyvaTra.KonfigMenu.KonfigEinstellungen;
import com.CyvaTra.KonfigMenu.KonfigMenu;
import com.CyvaTra.KonfigTouren.EigeneTourSpeichernHandy;
import com.CyvaTra.KonfigTouren.KonfigEigeneTouren;
import com.CyvaTra.R;
import com.CyvaTra.SuchenMenu.SuchenMenu;
import com.CyvaTra.SuchenMenu.SuchenMenuPhoneTouren;

import Helpers.Constants;
import Records.TourDetailRecord2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.Function;

/**
 * The runner must be named here so that the Beenden interceptor is in place before the test class
 * loads.
 */
@RunWith(MapScreenJobsTest.Lauf.class)
@Config(instrumentedPackages = "com.CyvaTra.MapCanvasActivity")
public class MapScreenJobsTest extends AppTestBase {

	/** Robolectric intercepting System.exit in MapCanvasActivity (instrumented for it, see @Config), as it intercepts System.loadLibrary: quitting the app records the code instead of ending the test JVM. */
	public static class Lauf extends RobolectricTestRunner {
		public Lauf(Class<?> klasse) throws InitializationError {
			super(klasse);
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			// Copies Robolectric's own interceptors and adds one, so the default handling of other
			// intercepted calls is kept.
			List<Interceptor> liste = new ArrayList<>(super.findInterceptors());
			liste.add(new Beenden());
			return liste;
		}
	}

	public static class Beenden extends Interceptor {
		public Beenden() {
			// Matches every call to System.exit, whatever class makes it, inside the instrumented
			// package.
			super(new MethodRef("java.lang.System", "exit"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signatur) {
			// p[0] is exit's single int argument; returning null stands for the void result, and
			// the process is never ended.
			return (klasse, wert, p) -> { beendet((Integer) p[0]); return null; };
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType typ) throws NoSuchMethodException, IllegalAccessException {
			// The MethodHandle path binds to the same static beendet by the type Robolectric
			// passes, so both interception routes record the code the same way.
			return MethodHandles.lookup().findStatic(Beenden.class, "beendet", typ);
		}

		public static void beendet(int code) {
			// A system property outlives the activity, so mitBackBeenden can read the exit code
			// after the app has quit; it holds the code's decimal text, for example "0".
			System.setProperty("app.exit", "" + code);
		}
	}

	static final double M = 1 / 111195.0;	// one metre of latitude in degrees
	/**
	 * The field is static, so the receiver clock keeps rising across test methods and across the
	 * simulated restart; each fix is stamped 2 000 000 000 ns, that is 2 s, after the one before.
	 */
	static long uhr = 0;
	SuchenMenu menu;

	static MapCanvasManager m() {
		return g().mapCanvas;
	}

	/** Feeds a GPS fix (2 s after the last on the receiver's clock) and lets the map take it. */
	static void fix(Activity a, double lon, double lat, float genauigkeit, double hoehe, float richtung) {
		gpsFix(a, lon, lat, genauigkeit, hoehe, richtung, uhr += 2000000000L);
		// Idling the main looper delivers the fix before the caller asserts on the map.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fix(double lon, double lat) {
		fix(karte, lon, lat, 10, 0, 0);
	}

	void klick(int id) {
		karte.findViewById(id).performClick();
		laufen(100);
	}

	void beruehren(int aktion, float... xy) {
		// xy holds x,y pairs with one pair per pointer, so (100,200,200,200) gives two pointers;
		// an odd trailing value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the array index, so a POINTER_DOWN for index 1 refers to the
			// second pair.
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Both times are 0, and both precisions are 1; the event goes straight to the touch view
		// and bypasses the activity.
		m().touchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, aktion, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	SharedPreferences prefs() {
		return karte.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
	}

	SuchenMenuPhoneTouren meineTouren() {
		klick(R.id.id_7021);
		menu = geoeffnet(karte, SuchenMenu.class);
		// Also sets the field menu, which callers such as aufzeichnungStarten need in order to
		// step back to the map.
		zeileKlicken(menu, text(R.string.sz_Meine_Tourensammlung));
		return geoeffnet(menu, SuchenMenuPhoneTouren.class);
	}

	/** Starts the recording from "Meine Tourensammlung" and goes back to the map, as its alert does. */
	void aufzeichnungStarten() {
		SuchenMenuPhoneTouren touren = meineTouren();
		zeileKlicken(touren, text(R.string.sz_Starten_));
		// The start confirmation must be the latest alert before ok() dismisses it.
		assertEquals(text(R.string.sz_Aufzeichnung_gestartet_), letzterTitel());
		ok();
		zurueck(touren, menu);
		zurueck(menu, karte);
	}

	/** Presses "Speichern" and waits for its confirmation. */
	void speichern(EigeneTourSpeichernHandy s) {
		s.findViewById(R.id.BenutzernameSpeichern).performClick();
		warteBis("saved", 20000, () -> text(R.string.sz_Tour_auf_dem_iPhone_gespeichert).equals(letzteMeldung()));
	}

	/** Lets the 5-minute autosave fall due and reads what it wrote to Track_ActiveLog. */
	TourDetailRecord2 autosicherung() {
		// Deleting the old file first means that the wait below succeeds only on a fresh write,
		// not on one left by an earlier save.
		new File(karte.getFilesDir(), "Track_ActiveLog").delete();
		// A save time of 1 lies behind any current clock value, so the next timer tick should find
		// the autosave due instead of waiting five minutes.
		m().nextActiveLogSaveTime = 1;
		warteBis("autosave", 20000, () -> TourDetailRecord2.loadTourFromHandy("ActiveLog") != null);
		return TourDetailRecord2.loadTourFromHandy("ActiveLog");
	}

	/** The recording's notification, or null. */
	CharSequence notiz() {
		// The recording uses notification id 2; the id is checked alone, so other notifications do
		// not interfere.
		android.app.Notification n = shadowOf((NotificationManager) karte.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		return n == null ? null : n.tickerText;
	}

	/** Stops what a recording keeps running in the background (the map's timers, GPS), as the end of the app's process does. */
	static void zeitgeberStoppen() {
		// Guarded because a test can fail before starteApp has created the map manager.
		if (m() != null) {
			m().stoppMainThread();
			m().poiView.stoppMainThread();
			m().stoppGps();
		}
	}

	@After
	public void aufraeumen() {
		// Without this, the map's timers and GPS keep running into the next test.
		zeitgeberStoppen();
	}

	@Test
	public void karteFolgtDerPositionMitDenKachelnDerKarte() {
		starteApp();
		MapCanvasMapView v = m().mapView;
		fix(9.41, 47.33);
		// After the first fix the map centres on it exactly, within 1e-9 degrees, and the
		// MyPosition pin moves there too.
		assertEquals(9.41, v.CanvasLatLongMitteWunsch.X, 1e-9);
		assertEquals(47.33, v.CanvasLatLongMitteWunsch.Y, 1e-9);
		assertEquals(47.33, m().Pois.get("MyPosition").Y, 1e-9);
		// the stand-in's tile colour (Maps/ tiles, 0xF4F1DC) in the map's RGB565 bitmap
		warteBis("tiles drawn", 20000, () -> !v.NewMapCenterRequested && v.mapCanvasBitmap.getPixel(v.ViewRadius, v.ViewRadius) == Color.rgb(0xF7, 0xF3, 0xDE));

		// Bearing 90 with a new latitude checks both that following continues and that the map
		// turns.
		fix(karte, 9.41, 47.3305, 10, 0, 90);
		assertEquals(47.3305, v.CanvasLatLongMitteWunsch.Y, 1e-9);
		// The map turns to 90 because the bearing passed to the fix above is 90.
		assertEquals("map turned to the bearing", 90, v.CanvasLatLongMitteWunsch.Z);
	}

	@Test
	public void meldungWennGpsAusgeschaltet() {
		// With the GPS provider switched off before start, the map's alert is expected rather than
		// a fix.
		shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		starteApp();
		warteBis("GPS-off alert", 10000, () -> text(R.string.sz_GPS_Empfaenger_ausgeschaltet_).equals(letzteMeldung()));
	}

	@Test
	public void taeglicheAnmeldungNachDemErstenFix() {
		starteApp();
		warteBis("welcome dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
		TextView willkommen = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.BitteWartenTitel);
		assertEquals(text(R.string.sz_Herzlich_willkommen_), willkommen.getText().toString());
		laufen(1500);
		// The check-in waits for a position: an empty LastServerLogin shows that none has happened
		// yet.
		assertEquals("no check-in before a fix", "", prefs().getString("LastServerLogin", ""));

		fix(9.3767, 47.4245);	// St. Gallen: the stand-in picks its nearest partner SG02
		// The check-in is complete once LastServerLogin holds today's date in yyyy-MM-dd form,
		// which makes it a once-a-day record.
		warteBis("check-in", 20000, () -> prefs().getString("LastServerLogin", "").equals(Constants.zeitJetzt("yyyy-MM-dd")));
		assertEquals("SG02", prefs().getString("Partner", ""));
		assertEquals("http://ms5.tourdata-server.example/osm/", prefs().getString("OpenstreetmapTileServer", ""));
		assertEquals("http://ms5.tourdata-server.example/otm/", prefs().getString("OpentopomapTileServer", ""));
		File dateien = karte.getFilesDir();
		// Both logos are fetched after the check-in, so the wait polls for the two files rather
		// than asserting at once.
		warteBis("ad and partner logos", 20000, () -> new File(dateien, "AdSenseKampagneLogo_502.png").exists() && new File(dateien, "werbelogo_SG02.png").exists());
		klick(R.id.id_7021);
		menu = geoeffnet(karte, SuchenMenu.class);
		assertTrue(zeilen(menu, R.id.TextTitel).contains("St.Gallen-Bodensee Tourismus"));
	}

	@Test
	public void mitteilungDesServersBeimEinchecken() throws Exception {
		// a second stand-in, its settings.txt holding a MITTEILUNG
		Path daten = Files.createTempDirectory("daten");
		try (Stream<Path> dateien = Files.list(Path.of("stubs/server/data"))) {
			for (Path d : (Iterable<Path>) dateien::iterator) Files.copy(d, daten.resolve(d.getFileName()));
		}
		// The appended tab-separated MITTEILUNG line is what should reach the app as an
		// information alert.
		Files.writeString(daten.resolve("settings.txt"), "MITTEILUNG\tWartungsarbeiten am Sonntag\n", StandardOpenOption.APPEND);
		// Runs a second JVM, using the same java executable as this one, which launches the server
		// source file directly with port 18081, the copied data directory and a store directory
		// inside it.
		Process server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/server/TourDataServer.java", "18081",
				daten.toString(), daten.resolve("store").toString()).redirectErrorStream(true).start();
		String port = System.getProperty("http.proxyPort");
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Blocks until the server prints its ready line, or until its output ends, so that the
			// app does not check in before the port is listening.
			for (String zeile = ""; zeile != null && !zeile.contains("(stand-in) on"); zeile = log.readLine()) {}
			// Pointing http.proxyPort at 18081 sends the app's HTTP traffic to this second server;
			// the finally block restores the old port and kills the process even when an assertion
			// fails.
			System.setProperty("http.proxyPort", "18081");
			starteApp();
			fix(9.3767, 47.4245);
			warteBis("the server's message", 20000, () -> "Wartungsarbeiten am Sonntag".equals(letzteMeldung()));
			assertEquals(text(R.string.sz_Information_), letzterTitel());
		} finally {
			System.setProperty("http.proxyPort", port);
			server.destroy();
		}
	}

	@Test
	public void zoomenPinchSchiebenUndZurueckZurPosition() {
		starteApp();
		MapCanvasMapView v = m().mapView;
		klick(R.id.id_7002);
		// One press of id_7002 gives zoom level 13.
		assertEquals(13, v.KartenZoomLevel);
		klick(R.id.id_7000);
		klick(R.id.id_7000);
		klick(R.id.id_7000);
		// Three presses of id_7000 from 13 would reach 10, but the level stops at 11, the lowest,
		// and the message bar says so.
		assertEquals(11, v.KartenZoomLevel);
		assertEquals(text(R.string.sz_Tiefste_Zoomstufe_erreciht_), ((TextView) karte.findViewById(R.id.id_7011)).getText().toString());

		beruehren(MotionEvent.ACTION_DOWN, 100, 200);
		// Pointer index 1 goes down, encoded in the action's index bits, while pointer 0 is still
		// held.
		beruehren(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
		// The gap between the two fingers grows from 100 px to 500 px, a fivefold spread.
		beruehren(MotionEvent.ACTION_MOVE, 0, 200, 500, 200);
		beruehren(MotionEvent.ACTION_UP, 0, 200, 500, 200);
		// The spread moves the zoom up one level, from 11 to 12.
		assertEquals("pinched to the next map", 12, v.KartenZoomLevel);

		double x = v.CanvasLatLongMitteWunsch.X;
		beruehren(MotionEvent.ACTION_DOWN, 100, 200);
		beruehren(MotionEvent.ACTION_MOVE, 200, 200);
		beruehren(MotionEvent.ACTION_UP, 200, 200);
		// A finger moving 100 px to the right shifts the centre west, so X falls; the locate and
		// related buttons then appear.
		assertTrue("dragged to the west", v.CanvasLatLongMitteWunsch.X < x);
		assertEquals(View.VISIBLE, karte.findViewById(R.id.id_7004).getVisibility());
		assertEquals(View.VISIBLE, karte.findViewById(R.id.id_7006).getVisibility());

		// No fix has been given yet, so BACK, like the locate button, has no position to return to
		// and shows an alert.
		karte.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));	// BACK jumps back as the locate button does
		assertEquals(text(R.string.sz_Letzte_GPS_Position_nicht_gefunden_), letzterTitel());
		ok();
		fix(9.41, 47.33);
		// While the map has been moved by hand, a new fix must not recentre it.
		assertTrue("does not follow while moved by hand", v.CanvasLatLongMitteWunsch.X < x);
		klick(R.id.id_7004);
		assertEquals(9.41, v.CanvasLatLongMitteWunsch.X, 1e-9);
		assertFalse(m().CanvasManuellSchieben);
		assertEquals(View.INVISIBLE, karte.findViewById(R.id.id_7004).getVisibility());
	}

	@Test
	public void sperrenUndEntsperren() {
		// Pretending today's check-in is done keeps the welcome dialog away, so only the lock
		// controls the wake lock.
		g().LastServerLogin = Constants.zeitJetzt("yyyy-MM-dd");	// checked in today: no welcome dialog keeping the screen on
		starteApp();
		klick(R.id.id_7003);
		assertTrue(m().DisplayLocked);
		// Locking the display holds a wake lock, and later the buttons fade out.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		warteBis("buttons faded out", 10000, () -> karte.findViewById(R.id.id_7021).getVisibility() == View.INVISIBLE && karte.findViewById(R.id.id_7002).getVisibility() == View.INVISIBLE);

		double x = m().mapView.CanvasLatLongMitteWunsch.X;
		beruehren(MotionEvent.ACTION_DOWN, 100, 200);
		beruehren(MotionEvent.ACTION_MOVE, 200, 200);
		beruehren(MotionEvent.ACTION_UP, 200, 200);
		// A delta of 0 demands exactly the same centre: drags are ignored while the map is locked.
		assertEquals("locked map does not move", x, m().mapView.CanvasLatLongMitteWunsch.X, 0);
		assertEquals(View.VISIBLE, karte.findViewById(R.id.id_7005).getVisibility());

		klick(R.id.id_7005);
		assertFalse(m().DisplayLocked);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(View.VISIBLE, karte.findViewById(R.id.id_7021).getVisibility());
		assertEquals(View.INVISIBLE, karte.findViewById(R.id.id_7005).getVisibility());
	}

	@Test
	public void mitBackBeenden() {
		starteApp();
		// Cleared so that the value checked later can only come from this test's exit.
		System.clearProperty("app.exit");
		karte.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(R.string.sz_Mochten_Sie_GPS_Tracks_beenden_), letzteMeldung());
		knopf(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(karte.isFinishing());

		karte.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		knopf(AlertDialog.BUTTON_POSITIVE);
		assertTrue(karte.isFinishing());
		// The positive button quits through System.exit(0), which the Beenden interceptor turns
		// into the property "0".
		assertEquals("0", System.getProperty("app.exit"));
		// The current zoom level is stored on quitting, so the next start can restore it.
		assertEquals(m().mapView.KartenZoomLevel, prefs().getInt("LastZoomLevel", 0));
	}

	@Test
	public void datenfelderWaehlenUndIhreAnzahl() {
		starteApp();
		klick(R.id.id_7021);
		menu = geoeffnet(karte, SuchenMenu.class);
		zeileKlicken(menu, text(R.string.sz_Einstellungen_));
		KonfigMenu konfig = geoeffnet(menu, KonfigMenu.class);
		zeileKlicken(konfig, text(R.string.sz_Einstellungen_));
		KonfigEinstellungen einstellungen = geoeffnet(konfig, KonfigEinstellungen.class);
		((Spinner) einstellungen.findViewById(R.id.sp_AnzahlDatenfelder)).setSelection(2);
		einstellungen.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(einstellungen, konfig);
		konfig.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(konfig, menu);
		menu.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(menu, karte);

		// with two fields the right half of the bar is field 2
		View leiste = karte.findViewById(R.id.id_7008);
		// At three quarters of the bar's width, with two fields, the touch falls in field 2.
		leiste.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, leiste.getWidth() * 0.75f, 10, 0));
		DatenfeldEdit edit = geoeffnet(karte, DatenfeldEdit.class);
		assertEquals(String.format(text(R.string.sz_Inhalt_Datenfeld_Pd_), 2), ((TextView) edit.findViewById(R.id.TopBarTitel)).getText().toString());
		// The list offers 24 possible contents for a field.
		assertEquals(24, edit.getListAdapter().getCount());
		zeileKlicken(edit, text(R.string.sz_Trip_Aufstieg_));
		assertTrue(edit.isFinishing());
		zurueck(edit, karte);
		// Choosing the trip-ascent entry stores code 21 under Datenfeld2, and the map's field 2
		// takes its title.
		assertEquals(21, prefs().getInt("Datenfeld2", 0));
		assertEquals(text(R.string.sz_Trip_Aufstieg_), m().datenfelder.getTitelText(2));

		klick(R.id.id_7003);
		leiste.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull("locked: no field to choose", shadowOf(karte).peekNextStartedActivityForResult());
	}

	@Test
	public void aufzeichnenStoppenWeiterfuehrenMitNotiz() {
		starteApp();
		aufzeichnungStarten();
		// Status 1 is what the map holds while a recording runs.
		assertEquals(1, m().AufzeichnungsStatus);
		assertEquals(text(R.string.sz_Aufzeichnung_aktiv), notiz());
		assertTrue(prefs().getBoolean("AufzeichnungAktiv", false));
		fix(9.41, 47.33);
		fix(9.41, 47.33 + 50 * M);
		assertEquals(2, m().ActiveLog.size());
		// The two fixes lie 50 m apart, and the trip distance counts in kilometres: 50 m gives
		// 0.05.
		assertEquals(0.05, m().dataTripStrecke, 0.001);

		SuchenMenuPhoneTouren touren = meineTouren();
		zeileKlicken(touren, text(R.string.sz_Stoppen_));
		ok();
		assertNull(notiz());
		assertFalse(prefs().getBoolean("AufzeichnungAktiv", true));
		assertEquals(List.of(text(R.string.sz_Weiterfuehren_), text(R.string.sz_Speichern_), text(R.string.sz_Loeschen_)), zeilen(touren, R.id.TextTitel).subList(0, 3));
		// A fix 100 m further on while stopped leaves the 0.05 unchanged.
		fix(9.41, 47.33 + 150 * M);	// not recorded while stopped
		assertEquals(0.05, m().dataTripStrecke, 0.001);

		zeileKlicken(touren, text(R.string.sz_Weiterfuehren_));
		ok();
		zurueck(touren, menu);
		zurueck(menu, karte);
		assertEquals(text(R.string.sz_Aufzeichnung_aktiv), notiz());
		fix(9.41, 47.33 + 170 * M);
		// The expected 0.07 is 0.05 plus the 20 m from the 150 m fix to this one at 170 m; the
		// segment text marks the resumed part as a new segment.
		assertEquals("0-2;3-", m().ActiveLogSegmente);
		assertEquals(0.07, m().dataTripStrecke, 0.001);

		// Pausing the activity must leave GPS and the wake lock running, so the 200 m fix below is
		// still counted.
		new Instrumentation().callActivityOnPause(karte);	// in the background: GPS stays on, the CPU awake
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		fix(9.41, 47.33 + 200 * M);
		// The step from 170 m to 200 m adds 0.03 to 0.07, giving 0.1.
		assertEquals(0.1, m().dataTripStrecke, 0.001);
	}

	@Test
	public void autosicherungUndWeiterAufzeichnenNachNeustart() {
		starteApp();
		aufzeichnungStarten();
		// Three fixes 20 m apart give the three track points that the autosave must write.
		for (int i = 0; i < 3; i++) fix(9.41, 47.33 + i * 20 * M);
		assertEquals(3, autosicherung().TourTrack.size());

		// Stopping the timers and re-running the application's onCreate simulates a process
		// restart, while the files written so far stay on disk.
		zeitgeberStoppen();	// the app's process ends while recording ...
		CyvaTra.getInstance().onCreate();	// ... and starts again
		starteApp();
		// After the restart, the three points and status 1 come back from what was saved.
		assertEquals(3, m().ActiveLog.size());
		assertEquals(1, m().AufzeichnungsStatus);
		TextView meldung = (TextView) karte.findViewById(R.id.id_7011);
		warteBis("power warning", 5000, () -> text(R.string.sz_Aufzeichnung___STROM_).equals(meldung.getText().toString()));
		fix(9.41, 47.33 + 60 * M);
		// The fix after the restart is added to the restored three points, giving four.
		assertEquals("no point lost over the restart", 4, autosicherung().TourTrack.size());
	}

	@Test
	public void aufzeichnungAlsTourSpeichern() {
		starteApp();
		aufzeichnungStarten();
		for (int i = 0; i < 3; i++) fix(9.41, 47.33 + i * 100 * M);
		SuchenMenuPhoneTouren touren = meineTouren();
		zeileKlicken(touren, text(R.string.sz_Speichern_));
		EigeneTourSpeichernHandy s = geoeffnet(touren, EigeneTourSpeichernHandy.class);
		((EditText) s.findViewById(R.id.Tourennamen)).setText("Säntis/Runde");
		((EditText) s.findViewById(R.id.Beschrieb)).setText("Über den Grat");
		((Spinner) s.findViewById(R.id.Kategorie)).setSelection(2);
		((EditText) s.findViewById(R.id.NeuerOrdnerName)).setText("Alpstein");
		speichern(s);
		ok();
		assertTrue(s.isFinishing());
		zurueck(s, touren);

		// The slash in "Säntis/Runde" is gone from the stored name.
		TourDetailRecord2 tour = TourDetailRecord2.loadTourFromHandy("SäntisRunde");
		assertEquals("Über den Grat", tour.Beschrieb);
		// Spinner position 2 is expected to be stored as category code "4"; the same code is kept
		// as the last category used.
		assertEquals("4", tour.ArtNr);
		assertEquals("Alpstein", tour.Ordner);
		assertEquals(3, tour.TourTrack.size());
		// Three fixes 100 m apart span 200 m, that is 0.2 km.
		assertEquals(0.2, tour.PrLang, 0.001);
		assertEquals("4", prefs().getString("LetzteTourenKategorie", ""));
		assertEquals("Alpstein", prefs().getString("LetzterTourenOrdner", ""));
		assertTrue("folder listed", zeilen(touren, R.id.TextTitel).contains("Alpstein"));
	}

	@Test
	public void tourSpeichernPrueftLeereAufzeichnungUndLeerenNamen() {
		starteApp();
		// An empty TrackId with no recording running means there is nothing to save, so the screen
		// alerts and closes.
		Intent speichern = new Intent(karte, EigeneTourSpeichernHandy.class).putExtra("BackButtonTitle", R.string.sz_Touren_im_iPhone_).putExtra("TrackId", "");
		EigeneTourSpeichernHandy s = oeffne(EigeneTourSpeichernHandy.class, speichern);
		assertEquals(text(R.string.sz_Nichts_zu_speichern_), letzterTitel());
		ok();
		assertTrue(s.isFinishing());

		m().aufzeichnungStarten();
		fix(9.41, 47.33);
		s = oeffne(EigeneTourSpeichernHandy.class, speichern);
		((EditText) s.findViewById(R.id.Tourennamen)).setText(" ");
		speichern(s);
		String name = m().LetzterTourenName;
		// A name of only blank text is replaced by a generated name that starts with "Tour_" and
		// today's date.
		assertTrue(name, name.startsWith("Tour_" + Constants.zeitJetzt("yyyy-MM-dd")));
		assertEquals(1, TourDetailRecord2.loadTourFromHandy(name).TourTrack.size());
	}

	@Test
	public void aufzeichnungLoeschenErstNachJa() {
		starteApp();
		aufzeichnungStarten();
		fix(9.41, 47.33);
		fix(9.41, 47.33 + 50 * M);
		SuchenMenuPhoneTouren touren = meineTouren();
		zeileKlicken(touren, text(R.string.sz_Loeschen_));
		assertEquals(text(R.string.sz_Moechten_Sie_die_Aufzeichnung_wirklich_loeschen_), letzteMeldung());
		knopf(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Nein keeps it", 0.05, m().dataTripStrecke, 0.001);

		// Ja while recording: the recording goes on in a new segment, and its trip clock with it
		zeileKlicken(touren, text(R.string.sz_Loeschen_));
		knopf(AlertDialog.BUTTON_POSITIVE);
		// Deleting while recording keeps status 1 but resets the distance to 0 and restarts the
		// trip clock.
		assertEquals(1, m().bestimmeActiveLogAufzeichnungsStatus());
		assertEquals(0, m().dataTripStrecke, 0);
		assertTrue("trip clock runs", m().dataTripStart > 0);

		zeileKlicken(touren, text(R.string.sz_Stoppen_));
		ok();
		zeileKlicken(touren, text(R.string.sz_Loeschen_));
		knopf(AlertDialog.BUTTON_POSITIVE);
		// Deleting after a stop clears all segments, so the menu offers Starten again and no
		// longer offers Loeschen.
		assertEquals("", m().ActiveLogSegmente);
		assertEquals(0, m().dataTripStrecke, 0);
		assertEquals(text(R.string.sz_Starten_), zeilen(touren, R.id.TextTitel).get(0));
		assertFalse(zeilen(touren, R.id.TextTitel).contains(text(R.string.sz_Loeschen_)));
	}

	@Test
	public void eigeneTourenAusDenEinstellungen() {
		starteApp();
		klick(R.id.id_7021);
		menu = geoeffnet(karte, SuchenMenu.class);
		zeileKlicken(menu, text(R.string.sz_Einstellungen_));
		KonfigMenu konfig = geoeffnet(menu, KonfigMenu.class);
		zeileKlicken(konfig, text(R.string.sz_Eigene_Touren_));
		KonfigEigeneTouren eigene = geoeffnet(konfig, KonfigEigeneTouren.class);
		zeileKlicken(eigene, text(R.string.sz_Starten_));
		ok();
		assertTrue(eigene.isFinishing());
		zurueck(eigene, konfig);
		assertEquals(text(R.string.sz_Aufzeichnung_aktiv), notiz());
		fix(9.41, 47.33);
		fix(9.41, 47.33 + 50 * M);

		zeileKlicken(konfig, text(R.string.sz_Eigene_Touren_));
		eigene = geoeffnet(konfig, KonfigEigeneTouren.class);
		zeileKlicken(eigene, text(R.string.sz_Stoppen_));
		ok();
		assertNull(notiz());
		// The settings route offers the same continue, save and delete rows after a stop, but with
		// its own save label.
		assertEquals(List.of(text(R.string.sz_Weiterfuehren_), text(R.string.sz_Speichern_iPhone_), text(R.string.sz_Loeschen_)), zeilen(eigene, R.id.TextTitel).subList(0, 3));
		zeileKlicken(eigene, text(R.string.sz_Speichern_iPhone_));
		EigeneTourSpeichernHandy s = geoeffnet(eigene, EigeneTourSpeichernHandy.class);
		((EditText) s.findViewById(R.id.Tourennamen)).setText("Abendrunde");
		speichern(s);
		ok();
		zurueck(s, eigene);
		assertEquals(2, TourDetailRecord2.loadTourFromHandy("Abendrunde").TourTrack.size());

		zeileKlicken(eigene, text(R.string.sz_Loeschen_));
		knopf(AlertDialog.BUTTON_POSITIVE);
		assertTrue(eigene.isFinishing());
		// Deleting from the settings route closes the screen and leaves no segments behind.
		assertEquals("", m().ActiveLogSegmente);
	}
}
