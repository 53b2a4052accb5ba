/*
 * Drives the app's search menus through Robolectric, screen by screen. It covers POIs by category,
 * acting on one POI, routing or going straight to it, keyword search, phone waypoints in folders
 * and the partner row. hauptmenu opens the main menu from the map and resets kette, so it starts
 * every chain. zeile follows a row and records the screen it opens in kette. zurueckZurKarte hands
 * each screen's result to the one before it, down to the map.
 */
package com.CyvaTra.PoiBeschrieb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.KonfigTouren.EditPoi;
import com.CyvaTra.MapCanvas.MapCanvasManager;
import com.CyvaTra.R;
import com.CyvaTra.SuchenMenu.SuchenMenu;
import com.CyvaTra.SuchenMenu.SuchenMenuPartner;
import com.CyvaTra.SuchenMenu.SuchenMenuPhonePois;
import com.CyvaTra.SuchenMenu.SuchenMenuPois;
import com.CyvaTra.SuchenMenu.SuchenMenuPoisOberkats;
import com.CyvaTra.SuchenMenu.SuchenMenuStichwortsuche;
import com.CyvaTra.SuchenMenu.SuchenMenuStichwortsucheResultate;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;
import com.CyvaTra.TourBeschrieb.TourBeschriebTxt;
import com.CyvaTra.TourBeschrieb.ViewForUrl;

import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PoiJobsTest extends AppTestBase {
	/**
	 * Holds the screens from the map to the latest one opened, in order, with the map at index 0.
	 * Walking it backwards returns results along the same path.
	 */
	private final List<Activity> kette = new ArrayList<>();

	private SuchenMenu hauptmenu() {
		kette.clear();
		karte.findViewById(R.id.id_7021).performClick();
		SuchenMenu menu = geoeffnet(karte, SuchenMenu.class);
		kette.addAll(List.of(karte, menu));
		return menu;
	}

	/** Opens the screen a row of liste starts, and remembers it on the way back to the map. */
	private <T extends Activity> T zeile(ListActivity liste, String titel, Class<T> klasse) {
		zeileKlicken(liste, titel);
		T screen = geoeffnet(liste, klasse);
		kette.add(screen);
		return screen;
	}

	/** Hands the result of the finished screen back along the screens that led to it, down to the map. */
	private void zurueckZurKarte(Activity letzter) {
		// The finished screen is removed only if zeile recorded it; screens opened with geoeffnet,
		// such as PoiRouting, were never added. With kette holding map, menu, categories, POIs and
		// POI, a routing result passes routing to POI, then POI to POIs, and so on down to the
		// map.
		kette.remove(letzter);
		for (int i = kette.size() - 1; i >= 0; i--) {
			zurueck(letzter, kette.get(i));
			letzter = kette.get(i);
		}
	}

	private SuchenMenuPois poiListe(String oberkat) {
		SuchenMenuPoisOberkats oberkats = zeile(hauptmenu(), text(R.string.sz_Interessante_Punkte_), SuchenMenuPoisOberkats.class);
		// The upper categories arrive after the screen opens, so the row to click exists only once
		// the list has an entry.
		warteBis("upper categories", 20000, () -> oberkats.getListAdapter().getCount() > 0);
		return zeile(oberkats, oberkat, SuchenMenuPois.class);
	}

	private PoiBeschrieb poiOeffnen(ListActivity liste, String titel) {
		PoiBeschrieb poi = zeile(liste, titel, PoiBeschrieb.class);
		// The POI's details load after the screen opens; the title view showing the clicked title
		// marks them as loaded.
		warteBis("POI shown", 20000, () -> titel.equals(text(poi, R.id.Titel)));
		return poi;
	}

	@Test
	public void findsPoisAroundTheMapCentreByUpperCategoryAndCategorySortedByDistance() {
		starteApp();
		SuchenMenuPoisOberkats oberkats = zeile(hauptmenu(), text(R.string.sz_Interessante_Punkte_), SuchenMenuPoisOberkats.class);
		warteBis("upper categories", 20000, () -> oberkats.getListAdapter().getCount() > 0);
		assertEquals(List.of("Hotel/Restaurant", "Sehenswürdigkeiten", "Verkehr", "Gesundheit", "Freizeit"), zeilen(oberkats, R.id.TextTitel));
		assertEquals("2 POIs in 2 Kategorien", zeilen(oberkats, R.id.TextDetail).get(0));
		SuchenMenuPois pois = zeile(oberkats, "Verkehr", SuchenMenuPois.class);
		assertEquals(List.of("Bahnhof St. Margrethen", "Bahnhof Rheineck"), zeilen(pois, R.id.TextTitel));
		// Rows are sorted by distance from the map centre, nearest first, and a group label shows
		// on its first row only.
		assertEquals(List.of("3.1 km entfernt", "6.5 km entfernt"), zeilen(pois, R.id.TextDetail));
		assertEquals(List.of("Bahnhof", ""), zeilen(pois, R.id.GruppenText));
	}

	@Test
	public void showsAPoiAndActsOnItsMapPhoneTextPhotosAndWebsite() {
		starteApp();
		PoiBeschrieb poi = poiOeffnen(poiListe("Sehenswürdigkeiten"), "Henry-Dunant-Museum Heiden");
		assertEquals("Museum", text(poi, R.id.TopBarTitel));
		assertEquals(text(R.string.sz_Foto_), text(poi, R.id.TourBeschriebFotosTxt));
		// The edit link is hidden for this POI; the private phone POI in
		// browsesPhonePoisInFoldersAndEditsOrMovesOne shows it.
		assertEquals(View.GONE, poi.findViewById(R.id.PoiAndernText).getVisibility());

		poi.findViewById(R.id.cb_ImHandyGespeichert).performClick();
		assertEquals(text(R.string.sz_Poi_im_iPhone_gespeichert_), letzteMeldung());
		// Saving on the phone keeps the POI's server id, so it loads back by that id.
		assertEquals("Henry-Dunant-Museum Heiden", PoiDetailRecord2.loadPoiFromHandy("P0000104").Titel);

		poi.findViewById(R.id.TourBeschriebText).performClick();
		TourBeschriebTxt beschrieb = geoeffnet(poi, TourBeschriebTxt.class);
		assertTrue(text(beschrieb, R.id.TourBeschriebTxt).startsWith("Museum über den Gründer des Roten Kreuzes"));
		beschrieb.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(beschrieb, poi);

		poi.findViewById(R.id.TourBeschriebFotos).performClick();
		// The photo screen is not driven; only the intent it would receive is checked.
		assertEquals("http://www.tourdata-server.example/Fotos/Pois/P0000104_1.png@",
				shadowOf(poi).getNextStartedActivityForResult().intent.getStringExtra("fotoUrls"));

		poi.findViewById(R.id.TourBeschriebJump).performClick();
		ViewForUrl web = geoeffnet(poi, ViewForUrl.class);
		assertEquals("http://www.dunant-museum.ch/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		web.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(web, poi);

		poi.findViewById(R.id.cb_InKarteEinzeichnen).performClick();
		zurueckZurKarte(poi);
		// The POI reaches the map once its result has passed back through each screen.
		assertEquals(9.532, g().mapCanvas.Pois.get("P0000104").X, 1e-4);
	}

	@Test
	public void goesToAPoiByARouteOrInAStraightLineAndStopsFromTheMainMenu() {
		starteApp();
		gpsFix(9.62, 47.44, 10);
		// laufen lets the app take in the GPS fix before the screens open, so the route starts
		// from it.
		laufen(500);
		PoiBeschrieb poi = poiOeffnen(poiListe("Sehenswürdigkeiten"), "Aussichtspunkt Meldegg");
		poi.findViewById(R.id.TourBeschriebGoto).performClick();
		PoiRouting routing = geoeffnet(poi, PoiRouting.class);
		((Spinner) routing.findViewById(R.id.SpinnerBerechnungsmethode)).setSelection(1);
		routing.findViewById(R.id.StichwortSucheStarten).performClick();
		// The routing screen closes itself once the route has arrived, which is what this wait
		// watches for.
		warteBis("route from the server", 20000, routing::isFinishing);
		zurueckZurKarte(routing);
		MapCanvasManager karte_ = g().mapCanvas;
		TourDetailRecord2 route = g().TourenDetails.get(karte_.SingleTrackId);
		assertEquals("GPS-Position - Aussichtspunkt Meldegg", route.Titel);
		assertEquals(9.62, route.TourTrack.get(0).X, 1e-5);
		assertEquals(47.438, route.TourTrack.get(route.TourTrack.size() - 1).Y, 1e-5);

		poi = poiOeffnen(poiListe("Sehenswürdigkeiten"), "Aussichtspunkt Meldegg");
		poi.findViewById(R.id.TourBeschriebGoto).performClick();
		routing = geoeffnet(poi, PoiRouting.class);
		laufen(100);
		assertEquals("GPS-Position", ((Spinner) routing.findViewById(R.id.SpinnerStart)).getSelectedItem().toString());
		// With no method chosen this time, the button offers the straight-line GoTo, labelled with
		// the distance from the GPS fix to the POI.
		assertEquals("GoTo (Distanz 317 m)", text(routing, R.id.StichwortSucheStarten));
		routing.findViewById(R.id.StichwortSucheStarten).performClick();
		zurueckZurKarte(routing);
		assertTrue(karte_.gotoEingeschaltet);
		assertEquals("P0000103", karte_.gotoEndPoi.poiId);
		assertEquals("MyPosition", karte_.gotoStartPoi.poiId);

		SuchenMenu menu = hauptmenu();
		zeileKlicken(menu, text(R.string.sz_Stoppt_Goto_));
		// The menu is one step from the map, so its result goes straight back without
		// zurueckZurKarte.
		zurueck(menu, karte);
		assertFalse(karte_.gotoEingeschaltet);
	}

	@Test
	public void keywordSearchFindsToursPoisPlacesAndAddressesWithItsChecks() {
		starteApp();
		SuchenMenuStichwortsuche suche = zeile(hauptmenu(), text(R.string.sz_Stichwortsuche_), SuchenMenuStichwortsuche.class);
		TextView feld = suche.findViewById(R.id.Stichworte);
		View starten = suche.findViewById(R.id.StichwortSucheStarten);
		feld.setText("He");
		starten.performClick();
		assertEquals(text(R.string.sz_Bitte_mindestens_ein_Wort_mit_drei_Zeichen_eingebe), letzteMeldung());
		int[] orte = {R.id.cb_InTouren, R.id.cb_InPois, R.id.cb_InBerge, R.id.cb_InAdressen};
		// The four search places start ticked. Clicking each once unticks them all, which gives
		// the second message; the loop below ticks them back.
		for (int ort : orte) suche.findViewById(ort).performClick();
		feld.setText("Heiden");
		starten.performClick();
		assertEquals(text(R.string.sz_Bitte_mindestens_ein_Suchort_anklicken_), letzteMeldung());
		for (int ort : orte) suche.findViewById(ort).performClick();
		starten.performClick();
		// peek leaves the intent in place, so geoeffnet below can still take the results screen.
		warteBis("results", 20000, () -> shadowOf(suche).peekNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("Resultate"));
		SuchenMenuStichwortsucheResultate resultate = geoeffnet(suche, SuchenMenuStichwortsucheResultate.class);
		// The results screen came from geoeffnet rather than zeile, so it is added here for
		// zurueckZurKarte.
		kette.add(resultate);
		// Each kind of hit has its own group, labelled on its first row only, so the three POIs
		// share one label.
		assertEquals(List.of("Touren", "Points of Interest", "", "", "Berge und Orte", "Adressen"), zeilen(resultate, R.id.GruppenText));
		assertEquals(List.of("Witzweg Heiden - Walzenhausen", "Schwimmbad Heiden", "Hotel Heiden", "Henry-Dunant-Museum Heiden", "Heiden",
				"Poststrasse 2, Heiden"), zeilen(resultate, R.id.TextTitel));
		zeileKlicken(resultate, "Heiden");
		zurueckZurKarte(resultate);
		assertEquals(47.442, g().mapCanvas.Pois.get("9_533000-47_442000").Y, 1e-5);

		// hauptmenu resets kette, so this second search starts a new chain.
		SuchenMenuStichwortsuche nochmals = zeile(hauptmenu(), text(R.string.sz_Stichwortsuche_), SuchenMenuStichwortsuche.class);
		((TextView) nochmals.findViewById(R.id.Stichworte)).setText("Xylophon");
		nochmals.findViewById(R.id.StichwortSucheStarten).performClick();
		warteBis("nothing found", 20000, () -> text(R.string.sz_Aendern_Sie_die_Suchbegriffe_oder_Suchorte_).equals(letzteMeldung()));
	}

	@Test
	public void categoriesLoadAfterAPoiWasOpenedFromTheKeywordSearch() {
		starteApp();
		SuchenMenuStichwortsuche suche = zeile(hauptmenu(), text(R.string.sz_Stichwortsuche_), SuchenMenuStichwortsuche.class);
		((TextView) suche.findViewById(R.id.Stichworte)).setText("Museum");
		suche.findViewById(R.id.StichwortSucheStarten).performClick();
		warteBis("results", 20000, () -> shadowOf(suche).peekNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("Resultate"));
		// The POI stays open over the results. poiListe below starts again from the map, and the
		// test passes only if its wait for upper categories succeeds.
		poiOeffnen(geoeffnet(suche, SuchenMenuStichwortsucheResultate.class), "Henry-Dunant-Museum Heiden");
		// back on the map, at the same centre: the upper categories are still to be loaded
		poiListe("Sehenswürdigkeiten");
	}

	private EditPoi neuerWegpunkt() {
		SuchenMenuPhonePois sammlung = zeile(hauptmenu(), text(R.string.sz_Meine_Poissammlung), SuchenMenuPhonePois.class);
		return zeile(sammlung, text(R.string.sz_Neuer_Wegpunkt_erfassen), EditPoi.class);
	}

	@Test
	public void createsAWaypointAtTheMapCentreToShowOrToGoTo() {
		starteApp();
		EditPoi edit = neuerWegpunkt();
		((TextView) edit.findViewById(R.id.PoiName)).setText("Rastplatz");
		((TextView) edit.findViewById(R.id.NeuerOrdnerName)).setText("Ausflug");
		edit.findViewById(R.id.SpeichernKarte).performClick();
		zurueckZurKarte(edit);
		// Pois is sorted by key, and the new waypoint's id is expected as the last key.
		String id = g().mapCanvas.Pois.lastKey();
		PoiDetailRecord2 gespeichert = PoiDetailRecord2.loadPoiFromHandy(id);
		assertEquals("Rastplatz in Ausflug", gespeichert.Titel + " in " + gespeichert.Ordner);
		// With no GPS fix yet, the waypoint takes the position held in LastPosi.
		assertEquals(g().LastPosi.X, gespeichert.PosiX, 1e-5);
		assertEquals(g().LastPosi.Y, gespeichert.PosiY, 1e-5);

		gpsFix(9.62, 47.44, 10);
		laufen(500);
		edit = neuerWegpunkt();
		// The spinner preselects Ausflug, the folder created by the first waypoint.
		assertEquals("Ausflug", ((Spinner) edit.findViewById(R.id.Ordner)).getSelectedItem().toString());
		edit.findViewById(R.id.SpeichernGoto).performClick();
		zurueckZurKarte(edit);
		assertTrue(g().mapCanvas.gotoEingeschaltet);
		assertEquals("MyPosition", g().mapCanvas.gotoStartPoi.poiId);
		// Saved without a name, the waypoint is titled 000001, and GoTo runs from the phone's
		// position to it.
		assertEquals("000001", g().mapCanvas.gotoEndPoi.titel);
	}

	/**
	 * Stores a private POI in folder Ausflug at Y 47.45 before the app starts.
	 */
	private static void imHandy(String id, String titel, double x) {
		PoiDetailRecord2 p = new PoiDetailRecord2();
		p.PoiId = id;
		p.Titel = titel;
		p.PosiX = x;
		p.PosiY = 47.45;
		p.Ordner = "Ausflug";
		p.privatePoi = true;
		p.savePoiOnHandy(false);
	}

	@Test
	public void browsesPhonePoisInFoldersAndEditsOrMovesOne() throws Exception {
		imHandy("USER_1", "Brunnen", 9.60);
		imHandy("USER_2", "Bank", 9.61);
		imHandy("USER_3", "Weiher", 9.80);
		starteApp();
		SuchenMenuPhonePois sammlung = zeile(hauptmenu(), text(R.string.sz_Meine_Poissammlung), SuchenMenuPhonePois.class);
		assertEquals(List.of(text(R.string.sz_Neuer_Wegpunkt_erfassen), "Ausflug"), zeilen(sammlung, R.id.TextTitel));
		assertEquals("3 gespeicherte POIs", zeilen(sammlung, R.id.TextDetail).get(1));
		SuchenMenuPhonePois ordner = zeile(sammlung, "Ausflug", SuchenMenuPhonePois.class);
		// Inside a folder, POIs are listed by title rather than in the order they were saved.
		assertEquals(List.of("Bank", "Brunnen", "Weiher"), zeilen(ordner, R.id.TextTitel));

		File bank = new File(ordner.getFilesDir(), "Poi_USER_2");
		// Overwriting the POI's own file makes it unreadable; clicking its row must report its id
		// and delete the file.
		Files.writeString(bank.toPath(), "nicht lesbar");
		zeileKlicken(ordner, "Bank");
		laufen(700);
		assertEquals(text(R.string.sz_Fehler_beim_laden_des_Pois_) + " USER_2;", letzteMeldung());
		assertFalse("the unreadable POI's own file is deleted", bank.exists());

		PoiBeschrieb poi = poiOeffnen(ordner, "Brunnen");
		poi.findViewById(R.id.PoiAndernText).performClick();
		EditPoi edit = geoeffnet(poi, EditPoi.class);
		// The field holds the longitude's minutes: 9.60° has 0.60 × 60 = 36. Entering 30 gives 9 +
		// 30/60 = 9.5, which is checked in the store and on the map.
		assertEquals("36.000000", text(edit, R.id.DezimalMinutenMinutenX));
		((TextView) edit.findViewById(R.id.DezimalMinutenMinutenX)).setText("30");
		((TextView) edit.findViewById(R.id.NeuerOrdnerName)).setText("Quellen");
		edit.findViewById(R.id.SpeichernKarte).performClick();
		zurueckZurKarte(edit);
		PoiDetailRecord2 verschoben = PoiDetailRecord2.loadPoiFromHandy("USER_1");
		assertEquals(9.5, verschoben.PosiX, 1e-6);
		assertEquals("Quellen", verschoben.Ordner);
		assertEquals(9.5, g().mapCanvas.Pois.get("USER_1").X, 1e-6);
	}

	@Test
	public void partnerRowAfterTheDailyCheckInOpensItsToursPoisAndWebPages() {
		starteApp();
		gpsFix(9.62, 47.44, 10);
		// The partner row appears only after the daily check-in has filled PartnerTouren and
		// stored the partner's logo.
		warteBis("daily check-in with its partner logo", 20000,
				() -> g().PartnerTouren.length() > 0 && new File(karte.getFilesDir(), "werbelogo_AR01.png").exists());
		SuchenMenuPartner partner = zeile(hauptmenu(), "Appenzellerland Tourismus AR", SuchenMenuPartner.class);
		warteBis("partner content", 20000, () -> partner.getListAdapter().getCount() > 0);
		// The partner's tours come first, then its POIs, then its web pages.
		assertEquals(List.of("Witzweg Heiden - Walzenhausen", "Buechberg-Rundweg Thal", "Meldegg-Runde Walzenhausen", "Hotel Heiden",
				"Henry-Dunant-Museum Heiden", "Aussichtspunkt Meldegg", "Veranstaltungen", "Gästekarte"), zeilen(partner, R.id.TextTitel));

		ViewForUrl web = zeile(partner, "Veranstaltungen", ViewForUrl.class);
		assertEquals("http://www.tourdata-server.example/Partner/AR01/agenda.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		web.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(web, partner);

		PoiBeschrieb poi = poiOeffnen(partner, "Hotel Heiden");
		poi.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(poi, partner);

		TourBeschrieb tour = zeile(partner, "Witzweg Heiden - Walzenhausen", TourBeschrieb.class);
		warteBis("tour shown", 20000, () -> "Witzweg Heiden - Walzenhausen".equals(text(tour, R.id.Titel)));
	}
}
