/*
 * Checks three POI jobs through the running screens: the POI list for one upper category, the
 * coordinate fields of the POI editor in each coordinate system, and a download run whose requests
 * cannot reach a server. The list test fills g.AllePois through poi and reads back the rendered
 * rows. The editor test saves through the real button and reloads what was stored. The download
 * test points Href2 at a port nothing listens on and waits for message 49.
 */
package Records;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.CyvaTra.AppTestBase;
import com.CyvaTra.CyvaTra;
import com.CyvaTra.KonfigTouren.EditPoi;
import com.CyvaTra.R;
import com.CyvaTra.SuchenMenu.SuchenMenuPois;

import Helpers.DownloadManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PoiRecordsTest extends AppTestBase {
	private final GlobalRef g = CyvaTra.getInstance().globalRef;

	/**
	 * Every POI sits at longitude 9.6, the same as LastPosi, so only y sets its distance; its id
	 * is P plus the title.
	 */
	private void poi(String titel, String kat, int oberkatNr, double y, boolean newTitel) {
		AllePoisRecord r = new AllePoisRecord();
		r.PoiId = "P" + titel; r.Titel = titel; r.Kat = kat; r.OberkatNr = oberkatNr; r.PosiX = 9.6; r.PosiY = y;
		r.newTitel = newTitel; r.thumbGeladen = true;
		g.AllePois.add(r);
	}

	@Test
	public void poiListSortsByDistanceWithinEachCategoryOfItsUpperCategory() {
		// All distances in the list are measured from this point.
		g.LastPosi = new com.CyvaTra.Ko(9.6, 47.4);
		// Upper category 6, so the filter on 9 below must leave it out.
		poi("Hotel", "Hotel", 6, 47.401, true);
		poi("Museum fern", "Museum", 9, 47.45, true);
		poi("Museum nah", "Museum", 9, 47.4045, false);
		poi("Museum mittel", "Museum", 9, 47.42, false);
		poi("Aussicht fern", "Aussichtspunkt", 9, 47.43, true);
		poi("Aussicht nah", "Aussichtspunkt", 9, 47.41, false);
		Intent intent = new Intent(CyvaTra.getInstance(), SuchenMenuPois.class).putExtra("FilterOberkatNr", 9).putExtra("BackButtonTitle", R.string.sz_Pois_);
		SuchenMenuPois liste = oeffne(SuchenMenuPois.class, intent);
		List<String> zeilen = new ArrayList<>();
		ListView lv = liste.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			android.view.View z = lv.getAdapter().getView(i, null, lv);
			zeilen.add(((TextView) z.findViewById(R.id.GruppenText)).getText() + "|" + ((TextView) z.findViewById(R.id.TextTitel)).getText() + "|" + ((TextView) z.findViewById(R.id.TextDetail)).getText());
		}
		// Group text shows only on the first row of each category. The distances follow from the
		// latitude gap at about 111 km per degree: 47.4045 is 0.0045 degrees away, about 500 m;
		// 0.02 gives 2.2 km, 0.05 gives 5.6 km, 0.01 gives 1.1 km and 0.03 gives 3.3 km.
		assertEquals(List.of("Museum|Museum nah|500 Meter entfernt", "|Museum mittel|2.2 km entfernt", "|Museum fern|5.6 km entfernt",
				"Aussichtspunkt|Aussicht nah|1.1 km entfernt", "|Aussicht fern|3.3 km entfernt"), zeilen);
	}

	@Test
	public void editPoiTakesTheCoordinatesInEachCoordinateSystem() {
		starteApp();
		int[][] felder = {{R.id.DezimalgradX, R.id.DezimalgradY},
				{R.id.DezimalMinutenGradX, R.id.DezimalMinutenMinutenX, R.id.DezimalMinutenGradY, R.id.DezimalMinutenMinutenY},
				{R.id.DezimalSekundenGradX, R.id.DezimalSekundenMinutenX, R.id.DezimalSekundenSekundenX, R.id.DezimalSekundenGradY, R.id.DezimalSekundenMinutenY, R.id.DezimalSekundenSekundenY},
				{R.id.SwissX, R.id.SwissY}};
		// The inputs also test a comma decimal ("47,25", "0,0") and an apostrophe thousands
		// separator ("757'000"). Worked cases: -8 degrees 30.6 minutes is -(8 + 30.6/60) = -8.51,
		// so the sign of the degrees carries to the minutes; 8 degrees 30 minutes 36 seconds is 8
		// + 0.5 + 0.01 = 8.51.
		String[][] eingaben = {{"-9.5", "47,25"}, {"-8", "30.6", "47", "15"}, {"8", "30", "36", "47", "15", "0,0"}, {"757'000", "254000"}};
		double[][] erwartet = {{-9.5, 47.25}, {-8.51, 47.25}, {8.51, 47.25}, {9.5193, 47.4181}};
		for (int system = 0; system < 4; system++) {
			// Set before each editor opens, so the editor works in this system's fields.
			g.KoordinatenSystem = system;
			// unchanged, the fields give back the map centre they were filled with
			PoiDetailRecord2 p = speichern(system + "a", felder[system], null);
			assertEquals(g.LastPosi.X, p.PosiX, 1e-4);
			assertEquals(g.LastPosi.Y, p.PosiY, 1e-4);
			p = speichern(system + "b", felder[system], eingaben[system]);
			assertEquals("X in system " + system, erwartet[system][0], p.PosiX, 1e-4);
			assertEquals("Y in system " + system, erwartet[system][1], p.PosiY, 1e-4);
		}
	}

	/**
	 * Needs karte from starteApp. Each call opens a fresh editor, fills the name and, when
	 * eingaben is given, each field in the order of felder, then clicks save. titel must be unique
	 * so the search over PoisDetails finds this save. The hit is reloaded with loadPoiFromHandy,
	 * so the test checks the stored values.
	 */
	private PoiDetailRecord2 speichern(String titel, int[] felder, String[] eingaben) {
		EditPoi edit = oeffne(EditPoi.class, new Intent(karte, EditPoi.class).putExtra("BackButtonTitle", R.string.sz_Pois_));
		((TextView) edit.findViewById(R.id.PoiName)).setText(titel);
		for (int i = 0; eingaben != null && i < felder.length; i++) ((TextView) edit.findViewById(felder[i])).setText(eingaben[i]);
		edit.findViewById(R.id.SpeichernKarte).performClick();
		for (PoiDetailRecord2 p : g.PoisDetails.values()) if (p.Titel.equals(titel)) return PoiDetailRecord2.loadPoiFromHandy(p.PoiId);
		throw new AssertionError("not saved: " + titel);
	}

	@Test
	public void failedPoiRequestsReportBackSoTheirDownloadRunEnds() throws Exception {
		// Port 0 takes a free port. Closing the socket at the end of the block leaves nothing
		// listening there, so requests to Href2 cannot connect.
		try (ServerSocket frei = new ServerSocket(0)) {
			g.Href2 = "http://127.0.0.1:" + frei.getLocalPort() + "/MobileApi01.aspx?";
		}
		PoiDetailRecord2 mein = new PoiDetailRecord2();
		mein.PoiId = "USER_1";
		// Gives the send job for USER_1 a stored POI to work with.
		mein.savePoiOnHandy(false);
		List<Integer> meldungen = new ArrayList<>();
		DownloadManager dm = new DownloadManager();
		// One object for each request kind: public load, private load and private send. Each must
		// report its failure, or the run never reaches 49.
		dm.addDownloadObject("P0000101", "LoadPoiFromServer", "", false, 0, 0, null);
		dm.addDownloadObject("USER_2", "LoadPrivatePoiFromServer", "", false, 0, 0, null);
		dm.addDownloadObject("USER_1", "SendPrivatePoiToServer", "", false, 0, 0, null);
		dm.startDownloadManager(new Handler(Looper.getMainLooper(), m -> meldungen.add(m.arg1)), null, null);
		// Codes arrive as arg1 through the main looper, which warteBis keeps running between
		// checks.
		warteBis("the end of the download run", 20000, () -> meldungen.contains(49));
	}
}
