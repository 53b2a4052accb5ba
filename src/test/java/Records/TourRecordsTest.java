package Records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko2;
import com.CyvaTra.SuchenMenu.SuchenMenuTouren;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the tour jobs rest on: the server's tour records as the app reads them, the tour filter's ranges and its day. */
@RunWith(RobolectricTestRunner.class)
public class TourRecordsTest {
	static final char VT = '\u000B';

	static TourDetailRecord2 lesen(String key, String id, String antwort) {
		TourDetailRecord2 t = new TourDetailRecord2();
		t.TrackId = id;
		t.internetFinish(key, new ByteArrayInputStream(antwort.getBytes(StandardCharsets.ISO_8859_1)));
		return t;
	}

	@Test
	public void tourAntwortenWerdenFeldGenauGelesenUndGespeichert() {
		// öffentliche Tour: Punkte "34wy5729tj7b" = 9.654235/47.426807; ein zweiter TRK mit Buchstaben-Attribut wird Segment 100
		TourDetailRecord2 t = lesen("LoadTourFromServer", "AB1234", "HEAD\tWitzweg\tVon Heiden (0)\r\nnach Walzenhausen\tWeg frei\t\t0\t2\tWanderungen" + VT
				+ "PROPS\t1\t4\t2\t1\t6.1\t280\t360\t2.50\t0\t0\t0\t4.2\t0\t1704067200" + VT
				+ "MEDIEN\t1\t1\thttp://f/1.png@http://f/2.png\tEins@Zwei" + VT + "STARTMAP\tAL\t13" + VT
				+ "TRK\t0\t34wy5729tj7b\t34wy5829tj7c" + VT + "TRK\tA\t34WY5729TJ7B" + VT
				+ "WPT\t9.5@47.4@Start@158\t9.6@47.5@Lachen@11\t9.7@47.6@Kreuzung@0" + VT);
		assertEquals(List.of("Witzweg", "Von Heiden \nnach Walzenhausen", "Weg frei", "2", "Wanderungen", "AL", "13", "http://f/1.png@http://f/2.png"),
				List.of(t.Titel, t.Beschrieb, t.Zustandsberichte, t.ArtNr, t.Art, t.startMap, t.startMapMst, t.fotoPfade));
		assertEquals(List.of(1, 4, 2, 1, 280, 360, 0), List.of(t.PrStatus, t.PrSchoen, t.PrSchwer, t.PrHart, t.PrHoch, t.PrAbstieg, t.PrHoPu));
		assertEquals(List.of(6.1, 2.5, 4.2), List.of(t.PrLang, t.PrZeit, t.PrPopularitat));
		assertEquals(1704067200L, t.PrModify);
		assertTrue(t.fotosVorhanden && t.profilVorhanden && !t.privateTrack);
		assertEquals("6.1 km, \u2191280 m, \u2193360 m, 2\u00BDh, T2", t.Text);
		assertEquals(List.of("9.654235/47.426807/0", "9.654236/47.426808/0", "9.654235/47.426807/100"), punkte(t.TourTrack));
		List<String> wpt = new ArrayList<>();
		for (PoiDetailRecord2 p : t.TourPois) wpt.add(String.format(java.util.Locale.ROOT, "%s %s %d %.4f/%.4f", p.PoiId, p.Titel, p.KatNr, p.PosiX, p.PosiY));
		assertEquals(List.of("AB1234-1 Start 492 9.5000/47.4000", "AB1234-2 Lachen 455 9.6000/47.5000", "AB1234-3 Kreuzung 463 9.7000/47.6000"), wpt);
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		assertTrue(globalRef.TourenDetails.get("AB1234") == t && TourDetailRecord2.isTourOnHandy("AB1234"));

		// private Tour: anderer HEAD (Ordner statt Zustandsberichte), privat; Segmente zählen pro TRK
		TourDetailRecord2 p = lesen("LoadPrivateTourFromServer", "Mein-1", "HEAD\tMein Weg\tText\tAlpstein\t1700000000\t4\tMountainbike-Touren" + VT
				+ "PROPS\t0\t0\t0\t0\t2.0\t100\t90\t1.00\t1200\t0\t0\t0\t0\t1700000001" + VT + "TRK\t0\t34wy5729tj7b" + VT + "TRK\t1\t34wy5729tj7b" + VT);
		assertEquals(List.of("Mein Weg", "Alpstein", "4", "Mountainbike-Touren"), List.of(p.Titel, p.Ordner, p.ArtNr, p.Art));
		assertEquals(List.of(1700000000L, 1700000001L), List.of(p.OrdnerModify, p.PrModify));
		assertTrue(p.privateTrack);
		assertEquals(0, p.PrStatus);
		assertEquals(List.of("9.654235/47.426807/0", "9.654235/47.426807/1"), punkte(p.TourTrack));

		// eine Antwort ohne Sätze wird nicht gespeichert
		lesen("LoadTourFromServer", "CD5678", "NEF");
		assertNull(globalRef.TourenDetails.get("CD5678"));
		assertFalse(TourDetailRecord2.isTourOnHandy("CD5678"));
	}

	static List<String> punkte(List<Ko2> track) {
		List<String> l = new ArrayList<>();
		for (Ko2 k : track) l.add(String.format(java.util.Locale.ROOT, "%.6f/%.6f/%d", k.X, k.Y, k.Z));
		return l;
	}

	static AlleTourenRecord tour(String artNr, int schoen, int schwer, double lang, double zeit, int hoch, double popularitaet) {
		AlleTourenRecord t = new AlleTourenRecord();
		t.ArtNr = artNr;
		t.PrSchoen = schoen;
		t.PrSchwer = schwer;
		t.PrLang = lang;
		t.PrZeit = zeit;
		t.PrHoch = hoch;
		t.PrPopularitat = popularitaet;
		return t;
	}

	@Test
	public void tourenFilterBereicheOffeneObergrenzenUndGueltigkeitFuerDenTag() {
		SuchenMenuTouren touren = Robolectric.buildActivity(SuchenMenuTouren.class, new Intent()).get();
		SuchenMenuTouren.FilterWerte f = touren.new FilterWerte();
		AlleTourenRecord wanderung = tour("2", 4, 2, 12.0, 4.0, 800, 4.2);
		assertTrue(f.isTourInRange(wanderung));
		assertTrue("values 0 are not known and not filtered", f.isTourInRange(tour("2", 0, 0, 0, 0, 0, 0)));

		f.PrArtNr = "1";
		assertFalse(f.isTourInRange(wanderung));
		f.PrSchoenVon = 5;
		assertTrue("bike tours are not judged by beauty", f.isTourInRange(tour("1", 2, 2, 30, 2, 100, 3)));
		f.PrArtNr = "0";
		assertFalse(f.isTourInRange(wanderung));
		f.PrSchoenVon = 1;
		f.PrSchwerBis = 1;
		assertFalse(f.isTourInRange(wanderung));
		f.PrSchwerBis = 5;

		// the top end of each bar means "and more"; below it the bar's value is a real limit
		assertTrue(f.isTourInRange(tour("2", 4, 2, 80, 14, 3200, 4)));
		f.PrLangBis = 40;
		assertFalse(f.isTourInRange(tour("2", 4, 2, 45, 4, 800, 4)));
		f.PrLangBis = 50;
		f.PrZeitBis = 3.5;
		assertFalse(f.isTourInRange(wanderung));
		f.PrZeitBis = 10;
		f.PrHochVon = 1000;
		assertFalse(f.isTourInRange(wanderung));
		f.PrHochVon = 0;

		// saved for today: a new screen today finds the same filter, also at a float-stored bound
		f.PrPopularitatVon = 4.2;
		f.PrSchwerBis = 3;
		f.putToKonfig();
		SuchenMenuTouren.FilterWerte heute = touren.new FilterWerte();
		heute.setFromKonfig();
		assertEquals(3, heute.PrSchwerBis);
		assertTrue(heute.isTourInRange(wanderung));
		assertFalse(heute.isTourInRange(tour("2", 4, 2, 12, 4, 800, 4.1)));

		// a filter saved on another day is not taken
		touren.getSharedPreferences("com.CyvaTra.prefs", 0).edit().putInt("LastFilterUpdate", heute.TagImJahr == 1 ? 2 : heute.TagImJahr - 1).commit();
		SuchenMenuTouren.FilterWerte morgen = touren.new FilterWerte();
		morgen.setFromKonfig();
		assertEquals(5, morgen.PrSchwerBis);
		assertTrue(morgen.isTourInRange(tour("2", 4, 2, 12, 4, 800, 4.1)));
	}
}
