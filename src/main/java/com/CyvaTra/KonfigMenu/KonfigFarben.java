/*
 * Lets the user pick the track line thickness, the transparency and three track colors through
 * spinners that are preselected from GlobalRef, and saves the choices to GlobalRef and the
 * "com.CyvaTra.prefs" preferences on leaving. For thickness and the colors, the spinner position
 * is itself the stored value, while for transparency the item key is stored. Each of the three
 * color spinners recolors its title text as soon as another color is picked, so the color is
 * visible before saving. Leaving by the back button, the back key or a returned activity result
 * always commits, forces a full map redraw and finishes.
 */
package com.CyvaTra.KonfigMenu;

import Helpers.Alerts;
import Helpers.Colors;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

public class KonfigFarben extends Activity{

	private GlobalRef globalRef;
	private Handler handler;
	private Context context;
	Bundle intentGetParams;
	private Spinner spinnerLiniendicke;
	private Spinner spinnerTransparenz;
	private Spinner spinnerHauptroute;
	private Spinner spinnerVarianten;
	private Spinner spinnerAufzeichnung;
	ArrayAdapter<SpinAdapter> liniendickeAdapter;
	ArrayAdapter<SpinAdapter> transparenzAdapter;
	ArrayAdapter<SpinAdapter> hauptrouteAdapter;
	ArrayAdapter<SpinAdapter> variantenAdapter;
	ArrayAdapter<SpinAdapter> aufzeichnungAdapter;
	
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
				setContentView(R.layout.konfig_farben);
				// Must run before endActivity, which reads the spinner and adapter fields created
				// here.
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
		
		//Spinner zum Einstellen der Liniendicke
		spinnerLiniendicke = (Spinner) findViewById(R.id.sp_LinienDicke);
    	liniendickeAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	// Builds 21 items, 0 to 20 pixels, whose key equals their position, so the stored
    	// thickness can serve directly as the selection index.
    	for(int i=0;i<=20;i++){
    		liniendickeAdapter.add(new SpinAdapter(""+i,""+i+" Pixel"));
    	}
    	liniendickeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerLiniendicke.setAdapter(liniendickeAdapter);
    	// Takes the stored thickness as a position; this only lines up because item n holds n
    	// pixels.
    	spinnerLiniendicke.setSelection(globalRef.TrackLinienDicke);
		
    	//Spinner zum Einstellen der Transparenz
		spinnerTransparenz = (Spinner) findViewById(R.id.sp_LinienTransparenz);
    	transparenzAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	// Offers 0 to 100 percent in steps of 5, which gives 21 items; each key is the percentage
    	// times 2.55 cut to an int, e.g. 50 % gives 127.5 and so key 127.
    	for(int i=0;i<=100;i+=5){
    		int t=(int) ((i*2.55));
    		transparenzAdapter.add(new SpinAdapter(t+"",i+" %"));
    	}
    	transparenzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerTransparenz.setAdapter(transparenzAdapter);
    	// Found by key rather than position, because the stored value is the scaled number, e.g.
    	// TrackTransparenz 127 selects the 50 % item.
    	spinnerTransparenz.setSelection(SpinAdapter.getSpinnerArrayItem(transparenzAdapter,globalRef.TrackTransparenz+""));
		
    	//Spinner zum Einstellen der Hauptrouten-Farbe
    	spinnerHauptroute = (Spinner) findViewById(R.id.sp_ColorHauptroute);
    	hauptrouteAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	// Ten colors with indexes 0 to 9; the position is the color index that is stored and
    	// passed to Colors.
    	for(int i=0;i<=9;i++){
    		hauptrouteAdapter.add(new SpinAdapter(""+i,Colors.getColorName(i)));
    	}
    	hauptrouteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerHauptroute.setAdapter(hauptrouteAdapter);
    	spinnerHauptroute.setSelection(globalRef.TrackColorHauptroute);
    	TextView titelHauptroute=(TextView) findViewById(R.id.TitelHauptroute);
		// Colors the title once for the stored color; after that the listener below keeps it in
		// step with the spinner.
		titelHauptroute.setTextColor(Colors.getColor(255, globalRef.TrackColorHauptroute));

		//events abhandeln für die Hauptroute
	    spinnerHauptroute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    		TextView titelHauptroute=(TextView) KonfigFarben.this.findViewById(R.id.TitelHauptroute);
	    		// Reads the position from the spinner itself, which matches the position argument
	    		// the callback receives.
	    		int farbeHauptroute=KonfigFarben.this.spinnerHauptroute.getSelectedItemPosition();
	    		titelHauptroute.setTextColor(Colors.getColor(255, farbeHauptroute));
	    	}
	    	public void onNothingSelected(AdapterView<?> arg0) {}
	    });
	    
	    //Spinner zum Einstellen der Varianten-Farbe
    	spinnerVarianten= (Spinner) findViewById(R.id.sp_ColorVarianten);
    	variantenAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	for(int i=0;i<=9;i++){
    		variantenAdapter.add(new SpinAdapter(""+i,Colors.getColorName(i)));
    	}
    	variantenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerVarianten.setAdapter(variantenAdapter);
    	spinnerVarianten.setSelection(globalRef.TrackColorVariante);
    	TextView titelVarianten=(TextView) findViewById(R.id.TitelVarianten);
		// Same pattern as the main route: the title shows the stored color now and follows every
		// later pick.
		titelVarianten.setTextColor(Colors.getColor(255, globalRef.TrackColorVariante));

		//events abhandeln für die Varianten
	    spinnerVarianten.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	    		TextView titelVarianten=(TextView) KonfigFarben.this.findViewById(R.id.TitelVarianten);
	    		int farbeVarianten=KonfigFarben.this.spinnerVarianten.getSelectedItemPosition();
	    		titelVarianten.setTextColor(Colors.getColor(255, farbeVarianten));
	    	}
	    	public void onNothingSelected(AdapterView<?> arg0) {}
	    });
		
	    //Spinner zum Einstellen der Aufzeichnungs-Farbe
    	spinnerAufzeichnung= (Spinner) findViewById(R.id.sp_ColorAufzeichnung);
    	aufzeichnungAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	for(int i=0;i<=9;i++){
    		aufzeichnungAdapter.add(new SpinAdapter(""+i,Colors.getColorName(i)));
    	}
    	aufzeichnungAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerAufzeichnung.setAdapter(aufzeichnungAdapter);
    	spinnerAufzeichnung.setSelection(globalRef.TrackColorActiveLog);
    	TextView titelAufzeichnung=(TextView) findViewById(R.id.TitelAufzeichnung);
		// Same pattern again for the recording color.
		titelAufzeichnung.setTextColor(Colors.getColor(255, globalRef.TrackColorActiveLog));

		//events abhandeln für die Aufzeichnung
	    spinnerAufzeichnung.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	    	@Override
	    	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
	    		TextView titelAufzeichnung=(TextView) KonfigFarben.this.findViewById(R.id.TitelAufzeichnung);
	    		int farbeAufzeichnung=KonfigFarben.this.spinnerAufzeichnung.getSelectedItemPosition();
	    		titelAufzeichnung.setTextColor(Colors.getColor(255, farbeAufzeichnung));
	    	}
	    	public void onNothingSelected(AdapterView<?> arg0) {}
	    });
	    
		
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
			// Back saves and closes through endActivity instead of the default finish.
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
		if(data!=null)endActivity(data);
		
	}

	private void endActivity(Intent i){
		setResult(RESULT_OK,i); 
		
		endActivity();
	}
	
	/**
	 * There is no notice path here: every call commits, redraws the map and finishes.
	 */
	private void endActivity(){
		SharedPreferences sharedPreferences = getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = sharedPreferences.edit();
		
		// The position equals the thickness in pixels, following the list built in
		// customizeTableView.
		globalRef.TrackLinienDicke= spinnerLiniendicke.getSelectedItemPosition();
		appSettings.putInt("TrackLinienDicke",globalRef.TrackLinienDicke);
		
		// The key rather than the position is saved, e.g. position 10 is the 50 % item and stores
		// 127.
		globalRef.TrackTransparenz = Constants.tryParseInt(transparenzAdapter.getItem(spinnerTransparenz.getSelectedItemPosition()).key);
		appSettings.putInt("TrackTransparenz",globalRef.TrackTransparenz);
		
		// For all three colors the position is the color index 0 to 9 and is stored as it is.
		globalRef.TrackColorHauptroute= spinnerHauptroute.getSelectedItemPosition();
		appSettings.putInt("TrackColorHauptroute",globalRef.TrackColorHauptroute);
		
		globalRef.TrackColorVariante= spinnerVarianten.getSelectedItemPosition();
		appSettings.putInt("TrackColorVariante",globalRef.TrackColorVariante);
		
		globalRef.TrackColorActiveLog= spinnerAufzeichnung.getSelectedItemPosition();
		appSettings.putInt("TrackColorActiveLog",globalRef.TrackColorActiveLog);
		
		// commit writes synchronously, so the settings are stored before the screen finishes.
		appSettings.commit();
		// The map is redrawn in full on every exit, even when no value changed.
		globalRef.mapCanvas.mapView.mapRefreshBrutForce();
	    finish();
	    overridePendingTransition (android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}
		
	/**
	 * Codes 4 and 5 show a notice and register code 6 as its callback, and code 6 saves and closes
	 * the screen; this handler has no case for a landscape notice.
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
				}
			}
		};
	}	
}
