/*
 * Shows an info screen built from one string resource whose placeholders are filled from the
 * shared globalRef: version, latest release, device id, customer id, unlocked maps and memory
 * info. onCreate builds the views and handler only when globalRef.KuId is set and
 * Constants.ifThenSetLandscape reports no orientation change. A missing KuId finishes the activity
 * at once. The handler receives codes in msg.arg1; code 27 carries the yes/no answer of the reset
 * dialog opened by allReset, and a yes clears the stored server login before returning with a
 * CallFunction extra. Every exit goes through endActivity, which finishes with a slide animation.
 */
package com.CyvaTra.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;

import Records.GlobalRef;
import Records.MapInfoSig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.MapInfo;
import com.CyvaTra.R;

public class KonfigUber extends Activity
{
	
	private GlobalRef globalRef;
	private Handler handler;
	Bundle intentGetParams;
	private Context context;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);

		CyvaTra cyvaTra=CyvaTra.getInstance();
		globalRef=cyvaTra.globalRef;
		
		context=this;
		
		intentGetParams=getIntent().getExtras();
		
		// A true result skips all view and handler setup in this instance.
		boolean orientationGeandert=Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		// KuId nicht belegt: Activity beenden
		if(globalRef.KuId!=null){
			
			if(!orientationGeandert){
				
				setContentView(R.layout.konfig_uber);
		
				customizeTableView();
				// The buttons are wired before the handler exists; their listeners only use it on
				// click, which cannot come before onCreate returns.
				establishMessageHandler();
				
			}
			
		}else{
			finish();
		}
	}
	
	
		
	private void customizeTableView(){		
		
		TextView infoUber=(TextView) findViewById(R.id.InfoUber);
		
		String InfoUber=globalRef.getString(R.string.sz_InfoUber);
		
		String Karten=globalRef.FreigeschalteneKarten;
		// Order matters: the final replace strips every slash left over, e.g.
		// "Maph/KA050/;Maph/K0100/" becomes "Partner-Map 1:50'000" and "Partner-Map 1:100'000" on
		// two lines.
		Karten=Karten.replace(";", "\n");
		Karten=Karten.replace("Maps/", "Swiss Map ");
		Karten=Karten.replace("Maph/", "Partner-Map ");
		Karten=Karten.replace("KA025/", "1:25'000");
		Karten=Karten.replace("KA050/", "1:50'000");
		Karten=Karten.replace("K0100/", "1:100'000");
		Karten=Karten.replace("Mapd/K", "BKG Topo Deutschland ");
		Karten=Karten.replace("/", "");
		
		MapInfo AktuelleKarte=new MapInfo();
		AktuelleKarte.GetMapInfo(globalRef.mapCanvas.mapView.KartenTyp, globalRef.mapCanvas.mapView.KartenZoomLevel);
		
		// The signature file is read only for a map whose path contains "Maps/"; its three check
		// results are appended after the path as U:, C: and D:.
		if(AktuelleKarte.Path.contains("Maps/")){
			MapInfoSig mapInfoSig=new MapInfoSig();
			mapInfoSig.ReadSigFile(AktuelleKarte.Path);
			Karten=Karten+AktuelleKarte.Path+" U:"+String.valueOf(mapInfoSig.ImeiKorrekt)+" C:"+String.valueOf(mapInfoSig.KuIdKorrekt)+" D:"+String.valueOf(mapInfoSig.AnzahlDirsKorrekt)+"\n";
		}
		
		String Version=globalRef.Version;
		// String.replace swaps every occurrence; each value used here must be non-null, and KuId
		// is guaranteed by the check in onCreate.
		InfoUber=InfoUber.replace("x.xx", Version);
		String AktuellsterRelease=globalRef.AktuellsterRelease;
		InfoUber=InfoUber.replace("y.yy", AktuellsterRelease);
		InfoUber=InfoUber.replace("rrrr", globalRef.Imei);
		InfoUber=InfoUber.replace("iiii", globalRef.KuId);
		InfoUber=InfoUber.replace("zzzz", Karten);
		InfoUber=InfoUber.replace("mmmm", Constants.getMemoryInfo());		
			
		infoUber.setText(InfoUber);
		
		//Back-Button
		Button backButton=(Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The caller passes a string resource id as an int extra; without extras intentGetParams
		// is null.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				endActivity();
		}});
		
		
		// AllReset-Button
		Button allReset=(Button) findViewById(R.id.AllReset);
		
		// AllReset stays hidden unless globalRef.isChrigel is set, though its listener is always
		// attached.
		if(globalRef.isChrigel){
			allReset.setVisibility(View.VISIBLE);
		}
		allReset.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				allReset();
		}});
		
	}
	
	/**
	 * Search is swallowed; Back goes through endActivity so the slide animation plays.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg){
		
		switch (keyCode){
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			return true;
	    }
		return super.onKeyDown(keyCode, msg);
	}
	
	
	
	
	// Message Handler
	private void establishMessageHandler(){
		
		handler=new Handler(){
			public void handleMessage(Message msg){
				
				switch (msg.arg1){
				
				// Activity beenden
				case 6:
					
					endActivity();
					break;
					
				// keine Datenverbindung
				case 5:
					
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
					
				// Karte kann nicht bezogen werden
				case 13:
					
					Alerts.Ok(R.string.sz_Karte_kann_nicht_bezogen_werden_, msg.arg2, context);
					break;
					
				// Antwort auf Ja/Nein-Frage zum Zuruecksetzen
				case 27:
					

					// Only arg2 equal to 1 triggers the reset; any other answer leaves the screen
					// open.
					if(msg.arg2==1){
						
						allResetGo();	
						
						Bundle LokaleBundle=new Bundle();
						LokaleBundle.putString("CallFunction", "gotoKarte");
						endActivity(LokaleBundle);
					}
					
					break;
				}
				
			}
		};
		
	}	
		
	
	
	
	
	
	
	
	
	// Callback- und End-Funktionen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child result that carries data is passed on as this activity's result and closes it.
		if(data!=null) endActivity(data);
	}
	
	
	
	private void endActivity(Bundle LokaleBundle){
		
		Intent retInt=new Intent();
		retInt.putExtras(LokaleBundle);
		setResult(Activity.RESULT_OK,retInt);
			
		endActivity();
	}

	
	
	
	private void endActivity(Intent LokaleBundle){
		
		setResult(Activity.RESULT_OK,LokaleBundle);
			
		endActivity();
	}
	
	
	
	private void endActivity(){
		
		finish();
		// Called right after finish so the exit uses the slide animation.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	
	
	
	// Funktionen Admin
	private void allReset(){
		
		String Zusatz="Muster - "+globalRef.getString(R.string.sz_Zuruecksetzen_der_Konfiguration_beim_);
		
		// Code 27 is registered before the dialog opens; case 27 in the handler reads the answer
		// from arg2.
		Alerts.callBackMessage(handler, 27);
		Alerts.JaNein(R.string.sz_Wollen_Sie_wirklich_, Zusatz, R.string.sz_Ja_, R.string.sz_Nein_, context);
	}
	
	
	private void allResetGo(){

		SharedPreferences prefs=getSharedPreferences("com.CyvaTra.prefs", 0);
		SharedPreferences.Editor appSettings = prefs.edit();
		
		// Overwrites LastServerLogin with an old fixed string, and commit writes it synchronously
		// before forceNewServerLogin runs.
		appSettings.putString("LastServerLogin", "2001-04-15"); //auf altes Datum setzen
		appSettings.commit();
		
		globalRef.mapCanvas.forceNewServerLogin();
		
	}
	
	
}
