/*
 * Shows the map display settings as check boxes and a spinner, fills them from the shared
 * GlobalRef when the screen is created, and writes every value back to GlobalRef and to the
 * "com.CyvaTra.prefs" preferences when the screen is left. The screen can be left by the back
 * button, the hardware back key or a returned activity result. onCreate builds the views and the
 * message handler only when a KuId is set and Constants.ifThenSetLandscape returns false, and
 * endActivity relies on the views and spinner adapter created there. If the landscape setting
 * changed, closing is delayed: a handler message shows a notice, and its callback runs endActivity
 * a second time, which then finishes.
 */
package com.CyvaTra.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.SpinAdapter;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

/**
 *   Anzeigeparameter für die Bildschirmdarstellung
 */
public class KonfigEinstellungen extends Activity {

	private GlobalRef globalRef;
	private Handler handler;
	private Context context;
	Bundle intentGetParams;
	private Spinner spinnerAnzahlDatenfelder;
	ArrayAdapter<SpinAdapter> anzahlDatenfelderAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceStance) {
		super.onCreate(savedInstanceStance);
		
		globalRef = CyvaTra.getInstance().globalRef;
		context=this;
		
		//Abfragen, ob Orientation beibehalten wird, oder nicht
		intentGetParams = getIntent().getExtras();
		// The result decides whether the layout is built at all; on true, neither the views nor
		// the handler are set up in this call.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);	
		// Without a KuId the screen closes at once without building any view.
		if(globalRef.KuId!=null){	
			if(!orientationGeandert){
				setContentView(R.layout.konfig_einstellungen);
				// Must run before endActivity can work, since it creates the spinner and adapter
				// fields that endActivity reads.
				customizeTableView();
				establishMessageHandler();
			}
		}
		else{
			finish();
		}
	}

	private void customizeTableView(){
		
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The extra is read as an int and passed to setText(int), so it is used as a string
		// resource id.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {endActivity();}
			}
		);
		
		CheckBox cb_DatenAbInternet = (CheckBox) findViewById(R.id.cb_DatenAbInternet);
		// Boxes are only switched on here; when the global flag is false the box keeps the state
		// it has in the layout.
		if(globalRef.KartenVomServerLaden==true) cb_DatenAbInternet.setChecked(true);
		
		CheckBox cb_OrientationLandscape = (CheckBox) findViewById(R.id.cb_OrientationLandscape);
		if(globalRef.OrientationLandscape==true) cb_OrientationLandscape.setChecked(true);
		// The landscape row is hidden unless the device counts as a tablet and the SDK flag is
		// set; its box is still read and saved in endActivity.
		if(!globalRef.isTablet || !globalRef.isSdkAb3){
			RelativeLayout rl=(RelativeLayout) findViewById(R.id.ZeileOrientationLandscape);
			rl.setVisibility(View.GONE);
		}
		
		CheckBox cb_KarteAusrichten = (CheckBox) findViewById(R.id.cb_KarteAusrichten);
		if(globalRef.KarteBewegungsrichtung==true) cb_KarteAusrichten.setChecked(true);
		
		CheckBox cb_ZoomInStufen = (CheckBox) findViewById(R.id.cb_ZoomInStufen);
		if(globalRef.ZoomInStufen==true) cb_ZoomInStufen.setChecked(true);
		
		CheckBox cb_PinchZoomWechseltMstNicht = (CheckBox) findViewById(R.id.cb_PinchZoomWechseltMstNicht);
		if(globalRef.PinchZoomWechseltMstNicht==true) cb_PinchZoomWechseltMstNicht.setChecked(true);
		
		CheckBox cb_KarteSkalieren = (CheckBox) findViewById(R.id.cb_KarteSkalieren);
		if(globalRef.KarteSkalieren2==true) cb_KarteSkalieren.setChecked(true);
		
		CheckBox cb_MassstabAnzeigen = (CheckBox) findViewById(R.id.cb_MassstabAnzeigen);
		if(globalRef.MassstabAnzeigen==true) cb_MassstabAnzeigen.setChecked(true);
		
		CheckBox cb_ZentrumAnzeigen = (CheckBox) findViewById(R.id.cb_ZentrumAnzeigen);
		if(globalRef.MapZentrumAnzeigen==true) cb_ZentrumAnzeigen.setChecked(true);
		
		CheckBox cb_MagnetischerKompass = (CheckBox) findViewById(R.id.cb_KompassNutzen);
		if(globalRef.MagnetischerKompass==true) cb_MagnetischerKompass.setChecked(true);
		
		//Spinner zum Einstellen der Anzahl Datenfelder
		spinnerAnzahlDatenfelder=(Spinner) findViewById(R.id.sp_AnzahlDatenfelder);
    	// Each item pairs a numeric key with a display text; the key is what gets stored, and the
    	// text is what the user sees.
    	anzahlDatenfelderAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	anzahlDatenfelderAdapter.add(new SpinAdapter("0", globalRef.getString(R.string.sz_Keine_Datenfelder)));
    	anzahlDatenfelderAdapter.add(new SpinAdapter("1", globalRef.getString(R.string.sz_1_Datenfeld)));
    	anzahlDatenfelderAdapter.add(new SpinAdapter("2", String.format(globalRef.getString(R.string.sz_X_Datenfelder),2)));
    	anzahlDatenfelderAdapter.add(new SpinAdapter("3", String.format(globalRef.getString(R.string.sz_X_Datenfelder),3)));
    	anzahlDatenfelderAdapter.add(new SpinAdapter("4", String.format(globalRef.getString(R.string.sz_X_Datenfelder),4)));
		
    	anzahlDatenfelderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAnzahlDatenfelder.setAdapter(anzahlDatenfelderAdapter);
    	// Selects the item whose key equals the stored count as text, e.g. DatenFelderAnzahl 3
    	// gives "3" and so the fourth item.
    	spinnerAnzahlDatenfelder.setSelection(SpinAdapter.getSpinnerArrayItem(anzahlDatenfelderAdapter,String.format("%d", globalRef.DatenFelderAnzahl)));
		
	}
	
	/**
     * this method overrides the default onKeyDown handler of the app
     * @param keyCode gibt an, welche Taste gedrückt wurde ( Bsp: KEYCODE_MENU)
     * @param msg das Tasten-Ereignis
     */ 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg){
		// Defaults to true so the search and back keys count as handled and do not reach the
		// default handling.
		boolean result=true;
		switch(keyCode){
		case KeyEvent.KEYCODE_SEARCH:
			//Suchtaste wird ignoriert
		break;
		case KeyEvent.KEYCODE_BACK:
			// Back saves and closes through endActivity instead of the default finish, so the
			// settings are written first.
			endActivity();
		break;
		default:
			result= super.onKeyDown(keyCode,msg);
		}
		return result;
	}
	
	/**
	 * überholt die Methode von Activity
	 */
	@Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result from a started activity is passed on to the caller with RESULT_OK before this
		// screen saves and closes.
		if(data!=null) endActivity(data);
		
	}

	private void endActivity(Intent i){
		setResult(RESULT_OK,i); 
		
		endActivity();
	}
	
	/**
	 * Copies every control into GlobalRef and the editor and commits once, then either finishes
	 * or, after a landscape change, shows a notice first.
	 */
	private void endActivity(){
		int messageId=0;
		boolean messageZeigen=false;
		SharedPreferences sharedPreferences = getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = sharedPreferences.edit();
    	
		CheckBox cb_DatenAbInternet = (CheckBox) findViewById(R.id.cb_DatenAbInternet);
		globalRef.KartenVomServerLaden=cb_DatenAbInternet.isChecked();
		appSettings.putBoolean("KartenVomServerLaden", globalRef.KartenVomServerLaden);
		
		boolean oldOrientationLandscape = globalRef.OrientationLandscape;
		CheckBox cb_OrientationLandscape = (CheckBox) findViewById(R.id.cb_OrientationLandscape);
		globalRef.OrientationLandscape=cb_OrientationLandscape.isChecked();
		appSettings.putBoolean("OrientationLandscape", globalRef.OrientationLandscape);
		// Compares against the value from before this call; GlobalRef already holds the new value,
		// so a second call through the notice callback finds no change and finishes.
		if(oldOrientationLandscape!=globalRef.OrientationLandscape){
			messageZeigen=true;
			messageId=46;
		}
		
		CheckBox cb_KarteAusrichten = (CheckBox) findViewById(R.id.cb_KarteAusrichten);
		globalRef.KarteBewegungsrichtung=cb_KarteAusrichten.isChecked();
		appSettings.putBoolean("KarteBewegungsrichtung", globalRef.KarteBewegungsrichtung);
		
		CheckBox cb_ZoomInStufen = (CheckBox) findViewById(R.id.cb_ZoomInStufen);
		globalRef.ZoomInStufen=cb_ZoomInStufen.isChecked();
		appSettings.putBoolean("ZoomInStufen", globalRef.ZoomInStufen);
		
		CheckBox cb_PinchZoomWechseltMstNicht = (CheckBox) findViewById(R.id.cb_PinchZoomWechseltMstNicht);
		globalRef.PinchZoomWechseltMstNicht=cb_PinchZoomWechseltMstNicht.isChecked();
		appSettings.putBoolean("PinchZoomWechseltMstNicht", globalRef.PinchZoomWechseltMstNicht);
		
		CheckBox cb_KarteSkalieren = (CheckBox) findViewById(R.id.cb_KarteSkalieren);
		globalRef.KarteSkalieren2=cb_KarteSkalieren.isChecked();
		appSettings.putBoolean("KarteSkalieren2", globalRef.KarteSkalieren2);
		// The map is rescaled and redrawn on every exit, whether or not the scaling box changed.
		globalRef.mapCanvas.mapView.setKartenScale();
		globalRef.mapCanvas.mapView.mapRefresh(false);
		
		CheckBox cb_MassstabAnzeigen = (CheckBox) findViewById(R.id.cb_MassstabAnzeigen);
		globalRef.MassstabAnzeigen=cb_MassstabAnzeigen.isChecked();
		appSettings.putBoolean("MassstabAnzeigen", globalRef.MassstabAnzeigen);
		
		CheckBox cb_ZentrumAnzeigen = (CheckBox) findViewById(R.id.cb_ZentrumAnzeigen);
		globalRef.MapZentrumAnzeigen=cb_ZentrumAnzeigen.isChecked();
		appSettings.putBoolean("MapZentrumAnzeigen", globalRef.MapZentrumAnzeigen);
		
		CheckBox cb_MagnetischerKompass = (CheckBox) findViewById(R.id.cb_KompassNutzen);
		globalRef.MagnetischerKompass = cb_MagnetischerKompass.isChecked();
		appSettings.putBoolean("MagnetischerKompass", globalRef.MagnetischerKompass);
		
		// The stored count is the key of the selected item, parsed back to an int; the items are
		// added in order, so position 2 holds key "2".
		globalRef.DatenFelderAnzahl = Constants.tryParseInt(anzahlDatenfelderAdapter.getItem(spinnerAnzahlDatenfelder.getSelectedItemPosition()).key);
		appSettings.putInt("DatenFelderAnzahl",globalRef.DatenFelderAnzahl);
		
		// commit writes synchronously, so the values are stored before the screen closes or the
		// notice appears.
		appSettings.commit();
		
		if(messageZeigen){
			Message msg = new Message();
			msg.arg1 = messageId; 
			// The notice is posted to the handler with a 10 ms delay; the activity stays open
			// until callback code 6 calls endActivity again.
			handler.sendMessageDelayed(msg, 10);
		}else{
			globalRef.mapCanvas.zentrumRefresh();
			globalRef.mapCanvas.datenfelderRepaint();
		    finish();
		    // The slide animation is set right after finish so the screen leaves to the right.
		    overridePendingTransition (android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		}
	}
		
	
	/**
	 * Maps arg1 codes to notices; each notice registers code 6 as its callback, and code 6 saves
	 * and closes the screen.
	 */
	private void establishMessageHandler(){
		//Nebenläufige Threads: Message Handling
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.arg1){
				case 4: //No Tracks found 
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
					break;
				case 5: //Netzwerkverbindung nicht vorhanden 
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
				case 6: //Call-Back vom Alerts-Screen
					endActivity();
					break;
				case 46: //Querformat geändert
					Alerts.callBackMessage(handler, 6);
					// Sent after the landscape setting changed: the new value is already saved,
					// and the notice tells the user it only applies after the next program start.
					Alerts.Ok(R.string.sz_Karte_im_Querformat_geandert, R.string.sz_Die_Anderung_wird_erst_nach_dem_nachsten_Programmstart_wirksam, context);
					break;
				}//switch
			}
		};
	}	
}
