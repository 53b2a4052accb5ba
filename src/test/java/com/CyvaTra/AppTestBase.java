package com.CyvaTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import Records.GlobalRef;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as its host does for the job tests: starts it from its launcher, feeds GPS fixes, lets its threads,
 * the main looper and the screen run, opens the screens it starts and hands their results back. The server
 * stand-in (stubs/server/start.sh) answers its requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected MapCanvasActivity karte;
	private Canvas leinwand;
	/**
	 * Controllers are kept in opening order; schliessen closes them in reverse.
	 */
	private final List<ActivityController<? extends Activity>> offen = new ArrayList<>();

	/** Starts the app from its launcher, as Android does, and returns the map screen. */
	protected MapCanvasActivity starteApp() {
		// setClass names the map screen directly instead of resolving the launcher.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(org.robolectric.RuntimeEnvironment.getApplication(), MapCanvasActivity.class);
		karte = oeffne(MapCanvasActivity.class, launch);
		return karte;
	}

	protected <T extends Activity> T oeffne(Class<T> klasse, Intent intent) {
		// setup() takes the screen through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(klasse, intent).setup();
		offen.add(controller);
		return controller.get();
	}

	/** Feeds a fix to the GPS provider. */
	protected void gpsFix(double lon, double lat, float genauigkeit) {
		// This needs starteApp first, because it feeds the map screen's provider.
		gpsFix(karte, lon, lat, genauigkeit, 0, 0, 0);
	}

	/** Feeds a fix to a's GPS provider: height as the receiver gives it, bearing 0 = none, the receiver's clock in ns. */
	protected static void gpsFix(Activity a, double lon, double lat, float genauigkeit, double hoehe, float richtung, long nanos) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setAccuracy(genauigkeit);
		fix.setAltitude(hoehe);
		fix.setBearing(richtung);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(nanos);
		shadowOf((LocationManager) a.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Lets the app run for ms: its threads in real time, the main looper, and the map screen drawn. */
	protected void laufen(long ms) {
		long ende = System.currentTimeMillis() + ms;
		// Runs at least one step, even for ms 0.
		do {
			schritt();
		} while (System.currentTimeMillis() < ende);
	}

	/** Lets the app run until the condition holds; fails after timeoutMs. */
	protected void warteBis(String was, long timeoutMs, BooleanSupplier bedingung) {
		long ende = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before each step, so one that already holds returns at once.
		// The run fails only at the first check past the timeout.
		while (!bedingung.getAsBoolean()) {
			if (System.currentTimeMillis() > ende) fail("timed out waiting for: " + was);
			schritt();
		}
	}

	private void schritt() {
		try {
			// The sleep gives the app's threads real time; idleFor then advances the looper clock
			// by the same 50 ms, so delayed messages fire.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		if (karte != null && karte.getWindow() != null) {
			View screen = karte.getWindow().getDecorView();
			// The canvas is made once the window has a size, because createBitmap throws for 0.
			// The first time draws everything, later steps only the dirty views.
			if (leinwand == null && screen.getWidth() > 0) {
				leinwand = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
				screen.draw(leinwand);
			} else if (leinwand != null) {
				zeichnen(screen, leinwand);
			}
		}
	}

	/** Draws the views that asked for it (invalidate) again, as a hardware-accelerated display does after the first frame. */
	public static void zeichnen(View view, Canvas leinwand) {
		// Only leaf views are drawn; a ViewGroup itself is never drawn here, only its children.
		if (view instanceof ViewGroup) {
			ViewGroup gruppe = (ViewGroup) view;
			for (int i = 0; i < gruppe.getChildCount(); i++) zeichnen(gruppe.getChildAt(i), leinwand);
		} else if (view.isDirty()) {
			view.draw(leinwand);
		}
	}

	/** Opens the screen that von started last for a result, as Android would. */
	protected <T extends Activity> T geoeffnet(Activity von, Class<T> erwartet) {
		// peek leaves the entry in place, so zurueck can take the same one later.
		ShadowActivity.IntentForResult gestartet = shadowOf(von).peekNextStartedActivityForResult();
		assertNotNull("no screen started from " + von.getClass().getSimpleName(), gestartet);
		// This fails if von started a different screen.
		assertEquals(erwartet.getName(), gestartet.intent.getComponent().getClassName());
		return oeffne(erwartet, gestartet.intent);
	}

	/** Hands the result of the finished screen kind back to eltern, as Android does. */
	protected void zurueck(Activity kind, Activity eltern) {
		assertTrue(kind.getClass().getSimpleName() + " did not finish", kind.isFinishing());
		// getNext removes the entry, so each started screen's result is handed back once.
		ShadowActivity.IntentForResult gestartet = shadowOf(eltern).getNextStartedActivityForResult();
		ShadowActivity k = shadowOf(kind);
		shadowOf(eltern).receiveResult(gestartet.intent, k.getResultCode(), k.getResultIntent());
	}

	/** Clicks the row of a list screen whose title is titel. */
	protected void zeileKlicken(ListActivity screen, String titel) {
		ListAdapter adapter = screen.getListAdapter();
		List<String> titel_ = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View zeile = adapter.getView(i, null, screen.getListView());
			TextView t = (TextView) zeile.findViewById(R.id.TextTitel);
			// A row without TextTitel compares as an empty title.
			String text = t == null ? "" : t.getText().toString();
			if (text.equals(titel)) {
				zeile.performClick();
				// idle() runs the work the click posted before returning.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			titel_.add(text);
		}
		fail("no row '" + titel + "' in " + titel_);
	}

	/** The message of the alert shown last, or null. */
	protected String letzteMeldung() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no alert has been shown yet.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The title of the alert shown last. */
	protected String letzterTitel() {
		// Expects an alert to have been shown.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Clicks the button welcher (AlertDialog.BUTTON_...) of the alert shown last and lets the app run 100 ms. */
	protected void knopf(int welcher) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(welcher).performClick();
		// The 100 ms let the handlers triggered by the click run.
		laufen(100);
	}

	/** Clicks OK (the neutral button) of the alert shown last. */
	protected void ok() {
		knopf(AlertDialog.BUTTON_NEUTRAL);
	}

	/** The texts of the view feld in the rows of a list screen. */
	protected static List<String> zeilen(ListActivity liste, int feld) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < liste.getListAdapter().getCount(); i++)
			l.add(((TextView) liste.getListAdapter().getView(i, null, liste.getListView()).findViewById(feld)).getText().toString());
		return l;
	}

	/** The text of the TextView id of a screen. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected String text(int resId) {
		// This needs karte, so starteApp must have run first.
		return karte.getString(resId);
	}

	/** The app's global state. */
	protected static GlobalRef g() {
		return CyvaTra.getInstance().globalRef;
	}

	/** The map type typ at zoom level zoom. */
	protected static MapInfo karte(String typ, int zoom) {
		MapInfo karte = new MapInfo();
		karte.GetMapInfo(typ, zoom);
		return karte;
	}

	@After
	public void schliessen() {
		// Screens opened later close first, as on a back stack.
		for (int i = offen.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = offen.get(i);
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that finished itself may refuse the steps it already took
			}
		}
	}
}
