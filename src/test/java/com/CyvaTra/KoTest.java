package com.CyvaTra;

import static com.CyvaTra.AppTestBase.karte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Helpers.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KoTest {

	/** The place's pixel; back to the place, and inside the screen box MapCanvasMapView builds around it. */
	private static Ko hinUndZurueck(double lon, double lat, MapInfo karte) {
		Ko pix = new Ko();
		pix.CalcLlToPix(lon, lat, karte);
		Ko ll = new Ko(), min = new Ko(), max = new Ko();
		ll.CalcPixToLl(pix.X, pix.Y, karte);
		// 1e-7 degrees is about 1 cm on the ground.
		assertEquals(lon, ll.X, 1e-7);
		assertEquals(lat, ll.Y, 1e-7);
		// Pixel y grows southward, so +10 in y gives the south-west corner and -10 the north-east
		// one.
		min.CalcPixToLl(pix.X - 10, pix.Y + 10, karte);
		max.CalcPixToLl(pix.X + 10, pix.Y - 10, karte);
		assertTrue(karte.CalcSys, new Ko(lon, lat).PointInRange(min, max));
		return pix;
	}

	private static String kachel(Ko pix, MapInfo karte) {
		Kachel k = new Kachel();
		// Tile numbers depend on the map's tile width, which differs between systems.
		k.PixToKachelNummer(pix.X, pix.Y, karte.KachelBreite);
		return Kachel.KachelNummerToName(k.X, k.Y, karte);
	}

	@Test
	public void eachMapSystemPutsAKnownPlaceOnItsPixelAndTileAndBack() {
		// Swiss: Bern is LV03 E 600000 / N 200000; ST 15 has 2.5 m/px from E 480000 / N 302000
		Ko p = hinUndZurueck(7.438632, 46.951083, karte("ST", 15));
		// (600000 - 480000) / 2.5 = 48000 and (302000 - 200000) / 2.5 = 40800.
		assertEquals(48000, p.X, 2);
		assertEquals(40800, p.Y, 2);
		// Zuerich HB (about E 683200 / N 248000) in the 10 km tiles of ST 11
		MapInfo st = karte("ST", 11);
		// (683200 - 480000) / 10000 = 20 and (302000 - 248000) / 10000 = 5, rounded down and
		// padded to three digits.
		assertEquals("020/005", kachel(hinUndZurueck(8.540192, 47.378177, st), st));
		// UTM 32N: lon 9 / lat 48 is E 500000 / N 5316300.2; DE 15 has 2.499 m/px from E 220033 / N 6127988
		MapInfo de = karte("DE", 15);
		p = hinUndZurueck(9, 48, de);
		assertEquals((500000 - 220033) / 2.499, p.X, 0.05);
		assertEquals((6127988 - 5316300.2) / 2.499, p.Y, 0.05);
		// 280 and 812 are the pixels above divided by DE 15's tile width and rounded down.
		assertEquals("280/812", kachel(p, de));
		// OSM: the Brandenburger Tor's tile at zoom 17
		MapInfo al = karte("AL", 17);
		assertEquals("17/70406/42987", kachel(hinUndZurueck(13.377704, 52.516275, al), al));
		// Lok: the world map's 64 x 64 tiles lie as OSM's at zoom 6 (70406 >> 11, 42987 >> 11)
		MapInfo hf = karte("HF", 6);
		assertEquals("6/34/20", kachel(hinUndZurueck(13.377704, 52.516275, hf), hf));
	}

	@Test
	public void distanceInMetresAndBearingWithItsCompassPoint() {
		Ko bern = new Ko(7.438632, 46.951083);
		Ko nord = new Ko(7.438632, 46.961083);
		Ko ost = new Ko(7.448632, 46.951083);
		// 0.01 degrees of latitude is about 1112 m. Along longitude it is 1112 × cos 46.95° ≈ 760
		// m.
		assertEquals(1112, bern.DistanceTo(nord), 2);
		assertEquals(760, bern.DistanceTo(ost), 3);
		// Bearings are whole degrees clockwise from north, so west is 270.
		assertEquals(0, Ko.ZweiPWinkelVeranderung(bern, nord));
		assertEquals(CyvaTra.getInstance().getString(R.string.sz_E_), Constants.RichtungZuWinkel(Ko.ZweiPWinkelVeranderung(bern, ost)));
		int west = Ko.ZweiPWinkelVeranderung(ost, bern);
		assertEquals(270, west);
		assertEquals("W", Constants.RichtungZuWinkel(west));
	}

	@Test
	public void trackPointReadAsTheServerWritesIt() {
		// Uncompressing sets only X and Y; the Z given here must survive it.
		Ko2 punkt = new Ko2(0f, 0f, 3);
		punkt.UncompressKoordinate("34wy5729tj7b");		// TourDataServer.punkt(9.654235, 47.426807)
		assertEquals(9.654235, punkt.X, 1e-9);
		assertEquals(47.426807, punkt.Y, 1e-9);
		assertEquals(3, punkt.Z);
		punkt.UncompressKoordinate("00APSW00255S");		// punkt(-179.5, -89.9), read in upper case
		assertEquals(-179.5, punkt.X, 1e-9);
		assertEquals(-89.9, punkt.Y, 1e-9);
	}
}
