/*
 * Shows the POIs stored on the device as a list: at the top level a new-waypoint entry, one entry
 * per named folder and then the POIs without a folder, grouped by category; or, when the
 * "DisplayOrdner" extra names a folder, only that folder's POIs. onCreate sets up the title bar,
 * the message handler, the list and the adapter, in that order. A tap opens the waypoint editor, a
 * nested copy of this screen for a folder, or the POI description screen. A result carrying data
 * is passed up to the caller and the screen closes, so it climbs through nested folder screens. A
 * result without data rebuilds the list instead.
 */
package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.SynchMyCyvaTra;

import Records.AllePoisRecord;
import Records.GlobalRef;
import Records.Ordner;
import Records.PoiDetailRecord2;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.KonfigTouren.EditPoi;
import com.CyvaTra.PoiBeschrieb.PoiBeschrieb;
import com.CyvaTra.R;

import java.util.ArrayList;

public class SuchenMenuPhonePois extends ListActivity {
	private Handler handler;
	private Context context;
	/**
	 * Lets the click listeners inside the adapter start activities and set transitions on this
	 * activity.
	 */
	private SuchenMenuPhonePois self;
	Bundle intentGetParams;
	private GlobalRef globalRef;
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Collects the ids of POIs that failed to load, each followed by ";". It is never reset here,
	 * so message 26 lists every failure since the screen was created.
	 */
	String szProblemTouren = "";
	/**
	 * Empty means the top-level view; otherwise it is the folder name that filters the list.
	 */
	String DisplayOrdner = "";
	/**
	 * Assigned only in startSynch. Message 49 calls stoppMeldung on it, so that message must
	 * follow a synch started from this screen.
	 */
	private BitteWarten bitteWarten;

	// Hier werden die anzuzeigenden Pois abgelegt
	public ArrayList<AllePoisRecord> PhonePoisInOrdner = new ArrayList<AllePoisRecord>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		globalRef = CyvaTra.getInstance().globalRef;
		context = this;
		intentGetParams = getIntent().getExtras();

		// When this call reports an orientation change, the layout and list are not built in this
		// pass.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this,
				globalRef.OrientationLandscape);
		// nichts machen, wenn die KundenNr fehlt
		if (globalRef.KuId == null) {
			finish(); // diese Activity beenden
			return;
		}

		// customizeTableView must run before bestimmePhonePois because it fills DisplayOrdner. The
		// handler must exist before refreshTable posts to it.
		if (!orientationGeandert) {
			setContentView(R.layout.table_view);
			customizeTableView();
			establishMessageHandler();
			bestimmePhonePois();

			// Adapter
			suchenMenuAdapter = new SuchenMenuAdapter(this);
			setListAdapter(suchenMenuAdapter);

			// Posts message 3 so the list is redrawn once after the adapter is attached.
			refreshTable();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bDef = true;

		switch (keyCode) {
		// Returning true swallows the search key, so the default search action does not run.
		case 84: {
			// Suchtaste
			bDef = true;
			break;
		}

		case KeyEvent.KEYCODE_BACK: // Zurueck-Taste
		{
			// Closes with the reverse slide animation instead of the default back behaviour.
			endActivity();
			break;
		}
		default: {
			bDef = super.onKeyDown(keyCode, event);
			break;
		}
		}

		return bDef;
	}

	// Von zb Edit Touren oder Poi Detail wird hierhin zurueckgesprungen
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Request codes 24, 28 and 7 are not told apart. Only whether data came back decides
		// between passing it up and rebuilding.
		super.onActivityResult(reqCode, resultCode, data);
		// Ergebnis an den Aufrufer weiterleiten
		if (data != null)
			endActivity(data);
		else {
			// sonst Liste neu bestimmen
			bestimmePhonePois();
			// The rebuild may have dropped or added rows, so the adapter must be told before the
			// list draws again.
			suchenMenuAdapter.notifyDataSetChanged();
		}
	}

	private void establishMessageHandler() {
		// Created in onCreate, so messages run on the UI thread. Cases are chosen by arg1, not by
		// what.
		handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.arg1) {
				case 3:
					// ListView muss aktuallisiert werden
					suchenMenuAdapter.notifyDataSetChanged();
					break;

				case 26:
					Alerts.Ok(
							R.string.sz_Information_,
							globalRef.getString(R.string.sz_Fehler_beim_laden_des_Pois_)
									+ " " + szProblemTouren, context);
					break;

				case 4:
					// With no customer number, message 6 is registered so that the screen closes
					// in connection with the alert.
					if (globalRef.KuId.length() == 0)
						Alerts.callBackMessage(handler, 6);
					Alerts.Ok(
							R.string.sz_Leider_nichts_gefunden_,
							R.string.sz_Auf_dem_Gerat_befinden_sich_aktuell_keine_gespeicherte_POIs,
							context);
					break;

				case 6:
					endActivity();
					break;

				case 5:
					// A missing connection always registers message 6, so the screen closes in
					// connection with the alert.
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(
							R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,
							R.string.sz_Daten_koennen_nicht_geladen_werden_,
							context);
					break;

				case 49:
					// Rebuilds the list from the data held in globalRef, redraws it and then
					// removes the wait dialog.
					bestimmePhonePois();
					suchenMenuAdapter.notifyDataSetChanged();
					bitteWarten.stoppMeldung();
					break;
				}
			}
		};
	}

	private void customizeTableView() {
		// Reads the folder name from the extras. The back button text below comes from the
		// "BackButtonTitle" extra, which holds a string resource id.
		DisplayOrdner = intentGetParams.getString("DisplayOrdner");
		// Hier Titel und Buttons setzen
		TextView v = (TextView) findViewById(R.id.TopBarTitel);
		if (DisplayOrdner.length() == 0)
			v.setText(R.string.sz_POIs_im_iPhone_);
		else
			v.setText(DisplayOrdner);

		v.setGravity(Gravity.CENTER);

		// Centered aber leider muss sich der Text um den Forward Button
		// vergroessern lassen
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Keeps the centred title to the right of the back button so the two do not overlap.
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		v.setLayoutParams(lp);

		// Back Button
		Button b = (Button) findViewById(R.id.TopBarBackButton);
		b.setVisibility(View.VISIBLE);
		b.setText(intentGetParams.getInt("BackButtonTitle"));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});

		// Synch Taste nur im Stammfenster anzeigen (Ordner ist leer)
		if (DisplayOrdner.length() == 0) {
			// Forward Button
			Button b2 = (Button) findViewById(R.id.TopBarForwardButton);
			b2.setVisibility(View.VISIBLE);
			b2.setText(R.string.sz_Synch);
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Synch needs a customer number. Without one, only an information alert is
					// shown.
					if (globalRef.KuId.length() > 0)
						startSynch();
					else {
						Alerts.Ok(
								R.string.sz_Information_,
								globalRef.getString(R.string.sz_Falls_Sie_Ihre_Touren_Synchronisieren_mochten),
								context);
					}
				}
			});
		}

	}

	private void refreshTable() {
		Message m = new Message();
		m.arg1 = 3;

		// A 200 ms delay lets the refresh run after the current setup finishes, through case 3 of
		// the handler.
		handler.sendMessageDelayed(m, 200);
	}

	private void endActivity(Intent intent) {
		// Hands a child screen's result to this screen's caller before closing.
		setResult(RESULT_OK, intent);
		endActivity();
	}

	private void endActivity() {
		finish();
		// Reverses the slide_in_right and slide_out_left pair used when child screens are opened.
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void startSynch() {
		// Die neuen Touren bei MyCyvaTra suchen
		bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_,
				R.string.sz_Daten_werden_synchronisiert, 0);
		// The wait dialog is created before the synch starts and is passed in with the handler.
		SynchMyCyvaTra smg = new SynchMyCyvaTra(handler, bitteWarten);
		smg.StartSynch();
	}

	/**
	 * Rebuilds PhonePoisInOrdner from scratch. newTitel marks the first row of each run of equal
	 * Kat, so the adapter shows a group header there. For example, categories A, A, B give true,
	 * false, true. Only neighbouring rows are compared, so A, B, A shows the A header twice.
	 */
	void bestimmePhonePois() {
		String lastHeader = "";
		AllePoisRecord p;
		ArrayList<Ordner> alleHauptOrdner;
		Bitmap bitmap;
		Resources myResources = CyvaTra.getInstance().getResources();

		// Cleared first so that repeated calls do not duplicate rows.
		PhonePoisInOrdner.clear();

		// Nur bei Hauptfenster Pois aus der Karte anzeigen
		if (DisplayOrdner.length() == 0) {
			// Eintrag Pois von der Karte
			p = new AllePoisRecord();
			p.newTitel = true;
			p.Kat = globalRef.getString(R.string.sz_Neuer_Wegpunkt);
			p.KatNr = -1;
			// A sentinel id that the click listener and getView test to treat this row as the
			// new-waypoint entry.
			p.PoiId = "NEW_POINT";
			p.Titel = globalRef.getString(R.string.sz_Neuer_Wegpunkt_erfassen);
			bitmap = BitmapFactory.decodeResource(myResources,
					R.drawable.menu2_wegpunkt);
			p.thumbNail = bitmap;
			p.Ordner = globalRef.getString(R.string.sz_Kartenmittelpunkt_Koordinate);
			PhonePoisInOrdner.add(p);

		}

		// Alle Pois laden, wenn noch nicht da
		if (globalRef.AllePhonePois.size() == 0)
			globalRef.AllePhonePois = AllePoisRecord.readPhonePois(false);

		alleHauptOrdner = new ArrayList<Ordner>();

		if (DisplayOrdner.length() == 0) {
			// es sollen die Hauptordner angezeigt werden
			alleHauptOrdner = Ordner.GetOrdnerFromAllePois(globalRef.AllePhonePois);
			// Counts only named folders, so the collections header goes on the first named folder
			// even if an unnamed one comes first.
			int ordnerCounter = 0;
			for (Ordner o : alleHauptOrdner) {
				if (o.Name.length() > 0) {
					p = new AllePoisRecord();
					if (ordnerCounter == 0) {
						p.newTitel = true;
						p.Kat = globalRef.getString(R.string.sz_POIs_Sammlungen);
					} else {
						p.newTitel = false;
						// Rows after the first folder keep newTitel false, so this Kat is never
						// shown as a header.
						p.Kat = "ORDNER";
					}
					p.KatNr = -1;
					p.PoiId = "ORDNER";
					p.Titel = o.Name;
					bitmap = BitmapFactory.decodeResource(myResources,
							R.drawable.menu2_sammlung);
					p.thumbNail = bitmap;
					String meldung;
					// One object gets the singular text. Any other count, including 0, goes
					// through the format string, for example 5 gives the plural text with 5.
					if (o.AnzahlObjekte == 1)
						meldung = globalRef.getString(R.string.sz_1_gespeicherter_POI_);
					else
						meldung = String
								.format(globalRef.getString(R.string.sz_Pd_gespeicherte_POIs_),
										o.AnzahlObjekte);
					p.Ordner = meldung;
					PhonePoisInOrdner.add(p);
					ordnerCounter++;
				}
			}
			// Top-level POIs are the records with an empty Ordner. Their newTitel flags are
			// written on the shared records in globalRef.AllePhonePois on each rebuild.
			for (AllePoisRecord t : globalRef.AllePhonePois) {
				if (t.Ordner.length() == 0) {

					t.newTitel = false;
					if (!t.Kat.equals(lastHeader)) {
						t.newTitel = true;
						lastHeader = t.Kat;
					}
					PhonePoisInOrdner.add(t);
				}
			}

		} else {
			// Alle Pois in diesem Verzeichnis anzeigen
			for (AllePoisRecord t : globalRef.AllePhonePois) {
				// Only an exact, case-sensitive folder name match selects a POI.
				if (t.Ordner.equals(DisplayOrdner)) {
					t.newTitel = false;
					if (!t.Kat.equals(lastHeader)) {
						t.newTitel = true;
						lastHeader = t.Kat;
					}
					PhonePoisInOrdner.add(t);
				}
			}
		}
	}

	/**
	 * Reads PhonePoisInOrdner directly, so every rebuild must be followed by notifyDataSetChanged.
	 */
	public class SuchenMenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return PhonePoisInOrdner.size();
		}

		public Object getItem(int position) {
			return PhonePoisInOrdner.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			TextView gruppenText;
			TextView textTitel;
			TextView textDetail;
			ImageView imageView;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View v = convertView;
			final int tourenArrayIndex = position;
			ViewHolder holder;

			// Inflates and caches child views only for new rows. Recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
				holder = new ViewHolder();
				holder.gruppenText = (TextView) v
						.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) v.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) v.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) v.findViewById(R.id.TextDetail);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Set again on each bind so a recycled row uses its current position, not the one it
			// had before.
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent i;
					Bundle myBundle;
					PoiDetailRecord2 tdr;

					// The row is looked up at click time, so the index refers to the list as it is
					// after any rebuild.
					String PoiId = PhonePoisInOrdner.get(tourenArrayIndex).PoiId;

					if (PoiId.equals("NEW_POINT")) {
						// es wurde auf einen neue Wegpunkt von der Karte Bzw.
						// Handy Position geklickt

						i = new Intent(self, EditPoi.class);
						Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle",
								R.string.sz_Pois_);
						i.putExtras(intentParams);

						self.startActivityForResult(i, 24);
						self.overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);

					} else if (PoiId.equals("ORDNER")) {
						// Opens a nested copy of this screen with the folder name as
						// DisplayOrdner. A result it forwards arrives in onActivityResult here and
						// is passed up again.
						i = new Intent(self, SuchenMenuPhonePois.class);
						Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle",
								R.string.sz_Pois_);
						intentParams.putString("DisplayOrdner",
								PhonePoisInOrdner.get(tourenArrayIndex).Titel);
						i.putExtras(intentParams);
						self.startActivityForResult(i, 28);
						self.overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
					} else {
						// Loads the full record from the device. A null result leads to deleting
						// the POI and reporting its id.
						tdr = PoiDetailRecord2.loadPoiFromHandy(PoiId);

						if (tdr != null) {
							// und in global Poi Details appenden
							globalRef.PoisDetails.put(PoiId, tdr);

							// The loaded record is stored in globalRef.PoisDetails under PoiId,
							// and the description screen gets that same id.
							i = new Intent(self, PoiBeschrieb.class);
							myBundle = new Bundle();
							myBundle.putInt("BackButtonTitle", R.string.sz_Pois_);
							myBundle.putString("PoiId", PoiId);
							i.putExtras(myBundle);
							self.startActivityForResult(i, 7);
							self.overridePendingTransition(
									R.anim.slide_in_right,
									R.anim.slide_out_left);

						} else {
							// konnte Poi nicht laden -> halbe Arbeit leisten
							// und auch auf dem Handy loeschen
							PoiDetailRecord2.deletePoiOnHandy(PoiId);

							// Fehlermeldung verzoegert anzeigen
							Message m = new Message();
							m.arg1 = 26;
							// Shows the error 500 ms later. The handler runs on the same UI
							// thread, so the id appended on the next line is already in
							// szProblemTouren when the alert is built.
							handler.sendMessageDelayed(m, 500);
							szProblemTouren = szProblemTouren + PoiId + ";";
						}
					}
				}
			});

			if (PhonePoisInOrdner.get(tourenArrayIndex).newTitel) {
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText
						.setText(PhonePoisInOrdner.get(tourenArrayIndex).Kat);
			} else {
				holder.gruppenText.setVisibility(View.GONE);
				// Clears the text as well, so a recycled row does not keep an old header.
				holder.gruppenText.setText("");
			}

			holder.imageView.setImageBitmap(PhonePoisInOrdner
					.get(tourenArrayIndex).thumbNail);
			holder.textTitel
					.setText(PhonePoisInOrdner.get(tourenArrayIndex).Titel);
			// For the sentinel rows, the Ordner field holds subtitle text (the coordinate hint or
			// the count text), not a folder name.
			if (PhonePoisInOrdner.get(tourenArrayIndex).PoiId
					.equals("ORDNER")
					|| PhonePoisInOrdner.get(tourenArrayIndex).PoiId
							.equals("NEW_POINT")) {
				holder.textDetail
						.setText(PhonePoisInOrdner.get(tourenArrayIndex).Ordner);
			} else {
				Ko poiKoordinate = new Ko(
						PhonePoisInOrdner.get(tourenArrayIndex).PosiX,
						PhonePoisInOrdner.get(tourenArrayIndex).PosiY);
				// Distance from the POI to globalRef.LastPosi. At 1000 or more it is divided by
				// 1000 for the km text, so 1500 gives 1.5. Below 1000, for example 999, it goes
				// into the metre text unchanged.
				double distanz = poiKoordinate.DistanceTo(globalRef.LastPosi);
				String szTextDetail;
				if (distanz >= 1000) {
					szTextDetail = String.format(
							globalRef.getString(R.string.sz_P1f_km_entfernt_),
							distanz / 1000);
				} else {
					szTextDetail = String.format(
							globalRef.getString(R.string.sz_P0f_Meter_entfernt_),
							distanz);
				}
				holder.textDetail.setText(szTextDetail);
			}

			return v;
		}

	};
}
