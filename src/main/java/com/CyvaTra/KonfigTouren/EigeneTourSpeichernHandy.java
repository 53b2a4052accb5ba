/*
 * Lets the user store the current recording as a tour on the phone, or change a tour already
 * stored there, and then closes itself. onCreate reads the TrackId extra; a non-empty id switches
 * the screen into edit mode. customizeTableView fills the name, description, category and folder
 * fields, either from the stored tour or from the last-used values in globalRef. tourSpeichern
 * builds or updates a TourDetailRecord2. For a new tour it adds the track points of the recorded
 * log segments, computes distance, ascent, descent, highest point and duration, and attaches the
 * private POIs shown on the map. Results and follow-up steps go through the message handler, whose
 * case 13 shows a confirmation alert that ends the activity.
 */
package com.CyvaTra.KonfigTouren;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.SpinAdapter;

import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.Ordner;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko2;
import com.CyvaTra.R;

import java.util.ArrayList;

public class EigeneTourSpeichernHandy extends Activity {
	private GlobalRef globalRef;
	Bundle intentGetParams;
	private Context context;
	private Handler handler;
	ArrayAdapter<SpinAdapter> ordnerAdapter;
	ArrayAdapter<SpinAdapter> kategorieAdapter;
	private Spinner spinnerOrdner;
	private Spinner spinnerKategorie;
	BitteWarten bitteWarten;
	/**
	 * Counters of data packets; only case 26 of the handler reads them, to format its message.
	 */
	int dataPaketeUnterwegs = 0;
	int dataPaketeMitFehlern = 0;
	int dataPaketeTotal = 0;
	boolean IsUpdate = false;
	String TrackId = "";
	
	/** Wird beim erstmaligen Aufruf der Activity gerufen. */
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate (savedInstanceState);
		globalRef = CyvaTra.getInstance().globalRef;
		this.context = this;
		intentGetParams = this.getIntent().getExtras();
		TrackId = intentGetParams.getString("TrackId");
		// A non-empty TrackId means an existing stored tour is being edited rather than a new
		// recording saved.
		if(TrackId.length() > 0) {
			IsUpdate = true;
		}
		
		// When this reports an orientation change, the layout is not built in this call; it is
		// only built when it returns false and a customer id is present.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		if (globalRef.KuId == null) {
			finish();
		}
		else {		
			if (orientationGeandert) return;
			
			this.setContentView(R.layout.eigene_tourenspeichern_www);
			customizeTableView();
			
			establishMessageHandler();
			// Saving makes sense only in edit mode, when log segments exist, or when recorded POIs
			// exist; otherwise the recording is marked saved and the alert's callback (message 6)
			// closes the screen.
			if (IsUpdate || !globalRef.mapCanvas.ActiveLogSegmente.equals("") || globalRef.mapCanvas.AufzeichnungPoisVorhanden) {
				// OK, Tour muss gespeichert werden
			}
			else {
				//nichts zu speichern
				globalRef.mapCanvas.AufzeichnungGespeichert = true;
				Alerts.callBackMessage(handler, 6);
				Alerts.Ok(R.string.sz_Nichts_zu_speichern_, R.string.sz_Weder_POIs_noch_Wegaufzeichnungen_vorhanden_, context);
			}
		}
	}	
	
	/*******************************************************************************/
	/* Ausgabe der Seitenelemente */
	/*******************************************************************************/
	private void customizeTableView() {
		// TopBar aufbauen
		Button backButton = ((Button)this.findViewById(R.id.TopBarBackButton));
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
		TextView titelText = ((TextView)this.findViewById(R.id.TopBarTitel));
		if(IsUpdate == true){
			titelText.setText(R.string.sz_Tour_aendern);
		} else {
			titelText.setText(R.string.sz_Im_iPhone_speichern_);
		}
		
		//Tourenkategorie Spinner anlegen
		spinnerKategorie = (Spinner) findViewById(R.id.Kategorie);
        kategorieAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
        kategorieAdapter.add(new SpinAdapter("1", globalRef.getString(R.string.sz_Fahrrad_Tour)));
        kategorieAdapter.add(new SpinAdapter("2", globalRef.getString(R.string.sz_Wanderung)));
        kategorieAdapter.add(new SpinAdapter("4", globalRef.getString(R.string.sz_Mountainbike_Tour)));
        kategorieAdapter.add(new SpinAdapter("6", globalRef.getString(R.string.sz_Ski_Tour)));
        kategorieAdapter.add(new SpinAdapter("7", globalRef.getString(R.string.sz_Schneeschuh_Tour)));
        kategorieAdapter.add(new SpinAdapter("21", globalRef.getString(R.string.sz_Winterwanderung)));
        kategorieAdapter.add(new SpinAdapter("11", globalRef.getString(R.string.sz_Alpines_Wandern)));
        kategorieAdapter.add(new SpinAdapter("9", globalRef.getString(R.string.sz_Nordic_Walking)));
        kategorieAdapter.add(new SpinAdapter("10", globalRef.getString(R.string.sz_Reiten)));
        kategorieAdapter.add(new SpinAdapter("12", globalRef.getString(R.string.sz_Joggen_Fitness)));
        kategorieAdapter.add(new SpinAdapter("13", globalRef.getString(R.string.sz_Klettersteig)));
        kategorieAdapter.add(new SpinAdapter("30", globalRef.getString(R.string.sz_Pilgerweg)));
        kategorieAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerKategorie.setAdapter(kategorieAdapter);   

        //Ordner Spinner anlegen
		spinnerOrdner = (Spinner) findViewById(R.id.Ordner);
        ordnerAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
        // The stored phone tours are read only when the cached list is empty, so folders from
        // earlier reads are reused.
        if (globalRef.AllePhoneTouren.size() == 0) globalRef.AllePhoneTouren = AlleTourenRecord.readPhoneTouren(false); 
        ArrayList<Ordner> TourenOrdner = new ArrayList<>();
        TourenOrdner = Ordner.GetOrdnerFromAlleTouren(globalRef.AllePhoneTouren);
        // The first entry has the key "", so choosing it stores the tour without a folder; folders
        // with empty names are skipped below because this entry already stands for them.
        ordnerAdapter.add(new SpinAdapter("", globalRef.getString(R.string.sz_Tourensammlungen)));
        for (Ordner ordner : TourenOrdner) {
        	if (ordner.Name.length() > 0) ordnerAdapter.add(new SpinAdapter(ordner.Name,ordner.Name));
        }
        ordnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOrdner.setAdapter(ordnerAdapter);   
    
        EditText TourenName = (EditText)findViewById(R.id.Tourennamen);
		EditText TourenBeschrieb = (EditText)findViewById(R.id.Beschrieb);
		if(IsUpdate == true){
			TourDetailRecord2 gespeicherteTour = TourDetailRecord2.loadTourFromHandy(TrackId);
			TourenName.setText(gespeicherteTour.Titel);
			TourenBeschrieb.setText(gespeicherteTour.Beschrieb);
			spinnerKategorie.setSelection(SpinAdapter.getSpinnerArrayItem(kategorieAdapter, gespeicherteTour.ArtNr));
			spinnerOrdner.setSelection(SpinAdapter.getSpinnerArrayItem(ordnerAdapter, gespeicherteTour.Ordner)); 
			// Only private tours may be renamed or recategorised; for the others the text fields
			// and category are disabled and focus goes to the folder spinner, the one field still
			// editable.
			if(gespeicherteTour.privateTrack != true){
				//Nicht private Touren sind als html gespeichert,
				//ohne Umwandlung wird "Joggen & Fitness" als "Joggen &amp; Fitness" ausgegeben
				TourenName.setText(Html.fromHtml(gespeicherteTour.Titel));
				TourenBeschrieb.setText(Html.fromHtml(gespeicherteTour.Beschrieb));
				spinnerOrdner.requestFocus();
				TourenName.setEnabled(false);
				TourenBeschrieb.setEnabled(false);
				spinnerKategorie.setEnabled(false);
			}
		} else {
			// A new recording without a remembered name gets "Tour_" plus the current time in the
			// pattern yyyy-MM-dd HH:mm:ss.
			if(globalRef.mapCanvas.LetzterTourenName.length() == 0) {
				globalRef.mapCanvas.LetzterTourenName = "Tour_" + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");
			}	
			TourenName.setText(globalRef.mapCanvas.LetzterTourenName);
			spinnerKategorie.setSelection(SpinAdapter.getSpinnerArrayItem(kategorieAdapter, globalRef.LetzteTourenKategorie)); 
			spinnerOrdner.setSelection(SpinAdapter.getSpinnerArrayItem(ordnerAdapter, globalRef.LetzterTourenOrdner)); 
		}
		
		Button benutzernameSpeichern = (Button)findViewById(R.id.BenutzernameSpeichern);
		benutzernameSpeichern.setOnClickListener(new View.OnClickListener() {
		 	public void onClick(View v) {
		 		tourSpeichern(context);
		 	}
		 });
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
	    // The search key is consumed and does nothing; back closes the screen with the same slide
	    // animation as the top-bar button.
	    switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				handled = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				endActivity();
				handled = true;
				break;
	    }
	    if (!handled) handled = super.onKeyDown(keyCode, event);
	    return handled;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Damit die uebergebenen Parameter regulaer behandelt werden, wird die nachfolgende Methode gerufen.
		if (data != null) endActivity(data);
    }
   
	/*******************************************************************************/
	/* ActivityEnde */
	/*******************************************************************************/
	private void endActivity(Intent intent) {
		setResult(RESULT_OK, intent);
		endActivity();
    }
	
	private void endActivity() {
    	finish();
        // Must follow finish() so the closing uses the slide-out transition instead of the default
        // one.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
		
	private void establishMessageHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.arg1 chooses the action. For case 13, msg.arg2 carries the string resource
				// id of the message text.
				switch (msg.arg1) {
				case 5:
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,R.string.sz_Daten_koennen_nicht_gesendet_werden_, context);
					break;
				case 6: //Activity beenden
					endActivity();
					break;
				case 13: //Ok Alert ausgeben und danach Activity beenden
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Meldung_, msg.arg2, context);
					break;
				case 26:
					Alerts.callBackMessage(handler, 6);
					String meldung = String.format(globalRef.getString(R.string.sz_Tour_auf_GPS_Trackscom_NICHT_vollstaendig_gespeich), dataPaketeMitFehlern, dataPaketeTotal);
					Alerts.Ok(R.string.sz_Meldung_, meldung, context);
					break;
				case 73:
					Alerts.Ok(R.string.sz_Meldung_, R.string.sz_bitte_keine_Sonderzeichen, context);
					break;
				}
			}
		};
	}
	
	private void tourSpeichern(Context self) {
		TourDetailRecord2 tour; 
		Resources MyResources = CyvaTra.getInstance().getResources();
		TextView TourenName = (TextView) findViewById(R.id.Tourennamen);
		TextView TourenBeschrieb = (TextView) findViewById(R.id.Beschrieb);
		TextView neuerOrdnerName = (TextView) findViewById(R.id.NeuerOrdnerName);
		// Text typed into the new-folder field takes precedence; only when it is blank does the
		// spinner's selected key become the folder.
		String aktuellerOrdner = neuerOrdnerName.getText().toString().trim();
		boolean etwasGeandert = false;
		
		if(aktuellerOrdner.length() == 0) {
			aktuellerOrdner = ordnerAdapter.getItem(spinnerOrdner.getSelectedItemPosition()).key;
		}
		
		if(IsUpdate == true){
			tour = TourDetailRecord2.loadTourFromHandy(TrackId);
			// A folder change alone counts as a change and refreshes OrdnerModify. A non-private
			// tour with the same folder is left unsaved.
			if(!aktuellerOrdner.equals(tour.Ordner)) {
				etwasGeandert = true;
				tour.Ordner = aktuellerOrdner;
				tour.OrdnerModify = Constants.secSeit1970();
			}
			// For private tours the title, description and category are always taken over, so
			// saving always happens, even if nothing was edited.
			if(tour.privateTrack == true) {
				etwasGeandert = true;
				tour.Titel = TourenName.getText().toString().trim();
				tour.Beschrieb = TourenBeschrieb.getText().toString().trim();
				tour.Art = kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).value;
				tour.ArtNr = kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).key;
				tour.PrModify = Constants.secSeit1970();
			}
		} else {
			etwasGeandert = true;
			tour = new TourDetailRecord2();
			// A blank name falls back to a timestamp name, and the field is updated to show it;
			// otherwise the name is passed through Constants.cleanString and remembered for the
			// next save. The name also becomes the TrackId.
			if (TourenName.getText().toString().trim().length() < 1) {
				globalRef.mapCanvas.LetzterTourenName = "Tour_" + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss");
				TourenName.setText(globalRef.mapCanvas.LetzterTourenName);
			} else {
				globalRef.mapCanvas.LetzterTourenName = Constants.cleanString(TourenName.getText().toString().trim());
			}		  		
			tour.TrackId = globalRef.mapCanvas.LetzterTourenName;				   	
			tour.Titel = globalRef.mapCanvas.LetzterTourenName;
			tour.Beschrieb = TourenBeschrieb.getText().toString().trim();
			tour.Art = kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).value;
			tour.ArtNr = kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).key;
			globalRef.LetzteTourenKategorie = tour.ArtNr;
			tour.privateTrack = true;
			tour.PrModify = Constants.secSeit1970();
			tour.Ordner = aktuellerOrdner;
			globalRef.LetzterTourenOrdner = aktuellerOrdner;
			tour.OrdnerModify = Constants.secSeit1970();
			tour.PrStatus = 1;
			tour.thumbNail = BitmapFactory.decodeResource(MyResources,MyResources.getIdentifier("menu_gipfel", "drawable", "com.CyvaTra")); //Thumbnail initial setzen			
		
			//Speichern der ausgewaehlten Kategorie und des Ordners in den Einstellungen
			Constants.setAppSettings(this.getSharedPreferences("com.CyvaTra.prefs", Activity.MODE_PRIVATE),"LetzteTourenKategorie",globalRef.LetzteTourenKategorie);
			Constants.setAppSettings(this.getSharedPreferences("com.CyvaTra.prefs", Activity.MODE_PRIVATE),"LetzterTourenOrdner",globalRef.LetzterTourenOrdner);
			
			double distance = 0;		 					
			// hoPu starts at -9999 and stays there if no point is added. letzteHohe uses 9999 to
			// mark "no reference height yet" at each segment start.
			int hoPu = -9999;
			int aufstieg = 0;
			int abstieg = 0;
			int letzteHohe = 9999;
			int absoluteHohenDiff = 0;
			int StartPointer = 0;
			int EndPointer = 0;
			long prZeitStart = 0;
			long prZeitEnd = 0;
			String SegmentStartEnde[] = null;
			int segmentNr = -1;
		
			//Aufzeichnungen pruefen und in Tour einbauen
			if (globalRef.mapCanvas.ActiveLogSegmente.length() > 0) {
				// ActiveLogSegmente lists index ranges as "start-end" separated by ";". An empty,
				// missing or zero end means the end of ActiveLog. For example, "0-120;150-" with
				// 200 log points yields the points [0,120) and [150,200). Entries of one character
				// or less are skipped.
				String Segmente[] = TextUtils.split(globalRef.mapCanvas.ActiveLogSegmente, ";");
				for (String Segment : Segmente) {
					if (Segment.length() > 1) {
						segmentNr ++;
						letzteHohe = 9999;
						SegmentStartEnde = TextUtils.split(Segment, "-");
						StartPointer = Constants.tryParseInt(SegmentStartEnde[0]);
						if (SegmentStartEnde.length > 1) {
							if (SegmentStartEnde[1].length() > 0) {
								EndPointer = Constants.tryParseInt(SegmentStartEnde[1]);
							}
							else {
								EndPointer = globalRef.mapCanvas.ActiveLog.size();
							}
						}
						else {
							EndPointer = globalRef.mapCanvas.ActiveLog.size();
						}
						if (EndPointer == 0) EndPointer = globalRef.mapCanvas.ActiveLog.size();

						// A segment is used only if it lies inside ActiveLog and is non-empty;
						// segmentNr still counts every entry that passed the length check.
						if (StartPointer < globalRef.mapCanvas.ActiveLog.size() && EndPointer <= globalRef.mapCanvas.ActiveLog.size() && StartPointer < EndPointer) {
							Ko2 letzterPunkt;
				  			Ko2 neuerPunkt;
							
							//Eintraege der Aufzeichnung in Tour einbauen
							for (int counter = StartPointer; counter < EndPointer; counter++) {
								neuerPunkt = globalRef.mapCanvas.ActiveLog.get(counter);
								neuerPunkt.CopyFrom(globalRef.mapCanvas.ActiveLog.get(counter));
								// Z records which segment the point belongs to, so the gaps
								// between segments stay visible in the saved track.
								neuerPunkt.Z = segmentNr;
								tour.TourTrack.add(neuerPunkt);
								if (prZeitStart == 0) prZeitStart = neuerPunkt.Zeit;
								prZeitEnd = neuerPunkt.Zeit; 
								// Distance is summed only between neighbours inside one segment,
								// so the gap between segments adds nothing.
								if (counter > StartPointer) {
									letzterPunkt = globalRef.mapCanvas.ActiveLog.get(counter - 1);
									distance += neuerPunkt.DistanceTo(letzterPunkt);
									absoluteHohenDiff = Math.abs(letzteHohe - neuerPunkt.Hohe);							
									// Height changes are counted only once they exceed
									// SchwellwertHohe relative to the last accepted height, which
									// then becomes the new reference. For example, with a
									// threshold of 10 and heights 500, 505, 512, 498: 505 is
									// ignored, 512 adds 12 to ascent, and 498 adds 14 to descent.
									if (absoluteHohenDiff > globalRef.SchwellwertHohe) {
										if (neuerPunkt.Hohe > letzteHohe) {
											aufstieg = aufstieg + absoluteHohenDiff;
										} else {
											abstieg = abstieg + absoluteHohenDiff;
										}
										letzteHohe = neuerPunkt.Hohe;
									}				
								}
								// The first point of each segment sets the reference height, so
								// the next point has something to compare with.
								if (letzteHohe == 9999) letzteHohe = neuerPunkt.Hohe;
					  			if (neuerPunkt.Hohe > hoPu) hoPu = neuerPunkt.Hohe;
							}
						}
					}
				}
			}
			
			//Tourendaten in Tour einbauen			  		
			tour.PrLang = distance/1000;
			tour.PrHoch = aufstieg;
			tour.PrAbstieg = abstieg;
			tour.PrHoPu = hoPu;
			// The duration runs from the first point of the first segment to the last point of the
			// last one, so pauses between segments are included. The Zeit difference is divided by
			// 3600. With no points, both values stay 0 and the duration is 0.
			tour.PrZeit = ((double)(prZeitEnd - prZeitStart) / (double)3600);
			
			//POI's in Tour einbauen
			PoiDetailRecord2 poiToSave;
			for (String poiId : globalRef.PoisDetails.keySet()) {
				poiToSave = globalRef.PoisDetails.get(poiId);
				// Only private POIs that are currently drawn on the map are attached to the tour.
				if (poiToSave.privatePoi && poiToSave.inKarteEingezeichnet) tour.TourPois.add(poiToSave);
			}
	  	}
	  	
		// The confirmation (case 13) is queued for one second later, independent of whether
		// anything is saved; its alert then closes the activity.
		Message message = new Message();
		message.arg1 = 13;
		message.arg2 = R.string.sz_Tour_auf_dem_iPhone_gespeichert; 
		handler.sendMessageDelayed(message, 1000);
  	  	bitteWarten = new BitteWarten(self, R.string.sz_Bitte_warten_, R.string.sz_Aufzeichnen_speichern_, 120);
  	  	if(etwasGeandert){	
  	  		tour.saveTourOnHandy(true);
	    	// This local handler shadows the field. After 50 ms it rereads the stored tours, so
	    	// the folder list includes the new save, and then closes the wait message.
	    	final Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
	        		globalRef.AllePhoneTouren = AlleTourenRecord.readPhoneTouren(false);
	        		bitteWarten.stoppMeldung();
		        }
	        }, 50);  
  	  	} else {
  	  		bitteWarten.stoppMeldung();
  	  	}
	    // Set even when nothing was saved, so the recording no longer counts as unsaved.
	    globalRef.mapCanvas.AufzeichnungGespeichert = true;
	}	
}
