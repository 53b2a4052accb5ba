/*
 * Checks the tile rules in unit tests run under Robolectric with native graphics. The first test
 * checks that one tile position gives matching names on the server, in the download and in the
 * map's lookup. The second checks that a stored tile's bytes are scrambled with a key taken from
 * its name and can be read back. The third checks that overlay tiles in a KachelDb carry a month
 * stamp, which is compared against the layer's last-update string. The tests write the tile
 * servers and the overlay update string into the app's shared GlobalRef before relying on them.
 */
package com.CyvaTra;

import static com.CyvaTra.AppTestBase.karte;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import Helpers.Constants;
import Helpers.KachelDb;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives Bitmap real pixel data, which the PNG round trip needs in order to
 * read a colour back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KachelRulesTest {
	private final GlobalRef g = CyvaTra.getInstance().globalRef;

	@Test
	public void aTileIsNamedAlikeOnTheServerInTheDownloadAndOnTheMap() {
		// For DE at zoom 10, the server keeps one flat file while the phone uses folders. For AC
		// and AL, the server paths are lower-case while the phone uses OCM and OSM.
		String[][] faelle = {
				// type, zoom, tile on the server (after the tour-data server's host), tile on the phone (after SdMapsDir)
				{"ST", "15", "Maps/KA025/045/123.png", "/Maps/KA025/045/123.png"},
				{"DE", "10", "Mapd/K1000/DE1000-045-123.png", "/Mapd/K1000/045/123.png"},
				{"DE", "15", "Mapd/KA025/045/123.png", "/Mapd/KA025/045/123.png"},
				{"HF", "6", "Mapd/HW30M/6/45/123.png", "/Mapd/HW30M/6/45/123.png"},
				{"AC", "12", "otm/12/45/123.png", "/OCM/12/45/123.png"},
				{"AL", "12", "osm/12/45/123.png", "/OSM/12/45/123.png"}};
		// The world-map servers and keys are pinned so that the expected server names of the AC
		// and AL rows can be written out.
		g.OpentopomapTileServer = "http://ms5.tourdata-server.example/otm/";
		g.OpenstreetmapTileServer = "http://ms5.tourdata-server.example/osm/";
		g.OpentopomapTileKey = g.OpenstreetmapTileKey = "";
		for (String[] f : faelle) {
			MapInfo m = karte(f[0], Integer.parseInt(f[1]));
			KachelZumDownloadenRecord k = new KachelZumDownloadenRecord();
			// x is the last unit of column 45 and y the first unit of row 123, so both edges must
			// still round down to tile 45/123.
			k.CalcKachelNamen(45 * m.KachelBreite + m.KachelBreite - 1, 123 * m.KachelBreite, m, 0);
			assertEquals(f[0], 45, k.X);
			assertEquals(f[0], 123, k.Y);
			assertEquals(f[0], "http://ms5.tourdata-server.example/" + f[2], k.ServerKachelName);
			assertEquals(f[0], g.SdMapsDir + f[3], k.HandyKachelName);
			// the map shows the stored tile: it looks it up under the name it asks the server for
			assertEquals(f[0], k.HandyKachelName, Kachel.KachelNameToMobileFile(Kachel.KachelNummerToName(45, 123, m), m, g.SdMapsDir));
		}
		KachelZumDownloadenRecord o = new KachelZumDownloadenRecord();
		// Overlay tiles use the map's grid but the overlay's own server folder, so Steep_CH
		// becomes Over/Steep/CH. At width 200, 9000 is the first unit of column 45 and 24799 is
		// the last unit of row 123.
		o.CalcOverlayNamen(45 * 200, 123 * 200 + 199, karte("ST", 14), new OverInfo("Steep_CH"));
		assertEquals("14/045/123", o.KachelName);
		assertEquals("http://ms5.tourdata-server.example/Over/Steep/CH/14/045/123.png", o.ServerKachelName);
	}

	@Test
	public void storedTilesAreScrambledByTheirNameAndReadBack() throws Exception {
		Bitmap bild = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bild.eraseColor(Color.rgb(200, 30, 60));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bild.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] klar = png.toByteArray();

		File kachel = new File(g.SdMapsDir, "Maps/KA025/045/123.png");
		// The key comes from the tile's file name, so reading the tile with the key of another
		// name (124 below) returns null.
		String schluessel = Kachel.GetOtpKey("123");
		Kachel.Verschluesseln(kachel.toString(), new ByteArrayInputStream(klar), 0, schluessel);
		byte[] gespeichert = Files.readAllBytes(kachel.toPath());
		assertEquals(klar.length, gespeichert.length);
		// Only every third byte, at indices 0, 3, 6 and so on, may change, and the length stays
		// the same.
		for (int i = 0; i < klar.length; i++) {
			if (i % 3 != 0) assertEquals(klar[i], gespeichert[i]);
		}
		assertFalse(java.util.Arrays.equals(klar, gespeichert));
		Bitmap gelesen = Kachel.Entschluesseln(kachel, 0, schluessel);
		assertNotNull(gelesen);
		assertEquals(Color.rgb(200, 30, 60), gelesen.getPixel(2, 2));
		assertTrue("a Swiss map's signature", new File(g.SdMapsDir, "Maps/KA025/sig.txt").exists());
		assertEquals(null, Kachel.Entschluesseln(kachel, 0, Kachel.GetOtpKey("124")));

		// LokalDownload -1 (the world maps) is kept plain; a body of one byte is no tile
		File welt = new File(g.SdMapsDir, "OCM/12/45/123.png");
		Kachel.Verschluesseln(welt.toString(), new ByteArrayInputStream(klar), -1, schluessel);
		assertArrayEquals(klar, Files.readAllBytes(welt.toPath()));
		Kachel.Verschluesseln(new File(g.SdMapsDir, "OCM/12/45/124.png").toString(), new ByteArrayInputStream(new byte[] {1}), -1, schluessel);
		assertFalse(new File(g.SdMapsDir, "OCM/12/45/124.png").exists());
	}

	@Test
	public void overlayTilesAreDatedByMonthAndOutdatedByTheLayersLastUpdate() throws Exception {
		KachelDb db = new KachelDb(g.appContext, g.SdMapsDir.toString(), "HikeApp_CH", 1);
		db.InsertOrUpdateKachel("12/045/123", new ByteArrayInputStream(new byte[] {1, 2, 3}));
		// Writing the same key twice keeps one row, with the second body replacing the first.
		db.InsertOrUpdateKachel("12/045/123", new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
		assertEquals(1, db.GetAnzahlKacheln());
		int jetzt = Constants.monateSeit2015();
		// The string holds two stamps, each followed by @. Index 0 is one month ahead of now and
		// index 1 is now, while index 2 does not exist and reads as 0. Say now is month 120: a
		// tile stamped 120 is outdated against 121 but not against 120.
		g.OverlayLastUpdate = (jetzt + 1) + "@" + jetzt + "@";
		assertEquals(1, db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(0)));
		assertEquals(0, db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(1)));
		assertEquals(0, Constants.extractOverlayLastUpdate(2));
		db.DeleteTabelle();
		assertEquals(0, db.GetAnzahlKacheln());
		// an older steepness table has no stamp column, so none of its tiles counts as outdated
		SQLiteDatabase alt = SQLiteDatabase.openOrCreateDatabase(g.SdMapsDir + "Steep_CH.db", null);
		alt.execSQL("CREATE TABLE Steep_CH (key TEXT PRIMARY KEY, kachel BLOB)");
		alt.setVersion(1);
		alt.close();
		assertEquals(0, new KachelDb(g.appContext, g.SdMapsDir.toString(), "Steep_CH", 1).GetAnzahlVeralteteKacheln(jetzt + 1));
	}
}
