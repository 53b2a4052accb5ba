package com.CyvaTra.MapCanvas;

import static com.CyvaTra.MapCanvas.MapScreenJobsTest.m;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.KonfigTouren.EigeneTourSpeichernHandy;
import com.CyvaTra.R;

import Records.TourDetailRecord2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The rules the recording rests on: which fixes are logged, the distances and heights summed, the accuracy limit. */
@RunWith(MapScreenJobsTest.Lauf.class)
@Config(instrumentedPackages = "com.CyvaTra.MapCanvasActivity")
public class TrackRulesTest extends AppTestBase {
	/**
	 * A degree of longitude shrinks with the cosine of the latitude, so a metre east takes more
	 * degrees than a metre north.
	 */
	static final double OST = MapScreenJobsTest.M / Math.cos(Math.toRadians(47.33));	// one metre east in degrees

	/** A fix nord/ost metres from 9.41/47.33 at the height the map shows (the receiver's height plus the geoid, -48). */
	void fix(double nord, double ost, float genauigkeit, int hoehe, float richtung) {
		MapScreenJobsTest.fix(karte, 9.41 + ost * OST, 47.33 + nord * MapScreenJobsTest.M, genauigkeit, hoehe + 48, richtung);
	}

	@After
	public void aufraeumen() {
		MapScreenJobsTest.zeitgeberStoppen();
	}

	@Test
	public void punkteNachAbstandUndKurveStreckeNurWaehrendDerAufzeichnung() {
		starteApp();
		m().aufzeichnungStarten();
		fix(0, 0, 10, 0, 0);
		fix(-6, 0, 10, 0, 0);	// without a bearing: under 10 m, not logged
		fix(10, 0, 10, 0, 0);	// 10 m from the last point logged
		fix(70, 0, 10, 0, 1);	// straight on: under 10 x 10 m, not logged
		fix(120, 0, 10, 0, 1);
		fix(120, 30, 10, 0, 90);	// a turn: logged after 30 m
		fix(120, 50, 10, 0, 80);	// 10° off over 20 m: 3.5 m aside, not logged
		assertEquals(4, m().ActiveLog.size());
		// Summed between logged points only: 10 + 110 + 30 m = 0.15 km. The unlogged fixes add
		// nothing.
		assertEquals(0.15, m().dataTripStrecke, 0.001);

		m().aufzeichnungStoppen();
		fix(200, 30, 10, 0, 0);
		// With the trip stopped, the log still grows by one point.
		assertEquals(5, m().ActiveLog.size());
		assertEquals("trip stopped", 0.15, m().dataTripStrecke, 0.001);
		// The overall distance goes on: 0.15 km plus the 80 m from 120/30 to 200/30.
		assertEquals(0.23, m().dataWegstrecke, 0.001);
	}

	@Test
	public void aufUndAbstiegMitSchwelleInTripUndGespeicherterTour() {
		starteApp();
		m().aufzeichnungStarten();
		int[] hoehen = {500, 500, 505, 512, 507, 500, 509, 520};
		for (int i = 0; i < hoehen.length; i++) fix(i * 20, 0, 10, hoehen[i], 0);
		// Every fix is 20 m on and logged: up 5 + 7 + 9 + 11 m, down 5 + 7 m.
		assertEquals(32, m().dataTripAufstieg);
		assertEquals(12, m().dataTripAbstieg);

		m().aufzeichnungStoppen();
		fix(1000, 0, 10, 900, 0);	// between the two parts: neither in the tour nor in its distance
		m().aufzeichnungStarten();
		fix(1020, 0, 10, 600, 0);
		fix(1040, 0, 10, 620, 0);
		EigeneTourSpeichernHandy s = oeffne(EigeneTourSpeichernHandy.class, new Intent(karte, EigeneTourSpeichernHandy.class)
				.putExtra("BackButtonTitle", R.string.sz_Touren_im_iPhone_).putExtra("TrackId", ""));
		((EditText) s.findViewById(R.id.Tourennamen)).setText("Hoehen");
		s.findViewById(R.id.BenutzernameSpeichern).performClick();
		TourDetailRecord2 tour = TourDetailRecord2.loadTourFromHandy("Hoehen");
		assertEquals(10, tour.TourTrack.size());
		assertEquals(1, tour.TourTrack.get(9).Z);
		// 140 m from the first part plus 20 m from the second. The gap between the parts is not
		// counted.
		assertEquals(0.16, tour.PrLang, 0.001);
		// 32 m plus the 20 m from 600 to 620. The jump from 520 to 600 across the gap counts
		// nowhere.
		assertEquals(52, tour.PrHoch);
		assertEquals(12, tour.PrAbstieg);
		assertEquals(620, tour.PrHoPu);
	}

	@Test
	public void ungenauenFixesFolgtDieKarteOhneSieAufzuzeichnen() {
		starteApp();
		m().aufzeichnungStarten();
		fix(0, 0, 100, 0, 0);
		fix(50, 0, 101, 0, 0);
		// An accuracy of 100 m is still logged, 101 m is not.
		assertEquals(1, m().ActiveLog.size());
		assertEquals(47.33 + 50 * MapScreenJobsTest.M, m().mapView.CanvasLatLongMitteWunsch.Y, 1e-9);
		TextView meldung = (TextView) karte.findViewById(R.id.id_7011);
		String schwach = karte.getString(R.string.sz_GPS_Empfang_schwach_);
		warteBis("weak-signal message", 20000, () -> schwach.equals(meldung.getText().toString()));

		fix(100, 0, 20, 0, 0);
		assertEquals(2, m().ActiveLog.size());
		// 100 m from the first point, since the fix at 50 m was never logged.
		assertEquals(0.1, m().dataTripStrecke, 0.001);
		warteBis("weak-signal message gone", 20000, () -> meldung.getVisibility() != View.VISIBLE || !schwach.equals(meldung.getText().toString()));
	}
}
