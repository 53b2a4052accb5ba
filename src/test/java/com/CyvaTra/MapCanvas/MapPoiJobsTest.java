package com.CyvaTra.MapCanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;
import com.CyvaTra.PoiBeschrieb.PoiBeschrieb;
import com.CyvaTra.SuchenMenu.SuchenMenu;
import com.CyvaTra.SuchenMenu.SuchenMenuTouren;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;
import com.CyvaTra.TourBeschrieb.TourBeschriebFotos;
import com.CyvaTra.TourBeschrieb.TourBeschriebTxt;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The map's POI jobs on the stand-in's multimedia tour KW1010 "Klangweg Toggenburg": start pin
 * KW1010-1, station P0000112 "Aussicht Churfirsten" (text, the app's standard range 50 m), station P0000113
 * "Klangstation Sellamatt" (two photos, own range 40 m).
 */
public class MapPoiJobsTest extends AppTestBase {
	static final double M = 1 / 111195.0;	// one metre of latitude in degrees
	long uhr = 0;

	static MapCanvasManager karte_() {
		return CyvaTra.getInstance().globalRef.mapCanvas;
	}

	/** The hiker stands at lon/lat: a GPS fix as the receiver gives it. */
	void stehtBei(double lon, double lat) {
		Location f = new Location(LocationManager.GPS_PROVIDER);
		f.setLongitude(lon);
		f.setLatitude(lat);
		f.setAccuracy(10);
		f.setTime(System.currentTimeMillis());
		f.setElapsedRealtimeNanos(uhr += 2000000000L);
		shadowOf((LocationManager) karte.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(f);
		laufen(300);
	}

	/** Starts the app where the map stood last, at the tour's start, and draws the tour: tour list, its sheet, "draw in the map". */
	void klangwegZeichnen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.CyvaTra.prefs", 0).edit().putFloat("LastPosiX", 9.2935f).putFloat("LastPosiY", 47.1950f).commit();
		((CyvaTra) RuntimeEnvironment.getApplication()).onCreate();
		starteApp();
		karte.findViewById(R.id.id_7021).performClick();
		SuchenMenu menu = geoeffnet(karte, SuchenMenu.class);
		zeileKlicken(menu, text(R.string.sz_Touren_));
		SuchenMenuTouren touren = geoeffnet(menu, SuchenMenuTouren.class);
		warteBis("tours", 20000, () -> touren.getListAdapter().getCount() > 0);
		zeileKlicken(touren, "Klangweg Toggenburg");
		TourBeschrieb tb = geoeffnet(touren, TourBeschrieb.class);
		warteBis("tour sheet", 20000, () -> ((TextView) tb.findViewById(R.id.Titel)).getText().length() > 0);
		tb.findViewById(R.id.cb_InKarteEinzeichnen).performClick();
		zurueck(tb, touren);
		zurueck(touren, menu);
		zurueck(menu, karte);
		laufen(1500);	// the pins are drawn once a second
	}

	/** Taps the pin of poiId where the map shows it. */
	void tippeAuf(String poiId) {
		RectF r = karte_().Pois.get(poiId).rectF;
		long t = SystemClock.uptimeMillis();
		karte_().touchView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		karte_().touchView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the map opens by itself when a station comes within range. */
	<T extends Activity> T aufgesprungen(Class<T> klasse) {
		warteBis("pop-up", 10000, () -> shadowOf(karte).peekNextStartedActivityForResult() != null);
		return geoeffnet(karte, klasse);
	}

	void zumachen(Activity screen) {
		screen.findViewById(R.id.TopBarBackButton).performClick();
		zurueck(screen, karte);
	}

	static String inhalt(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A multimedia tour keeps GPS and the map's timers on in the background: ended as the app's process would. */
	@After
	public void klangwegBeenden() {
		if (karte_() != null) {
			karte_().stoppMainThread();
			karte_().poiView.stoppMainThread();
			karte_().stoppGps();
		}
	}

	@Test
	public void poiAufDerKarteAntippen() {
		klangwegZeichnen();
		tippeAuf("KW1010-1");
		PoiBeschrieb pb = geoeffnet(karte, PoiBeschrieb.class);
		laufen(200);
		assertEquals("Start Alp Sellamatt", inhalt(pb, R.id.Titel));
		zumachen(pb);

		tippeAuf("P0000112");
		TourBeschriebTxt txt = geoeffnet(karte, TourBeschriebTxt.class);
		assertEquals("Aussicht Churfirsten", inhalt(txt, R.id.TopBarTitel));
		assertEquals("Von hier reihen sich die sieben Churfirsten über dem Walensee.", inhalt(txt, R.id.TourBeschriebTxt));
		zumachen(txt);

		tippeAuf("P0000113");
		TourBeschriebFotos fotos = geoeffnet(karte, TourBeschriebFotos.class);
		warteBis("photos", 20000, () -> inhalt(fotos, R.id.TopBarTitel).endsWith("/2)"));
		zumachen(fotos);
	}

	@Test
	public void multimediaTourFolgen() {
		klangwegZeichnen();
		assertEquals(text(R.string.sz_Multimedia_Tour_aktiv),
				shadowOf((NotificationManager) karte.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).tickerText);
		assertEquals(text(R.string.sz_Bitte_am_Schluss_der_Tour_Tour_in_Karte_einzeichne) + "\n\n" + text(R.string.sz_Sie_werden_jederzeit_auf_interessante_Objekte_aufm), letzteMeldung());

		stehtBei(9.2935, 47.1950);	// at the start
		laufen(500);
		assertNull(shadowOf(karte).peekNextStartedActivityForResult());
		stehtBei(9.2950, 47.1940 + 30 * M);
		TourBeschriebTxt txt = aufgesprungen(TourBeschriebTxt.class);
		assertArrayEquals(new long[] {1500, 500, 200, 500, 0}, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals("Von hier reihen sich die sieben Churfirsten über dem Walensee.", inhalt(txt, R.id.TourBeschriebTxt));
		zumachen(txt);

		stehtBei(9.2975, 47.1925 + 30 * M);	// the next station
		TourBeschriebFotos fotos = aufgesprungen(TourBeschriebFotos.class);
		warteBis("slideshow", 20000, () -> inhalt(fotos, R.id.TopBarTitel).equals("Klangstation Sellamatt (1/2)"));
		assertEquals("Drei Klangschalen aus Bronze hängen am Weg; angeschlagen tragen ihre Töne weit über die Alp.", inhalt(fotos, R.id.FotoLegende));
		zumachen(fotos);
	}

	@Test
	public void stationenJeInIhremRadiusNichtUeberEinanderUndNurEinmal() {
		klangwegZeichnen();
		stehtBei(9.2975, 47.1925 + 45 * M);	// outside the Klangstation's own 40 m, inside the standard 50 m
		laufen(1000);
		assertNull(shadowOf(karte).peekNextStartedActivityForResult());
		stehtBei(9.2950, 47.1940 + 45 * M);	// inside the viewpoint's standard 50 m
		TourBeschriebTxt txt = aufgesprungen(TourBeschriebTxt.class);

		stehtBei(9.2975, 47.1925 + 35 * M);	// the Klangstation waits while the viewpoint is open
		laufen(1000);
		shadowOf(karte).getNextStartedActivityForResult();
		assertNull(shadowOf(karte).peekNextStartedActivityForResult());
		txt.findViewById(R.id.TopBarBackButton).performClick();
		TourBeschriebFotos fotos = aufgesprungen(TourBeschriebFotos.class);
		zumachen(fotos);
		laufen(1500);
		assertNull("no second time while still there", shadowOf(karte).peekNextStartedActivityForResult());
	}
}
