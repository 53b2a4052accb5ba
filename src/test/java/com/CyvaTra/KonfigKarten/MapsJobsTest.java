/*
 * Drives the map and overlay screens through the app's own menus, starting each time from the map
 * activity, and checks what they leave behind: preferences, fields of the shared GlobalRef g,
 * files under SdMapsDir, overlay tile databases and the colour the map view draws. ausMenu opens
 * the main menu and stores it in menu. grundkarte, tourEinzeichnen and ebenen later step back
 * through that field, so ausMenu must have run first in each of them. The expected tile sets and
 * sizes are rebuilt independently, with Ko.CalcLlToPix and 200 px tile numbers, and compared with
 * the screens' estimates and with what gets stored.
 */
package com.CyvaTra.KonfigKarten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import Helpers.KachelDb;

import Records.GlobalRef;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.CyvaTra;
import com.CyvaTra.Kachel;
import com.CyvaTra.Ko;
import com.CyvaTra.Ko2;
import com.CyvaTra.KonfigMenu.KonfigLoginCyvaTra;
import com.CyvaTra.KonfigMenu.KonfigMenu;
import com.CyvaTra.MapCanvas.MapCanvasMapView;
import com.CyvaTra.MapInfo;
import com.CyvaTra.OverInfo;
import com.CyvaTra.R;
import com.CyvaTra.SuchenMenu.SuchenMenu;
import com.CyvaTra.SuchenMenu.SuchenMenuTouren;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The jobs around maps and overlays, each from the app's start, on the server stand-in's tiles. */
public class MapsJobsTest extends AppTestBase {
	/**
	 * Reassigned on every ausMenu call, so it always holds the main menu opened last.
	 */
	private SuchenMenu menu;
	/**
	 * Read once from the app singleton; tests write to its fields directly, such as SdMapsDir and
	 * KachelCachingEinV2, and restore them by hand.
	 */
	private final GlobalRef g = CyvaTra.getInstance().globalRef;

	/** Starts the app with a GPS fix and waits for the stand-in's general infos, which name the world map's tile server. */
	private void starten() {
		// The app must be running before a fix can be sent; the tests that show the world map use
		// starten instead of starteApp.
		starteApp();
		gpsFix(9.654235, 47.426807, 10);
		warteBis("the general infos", 20000, () -> g.OpentopomapTileServer.startsWith("http://ms5."));
	}

	private MapCanvasMapView karteView() {
		return g.mapCanvas.mapView;
	}

	/** Opens the main menu from the map and in it the row titel. */
	private <T extends Activity> T ausMenu(int titel, Class<T> klasse) {
		// id_7021 is the map's menu button; the field menu is set here so the callers can return
		// to it later.
		karte.findViewById(R.id.id_7021).performClick();
		menu = geoeffnet(karte, SuchenMenu.class);
		zeileKlicken(menu, text(titel));
		return geoeffnet(menu, klasse);
	}

	private <T extends Activity> T ausGrundkarten(int zeile, Class<T> klasse) {
		// Unlike grundkarte, this stays on the opened screen, leaving kk and menu open behind it
		// for the caller to close.
		KonfigKarten kk = ausMenu(R.string.sz_Grundkarten, KonfigKarten.class);
		zeileKlicken(kk, text(zeile));
		return geoeffnet(kk, klasse);
	}

	/** Picks a base map in the base map list and goes back to the map with it. */
	private void grundkarte(int zeile) {
		KonfigKarten kk = ausMenu(R.string.sz_Grundkarten, KonfigKarten.class);
		zeileKlicken(kk, text(zeile));
		// Back in two steps, base map list to main menu and then main menu to map, so the map view
		// then shows the chosen type.
		zurueck(kk, menu);
		zurueck(menu, karte);
	}

	/** The colour the map view shows a quarter of the way in from its top left corner. */
	private int kartenFarbe() {
		MapCanvasMapView v = karteView();
		// Draws the whole view at its laid-out size; a view not yet laid out has width 0, and
		// createBitmap throws for that.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// For a 480 x 800 view this reads pixel (120, 200), away from the centre of the view.
		return b.getPixel(v.getWidth() / 4, v.getHeight() / 4);
	}

	/** Equal but for the map's 16 bit colours. */
	private static boolean aehnlich(int a, int b) {
		// Each channel may differ by at most 4: red 244 read back as 247 matches (difference 3),
		// 250 would not (6); alpha is not compared.
		return Math.abs(Color.red(a) - Color.red(b)) <= 4 && Math.abs(Color.green(a) - Color.green(b)) <= 4 && Math.abs(Color.blue(a) - Color.blue(b)) <= 4;
	}

	private void waehle(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Spinner selection callbacks run from the looper and not inside setSelection, so the
		// looper runs 200 ms before dependent views are read.
		laufen(200);
	}

	/** Draws the tour titel on the map the way the user does: tour list, tour sheet, "draw in the map". */
	private void tourEinzeichnen(String titel) {
		SuchenMenuTouren touren = ausMenu(R.string.sz_Touren_, SuchenMenuTouren.class);
		// The tour list fills asynchronously, so a row can only be clicked once the adapter has
		// entries.
		warteBis("the tour list", 20000, () -> touren.getListAdapter().getCount() > 0);
		zeileKlicken(touren, titel);
		TourBeschrieb tb = geoeffnet(touren, TourBeschrieb.class);
		warteBis("the tour sheet", 20000, () -> text(tb, R.id.Titel).length() > 0);
		// After the tick, three back steps return to the map; the tests then read the drawn tour's
		// track through mapCanvas.SingleTrackId.
		tb.findViewById(R.id.cb_InKarteEinzeichnen).performClick();
		zurueck(tb, touren);
		zurueck(touren, menu);
		zurueck(menu, karte);
	}

	/** Ticks the row titel of a list with check boxes. */
	private void ankreuzen(ListActivity screen, String titel) {
		// Each row is built fresh with getView(i, null, ...); only the first row whose TextTitel
		// matches is clicked.
		for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
			View zeile = screen.getListAdapter().getView(i, null, screen.getListView());
			if (((TextView) zeile.findViewById(R.id.TextTitel)).getText().toString().equals(titel)) {
				zeile.findViewById(R.id.CheckBox1).performClick();
				return;
			}
		}
		// Reached only when no row has that title.
		throw new AssertionError("no row " + titel);
	}

	private static int anzahlDateien(File dir) {
		// listFiles gives null for a path that does not exist or is not a directory, which counts
		// as 0 files.
		File[] d = dir.listFiles();
		int n = 0;
		// Only files are counted, at any depth: a folder with 2 subfolders of 3 files each gives
		// 6.
		if (d != null) for (File f : d) n += f.isDirectory() ? anzahlDateien(f) : 1;
		return n;
	}

	private static String zeit(long kacheln) {
		// 0.14 s per tile, cut to whole seconds: 1000 tiles give 140 s, formatted "00:02:20".
		int s = (int) (kacheln * 0.14);
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	@Test
	public void switchesTheBaseMapAndRedrawsItWithTheNewTypesTiles() {
		// Starts with the server's general infos loaded, because the world map is among the types
		// switched to here.
		starten();
		String[] typ = {"DE", "AC", "ST"};
		int[] zeile = {R.string.sz_Topo_Deutschland_, R.string.sz_Topokarte_Welt_, R.string.sz_Topo_Schweiz_};
		// The three arrays line up by index: type, its row title, and the colour its tiles are
		// drawn in.
		int[] kachelFarbe = {0xFFE8F0D8, 0xFFE3EBCF, 0xFFF4F1DC};   // the stand-in's tiles of each kind
		for (int i = 0; i < typ.length; i++) {
			grundkarte(zeile[i]);
			assertEquals(typ[i], karteView().KartenTyp);
			// The chosen type is also saved in preferences under LastMapType.
			assertEquals(typ[i], karte.getSharedPreferences("com.CyvaTra.prefs", 0).getString("LastMapType", ""));
			// Copied into a local variable so the lambda can capture it.
			int farbe = kachelFarbe[i];
			warteBis(typ[i] + " tiles drawn", 20000, () -> aehnlich(kartenFarbe(), farbe));
		}
	}

	private void codeEingeben(HkfKarteSpeichern screen, String code) {
		((EditText) screen.findViewById(R.id.Freischaltcode)).setText(code);
		// The text is placed first; the save button then checks it.
		screen.findViewById(R.id.BenutzernameSpeichern).performClick();
		// Runs every task due now on the main looper without moving the clock, so the first dialog
		// is already shown for the 7 character case.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unlockCodesAreCheckedForLengthAndTheStandInsRefusalIsShownWithItsReason() {
		starteApp();
		KonfigKarten kk = ausMenu(R.string.sz_Grundkarten, KonfigKarten.class);
		zeileKlicken(kk, text(R.string.sz_Hallwag_Kummerly_Frey_));
		KonfigKartenHkf hkf = geoeffnet(kk, KonfigKartenHkf.class);
		zeileKlicken(hkf, text(R.string.sz_Freischaltcode_));
		HkfKarteSpeichern code = geoeffnet(hkf, HkfKarteSpeichern.class);
		String nichtGefunden = text(R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund);
		String refusal = text(R.string.sz_Karte_kann_nicht_bezogen_werden_);

		codeEingeben(code, "AB12CD3");   // 7 characters: refused by the app, nothing asked
		// Refused before any request: the dialog is there at once, with no waiting.
		assertEquals(text(R.string.sz_Information_), letzterTitel());
		assertEquals(nichtGefunden, letzteMeldung());
		codeEingeben(code, " AB12CD34 ");   // 8 characters: CheckFreischaltcode, the stand-in answers "0"
		// The server's answer arrives later, so this waits for the dialog title to change.
		warteBis("the stand-in's refusal", 20000, () -> refusal.equals(letzterTitel()));
		assertEquals(nichtGefunden, letzteMeldung());
		code.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(code, hkf);
		hkf.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(hkf, kk);

		// the partner publishers: a 13 character smart code, refused alike
		zeileKlicken(kk, text(R.string.sz_Kartenprodukte_Partnerverlage));
		// The partner screen reuses HkfKarteSpeichern, but with its own prompt text.
		KonfigKartenKpa kpa = geoeffnet(kk, KonfigKartenKpa.class);
		zeileKlicken(kpa, text(R.string.sz_Freischaltcode_));
		HkfKarteSpeichern smart = geoeffnet(kpa, HkfKarteSpeichern.class);
		assertEquals(text(R.string.sz_Geben_Sie_bitte_den_Freischaltcode_der_Karte_ein_S2), text(smart, R.id.InKarteEinzeichnen));
		// Answers the dialog that is open before the code is typed.
		ok();
		codeEingeben(smart, "SMART12345678");
		warteBis("the stand-in's refusal", 20000, () -> refusal.equals(letzterTitel()));

		// the licence stays in force: nothing unlocked, no map record stored
		assertEquals("INIT", g.FreigeschalteneKarten);
		assertFalse(new File(g.SdMapsDir, "Maph").exists());
	}

	@Test
	public void savesTheTilesAroundTheCentreOrAlongTheTourWithParentScales() {
		starteApp();
		// Kept so the real directory can be restored for the second half of the test.
		File speicher = g.SdMapsDir;
		g.SdMapsDir = null;   // a phone with no storage for maps is told so, and keeps its tiles in memory only
		g.KachelCachingEinV2 = false;
		KartenSpeichern ohne = ausGrundkarten(R.string.sz_Karten_speichern_, KartenSpeichern.class);
		// The message comes as soon as the screen opens.
		assertEquals(text(R.string.sz_Es_wurde_kein_Speicherplatz_), letzteMeldung());
		ok();
		laufen(100);
		// After OK the screen finishes itself.
		assertTrue(ohne.isFinishing());
		g.SdMapsDir = speicher;
		g.KachelCachingEinV2 = true;
		tourEinzeichnen("Witzweg Heiden - Walzenhausen");   // on the Swiss map 1:50'000
		KartenSpeichern ks = ausGrundkarten(R.string.sz_Karten_speichern_, KartenSpeichern.class);
		laufen(200);
		Button start = (Button) ks.findViewById(R.id.KartenbezugStarten);
		// Stays disabled until an area is chosen.
		assertFalse(start.isEnabled());
		waehle(ks, R.id.SpinnerUmkreis, 1);   // 6 km around the map centre
		assertTrue(start.isEnabled());
		// With a radius chosen, the size estimate is no longer zero.
		assertFalse(text(ks, R.id.Speicherbedarf_MB).startsWith("0.0"));

		// along the tour with all 8 parent scales: each tour point's 3 x 3 tiles from 1:50'000 up to the
		// Swiss map's last scale, 1:500'000
		waehle(ks, R.id.SpinnerUmkreis, ((Spinner) ks.findViewById(R.id.SpinnerUmkreis)).getCount() - 1);
		waehle(ks, R.id.SpinnerUbergeordnete, 8);
		// A TreeSet drops the tile files that neighbouring points or scales share.
		Set<String> kacheln = new TreeSet<>();
		Ko pix = new Ko();
		// ST 14 down to 11. With 200 px tiles a point at pixel X 48000 lies in tile 240, so dx
		// adds 239 to 241.
		for (int zoom = 14; zoom >= 11; zoom--) {
			MapInfo mst = karte("ST", zoom);
			// The track of the tour drawn by tourEinzeichnen.
			for (Ko punkt : g.TourenDetails.get(g.mapCanvas.SingleTrackId).TourTrack) {
				pix.CalcLlToPix(punkt.X, punkt.Y, mst);
				for (int dx = -1; dx <= 1; dx++)
					for (int dy = -1; dy <= 1; dy++)
						kacheln.add(Kachel.KachelNummerToMobileFile(Math.floor(pix.X / 200) + dx, Math.floor(pix.Y / 200) + dy, mst, g.SdMapsDir));
			}
		}
		// 0.02 MB per tile: 500 tiles give "10.0 MB".
		assertEquals(String.format("%.1f MB", kacheln.size() * 0.02), text(ks, R.id.Speicherbedarf_MB));
		assertEquals(zeit(kacheln.size()), text(ks, R.id.Downloadzeit_Sec));
		// Tiles already kept from showing the map are not loaded again, so only the missing ones
		// should fill the progress bar.
		int fehlend = 0;
		for (String k : kacheln) if (!new File(k).exists()) fehlend++;

		start.performClick();
		ok();   // OK to "this takes time"
		// Taken after the OK, when the latest dialog is the progress dialog.
		Dialog warten = ShadowDialog.getLatestDialog();
		warteBis("the download", 60000, ks::isFinishing);
		assertEquals(fehlend, ((ProgressBar) warten.findViewById(R.id.BitteWartenBalken)).getMax());
		String fortschritt = ((TextView) warten.findViewById(R.id.BitteWartenMeldung)).getText().toString();
		// For example "42% geladen, Restzeit 00:01:05".
		assertTrue(fortschritt, fortschritt.matches("\\d+% geladen, Restzeit \\d\\d:\\d\\d:\\d\\d"));
		for (String k : kacheln) assertTrue(k, new File(k).exists());
	}

	@Test
	public void loggedInTheStandInOffersNoPaidRegionSoOnlyTheRadiusIsLeft() {
		starteApp();
		karte.findViewById(R.id.id_7021).performClick();
		menu = geoeffnet(karte, SuchenMenu.class);
		zeileKlicken(menu, text(R.string.sz_Einstellungen_));
		KonfigMenu km = geoeffnet(menu, KonfigMenu.class);
		zeileKlicken(km, text(R.string.sz_Login_GPS_Trackscom_));
		KonfigLoginCyvaTra login = geoeffnet(km, KonfigLoginCyvaTra.class);
		((EditText) login.findViewById(R.id.Benutzername)).setText("wanderer");
		((EditText) login.findViewById(R.id.Passwort)).setText("Alpstein2024");
		// The login request runs asynchronously, and the screen finishes once it succeeds.
		login.findViewById(R.id.BenutzernameSpeichern).performClick();
		warteBis("logged in", 20000, login::isFinishing);
		assertEquals("1047", g.KuId);   // so the region choice shows until the stand-in answers

		KartenSpeichern ks = ausGrundkarten(R.string.sz_Karten_speichern_, KartenSpeichern.class);
		Spinner region = (Spinner) ks.findViewById(R.id.SpinnerProdukte);
		// The region spinner is hidden once the products arrive, so its visibility serves as the
		// wait condition.
		warteBis("the stand-in's products", 20000, () -> region.getVisibility() == View.GONE);
		assertEquals(View.GONE, ks.findViewById(R.id.TitelProdukte).getVisibility());
		// With no region offered, one spinner entry is left and the radius spinner keeps its 3
		// choices.
		assertEquals(1, region.getCount());
		assertEquals(3, ((Spinner) ks.findViewById(R.id.SpinnerUmkreis)).getCount());
	}

	@Test
	public void deletesTheTickedSavedMaps() {
		starten();
		// Two separate folders: the Swiss 1:200'000 tiles and the world map's tiles.
		File swiss = new File(g.SdMapsDir, "Maps/KA200"), welt = new File(g.SdMapsDir, "OCM/12");
		// Tiles are kept on disk as they are shown, so waiting for files proves the Swiss map was
		// drawn.
		warteBis("Swiss tiles kept while shown", 20000, () -> anzahlDateien(swiss) > 0);
		grundkarte(R.string.sz_Topokarte_Welt_);
		warteBis("world tiles kept while shown", 20000, () -> anzahlDateien(welt) > 0);

		KartenLoeschen kl = ausGrundkarten(R.string.sz_Karten_anzeigen_und_loeschen_, KartenLoeschen.class);
		warteBis("the list of kept maps", 20000, () -> kl.getListAdapter() != null);
		// The row title is built from the sz_Mst_P_ format with the scale filled in.
		ankreuzen(kl, String.format(text(R.string.sz_Mst_P_), "1:200'000"));
		kl.findViewById(R.id.TopBarForwardButton).performClick();
		// The confirmation lists each ticked map on a line beginning "- ".
		assertTrue(letzteMeldung(), letzteMeldung().contains("- Topo Schweiz 1:200'000"));
		knopf(AlertDialog.BUTTON_POSITIVE);   // Yes
		// Deletion runs in the background; the wait ends when the done message is shown.
		warteBis("deleted", 20000, () -> text(R.string.sz_Die_Karten_sind_geloescht_).equals(letzteMeldung()));
		ok();
		assertTrue(kl.isFinishing());
		// Only the ticked map is gone; the world tiles stay.
		assertFalse(swiss.exists());
		assertTrue(anzahlDateien(welt) > 0);
	}

	private SeekBar regler(KonfigOverlay ko, int zeile) {
		// A fresh row view for the slider of that row.
		return (SeekBar) ko.getListAdapter().getView(zeile, null, ko.getListView()).findViewById(R.id.SeekBar);
	}

	/** Sets overlay sliders (row, value, row, value ...) and leaves the overlay screen back to the map. */
	private void ebenen(int... zeileWert) {
		KonfigOverlay ko = ausMenu(R.string.sz_Karten_Zusatzebenen, KonfigOverlay.class);
		// The arguments come in pairs (row, value); an odd count indexes past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < zeileWert.length; i += 2) regler(ko, zeileWert[i]).setProgress(zeileWert[i + 1]);
		ko.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(ko, menu);
		menu.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(menu, karte);
	}

	/** How much redder than green the map is: the stand-in's overlay tiles are a see-through red. */
	private int rot() {
		int c = kartenFarbe();
		// On the bare Swiss tile colour this gives 244 - 241 = 3, so values above 40 show the red
		// layer over it.
		return Color.red(c) - Color.green(c);
	}

	@Test
	public void showsAndFadesTheOverlayLayersOverTheSwissMap() {
		starteApp();
		warteBis("the Swiss map", 20000, () -> aehnlich(kartenFarbe(), 0xFFF4F1DC));
		KonfigOverlay ko = ausMenu(R.string.sz_Karten_Zusatzebenen, KonfigOverlay.class);
		int[] max = new int[6];
		for (int i = 0; i < 6; i++) max[i] = regler(ko, i).getMax();
		// Six sliders; the fifth stops at 200, the others at 255.
		assertArrayEquals(new int[] {255, 255, 255, 255, 200, 255}, max);
		ko.findViewById(R.id.TopBarBackButton).performClick();

		ebenen(0, 200, 1, 10);   // hiking strong, MTB below 15: off
		// The value 10 for MTB was stored as 0.
		assertEquals(200, karte.getSharedPreferences("com.CyvaTra.prefs", 0).getInt("HikeAppCh", -1));
		assertEquals(0, karte.getSharedPreferences("com.CyvaTra.prefs", 0).getInt("MtbAppCh", -1));
		warteBis("the hiking layer drawn", 20000, () -> rot() > 40);
		int kraeftig = rot();
		ebenen(0, 60);
		// Fainter than before, yet still above 8, so the layer still shows.
		warteBis("the hiking layer faded", 20000, () -> rot() < kraeftig && rot() > 8);
	}

	@Test
	public void downloadsTheOverlayTilesAlongTheTourIntoTheirDatabase() {
		starteApp();
		tourEinzeichnen("Rheintaler Veloweg Rheineck - Widnau");   // drawn on the street map
		// This tour puts the map on type AL.
		assertEquals("AL", karteView().KartenTyp);
		KonfigOverlay ko = ausMenu(R.string.sz_Karten_Zusatzebenen, KonfigOverlay.class);
		zeileKlicken(ko, text(R.string.sz_Zusatzebenen_speichern));
		OverlaySpeichern os = geoeffnet(ko, OverlaySpeichern.class);
		laufen(200);
		Button start = (Button) os.findViewById(R.id.KartenbezugStarten);
		waehle(os, R.id.SpinnerOverlays, 3);   // cycle paths
		// An overlay alone is not enough; an area must be chosen too.
		assertFalse(start.isEnabled());
		waehle(os, R.id.SpinnerUmkreis, ((Spinner) os.findViewById(R.id.SpinnerUmkreis)).getCount() - 1);   // along the tour
		assertTrue(start.isEnabled());
		waehle(os, R.id.SpinnerOverlays, 0);   // back to "choose": nothing to start
		assertFalse(start.isEnabled());
		waehle(os, R.id.SpinnerOverlays, 3);
		assertTrue(start.isEnabled());
		// Read before starting, because the screen finishes when the download ends.
		String mb = text(os, R.id.Speicherbedarf_MB), dauer = text(os, R.id.Downloadzeit_Sec);
		start.performClick();
		ok();
		warteBis("the download", 60000, os::isFinishing);

		// the Swiss overlay tiles of the tour on the layer's scales 11 to 15, as many as estimated
		KachelDb db = new KachelDb(karte, g.SdMapsDir.toString(), "VeloApp_CH", 1);
		// Opened the same way the app names the layer's database: "VeloApp_CH", version 1.
		long n = db.GetAnzahlKacheln();
		// 0.008 MB per overlay tile: 1000 tiles give "8.0 MB".
		assertEquals(String.format("%.1f MB", n * 0.008), mb);
		assertEquals(zeit(n), dauer);
		Ko pix = new Ko();
		List<Ko2> track = g.TourenDetails.get(g.mapCanvas.SingleTrackId).TourTrack;
		for (int zoom = 11; zoom <= 15; zoom++) {
			MapInfo st = karte("ST", zoom);
			// Every 10th track point is checked, on each of the five scales.
			for (int i = 0; i < track.size(); i += 10) {
				pix.CalcLlToPix(track.get(i).X, track.get(i).Y, st);
				String key = OverInfo.KachelNummerToOverlayKey(Math.floor(pix.X / 200), Math.floor(pix.Y / 200), st);
				assertTrue(key, db.ExistKey(key));
			}
		}
	}

	@Test
	public void deletesTheTickedOverlayLayersTiles() {
		starteApp();
		ebenen(0, 200);   // the hiking layer shown keeps its tiles in its database
		KachelDb wandern = new KachelDb(karte, g.SdMapsDir.toString(), "HikeApp_CH", 1);
		warteBis("all shown hiking tiles kept", 20000, () -> {
			// Counts, runs 1 s, and counts again; the wait ends once the count is above 0 and has
			// stopped changing.
			long vorher = wandern.GetAnzahlKacheln();
			laufen(1000);
			return vorher > 0 && vorher == wandern.GetAnzahlKacheln();
		});
		long n = wandern.GetAnzahlKacheln();

		KonfigOverlay ko = ausMenu(R.string.sz_Karten_Zusatzebenen, KonfigOverlay.class);
		zeileKlicken(ko, text(R.string.sz_Zusatzebenen_anzeigen_loschen));
		OverlayLoeschen ol = geoeffnet(ko, OverlayLoeschen.class);
		warteBis("the list of layers", 20000, () -> ol.getListAdapter() != null);
		String detail = ((TextView) ol.getListAdapter().getView(0, null, ol.getListView()).findViewById(R.id.TextDetail)).getText().toString();
		// The row shows the tile count first and the share of outdated tiles last.
		assertTrue(detail, detail.startsWith(n + " Kacheln") && detail.endsWith(" 0% Kacheln veraltet"));
		ankreuzen(ol, text(R.string.sz_Wanderwege_Schweiz));
		ol.findViewById(R.id.TopBarForwardButton).performClick();
		assertTrue(letzteMeldung(), letzteMeldung().contains("- " + text(R.string.sz_Wanderwege_Schweiz)));
		knopf(AlertDialog.BUTTON_POSITIVE);   // Yes
		warteBis("deleted", 20000, () -> text(R.string.sz_Die_Zusatzebenen_sind_geloescht_).equals(letzteMeldung()));
		// The database is empty as soon as the done message appears.
		assertEquals(0, wandern.GetAnzahlKacheln());
		ok();
		assertTrue(ol.isFinishing());
	}
}
