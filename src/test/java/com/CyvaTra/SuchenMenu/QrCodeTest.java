/*
 * Drives the QR scanner screen under Robolectric. The tests open it from the main menu, give the
 * fake preview surface a size, then feed the shadow camera one NV21 frame that holds a QR code
 * built with ZXing. A valid tour link makes the scanner vibrate and close, and the map then loads
 * the tour and centres on it. Other text is shown as invalid while the scanner stays open. The
 * same link sent as a VIEW intent reaches the map directly, and an unknown tour id ends in an
 * alert and no result.
 */
package com.CyvaTra.SuchenMenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Records.GlobalRef;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.CyvaTra;
import com.CyvaTra.MapCanvasActivity;
import com.CyvaTra.QrCode;
import com.CyvaTra.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class QrCodeTest extends AppTestBase {
	/**
	 * Set by scanner() so a test can step back from the scanner to the menu and then to the map
	 * with zurueck.
	 */
	private SuchenMenu menu;

	/** Main menu row "QR Code scannen"; the preview surface gets its size and the camera previews. */
	private SuchenMenuQrcode scanner() {
		starteApp();
		karte.findViewById(R.id.id_7021).performClick();
		menu = geoeffnet(karte, SuchenMenu.class);
		zeileKlicken(menu, text(R.string.sz_QR_Code_scannen));
		SuchenMenuQrcode scanner = geoeffnet(menu, SuchenMenuQrcode.class);
		vorschau(scanner);
		return scanner;
	}

	private void vorschau(SuchenMenuQrcode scanner) {
		// The surface view is the preview frame's first child; its fake holder reports a 480 x 640
		// RGBA surface.
		FrameLayout vorschau = (FrameLayout) scanner.findViewById(R.id.cameraPreview);
		((ShadowSurfaceView) Shadow.extract(vorschau.getChildAt(0))).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
	}

	/** The camera hands the preview callback one NV21 frame in its preview size with a QR code of text in it. */
	private void bild(SuchenMenuQrcode scanner, String text) throws Exception {
		// Read by reflection because the frame must go to the scanner's own Camera: its shadow
		// delivers the callback, and its preview size sets the frame's layout.
		Camera kamera = ReflectionHelpers.getField(scanner, "mCamera");
		Camera.Size groesse = kamera.getParameters().getPreviewSize();
		// The QR square is three quarters of the shorter side; e.g. a 640 x 480 preview gives
		// seite = 480 * 3 / 4 = 360.
		int b = groesse.width, h = groesse.height, seite = Math.min(b, h) * 3 / 4;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, seite, seite);
		// NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so b *
		// h * 3 / 2 bytes; filling with 128 makes the chroma neutral.
		byte[] nv21 = new byte[b * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < b; x++) {
				// Offsets centre the square; for b = 640 and seite = 360, columns 140 to 499 map
				// to qx 0 to 359, and everything outside stays light.
				int qx = x - (b - seite) / 2, qy = y - (h - seite) / 2;
				boolean schwarz = qx >= 0 && qy >= 0 && qx < seite && qy < seite && qr.get(qx, qy);
				// Only the luma plane is written: dark modules get 20 and all other pixels 235, a
				// strong contrast for the decoder.
				nv21[y * b + x] = (byte) (schwarz ? 20 : 235);
			}
		// Hands the frame to the preview callback the scanner registered, as if the camera had
		// captured it.
		shadowOf(kamera).invokePreviewCallback(nv21);
	}

	/** Lets the app's threads and main looper run quickly (tile downloads are paced by the looper). */
	private void warteSchnell(String was, java.util.function.BooleanSupplier bedingung) throws InterruptedException {
		// Gives up after 60 s of real time.
		long ende = System.currentTimeMillis() + 60000;
		while (!bedingung.getAsBoolean()) {
			if (System.currentTimeMillis() > ende) throw new AssertionError("timed out waiting for: " + was);
			// Each round sleeps 10 ms in real time but moves the main looper on by 300 ms, so
			// delayed posts run well ahead of the wall clock.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
	}

	/** QrCode (started by the map for the link) loads the tour from the stand-in; the map then shows it. */
	private void tourAufDerKarte(String trackId, String titel, double startLon) throws Exception {
		QrCode laden = geoeffnet(karte, QrCode.class);
		// QrCode finishes itself once loading ends, so isFinishing is the signal to wait for.
		warteSchnell("tour loaded", laden::isFinishing);
		zurueck(laden, karte);
		GlobalRef g = CyvaTra.getInstance().globalRef;
		assertEquals(trackId, g.mapCanvas.SingleTrackId);
		assertEquals(titel, g.TourenDetails.get(trackId).Titel);
		// The map centre must lie within 0.0005 degrees of the tour's start longitude.
		assertEquals(startLon, g.mapCanvas.mapView.CanvasLatLongMitteWunsch.X, 0.0005);
	}

	@Test
	public void gueltigerTourLinkVibriertSchliesstUndLaedtDieTour() throws Exception {
		SuchenMenuQrcode scanner = scanner();
		bild(scanner, "http://qrhost.example/qr.aspx?TrackId=RT1001");
		Vibrator vibrator = (Vibrator) karte.getSystemService(Context.VIBRATOR_SERVICE);
		// Only a recognised tour link triggers this exact vibration pattern.
		assertArrayEquals(new long[] {50, 500, 200, 500, 0}, shadowOf(vibrator).getPattern());
		// Closing the scanner and then the menu leads back to the map, which goes on to load the
		// tour.
		zurueck(scanner, menu);
		zurueck(menu, karte);
		tourAufDerKarte("RT1001", "Witzweg Heiden - Walzenhausen", 9.5330);
	}

	@Test
	public void andererTextWirdAlsUngueltigGezeigtScanStartetNeu() throws Exception {
		SuchenMenuQrcode scanner = scanner();
		bild(scanner, "https://example.org/karte?TrackId=RT1001");
		TextView meldung = (TextView) scanner.findViewById(R.id.scanText);
		// A link on another host is shown after the invalid-code text, and the scanner does not
		// close.
		assertEquals(text(R.string.sz_Kein_gultiger_GPS_Tracks_QR_Code) + ": https://example.org/karte?TrackId=RT1001", meldung.getText().toString());
		assertFalse(scanner.isFinishing());
		scanner.findViewById(R.id.ScanButton).performClick();
		assertEquals("Scanning...", meldung.getText().toString());
		// left and back again: the camera opens anew and scans
		new Instrumentation().callActivityOnPause(scanner);
		new Instrumentation().callActivityOnResume(scanner);
		// After the resume the surface is reported again, as on the first opening.
		vorschau(scanner);
		bild(scanner, "http://qrhost.example/wmqr.aspx?TrackId=RT1002");
		// The wmqr.aspx form of the link is accepted as well and closes the scanner.
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void linkVonAussenLaedtDieTourWieEinScan() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://qrhost.example/qr.aspx?TrackId=RT1004")).addCategory(Intent.CATEGORY_BROWSABLE);
		// The link must resolve to MapCanvasActivity through the manifest's intent filters, so
		// links from other apps reach the map.
		assertEquals(MapCanvasActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		karte = oeffne(MapCanvasActivity.class, link);
		tourAufDerKarte("RT1004", "Meldegg-Runde Walzenhausen", 9.6040);
	}

	@Test
	public void unbekannteTourMeldetFehlerUndSchliesstOhneResultat() throws Exception {
		// The server does not know XX9999, so loading fails.
		karte = oeffne(MapCanvasActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://qrhost.example/qr.aspx?TrackId=XX9999")));
		QrCode laden = geoeffnet(karte, QrCode.class);
		warteSchnell("alert", () -> text(R.string.sz_Daten_koennen_nicht_geladen_werden_).equals(letzteMeldung()));
		// After a second of looper time the activity is still open, because it waits for the alert
		// to be dismissed.
		laufen(1000);
		assertFalse(laden.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		warteSchnell("closed", laden::isFinishing);
		// Closing without a result intent leaves the map's single track empty.
		assertNull(shadowOf(laden).getResultIntent());
		assertEquals("", CyvaTra.getInstance().globalRef.mapCanvas.SingleTrackId);
	}
}
