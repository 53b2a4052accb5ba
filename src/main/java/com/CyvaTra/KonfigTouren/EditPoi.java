/*
 * Lets the user create or edit a point of interest held in the shared globalRef.PoisDetails map.
 * onCreate looks up the POI by the PoiId intent extra and fills in the form: name, description, a
 * category spinner, a folder spinner and one of four coordinate input layouts chosen by
 * globalRef.KoordinatenSystem. Both save buttons run savePoi, which reads back the same layout,
 * converts the input to decimal-degree X/Y, stores a new PoiDetailRecord2 in the map and on the
 * device, and puts it on globalRef.mapCanvas. SaveAndKarte then shows the point on the map, and
 * SaveAndGoto starts navigation from the last GPS position when one exists. Every exit goes
 * through endActivity, which closes the screen with a slide animation and, after a save, returns a
 * CallFunction extra of "gotoKarte".
 */
package com.CyvaTra.KonfigTouren;

import Helpers.Constants;
import Helpers.DegreesMinutsSeconds;
import Helpers.SpinAdapter;

import Records.AllePoisRecord;
import Records.GlobalRef;
import Records.Ordner;
import Records.PoiDetailRecord2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.R;

import java.util.ArrayList;
import java.util.Date;

public class EditPoi extends Activity {
EditText TextNameDesPois;
EditText BeschriebDesPois;

/**
 * Only one group of coordinate fields is visible and used at a time: the group that matches
 * globalRef.KoordinatenSystem.
 */
EditText editSwissX;
EditText editSwissY;

EditText editDezimalgradX;
EditText editDezimalgradY;

EditText editDezimalMinutenGradX;
EditText editDezimalMinutenMinutenX;
EditText editDezimalMinutenGradY;
EditText editDezimalMinutenMinutenY;

EditText editDezimalSekundenGradX;
EditText editDezimalSekundenMinutenX;
EditText editDezimalSekundenSekundenX;
EditText editDezimalSekundenGradY;
EditText editDezimalSekundenMinutenY;
EditText editDezimalSekundenSekundenY;

private GlobalRef globalRef;
/**
 * Position shown when the form opens: the last known position for a new POI, or the stored
 * position of the edited one.
 */
Ko  startKoordinate = new Ko();
/**
 * Decimal-degree position written by savePoi, so the save actions can move the map to what the
 * user entered.
 */
Ko  mapPosi = new Ko();
/**
 * Empty when no PoiId extra was passed. savePoi replaces it with the id of the stored record.
 */
String PoiId = "";
/**
 * Stays null when PoiId has no entry in PoisDetails. savePoi then creates a new POI instead of
 * replacing an existing one.
 */
PoiDetailRecord2 MapcanvasPoi = null;
private Spinner    spinnerKategorie;
private Spinner    spinnerOrdner;
/**
 * Set in onCreate and read by the save actions to decide between adding the POI to the map and
 * moving the map to it.
 */
boolean neuerPoi = false;
Bundle intentGetParams;



ArrayAdapter<SpinAdapter> kategorieAdapter;
ArrayAdapter<SpinAdapter> ordnerAdapter;
	
@Override
public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Shared application state. It holds the POI map, the last-used category and folder, the
        // coordinate system and the map canvas.
        globalRef = CyvaTra.getInstance().globalRef;

        intentGetParams = getIntent().getExtras();  // Daten, die ueber die Intent mitgebracht wurden
		// When this call reports an orientation change, the layout is not built in this pass. KuId
		// must be set as well, or the screen closes at once.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape );
		if (globalRef.KuId != null){

		
			if (!orientationGeandert){
			setContentView(R.layout.edit_poi);
			// Must run before the PoisDetails lookup below, because it reads PoiId from the intent
			// extras.
			customizeTableView();
			DegreesMinutsSeconds KoX = new DegreesMinutsSeconds();
			DegreesMinutsSeconds KoY = new DegreesMinutsSeconds();
			
			MapcanvasPoi = globalRef.PoisDetails.get(PoiId);
			// Defaults for a new POI are the category and folder used last. savePoi stores these
			// in preferences after each new POI.
			int KatNr =  globalRef.LetztePoiKategorie;
			String PoiOrdner =  globalRef.LetzterPoiOrdner;
		
				if (MapcanvasPoi ==  null ){
					neuerPoi = true;
					startKoordinate.CopyFrom(globalRef.LastPosi);
			        // Default name is the current map size, zero-padded to six digits. For
			        // example, 42 stored POIs give "000042".
			        TextNameDesPois.setText( String.format("%06d", globalRef.PoisDetails.size())); 
			        BeschriebDesPois.setText( Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss"));
			    }else{
			    	neuerPoi = false;
					startKoordinate.X =MapcanvasPoi.PosiX;
				    startKoordinate.Y =MapcanvasPoi.PosiY;
		        	TextNameDesPois.setText(MapcanvasPoi.Titel);
		        	BeschriebDesPois.setText(MapcanvasPoi.Beschrieb);
		        	KatNr =  MapcanvasPoi.KatNr;
		        	PoiOrdner =  MapcanvasPoi.Ordner;
		        	}
			  
		        // Kategorie aufbereiten
		        spinnerKategorie = (Spinner) findViewById(R.id.Kategorie);
		        kategorieAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
	        	kategorieAdapter.add(new SpinAdapter("491",globalRef.getString(R.string.sz_Manuell_erfasster_POI_)));
	        	kategorieAdapter.add(new SpinAdapter("495",globalRef.getString(R.string.sz_Startpunkt)));
	        	kategorieAdapter.add(new SpinAdapter("494",globalRef.getString(R.string.sz_Zielpunkt)));
	        	kategorieAdapter.add(new SpinAdapter("493",globalRef.getString(R.string.sz_Verpflegungspunkt)));
	        	kategorieAdapter.add(new SpinAdapter("109",globalRef.getString(R.string.sz_Aussichtspunkt)));
	        	kategorieAdapter.add(new SpinAdapter("369",globalRef.getString(R.string.sz_Pass)));
	        	kategorieAdapter.add(new SpinAdapter("492",globalRef.getString(R.string.sz_Ablaufpunkt)));
	        	kategorieAdapter.add(new SpinAdapter("113",globalRef.getString(R.string.sz_Bahnhof)));
	        	kategorieAdapter.add(new SpinAdapter("120",globalRef.getString(R.string.sz_Bus)));
	        	kategorieAdapter.add(new SpinAdapter("1261",globalRef.getString(R.string.sz_Gondelbahn)));
	        	kategorieAdapter.add(new SpinAdapter("1255",globalRef.getString(R.string.sz_Seilbahn)));
	        	kategorieAdapter.add(new SpinAdapter("1523",globalRef.getString(R.string.sz_Sessellift)));
	        	kategorieAdapter.add(new SpinAdapter("1253",globalRef.getString(R.string.sz_Standseilbahn)));
	        	kategorieAdapter.add(new SpinAdapter("128", globalRef.getString(R.string.sz_Feuerstelle)));
	        	kategorieAdapter.add(new SpinAdapter("362",globalRef.getString(R.string.sz_Trinkwasser)));
	        	kategorieAdapter.add(new SpinAdapter("180", globalRef.getString(R.string.sz_Schiffanlegestelle)));
 	    	
				kategorieAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerKategorie.setAdapter(kategorieAdapter);
				// KatNr is turned into a string so it can be matched against the string keys of
				// the adapter entries.
				spinnerKategorie.setSelection(SpinAdapter.getSpinnerArrayItem(kategorieAdapter, KatNr+""));
			
				
				// Ordner aufberichten
		        spinnerOrdner = (Spinner) findViewById(R.id.Ordner);
		        ordnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
				// Device POIs are loaded only when the shared list is empty. Later calls reuse the
				// list that was already read.
				if (globalRef.AllePhonePois.size() == 0){
					globalRef.AllePhonePois = AllePoisRecord.readPhonePois(false);	// alle phone-POis einlesen
				}

				ArrayList<AllePoisRecord>  meine = new ArrayList<AllePoisRecord>(); 
				ArrayList<Ordner> tourenOrdner = Ordner.GetOrdnerFromAllePois(globalRef.AllePhonePois);

	        	// The first entry has an empty key, so choosing it saves the POI with an empty
	        	// folder name.
	        	ordnerAdapter.add(new SpinAdapter("",globalRef.getString(R.string.sz_POIs_Sammlungen)));
			     	for(Ordner ordner : tourenOrdner) { 
					 // Folders with an empty name are skipped, because the empty-key first entry
					 // above already stands for them.
					 if (ordner.Name.length()>0 ){
	     					ordnerAdapter.add(new SpinAdapter( ordner.Name,  ordner.Name));
					 }
				}
				ordnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerOrdner.setAdapter(ordnerAdapter);
				spinnerOrdner.setSelection(SpinAdapter.getSpinnerArrayItem(ordnerAdapter, PoiOrdner));
				
				// umrechen der Koordinaten

				KoX.kalkuliereVonDezimalgrad(startKoordinate.X);
				KoY.kalkuliereVonDezimalgrad(startKoordinate.Y);
				Ko swiss = new Ko();
				swiss.CalcLlToSwiss(startKoordinate.X, startKoordinate.Y);

				LinearLayout SwissLayout = (LinearLayout)findViewById(R.id.SwissLayout);
				LinearLayout DezimalGradLayout = (LinearLayout)findViewById(R.id.DezimalGradLayout);	
				LinearLayout DezimalMinutenLayout = (LinearLayout)findViewById(R.id.DezimalMinutenLayout);	
				LinearLayout DezimalSekundenLayout = (LinearLayout)findViewById(R.id.DezimalSekundenLayout);											 

				// Values 0 to 3 pick the layout, and savePoi must read the same fields for the
				// same value. Any other value shows no layout.
				switch (globalRef.KoordinatenSystem) {
				case 0:  DezimalGradLayout.setVisibility( View.VISIBLE); 
					editDezimalgradX.setText(KoX.DezimalGrad_TextFeld);
					editDezimalgradY.setText(KoY.DezimalGrad_TextFeld);					
					break;
				case 1:	DezimalMinutenLayout.setVisibility( View.VISIBLE);
					editDezimalMinutenGradX.setText(KoX.GradDezimalMinuten_Grad_TextFeld);
					editDezimalMinutenMinutenX.setText(KoX.GradDezimalMinuten_Dezimalminuten_TextFeld);
					editDezimalMinutenGradY.setText(KoY.GradDezimalMinuten_Grad_TextFeld);
					editDezimalMinutenMinutenY.setText(KoY.GradDezimalMinuten_Dezimalminuten_TextFeld);					
					break;
				case 2:	DezimalSekundenLayout.setVisibility( View.VISIBLE);
					editDezimalSekundenGradX.setText(KoX.GradMinutenDezimalsekunden_Grad_TextFeld);
					editDezimalSekundenMinutenX.setText(KoX.GradMinutenDezimalsekunden_Minuten_TextFeld);
					editDezimalSekundenSekundenX.setText(KoX.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld);
					editDezimalSekundenGradY.setText(KoY.GradMinutenDezimalsekunden_Grad_TextFeld);
					editDezimalSekundenMinutenY.setText(KoY.GradMinutenDezimalsekunden_Minuten_TextFeld);
					editDezimalSekundenSekundenY.setText(KoY.GradMinutenDezimalsekunden_Dezimalsekunden_TextFeld);	
					break;
				case 3:SwissLayout.setVisibility( View.VISIBLE);
							// %6d pads to a width of six with leading spaces. For example, 12345
							// gives " 12345". The cast drops the fraction.
							editSwissX.setText(String.format("%6d",(int)swiss.X ));
							editSwissY.setText(String.format("%6d",(int)swiss.Y ));
					break;
				}
	
			}
		}
		else{
			this.finish();
		}

	}


	/**
	 * Binds the views and connects the buttons with their actions
	 */
	private void customizeTableView() {

		// A missing extra becomes an empty string, so the PoisDetails lookup in onCreate finds no
		// entry and a new POI is created.
		PoiId = intentGetParams.getString("PoiId");
		if (PoiId == null){
			PoiId="";
			}
		TextNameDesPois = (EditText)findViewById(R.id.PoiName);
		BeschriebDesPois = (EditText)findViewById(R.id.Beschrieb);
			
		editSwissX = (EditText)findViewById(R.id.SwissX);
		editSwissY = (EditText)findViewById(R.id.SwissY);

		editDezimalgradX = (EditText)findViewById(R.id.DezimalgradX);
		editDezimalgradY = (EditText)findViewById(R.id.DezimalgradY);

		editDezimalMinutenGradX = (EditText)findViewById(R.id.DezimalMinutenGradX);
		editDezimalMinutenGradY = (EditText)findViewById(R.id.DezimalMinutenGradY);
		editDezimalMinutenMinutenX = (EditText)findViewById(R.id.DezimalMinutenMinutenX);
		editDezimalMinutenMinutenY = (EditText)findViewById(R.id.DezimalMinutenMinutenY);

		editDezimalSekundenGradX = (EditText)findViewById(R.id.DezimalSekundenGradX);
		editDezimalSekundenGradY = (EditText)findViewById(R.id.DezimalSekundenGradY);
		editDezimalSekundenMinutenX = (EditText)findViewById(R.id.DezimalSekundenMinutenX);
		editDezimalSekundenMinutenY = (EditText)findViewById(R.id.DezimalSekundenMinutenY);
		editDezimalSekundenSekundenX = (EditText)findViewById(R.id.DezimalSekundenSekundenX);
		editDezimalSekundenSekundenY = (EditText)findViewById(R.id.DezimalSekundenSekundenY);

		
		

	    // top Bar Buttons mit Aktion verbinden
	    Button backButton = (Button) findViewById(R.id.TopBarBackButton);
	    backButton.setVisibility (View.VISIBLE);
	    // The caller has to pass BackButtonTitle as a string resource id, because getInt is given
	    // straight to setText.
	    backButton.setText(intentGetParams.getInt("BackButtonTitle"));
	    backButton.setOnClickListener( new Button.OnClickListener() { 	
	    	public void onClick(View v) { 
	    		endActivity();
	    	}//Ende Methode
	    });
		
		
	    // UI Buttons mit Aktion verbinden
	    Button speichernKarte = (Button) findViewById(R.id.SpeichernKarte);
	    speichernKarte.setOnClickListener( new Button.OnClickListener() { 	
	    	public void onClick(View v) { 
	    		SaveAndKarte();

	    	}//Ende Methode
	    });
	 
	    Button speichernGoto = (Button) findViewById(R.id.SpeichernGoto);
	    speichernGoto.setOnClickListener( new Button.OnClickListener() { 	
	    	public void onClick(View v) { 
	    		SaveAndGoto();
	    	}//Ende Methode
	    });
	    
		}

	
	
	
	//Wird aufgerufen, wenn eine Taste gedrückt wurde
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key and the back key are consumed by returning true. The back key leaves
		// without saving and without setting a result.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: //Such-Taste wird ignoriert
			break;
		case KeyEvent.KEYCODE_BACK: //BACK-Tasten-Event abfangen
			endActivity();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
		

	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     
	    super.onActivityResult(requestCode, resultCode, data);
	    // Any non-null result from a started activity is passed on to this screen's caller with
	    // RESULT_OK, and this screen closes. With null data the screen stays open.
	    if (data != null) { 
	        endActivity(data);//SetResult an vorgängeraufrufen mit Rückgabwerdaten
	    }
	}
	//Diese Funktion beendet die Activity und setzt das Daten-Bündel als Rückgabewert im Intent
	private void endActivity(Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);  // Rückgabedaten im Intent hinzufügen
		setResult(RESULT_OK, intent); //Intent Rückgabewerte und Ergebniscode
		endActivity();
	}
	//Diese Funktion beendet die Activity und setzt das Intent als Rückgabewert
	private void endActivity(Intent intent) {
		setResult(RESULT_OK, intent); //Intent Rückgabewerte und Ergebniscode
		endActivity();
	}
	//Diese Funktion beendet die Activity und fügt einen Zurück-Animationseffekt hinzu
	private void endActivity() {
		finish(); //Activity schliessen
		// Called after finish so the closing transition uses the slide animations instead of the
		// default one.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right ); //Animation nachladen
	}
	
	
	private void SaveAndKarte() {
		// savePoi runs first. For a new POI it replaces PoiId with the generated id, so the
		// addPoiOnMap call below refers to the stored record.
		savePoi();
		if (neuerPoi){
			globalRef.mapCanvas.addPoiOnMap(PoiId,  true);
		}else
			globalRef.mapCanvas.gotoLatLongPoint(mapPosi.X, mapPosi.Y);	
		Bundle extras = new Bundle();
		extras.putString("CallFunction", "gotoKarte");
		endActivity(extras);
	}


	private void SaveAndGoto() {
		savePoi();
		
		if (neuerPoi){									// automatisch die neue Position auf der Karte hinzufügen
			globalRef.mapCanvas.addPoiOnMap(PoiId,  true);
		}		

		// Navigation starts only when centering on the last GPS position succeeds. Otherwise the
		// map just moves to the saved point.
		if (globalRef.mapCanvas.setCenterToLastGpsPosition()){
			globalRef.mapCanvas.startGoto("MyPosition", PoiId); 	
			globalRef.mapCanvas.mapView.mapRefresh( false);
		}else
			globalRef.mapCanvas.gotoLatLongPoint(mapPosi.X, mapPosi.Y);	

		Bundle extras = new Bundle();
		extras.putString("CallFunction", "gotoKarte");
		endActivity(extras);
	}


	
	// speichern des POis
	private void savePoi() {

		TextView neuerOrdnerNameView = (TextView)findViewById(R.id.NeuerOrdnerName);

		// Marks on the canvas that there are POIs and that they count as saved.
		globalRef.mapCanvas.AufzeichnungPoisVorhanden = true;
		globalRef.mapCanvas.AufzeichnungGespeichert = true;

		DegreesMinutsSeconds KoX = new DegreesMinutsSeconds();
		DegreesMinutsSeconds KoY = new DegreesMinutsSeconds();
		
		// Must mirror the switch in onCreate. Each case leaves decimal degrees in KoX.DezimalGrad
		// and KoY.DezimalGrad, and case 3 converts the two integer fields through
		// Ko.CalcSwissToLl.
		switch (globalRef.KoordinatenSystem) {
		case 0: 
			KoX.DezimalGrad = KoX.cleanStringForDouble(editDezimalgradX.getText().toString());
			KoY.DezimalGrad = KoY.cleanStringForDouble(editDezimalgradY.getText().toString());		
			break;
		case 1:
			KoX.kalkuliereVonGradDezimalMinuten(KoX.cleanStringForInt(editDezimalMinutenGradX.getText().toString()), KoX.cleanStringForDouble(editDezimalMinutenMinutenX.getText().toString()));
			KoY.kalkuliereVonGradDezimalMinuten(KoY.cleanStringForInt(editDezimalMinutenGradY.getText().toString()), KoY.cleanStringForDouble(editDezimalMinutenMinutenY.getText().toString()));
			break;
		case 2: 
			KoX.kalkuliereVonGradMinutenDezimalsekunden(KoX.cleanStringForInt(editDezimalSekundenGradX.getText().toString()), KoX.cleanStringForInt(editDezimalSekundenMinutenX.getText().toString()) ,KoX.cleanStringForDouble(editDezimalSekundenSekundenX.getText().toString()));
			KoY.kalkuliereVonGradMinutenDezimalsekunden(KoY.cleanStringForInt(editDezimalSekundenGradY.getText().toString()), KoY.cleanStringForInt(editDezimalSekundenMinutenY.getText().toString()) ,KoY.cleanStringForDouble(editDezimalSekundenSekundenY.getText().toString()));
			break;
		case 3: int swissX = KoX.cleanStringForInt(editSwissX.getText().toString());
				int swissY = KoY.cleanStringForInt(editSwissY.getText().toString());
				Ko swiss = new Ko(swissX, swissY);
				Ko ll = new Ko();
				ll.CalcSwissToLl(swiss);
				KoX.DezimalGrad = ll.X;
				KoY.DezimalGrad = ll.Y;
			break;
		}
	
		final PoiDetailRecord2 newPoi = new PoiDetailRecord2();
		newPoi.PosiX = KoX.DezimalGrad;
		newPoi.PosiY = KoY.DezimalGrad;
		mapPosi.X = KoX.DezimalGrad;
		mapPosi.Y = KoY.DezimalGrad;
		
		// An empty name falls back to the same zero-padded count used as the default name in
		// onCreate.
		if (TextNameDesPois.getText().toString().length() < 1)
			newPoi.Titel = String.format("%06d", globalRef.PoisDetails.size());
		else newPoi.Titel = TextNameDesPois.getText().toString();

		
	Resources myResources =CyvaTra.getInstance().getResources();
    newPoi.thumbNail = BitmapFactory.decodeResource(
		 								myResources, 
		 								myResources.getIdentifier("menu_kartenpunkt", "drawable","com.CyvaTra")
		);

		// Category text and number both come from the selected spinner entry: value gives the
		// label and key gives the number.
		newPoi.Kat = kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).value;
		newPoi.KatNr = Constants.tryParseInt(kategorieAdapter.getItem(spinnerKategorie.getSelectedItemPosition()).key);

		newPoi.Oberkat = globalRef.getString(R.string.sz_Manuell_erfasster_POI_);
		// Every POI saved here gets the same top category label and number, whatever category was
		// picked.
		newPoi.OberkatNr = 21;
			
		newPoi.privatePoi = true;
		newPoi.LastUpdate = Constants.secSeit1970();				//aktuelles Update setzen
		newPoi.Beschrieb =  BeschriebDesPois.getText().toString().trim();		
		// A folder name typed into NeuerOrdnerName takes priority over the folder spinner. The
		// spinner's key is used only when the trimmed text is empty.
		String neuerOrdner   =  neuerOrdnerNameView.getText().toString().trim();
		if (neuerOrdner.length() == 0)
			neuerOrdner =ordnerAdapter.getItem(spinnerOrdner.getSelectedItemPosition()).key;
		newPoi.Ordner = neuerOrdner;


		
		// New POIs get an id made of "USER_" and the current time in milliseconds. Only new POIs
		// update the remembered category and folder, both in memory and in shared preferences.
		if (MapcanvasPoi ==  null ){
			Date jetzt = new Date();;
			newPoi.PoiId  = String.format("USER_%d",jetzt.getTime());
			globalRef.PoisDetails.put(newPoi.PoiId, newPoi);
			globalRef.LetztePoiKategorie = newPoi.KatNr;
			globalRef.LetzterPoiOrdner = newPoi.Ordner;
			Constants.setAppSettings(getSharedPreferences("com.CyvaTra.prefs",0), "LetztePoiKategorie", globalRef.LetztePoiKategorie);
			Constants.setAppSettings(getSharedPreferences("com.CyvaTra.prefs",0), "LetzterPoiOrdner", globalRef.LetzterPoiOrdner);
		}else{
			// Editing keeps the original id. The canvas object gets the new coordinates, and the
			// record in the map is replaced by the new one under the same key.
			newPoi.PoiId = MapcanvasPoi.PoiId;
			globalRef.mapCanvas.updatePoiIdKoordinate (PoiId, KoX.DezimalGrad, KoY.DezimalGrad);  //gleich im Grafikobjekt speichern
			globalRef.PoisDetails.remove( newPoi.PoiId);
			globalRef.PoisDetails.put( newPoi.PoiId, newPoi);
			}
		newPoi.savePoiOnHandy(true);  // POI auf Platte speichern

		globalRef.mapCanvas.addPoiOnMap( newPoi.PoiId,  false);
		// Later calls in the save actions use this id, which is the newly generated one when the
		// POI is new.
		PoiId = newPoi.PoiId ;
			
		}	// end savePoi

}
