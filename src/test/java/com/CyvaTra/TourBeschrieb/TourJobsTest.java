/*
 * Runs complete jobs around tours under Robolectric, each starting on the map and reaching screens
 * through the search menu's rows. The helpers below open the menu, the server tour list, the phone
 * collection and a tour's detail, and each one waits until its screen has content; titel and zeile
 * render adapter rows so the tests can read them back. Checks look at files in the app's files dir
 * (Track_, Poi_, thumbnails, map tiles) and at GlobalRef state. tour and poi write private records
 * directly, so a test can start with data on the phone, and senden posts form bodies to the server
 * API to seed and verify server state.
 */
package com.CyvaTra.TourBeschrieb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Helpers.Constants;
import Records.AlleTourenRecord;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko2;
import com.CyvaTra.R;
import com.CyvaTra.KonfigTouren.EigeneTourSpeichernHandy;
import com.CyvaTra.SuchenMenu.SuchenMenu;
import com.CyvaTra.SuchenMenu.SuchenMenuPhoneTouren;
import com.CyvaTra.SuchenMenu.SuchenMenuTouren;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs around tours, each from the app's start on the server stand-in's data. */
public class TourJobsTest extends AppTestBase {
	/**
	 * Account fields appended to every senden body in the sync test; the password goes through the
	 * app's own Constants routine, so the server treats it as the same account that the
	 * preferences log into.
	 */
	static final String KUPW = "&KuId=2310&KuPW=" + Constants.PwVerschluesselnFuerAspx("2310", "geheim123");

	@Test
	public void touren_um_den_kartenmittelpunkt_mit_bildern_nutzertouren_und_tagesfilter() {
		starteApp();
		SuchenMenu menu = menu();
		SuchenMenuTouren touren = touren(menu);
		// The list keeps the server's order around the map centre, with the more-tours row last.
		assertEquals(List.of("Gäbris-Trail Trogen - Gais", "Rheintaler Veloweg Rheineck - Widnau", "Meldegg-Runde Walzenhausen",
				"Witzweg Heiden - Walzenhausen", "Buechberg-Rundweg Thal", "Sitterweg Appenzell - Gais",
				"Winterwanderweg Oberegg - St. Anton", text(R.string.sz_Weitere_Touren_)), titel(touren));
		// Thumbnails are saved as files named by track id and photo number; only these five tours
		// are expected to have one.
		warteBis("thumbnails", 20000, () -> Arrays.stream(new String[] {"TG1006", "RT1003", "RT1001", "RT1002", "AP1005"})
				.allMatch(id -> new File(karte.getFilesDir(), "TourenFotos_Thumb_" + id + "_1.png").exists()));
		// Extra looper time lets the list redraw with the downloaded bitmaps before the first
		// row's image is compared pixel by pixel with its file.
		laufen(1500);
		assertTrue(((BitmapDrawable) ((ImageView) zeile(touren, 0).findViewById(R.id.ImageView)).getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile(new File(karte.getFilesDir(), "TourenFotos_Thumb_TG1006_1.png").getPath())));

		// The last row opens a second list that holds user tours.
		zeileKlicken(touren, text(R.string.sz_Weitere_Touren_));
		SuchenMenuTouren nutzer = geoeffnet(touren, SuchenMenuTouren.class);
		laufen(500);
		assertEquals(List.of("Hasli-Schlaufe", "Abstecher Landegg"), titel(nutzer));
		nutzer.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(nutzer, touren);
		laufen(1500);

		// Schwierigkeit bis 1: die zwei Touren mit Schwierigkeit 2 verschwinden, der Filter gilt bis Tagesende
		Dialog filter = filter(touren);
		// Dragging the difficulty bar's right handle from the right end to the left end narrows
		// the range to 1 to 1.
		ziehen(filter, R.id.LayoutSchwer, 1f, 0f);
		assertEquals("Schwierigkeit: 1 bis 1", ((TextView) filter.findViewById(R.id.TitelSchwer)).getText().toString());
		filter.findViewById(R.id.FilterSpeichern).performClick();
		laufen(1500);
		List<String> gefiltert = List.of("Rheintaler Veloweg Rheineck - Widnau", "Witzweg Heiden - Walzenhausen", "Buechberg-Rundweg Thal",
				"Sitterweg Appenzell - Gais", "Winterwanderweg Oberegg - St. Anton", text(R.string.sz_Weitere_Touren_));
		assertEquals(gefiltert, titel(touren));
		// While a filter is active, the forward button's text takes this colour.
		assertEquals(0xffffbe00, ((Button) touren.findViewById(R.id.TopBarForwardButton)).getCurrentTextColor());
		touren.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(touren, menu);
		// A fresh list opened from the menu shows the same filtered result, so the filter outlives
		// the activity.
		SuchenMenuTouren wieder = touren(menu);
		laufen(1500);
		assertEquals(gefiltert, titel(wieder));

		// Zeit bis 0: keine Tour bleibt
		filter = filter(wieder);
		// The right handle of the time bar moves to the left end, which leaves no tour inside the
		// range.
		ziehen(filter, R.id.LayoutZeit, 1f, 0f);
		filter.findViewById(R.id.FilterSpeichern).performClick();
		laufen(500);
		assertEquals(text(R.string.sz_Keine_der_Touren_entspricht_deinen_Filterkriterien), letzteMeldung());
		// With no match the list is empty, more-tours row included, and only the alert tells the
		// user.
		assertEquals(List.of(), titel(wieder));
	}

	@Test
	public void touren_suche_ohne_verbindung_und_ohne_treffer_meldet_es_und_schliesst() {
		// die Karte stand zuletzt am Neuenburgersee: keine Tour im Umkreis
		RuntimeEnvironment.getApplication().getSharedPreferences("com.CyvaTra.prefs", 0).edit().putFloat("LastPosiX", 6.93f).putFloat("LastPosiY", 46.99f).commit();
		neustart();
		starteApp();
		ConnectivityManager cm = (ConnectivityManager) karte.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo netz = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connection; the saved NetworkInfo is put back
		// for the second search.
		shadowOf(cm).setActiveNetworkInfo(null);
		SuchenMenu menu = menu();
		zeileKlicken(menu, text(R.string.sz_Touren_));
		SuchenMenuTouren touren = geoeffnet(menu, SuchenMenuTouren.class);
		laufen(200);
		assertEquals(text(R.string.sz_Daten_koennen_nicht_geladen_werden_), letzteMeldung());
		// Confirming the alert closes the tour list.
		ok();
		assertTrue(touren.isFinishing());
		zurueck(touren, menu);

		shadowOf(cm).setActiveNetworkInfo(netz);
		zeileKlicken(menu, text(R.string.sz_Touren_));
		SuchenMenuTouren leer = geoeffnet(menu, SuchenMenuTouren.class);
		// With the network back the list loads but finds nothing, so the app states the region
		// rule and closes on OK.
		warteBis("alert", 20000, () -> text(R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel).equals(letzteMeldung()));
		ok();
		assertTrue(leer.isFinishing());
	}

	@Test
	public void tour_lesen_mit_fotos_beschrieb_vorschaukarte_profil_und_zustandsberichten() {
		starteApp();
		TourBeschrieb tb = tour(touren(menu()), "Witzweg Heiden - Walzenhausen");
		assertEquals("Wanderungen", ((TextView) tb.findViewById(R.id.TopBarTitel)).getText().toString());
		// The summary joins length, climb, descent, duration and grade in this order.
		assertEquals("6.1 km, ↑280 m, ↓360 m, 2½h, T1", ((TextView) tb.findViewById(R.id.Text)).getText().toString());
		// Opening a tour loads it into TourenDetails but writes no Track_ file.
		assertFalse("only viewed, not kept", new File(karte.getFilesDir(), "Track_RT1001").exists());
		TourDetailRecord2 geladen = CyvaTra.getInstance().globalRef.TourenDetails.get("RT1001");
		assertEquals(12, geladen.TourTrack.size());
		// Locale.ROOT keeps a decimal point whatever the device locale is.
		assertEquals("9.533000/47.442000", String.format(java.util.Locale.ROOT, "%.6f/%.6f", geladen.TourTrack.get(0).X, geladen.TourTrack.get(0).Y));

		assertEquals("Fotos (3)", ((TextView) tb.findViewById(R.id.TourBeschriebFotosTxt)).getText().toString());
		tb.findViewById(R.id.TourBeschriebFotos).performClick();
		TourBeschriebFotos fotos = geoeffnet(tb, TourBeschriebFotos.class);
		// The title ends in /3) once all three photos are counted.
		warteBis("3 Fotos", 20000, () -> ((TextView) fotos.findViewById(R.id.TopBarTitel)).getText().toString().endsWith("/3)"));
		assertTrue(((TextView) fotos.findViewById(R.id.FotoLegende)).getText().toString().startsWith("Witzweg Heiden - Walzenhausen ("));

		tb.findViewById(R.id.TourBeschriebText).performClick();
		assertTrue(textIn(geoeffnet(tb, TourBeschriebTxt.class)).startsWith("Der Witzweg führt von Heiden"));
		tb.findViewById(R.id.TourBeschriebZustandsberichte).performClick();
		assertTrue(textIn(geoeffnet(tb, TourBeschriebTxt.class)).startsWith("Mai 2024: Weg zwischen Wolfhalden"));

		// Map preview and profile both open ViewForUrlImage; each must get an image and show the
		// tour's title.
		for (int knopf : new int[] {R.id.TourKartenvorschau, R.id.TourBeschriebProfil}) {
			tb.findViewById(knopf).performClick();
			ViewForUrlImage bild = geoeffnet(tb, ViewForUrlImage.class);
			warteBis("image", 20000, () -> ((ImageView) bild.findViewById(R.id.ImageView)).getDrawable() != null);
			assertEquals("Witzweg Heiden - Walzenhausen", ((TextView) bild.findViewById(R.id.TopBarTitel)).getText().toString());
		}
	}

	@Test
	public void tour_in_karte_zeichnen_als_aktuelle_tour_beim_naechsten_start_und_wieder_entfernen() throws Exception {
		starteApp();
		SuchenMenu menu = menu();
		SuchenMenuTouren touren = touren(menu);
		TourBeschrieb tb = tour(touren, "Witzweg Heiden - Walzenhausen");
		// Checking the box asks for the tour to be drawn on the map.
		tb.findViewById(R.id.cb_InKarteEinzeichnen).performClick();
		zurueck(tb, touren);
		zurueck(touren, menu);
		zurueck(menu, karte);
		// The map takes up the choice after the return: the tour's waypoints join Pois under
		// track-id-number keys, and Track_SingleTrack keeps the tour for the next start.
		laufen(1000);
		assertEquals("RT1001", CyvaTra.getInstance().globalRef.mapCanvas.SingleTrackId);
		assertTrue(CyvaTra.getInstance().globalRef.mapCanvas.Pois.keySet().containsAll(List.of("RT1001-1", "RT1001-2", "RT1001-3")));
		assertTrue(new File(karte.getFilesDir(), "Track_SingleTrack").exists());

		// nächster Start: die Tour ist wieder eingezeichnet, nach mehr als einem Tag erst auf Nachfrage
		neustart();
		starteApp();
		laufen(500);
		assertEquals("RT1001", CyvaTra.getInstance().globalRef.mapCanvas.SingleTrackId);
		// Backdating the saved file by two days makes the next start ask before it draws the tour
		// again.
		new File(karte.getFilesDir(), "Track_SingleTrack").setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		neustart();
		starteApp();
		laufen(500);
		// The question names the tour by filling its title into the format string.
		assertEquals(String.format(text(R.string.sz_Moechten_Sie_die_TourPwieder_in_die_Karte_einzeich), "Witzweg Heiden - Walzenhausen"), letzteMeldung());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		laufen(500);
		assertEquals("RT1001", CyvaTra.getInstance().globalRef.mapCanvas.SingleTrackId);

		SuchenMenu menu2 = menu();
		// The current tour has its own row in the main menu.
		zeileKlicken(menu2, "Witzweg Heiden - Walzenhausen");
		TourBeschrieb aktuell = geoeffnet(menu2, TourBeschrieb.class);
		laufen(500);
		CheckBox eingezeichnet = aktuell.findViewById(R.id.cb_InKarteEinzeichnen);
		assertTrue(eingezeichnet.isChecked());
		// Unchecking removes the tour at once: the id is cleared, its POIs are dropped and the
		// file is deleted.
		eingezeichnet.performClick();
		assertEquals("", CyvaTra.getInstance().globalRef.mapCanvas.SingleTrackId);
		assertFalse(CyvaTra.getInstance().globalRef.mapCanvas.Pois.containsKey("RT1001-1"));
		assertFalse(new File(karte.getFilesDir(), "Track_SingleTrack").exists());
	}

	@Test
	public void tour_mit_karte_speichern_karte_nochmals_laden_und_entfernen() {
		starteApp();
		// The fix leads to a check-in, which sets the tile server; the wait makes sure tiles are
		// later fetched from the test server.
		gpsFix(9.654235, 47.426807, 10);
		warteBis("tile server from the check-in", 20000, () -> CyvaTra.getInstance().globalRef.OpenstreetmapTileServer.contains("tourdata-server"));
		SuchenMenu menu = menu();
		SuchenMenuTouren touren = touren(menu);
		TourBeschrieb tb = tour(touren, "Rheintaler Veloweg Rheineck - Widnau");
		// This tour has a single photo, so the label is the singular text.
		assertEquals(text(R.string.sz_Foto_), ((TextView) tb.findViewById(R.id.TourBeschriebFotosTxt)).getText().toString());
		// Saving the tour on the phone also downloads its map tiles under SdMapsDir/OSM, behind a
		// progress dialog.
		tb.findViewById(R.id.cb_ImHandyGespeichert).performClick();
		File osm = new File(CyvaTra.getInstance().globalRef.SdMapsDir, "OSM");
		// The save counts as done once tiles exist and the latest dialog no longer shows.
		warteBis("map saved", 60000, () -> kacheln(osm) > 0 && !ShadowDialog.getLatestDialog().isShowing());
		// After the save, the stored record reports PrStatus 1.
		assertEquals(1, TourDetailRecord2.loadTourFromHandy("RT1003").PrStatus);
		assertEquals("AL", CyvaTra.getInstance().globalRef.mapCanvas.mapView.KartenTyp);
		// Tiles must exist at each zoom from 11 to 13.
		for (int zoom = 11; zoom <= 13; zoom++) assertTrue("zoom " + zoom, kacheln(new File(osm, "" + zoom)) > 0);
		int anzahl = kacheln(new File(osm, "11")) + kacheln(new File(osm, "12"));   // the map shows zoom 13 and caches its tiles too

		// All tiles are removed, so the reload below is counted from zero.
		Constants.deleteFiles(osm.getPath());
		tb.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(tb, touren);
		TourBeschrieb gespeichert = tour(touren, "Rheintaler Veloweg Rheineck - Widnau");
		assertTrue(((CheckBox) gespeichert.findViewById(R.id.cb_ImHandyGespeichert)).isChecked());
		// Loading the map again must fetch as many zoom 11 and 12 tiles as the first save did.
		gespeichert.findViewById(R.id.TourDownloadKarte).performClick();
		laufen(1000);
		warteBis("map loaded again", 60000, () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(anzahl, kacheln(new File(osm, "11")) + kacheln(new File(osm, "12")));

		// Unchecking deletes the saved tour from the phone.
		gespeichert.findViewById(R.id.cb_ImHandyGespeichert).performClick();
		assertEquals(text(R.string.sz_Tour_im_iPhone_geloescht_), letzteMeldung());
		assertFalse(TourDetailRecord2.isTourOnHandy("RT1003"));
		// The ids of the phone's tours no longer contain RT1003, so indexOf gives -1.
		assertEquals(-1, AlleTourenRecord.readPhoneTouren(false).stream().map(t -> t.TrackId).toList().indexOf("RT1003"));
	}

	@Test
	public void tourensammlung_mit_ordnern_und_sicherung_der_letzten_aufzeichnung() {
		// Two records are written before the start: a tour in a folder, and one under the
		// ActiveLog id, which the collection shows with the backup icon.
		tour("Tour_2024-06-01 10:00:00", "Hoher Kasten", "Alpstein", 1717230000L);
		tour("ActiveLog", "Letzte Aufzeichnung 2024-06-02 09:00:00", "", 1717310000L);
		starteApp();
		SuchenMenu menu = menu();
		SuchenMenuPhoneTouren sammlung = sammlung(menu);
		// The start row comes first, then the folder, then the tour that has no folder.
		assertEquals(List.of(text(R.string.sz_Starten_), "Alpstein", "Letzte Aufzeichnung 2024-06-02 09:00:00"), titel(sammlung));
		// A folder row gives its tour count in the detail line.
		assertEquals(text(R.string.sz_1_gespeicherte_Tour_), ((TextView) zeile(sammlung, 1).findViewById(R.id.TextDetail)).getText().toString());
		assertTrue(((BitmapDrawable) ((ImageView) zeile(sammlung, 2).findViewById(R.id.ImageView)).getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(karte.getResources(), R.drawable.menu2_backup_letzte_aufzeichnung)));

		// Without a stored login, the sync button only explains how to set up syncing.
		sammlung.findViewById(R.id.TopBarForwardButton).performClick();   // Synch ohne Login
		assertEquals(text(R.string.sz_Falls_Sie_Ihre_Touren_Synchronisieren_mochten), letzteMeldung());

		zeileKlicken(sammlung, "Alpstein");
		SuchenMenuPhoneTouren ordner = geoeffnet(sammlung, SuchenMenuPhoneTouren.class);
		laufen(300);
		assertEquals("Alpstein", ((TextView) ordner.findViewById(R.id.TopBarTitel)).getText().toString());
		assertEquals(List.of("Hoher Kasten"), titel(ordner));
		zeileKlicken(ordner, "Hoher Kasten");
		TourBeschrieb tb = geoeffnet(ordner, TourBeschrieb.class);
		laufen(300);
		assertEquals("Hoher Kasten", ((TextView) tb.findViewById(R.id.Titel)).getText().toString());
		assertTrue(((CheckBox) tb.findViewById(R.id.cb_ImHandyGespeichert)).isChecked());

		// eine nicht mehr lesbare Tourdatei wird beim Öffnen gelöscht und gemeldet
		tb.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(tb, ordner);
		// A track file overwritten with text that is no valid tour makes the next opening fail.
		Constants.writeTextFile(new File(karte.getFilesDir(), "Track_Tour_2024-06-01 10:00:00").getPath(), "kaputt");
		zeileKlicken(ordner, "Hoher Kasten");
		laufen(700);
		// The alert names the failing track id, followed by a semicolon.
		assertEquals(text(R.string.sz_Fehler_beim_laden_der_Tour_) + " Tour_2024-06-01 10:00:00;", letzteMeldung());
		assertFalse(new File(karte.getFilesDir(), "Track_Tour_2024-06-01 10:00:00").exists());
	}

	@Test
	public void gespeicherte_tour_aendern_name_beschrieb_kategorie_ordner() {
		tour("Tour_2024-06-01 10:00:00", "Hoher Kasten", "Alpstein", 1717230000L);
		starteApp();
		SuchenMenuPhoneTouren sammlung = sammlung(menu());
		zeileKlicken(sammlung, "Alpstein");
		SuchenMenuPhoneTouren ordner = geoeffnet(sammlung, SuchenMenuPhoneTouren.class);
		laufen(300);
		zeileKlicken(ordner, "Hoher Kasten");
		TourBeschrieb tb = geoeffnet(ordner, TourBeschrieb.class);
		laufen(300);
		tb.findViewById(R.id.TourBeschriebAendern).performClick();
		EigeneTourSpeichernHandy edit = geoeffnet(tb, EigeneTourSpeichernHandy.class);
		assertEquals("Hoher Kasten", ((TextView) edit.findViewById(R.id.Tourennamen)).getText().toString());
		((TextView) edit.findViewById(R.id.Tourennamen)).setText("Hoher Kasten Rundweg");
		((TextView) edit.findViewById(R.id.Beschrieb)).setText("Über die Stauberen");
		((Spinner) edit.findViewById(R.id.Kategorie)).setSelection(2);
		((TextView) edit.findViewById(R.id.NeuerOrdnerName)).setText("Herbst");
		// A new folder name moves the tour into that folder on save.
		edit.findViewById(R.id.BenutzernameSpeichern).performClick();
		laufen(1500);
		assertEquals(text(R.string.sz_Tour_auf_dem_iPhone_gespeichert), letzteMeldung());
		ok();
		assertTrue(edit.isFinishing());

		TourDetailRecord2 t = TourDetailRecord2.loadTourFromHandy("Tour_2024-06-01 10:00:00");
		assertEquals(List.of("Hoher Kasten Rundweg", "Über die Stauberen", "4", "Herbst"), List.of(t.Titel, t.Beschrieb, t.ArtNr, t.Ordner));
		zurueck(edit, tb);
		tb.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(tb, ordner);
		ordner.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(ordner, sammlung);
		laufen(300);
		// The old folder is gone, since its only tour moved to Herbst.
		assertEquals(List.of(text(R.string.sz_Starten_), "Herbst"), titel(sammlung));
	}

	@Test
	public void eigene_touren_und_pois_mit_dem_konto_synchronisieren() throws Exception {
		// In seconds, the unit PrModify and LastUpdate use and that SynchTourenLastTime is
		// compared with.
		long jetzt = System.currentTimeMillis() / 1000;
		// auf dem Server, wie von einem anderen Gerät des Kontos hochgeladen: eine Tour und ein POI zum Laden, eine Tour und ein POI ausgeblendet
		senden("cmd=SendPrivateTourToServer" + KUPW + "&TrackId=Jobtest-Laden&PrTitel=Vom+anderen+Geraet&PrRoute=&PrOrdner=Sync&PrStatus=1"
				+ "&PrArt=2&PrLang=0&PrZeit=1&PrHoch=0&PrAbstieg=0&PrHoPu=0&PrModify=" + (jetzt - 100) + "&TrackData=9.6,47.44,0,0,0;9.61,47.45,0,0,0;&WaypointData=");
		// The server copy of Jobtest-Weg has status 0 and is newer than the phone copy written
		// below, so the sync must delete it from the phone.
		senden("cmd=SendPrivateTourToServer" + KUPW + "&TrackId=Jobtest-Weg&PrTitel=Ausgeblendet&PrRoute=&PrOrdner=&PrStatus=0"
				+ "&PrArt=2&PrLang=0&PrZeit=1&PrHoch=0&PrAbstieg=0&PrHoPu=0&PrModify=" + jetzt + "&TrackData=9.6,47.44,0,0,0;&WaypointData=");
		// The POI pair mirrors the tours: one visible copy to download and one hidden copy that is
		// newer than the phone's.
		senden("cmd=SendPrivatePoiToServer" + KUPW + "&PoiId=USER_1000000000001&Titel=Brunnen&Text=&Ordner=&Status=1&Art=0&KoX=9.6&KoY=47.44&LastUpdate=" + (jetzt - 100));
		senden("cmd=SendPrivatePoiToServer" + KUPW + "&PoiId=USER_1000000000002&Titel=Weg&Text=&Ordner=&Status=0&Art=0&KoX=9.6&KoY=47.44&LastUpdate=" + jetzt);
		// auf dem Telefon: eine neue Tour und ein neuer POI, dazu die älteren Stände der ausgeblendeten
		tour("Tour_2024-06-01 10:00:00", "Neu aufgezeichnet", "", jetzt);
		TourDetailRecord2 mitWegpunkt = TourDetailRecord2.loadTourFromHandy("Tour_2024-06-01 10:00:00");
		PoiDetailRecord2 rast = new PoiDetailRecord2();
		// The waypoint title holds &, spaces and %, so the upload must encode them and the server
		// must hand them back unchanged.
		rast.Titel = "Rast & Brunnen 50%";
		rast.PosiX = 9.601;
		rast.PosiY = 47.44;
		mitWegpunkt.TourPois.add(rast);
		mitWegpunkt.saveTourOnHandy(false);
		tour("Jobtest-Weg", "Ausgeblendet", "", jetzt - 1000);
		poi("USER_1000000000003", "Rastplatz", jetzt);
		poi("USER_1000000000002", "Weg", jetzt - 1000);
		// Login data goes into the preferences, with the password encrypted by the app's routine
		// keyed on the customer id; the restart makes the app read it.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.CyvaTra.prefs", 0).edit().putString("KuId", "2310")
				.putString("Benutzername", "testuser").putString("Passwort", Constants.Verschluesseln("geheim123", 2310)).commit();
		neustart();
		starteApp();
		SuchenMenuPhoneTouren sammlung = sammlung(menu());
		sammlung.findViewById(R.id.TopBarForwardButton).performClick();
		// The sync has finished once its recorded time reaches the time taken at the test's start.
		warteBis("sync", 30000, () -> CyvaTra.getInstance().globalRef.SynchTourenLastTime >= jetzt);
		laufen(500);

		// The downloaded tour brings its folder Sync, the hidden tour is gone, and the new local
		// tour is listed.
		assertEquals(List.of(text(R.string.sz_Starten_), "Sync", "Neu aufgezeichnet"), titel(sammlung));
		assertEquals("Vom anderen Geraet", TourDetailRecord2.loadTourFromHandy("Jobtest-Laden").Titel);
		assertEquals(2, TourDetailRecord2.loadTourFromHandy("Jobtest-Laden").TourTrack.size());
		assertFalse(new File(karte.getFilesDir(), "Track_Jobtest-Weg").exists());
		assertEquals("Brunnen", PoiDetailRecord2.loadPoiFromHandy("USER_1000000000001").Titel);
		assertFalse(new File(karte.getFilesDir(), "Poi_USER_1000000000002").exists());
		// hochgeladen: der Server kennt die Tour (unter seiner Id) und den POI, der nächste Abgleich hat nichts mehr zu tun
		TourDetailRecord2 hoch = TourDetailRecord2.loadTourFromHandy("Tour_2024-06-01_10_00_00");
		String geladen = senden("cmd=LoadPrivateTourFromServer&LangDialog=d" + KUPW + "&TrackId=" + hoch.TrackId);
		// The head line, a TRK line and the waypoint title between @ signs show that the whole
		// tour arrived.
		assertTrue(geladen, geladen.startsWith("HEAD\tNeu aufgezeichnet\t") && geladen.contains("TRK\t0\t") && geladen.contains("@Rast & Brunnen 50%@"));
		assertTrue(senden("cmd=LoadPrivatePoiFromServer&LangDialog=d&PoiId=USER_1000000000003" + KUPW).startsWith("HEAD\tRastplatz\t"));
		// A to-do query with the tour's id and modify time must not mention the tour, so both
		// sides agree.
		String naechste = senden("cmd=SynchGetTourenToDoListe&KuId=2310&Liste=PriTrack|" + Constants.stringEncodeUtf8(hoch.TrackId) + "|" + hoch.PrModify + "||0|1@");
		assertFalse(naechste, naechste.contains(hoch.TrackId));
	}

	// ---------------------------------------------------------------------------------------- helpers

	/** The app process starts again: the application reads its settings anew. */
	void neustart() {
		((CyvaTra) RuntimeEnvironment.getApplication()).onCreate();
	}

	SuchenMenu menu() {
		// id_7021 is the map's button that opens the search menu.
		karte.findViewById(R.id.id_7021).performClick();
		return geoeffnet(karte, SuchenMenu.class);
	}

	SuchenMenuTouren touren(SuchenMenu menu) {
		zeileKlicken(menu, text(R.string.sz_Touren_));
		SuchenMenuTouren touren = geoeffnet(menu, SuchenMenuTouren.class);
		// Waits until the adapter has rows, because the list is filled only after the server's
		// answer.
		warteBis("tours", 20000, () -> touren.getListAdapter().getCount() > 0);
		return touren;
	}

	SuchenMenuPhoneTouren sammlung(SuchenMenu menu) {
		zeileKlicken(menu, text(R.string.sz_Meine_Tourensammlung));
		SuchenMenuPhoneTouren sammlung = geoeffnet(menu, SuchenMenuPhoneTouren.class);
		laufen(300);
		return sammlung;
	}

	TourBeschrieb tour(ListActivity liste, String titel) {
		zeileKlicken(liste, titel);
		TourBeschrieb tb = geoeffnet(liste, TourBeschrieb.class);
		// The detail counts as loaded once its title is filled in.
		warteBis("detail", 20000, () -> ((TextView) tb.findViewById(R.id.Titel)).getText().length() > 0);
		laufen(300);
		return tb;
	}

	View zeile(ListActivity liste, int i) {
		// Each call builds the row fresh from the adapter with no view to reuse, so rows off
		// screen can be read as well.
		return liste.getListAdapter().getView(i, null, liste.getListView());
	}

	List<String> titel(ListActivity liste) {
		List<String> t = new ArrayList<>();
		// Reads each row's TextTitel in adapter order; an empty adapter gives an empty list.
		for (int i = 0; i < liste.getListAdapter().getCount(); i++) t.add(((TextView) zeile(liste, i).findViewById(R.id.TextTitel)).getText().toString());
		return t;
	}

	static String textIn(TourBeschriebTxt txt) {
		return ((TextView) txt.findViewById(R.id.TourBeschriebTxt)).getText().toString();
	}

	@Override
	protected void ok() {
		// These alerts confirm with the neutral button; the looper then runs 200 ms so the
		// dismissal takes effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		laufen(200);
	}

	Dialog filter(SuchenMenuTouren touren) {
		touren.findViewById(R.id.TopBarForwardButton).performClick();
		// Idling the looper lets the dialog show before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Drags a handle of the filter's range bar from one place to another (0 = left end, 1 = right end). */
	static void ziehen(Dialog filter, int layout, float von, float nach) {
		View bar = ((ViewGroup) filter.findViewById(layout)).getChildAt(0);
		// Positions leave a margin of height / 2.5 at each end; e.g. a 100 x 20 bar gives rand =
		// 8, so von 1 maps to x = 92 and nach 0 maps to x = 8.
		float y = bar.getHeight() / 2f, rand = bar.getHeight() / 2.5f;
		float x1 = rand + von * (bar.getWidth() - 2 * rand), x2 = rand + nach * (bar.getWidth() - 2 * rand);
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one timestamp; the move alone carries the handle to x2.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y, 0));
	}

	static int kacheln(File dir) {
		File[] f = dir.listFiles();
		int n = 0;
		// Counts files through the whole tree; a directory that does not exist gives 0, because
		// listFiles then returns null.
		if (f != null) for (File d : f) n += d.isDirectory() ? kacheln(d) : 1;
		return n;
	}

	/** A private tour on the phone, as the app saves a recorded one. */
	static void tour(String id, String titel, String ordner, long modify) {
		TourDetailRecord2 t = new TourDetailRecord2();
		t.TrackId = id;
		t.Titel = titel;
		t.Art = "Wanderungen";
		t.ArtNr = "2";
		t.privateTrack = true;
		t.Ordner = ordner;
		t.PrModify = modify;
		// Three points, 0.002° east and 0.001° north apart.
		for (int i = 0; i < 3; i++) t.TourTrack.add(new Ko2(9.60 + i * 0.002, 47.44 + i * 0.001, 0));
		t.saveTourOnHandy(false);
	}

	static void poi(String id, String titel, long lastUpdate) {
		PoiDetailRecord2 p = new PoiDetailRecord2();
		p.PoiId = id;
		p.Titel = titel;
		p.privatePoi = true;
		p.LastUpdate = lastUpdate;
		p.PosiX = 9.6;
		p.PosiY = 47.44;
		p.savePoiOnHandy(false);
	}

	/** A request to the server stand-in, as another device of the account sends it. */
	static String senden(String body) throws Exception {
		// Imei and App in the query identify the sending device; the body is posted as ISO-8859-1
		// and the reply is read in the same charset.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.tourdata-server.example/MobileApi01.aspx?Imei=gA-test&App=Gt&").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("ISO-8859-1"));
		return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
	}
}
