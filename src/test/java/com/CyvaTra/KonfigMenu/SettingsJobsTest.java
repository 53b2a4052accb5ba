/*
 * Drives each settings screen from the map through the main menu and the settings menu, changes
 * its controls and leaves it by its back button. The tests then check preferences, GlobalRef
 * fields and what the map shows. einstellung sets haupt and menu, which the tests use to step
 * back. fix moves the main looper's clock on by one second before each GPS fix. After each test,
 * aufzeichnungStoppen ends any running recording.
 */
package com.CyvaTra.KonfigMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import Helpers.Constants;

import Records.AdSenseRecord;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.CyvaTra;
import com.CyvaTra.KonfigTouren.KonfigEigeneTouren;
import com.CyvaTra.MapCanvas.MapCanvasDatenfelder;
import com.CyvaTra.MapCanvas.MapCanvasMapView;
import com.CyvaTra.R;
import com.CyvaTra.TestCyvaTra;
import com.CyvaTra.SuchenMenu.SuchenMenu;
import com.CyvaTra.TourBeschrieb.ViewForUrl;
import com.CyvaTra.TourBeschrieb.ViewForUrlImage;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class SettingsJobsTest extends AppTestBase {
	/**
	 * Set by einstellung; the main menu, kept so a test can check that it stays open.
	 */
	private SuchenMenu haupt;
	private KonfigMenu menu;

	/** From the start: map menu button, main menu row "Einstellungen", then the settings menu row titel. */
	private <T extends Activity> T einstellung(int titel, Class<T> klasse) {
		// The app is started only if it is not running yet, so a test may call starteApp and fix
		// first.
		if (karte == null) starteApp();
		karte.findViewById(R.id.id_7021).performClick();
		haupt = geoeffnet(karte, SuchenMenu.class);
		zeileKlicken(haupt, text(R.string.sz_Einstellungen_));
		menu = geoeffnet(haupt, KonfigMenu.class);
		zeileKlicken(menu, text(titel));
		T screen = geoeffnet(menu, klasse);
		// Gives the screen's spinners and fields time to fill before the test reads them.
		laufen(200);
		return screen;
	}

	/** A running recording keeps the map's threads alive after the test: stop it, as the user would. */
	@After
	public void aufzeichnungStoppen() {
		// karte is still null when no test step started the app.
		if (karte != null) CyvaTra.getInstance().globalRef.mapCanvas.aufzeichnungStoppen();
	}

	private SharedPreferences prefs() {
		// The same file that MapsJobsTest reads with mode 0.
		return karte.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
	}

	private void fix(double lon, double lat, double hoehe) {
		// Moving the clock on a second gives each fix a later time than the last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		gpsFix(karte, lon, lat, 5, hoehe, 0, SystemClock.elapsedRealtimeNanos());
		laufen(300);
	}

	@Test
	public void allgemeineEinstellungenGespeichertUndAufDerKarteInKraft() {
		KonfigAllgemein k = einstellung(R.string.sz_Allgemeine_Einstellungen_, KonfigAllgemein.class);
		((Spinner) k.findViewById(R.id.sp_InhaltsSprache)).setSelection(1);
		((Spinner) k.findViewById(R.id.sp_KoordinatenSystem)).setSelection(3);
		((Spinner) k.findViewById(R.id.sp_GroesseKartenCache)).setSelection(2);
		((Spinner) k.findViewById(R.id.sp_AnzahlDownloadVersuche)).setSelection(2);
		((Spinner) k.findViewById(R.id.sp_SpeicherortKarten)).setSelection(1);
		laufen(100);
		// After storage position 1 is chosen, the manual path field shows the app's first external
		// files directory.
		File speicher = k.getExternalFilesDirs(null)[0];
		assertEquals(speicher.getPath(), ((EditText) k.findViewById(R.id.sp_SpeicherortKartenManuell)).getText().toString());
		((EditText) k.findViewById(R.id.sp_EditorialToursOrdnername)).setText("Wanderungen");
		((EditText) k.findViewById(R.id.sp_Geoid)).setText("50");
		k.findViewById(R.id.TopBarBackButton).performClick();
		laufen(100);
		// Changing the storage place brings up this message on leaving.
		assertEquals(text(R.string.sz_Ab_sofort_wird_Ihr_neu_gewahlter_Karten_Speicher_und_Zugriffsort_verwendet_), letzteMeldung());
		ok();
		zurueck(k, menu);

		SharedPreferences p = prefs();
		// Spinner positions map to stored values: language 1 is "e", coordinate system 3 is 3,
		// cache size 2 is 400 tiles, download tries 2 is 3.
		assertEquals("e", p.getString("Sprache", ""));
		assertEquals(3, p.getInt("KoordinatenSystem", 0));
		assertEquals(400, p.getInt("KachelnAvailable", 0));
		assertEquals(3, p.getInt("AnzahlDownloadVersuche", 0));
		// The chosen folder gets "/GPS-Tracks/Maps" appended, and a .nomedia file is created
		// there.
		assertEquals(speicher.getPath() + "/GPS-Tracks/Maps", p.getString("SdMapsDir", ""));
		assertTrue(new File(speicher, "GPS-Tracks/Maps/.nomedia").exists());
		assertEquals("Wanderungen", p.getString("EditorialToursOrdnername", ""));
		assertEquals(50, p.getInt("Geoid", 0));
		assertEquals(new File(speicher, "GPS-Tracks/Maps"), CyvaTra.getInstance().globalRef.SdMapsDir);

		// on the map: height with the geoid added, position in Swiss grid
		fix(9.654235, 47.426807, 700);
		String[] werte = ((MapCanvasDatenfelder) karte.findViewById(R.id.id_7008)).ValueAktuell;
		// Field 2 shows the 700 m fix plus the geoid of 50.
		assertEquals("750", werte[2]);
		// The Swiss grid value in field 6 appears later than the height, so the test waits for it.
		warteBis("Swiss grid in the data fields", 5000, () -> "767148".equals(werte[6]));
	}

	@Test
	public void allgemeinePruefungenPfadOrdnernameUndCacheMeldung() {
		KonfigAllgemein k = einstellung(R.string.sz_Allgemeine_Einstellungen_, KonfigAllgemein.class);
		EditText pfad = (EditText) k.findViewById(R.id.sp_SpeicherortKartenManuell);
		EditText ordner = (EditText) k.findViewById(R.id.sp_EditorialToursOrdnername);
		pfad.setText("");
		// An empty path turns the field's background red at once.
		assertEquals(Color.RED, ((ColorDrawable) pfad.getBackground()).getColor());
		pfad.setText("/gibt/es/nicht");
		ordner.setText(" A ");
		assertEquals(Color.RED, ((ColorDrawable) pfad.getBackground()).getColor());
		// A name of " A " is marked invalid, just like a path that does not exist.
		assertEquals(Color.RED, ((ColorDrawable) ordner.getBackground()).getColor());
		((Spinner) k.findViewById(R.id.sp_GroesseKartenCache)).setSelection(0);
		k.findViewById(R.id.TopBarBackButton).performClick();
		laufen(100);
		// With cache size position 0, the message says the new size only applies later.
		assertEquals(text(R.string.sz_Die_Grosse_des_Karten_Cache_wird_erst_nach_dem_nachsten), letzteMeldung());
		ok();
		assertTrue(k.isFinishing());
		// The invalid entries are not saved; the folder name keeps its default and the cache
		// becomes 100 tiles.
		assertFalse(prefs().contains("SdMapsDir") || prefs().contains("EditorialToursOrdnername"));
		assertEquals(text(R.string.sz_Redaktionelle_Touren), CyvaTra.getInstance().globalRef.EditorialToursOrdnername);
		assertEquals(100, prefs().getInt("KachelnAvailable", 0));
	}

	@Test
	public void karteneinstellungenGespeichertUndAufDerKarteInKraft() {
		KonfigEinstellungen k = einstellung(R.string.sz_Einstellungen_, KonfigEinstellungen.class);
		fix(9.654235, 47.426807, 700);
		((CheckBox) k.findViewById(R.id.cb_KompassNutzen)).setChecked(true);
		((CheckBox) k.findViewById(R.id.cb_ZoomInStufen)).setChecked(true);
		((CheckBox) k.findViewById(R.id.cb_ZentrumAnzeigen)).setChecked(false);
		((CheckBox) k.findViewById(R.id.cb_MassstabAnzeigen)).setChecked(false);
		((Spinner) k.findViewById(R.id.sp_AnzahlDatenfelder)).setSelection(0);
		k.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(k, menu);
		SharedPreferences p = prefs();
		assertTrue(p.getBoolean("MagnetischerKompass", false) && p.getBoolean("ZoomInStufen", false));
		assertFalse(p.getBoolean("MapZentrumAnzeigen", true));
		assertEquals(0, p.getInt("DatenFelderAnzahl", 4));

		MapCanvasMapView karteView = CyvaTra.getInstance().globalRef.mapCanvas.mapView;
		// With zero data fields the data field view is hidden.
		assertEquals(View.INVISIBLE, karte.findViewById(R.id.id_7008).getVisibility());
		int stufe = karteView.KartenZoomLevel;
		// With ZoomInStufen on, this click leaves KartenZoomLevel unchanged and scales the picture
		// to 1.25.
		karte.findViewById(R.id.id_7002).performClick();
		assertEquals(stufe, karteView.KartenZoomLevel);
		assertEquals(1.25f, karteView.bildschirmSkalierung, 0.001f);
		View mst = karte.findViewById(R.id.id_7007);
		Bitmap leer = Bitmap.createBitmap(mst.getWidth(), mst.getHeight(), Bitmap.Config.ARGB_8888);
		mst.draw(new Canvas(leer));
		// An empty bitmap of the same size serves as the reference, so any drawn pixel fails the
		// test.
		assertTrue("scale bar drawn though switched off", leer.sameAs(Bitmap.createBitmap(mst.getWidth(), mst.getHeight(), Bitmap.Config.ARGB_8888)));

		// back on the map (resumed): the compass turns the map
		SensorManager sm = (SensorManager) karte.getSystemService(Context.SENSOR_SERVICE);
		Sensor kompass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(kompass);
		// Pausing and resuming registers the map's listeners again, now with the compass sensor
		// added.
		new Instrumentation().callActivityOnPause(karte);
		new Instrumentation().callActivityOnResume(karte);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(kompass, new float[] {90, 0, 0}).build());
		// An orientation of 90 becomes the wished map centre's Z.
		assertEquals(90, karteView.CanvasLatLongMitteWunsch.Z);
	}

	@Test
	public void trackfarbeDickeUndTransparenzAufDerAufzeichnung() {
		KonfigFarben k = einstellung(R.string.sz_Farben_und_Linien_, KonfigFarben.class);
		((Spinner) k.findViewById(R.id.sp_LinienDicke)).setSelection(12);
		((Spinner) k.findViewById(R.id.sp_LinienTransparenz)).setSelection(16);
		((Spinner) k.findViewById(R.id.sp_ColorAufzeichnung)).setSelection(3);
		k.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(k, menu);
		SharedPreferences p = prefs();
		// Spinner positions 12 and 16 store a thickness of 12 and an alpha of 204, which is 80 %
		// of 255.
		assertEquals(12, p.getInt("TrackLinienDicke", 0));
		assertEquals(204, p.getInt("TrackTransparenz", 0));
		assertEquals(3, p.getInt("TrackColorActiveLog", 0));

		// record a track (settings menu, "Eigene Touren", "Starten") and walk: it is drawn red, 80 % opaque, 12 px wide
		zeileKlicken(menu, text(R.string.sz_Eigene_Touren_));
		KonfigEigeneTouren touren = geoeffnet(menu, KonfigEigeneTouren.class);
		zeileKlicken(touren, text(R.string.sz_Starten_));
		ok();
		// Four fixes, each 0.01 degrees further west, give a line long enough to count.
		for (int i = 0; i < 4; i++) fix(9.654235 - i * 0.01, 47.426807, 700);
		View bild = karte.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(bild.getWidth(), bild.getHeight(), Bitmap.Config.ARGB_8888);
		bild.draw(new Canvas(b));
		int rot = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++) {
				int c = b.getPixel(x, y);
				// Strong red, with green and blue kept low, counts as track colour over the map.
				if (Color.red(c) > 245 && Color.green(c) > 30 && Color.green(c) < 60 && Color.blue(c) < 60) rot++;
			}
		assertTrue("pixels of the red track, 80 % over the map: " + rot, rot > 900);
	}

	@Test
	public void ueberZeigtVersionNeuesteVersionGeraetUndSpeicher() {
		starteApp();
		fix(9.654235, 47.426807, 700);
		// The check-in answer sets the newest release; the version line depends on it.
		warteBis("daily check-in with the stand-in", 20000, () -> "1.00".equals(CyvaTra.getInstance().globalRef.AktuellsterRelease));
		KonfigUber k = einstellung(R.string.sz_Ueber_Version__, KonfigUber.class);
		String info = ((TextView) k.findViewById(R.id.InfoUber)).getText().toString();
		assertTrue(info, info.startsWith("Version 1.00 (aktuellste Version 1.00)"));
		// The device id carries the prefix "gA-", both in the info text and in Href2.
		assertTrue(info, info.contains("Geräte-ID: gA-" + TestCyvaTra.GERAETE_ID + "\n"));
		assertTrue(CyvaTra.getInstance().globalRef.Href2.contains("Imei=gA-" + TestCyvaTra.GERAETE_ID + "&"));
		// The memory line is filled in, and the text still holding "zzzz" would show a placeholder
		// left unreplaced.
		assertTrue(info, info.contains(" MB (max ") && !info.contains("zzzz"));
		assertEquals(View.GONE, k.findViewById(R.id.AllReset).getVisibility());
		assertEquals(text(R.string.sz_Konfiguration), ((TextView) k.findViewById(R.id.TopBarBackButton)).getText().toString());
		k.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(k, menu);
		// Coming back from the info screen leaves the settings menu open.
		assertFalse(menu.isFinishing());
		// the settings menu goes back to the main menu without a result: the main menu stays
		menu.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(menu, haupt);
		assertFalse(haupt.isFinishing());
	}

	@Test
	public void werbepartnerDesStandInsOeffnenIhreSeite() {
		starteApp();
		fix(9.654235, 47.426807, 700);
		warteBis("campaign logos loaded", 20000, () -> {
			// Waits until campaign "502" has its logo loaded, so the partner list has a row for
			// it.
			AdSenseRecord r = CyvaTra.getInstance().globalRef.adSense.Kampagnen.get("502");
			return r != null && r.imageGeladen == 1;
		});
		Werbepartner w = einstellung(R.string.sz_Werbepartner_, Werbepartner.class);
		zeileKlicken(w, text(R.string.sz_Werbepartner_werden_));
		laufen(100);
		// This row only shows a thank-you message.
		assertEquals(text(R.string.sz_Vielen_Dank_fuer_Ihr_Interesse_an_unseren_Produkte), letzteMeldung());
		zeileKlicken(w, "Appenzeller Käse");
		ViewForUrl seite = geoeffnet(w, ViewForUrl.class);
		assertEquals("Appenzeller Käse", ((TextView) seite.findViewById(R.id.TopBarTitel)).getText().toString());
		assertEquals(text(R.string.sz_Werbepartner_), ((TextView) seite.findViewById(R.id.TopBarBackButton)).getText().toString());
		// The page loaded is the campaign's own page, keyed by its id 502.
		assertEquals("http://www.tourdata-server.example/Werbung/502.html", shadowOf((WebView) seite.findViewById(R.id.webview)).getLastLoadedUrl());
		seite.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(seite, w);
		assertFalse(w.isFinishing());
	}

	@Test
	public void loginMitPruefungenAblehnungUndKonto() {
		starteApp();
		fix(9.654235, 47.426807, 700);
		warteBis("daily check-in", 20000, () -> "1.00".equals(CyvaTra.getInstance().globalRef.AktuellsterRelease));
		// Cleared so the wait after the login proves a new check-in.
		CyvaTra.getInstance().globalRef.AktuellsterRelease = "";
		KonfigLoginCyvaTra k = einstellung(R.string.sz_Login_GPS_Trackscom_, KonfigLoginCyvaTra.class);
		EditText name = (EditText) k.findViewById(R.id.Benutzername);
		EditText passwort = (EditText) k.findViewById(R.id.Passwort);
		k.findViewById(R.id.BenutzernameSpeichern).performClick();
		// An empty name is refused at once, with no request sent.
		assertEquals(text(R.string.sz_GPS_Trackscom_Benutzer_Name_notwendig_), letzteMeldung());
		name.setText(" wanderer ");
		passwort.setText("falsch");
		k.findViewById(R.id.BenutzernameSpeichern).performClick();
		String abgelehnt = text(R.string.sz_Der_Benutzer_mit_dem_angegebenen_Passwort_konnte_n);
		warteBis("refusal", 20000, () -> abgelehnt.equals(letzteMeldung()));
		// A refused login stores no customer id.
		assertEquals("", prefs().getString("KuId", ""));
		ok();

		passwort.setText("Alpstein2024");
		k.findViewById(R.id.BenutzernameSpeichern).performClick();
		warteBis("login", 20000, k::isFinishing);
		SharedPreferences p = prefs();
		assertEquals("1047", p.getString("KuId", ""));
		// The name is stored trimmed.
		assertEquals("wanderer", p.getString("Benutzername", ""));
		// read back as CyvaTra does at the next start
		assertEquals("Alpstein2024", Constants.Entschluesseln(p.getString("Passwort", ""), 1047));
		assertEquals("1047", CyvaTra.getInstance().globalRef.KuId);
		warteBis("check-in again with the account", 20000, () -> "1.00".equals(CyvaTra.getInstance().globalRef.AktuellsterRelease));
		zurueck(k, menu);
		zeileKlicken(menu, text(R.string.sz_Ueber_Version__));
		KonfigUber ueber = geoeffnet(menu, KonfigUber.class);
		// With the account, the info screen shows the customer id.
		assertTrue(((TextView) ueber.findViewById(R.id.InfoUber)).getText().toString().contains("Kunden-ID: 1047\n"));
	}

	/** ViewForUrlImage as TourBeschrieb's "Höhenprofil" button starts it, for a tour without profile: alert, then closed. */
	@Test
	public void bildFehltMeldungUndSchliesst() {
		starteApp();
		Intent i = new Intent(karte, ViewForUrlImage.class);
		// The same extras TourBeschrieb passes: back button label, title and image URL.
		i.putExtra("BackButtonTitle", "Wanderungen");
		i.putExtra("Titel", "Buechberg-Rundweg Thal");
		i.putExtra("Url", CyvaTra.getInstance().globalRef.Server + "Profile/RT1002Profile.png");
		ViewForUrlImage bild = oeffne(ViewForUrlImage.class, i);
		// The missing image only shows up after the load fails, so the test waits for the alert.
		warteBis("alert", 20000, () -> text(R.string.sz_Daten_koennen_nicht_geladen_werden_).equals(letzteMeldung()));
		assertFalse(bild.isFinishing());
		ok();
		// The screen closes only after OK, not when the alert appears.
		assertTrue(bild.isFinishing());
	}
}
