package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KartenDownloader;
import Helpers.SpinAdapter;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.MapInfo;
import com.CyvaTra.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class KartenSpeichern extends Activity implements DownloadInternetDataThreadInterface {

	boolean AndereImeiMeldungGezeigt = false;
	
	private GlobalRef globalRef;
	
	private Handler handler;
	private BitteWarten bitteWarten;
	private Context context;
	Bundle intentGetParams;
	boolean 		MapsSwissAllAktiv = false;
	long 			sdMegaAvailable = 0;
	String 			singleTrackId = "";
	int 			hoheInKm = 0;

	ArrayAdapter<SpinAdapter> umkreisAdapter;
	ArrayAdapter<SpinAdapter> produkteAdapter;
	ArrayAdapter<SpinAdapter> ubergeordneteAdapter;
	
	private Spinner spinnerUmkreis;
	private Spinner spinnerProdukte;
	private Spinner spinnerUbergeordnete;
	boolean spinnerInAction = false;
	private ArrayList<SpinAdapter> internetDataProdukte = new ArrayList<SpinAdapter>();
	private ArrayList<KachelZumDownloadenRecord> zuLadendeKarten = new ArrayList<KachelZumDownloadenRecord>();
     
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalRef = CyvaTra.getInstance().globalRef;
		context = this;
		intentGetParams = this.getIntent().getExtras();
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape );

		if( globalRef.KuId == null || globalRef.mapCanvas.mapView.AktuelleKarte == null){
			this.finish();
			return;
		}
		if (orientationGeandert == false) {
			this.setContentView(R.layout.karten_speichern);
			establishMessageHandler();
			if(globalRef.SdMapsDir == null){
				Alerts.callBackMessage(handler, 6);
				Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Es_wurde_kein_Speicherplatz_,context);
			}
			else{
				customizeTableView();
			}
		}
    }

    private void customizeTableView(){
    	Button backButton = (Button)findViewById(R.id.TopBarBackButton);
    	backButton.setVisibility(View.VISIBLE);
    	backButton.setText(intentGetParams.getInt("BackButtonTitle"));
    	backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});

		if(globalRef.mapCanvas.mapView.AktuelleKarte.Path.contains("/AT050/")	&& globalRef.mapCanvas.mapView.AktuelleKarte.Layer == 13){
			globalRef.mapCanvas.setZoomInPressed();
		}

    	TextView karte = (TextView)findViewById(R.id.Karte);
    	karte.setText(globalRef.mapCanvas.mapView.AktuelleKarte.szCopyright + " - " + globalRef.mapCanvas.mapView.AktuelleKarte.Massstab );

    	
    	sdMegaAvailable = Constants.getMegaAvailable( globalRef.SdMapsDir.toString() );
    	TextView speicherbedarf = (TextView)findViewById(R.id.Speicherbedarf);
    	speicherbedarf.setText(String.format( globalRef.getString(R.string.sz_Speicherbedarf_Pd_MB_frei_), (float)sdMegaAvailable ) );

    	singleTrackId = globalRef.mapCanvas.SingleTrackId;
    	
    	hoheInKm = (int)((globalRef.mapCanvas.mapView.AktuelleKarte.PixelBreiteMeter * 480.0) / 1000.0)+1;
    	spinnerUmkreis = (Spinner)findViewById(R.id.SpinnerUmkreis);
    	umkreisAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	fillUmkreisSpinner(true);
	
    	TextView titelProdukte = (TextView)findViewById(R.id.TitelProdukte);
    	spinnerProdukte = (Spinner)findViewById(R.id.SpinnerProdukte);
    	produkteAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);

    	spinnerUbergeordnete = (Spinner)findViewById(R.id.SpinnerUbergeordnete);
    	ubergeordneteAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
    	for(int i = 0; i < 9; i+=1){
			String text = String.format( globalRef.getString(R.string.sz_Pd_uebergeordnete_Massstaebe_), i); 
			ubergeordneteAdapter.add( new SpinAdapter( ""+i, text ) );
		}
    	ubergeordneteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerUbergeordnete.setAdapter(ubergeordneteAdapter);
    	spinnerUbergeordnete.setSelection(0);

    	if(globalRef.KuId.length() == 0){
    		spinnerProdukte.setVisibility(Spinner.GONE);
    		titelProdukte.setVisibility(Spinner.GONE);
    	}
    	produkteAdapter.add(new SpinAdapter("WAEHLE", globalRef.getString(R.string.sz_Region_wahlen_)));
    	produkteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerProdukte.setAdapter(produkteAdapter);
    	spinnerProdukte.setSelection(0);
		
    	spinnerUmkreis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(spinnerInAction == false){
					if(spinnerProdukte.getSelectedItemPosition()!=0){
						spinnerInAction = true;
						spinnerProdukte.setSelection(0);
					}
					recalcForRow();
				}
				else{
					spinnerInAction = false;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		spinnerProdukte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(spinnerInAction == false){
					if(spinnerUmkreis.getSelectedItemPosition()!=0){
						spinnerInAction = true;
						spinnerUmkreis.setSelection(0);
					}
					recalcForRow();
				}
				else{
					spinnerInAction = false;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		spinnerUbergeordnete.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				recalcForRow();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button sucheStarten = (Button) findViewById(R.id.KartenbezugStarten);
		sucheStarten.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Alerts.callBackMessage(handler, 16);
				Alerts.Ok(R.string.sz_Nachfolgender_Vorgang_benoetigt_Zeit_, R.string.sz_Bitte_waehlen_Sie_einen_Standort_mit_gesicherter_I,context);
			}});

		String kartenVerzeichnis;
		//Lokales Verzeichnis der aktuellen Karte bestimmen
		if(	globalRef.mapCanvas.mapView.AktuelleKarte.CalcSys.equals("OSM")){
			if(globalRef.mapCanvas.mapView.AktuelleKarte.Prefix.contains("OS"))
				kartenVerzeichnis = globalRef.SdMapsDir + "/OSM/" + globalRef.mapCanvas.mapView.AktuelleKarte.Layer + "/";
			else
				kartenVerzeichnis = globalRef.SdMapsDir + "/OCM/" + globalRef.mapCanvas.mapView.AktuelleKarte.Layer + "/";
		}
		else{
			kartenVerzeichnis = globalRef.SdMapsDir + "/" + globalRef.mapCanvas.mapView.AktuelleKarte.Path;
		}
		if ( globalRef.mapCanvas.mapView.AktuelleKarte.LokalDownload == 1 && globalRef.KuId.length() == 0 ){
			Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Das_Speichern_dieser_Karte_auf_dem_iPhone_ist_kost, context);
		}
		else{
			File MapsDir = new File(kartenVerzeichnis);
			if(MapsDir.exists() ){
				Alerts.Ok(R.string.sz_Hinweis_zu_Speicherbedarf_Angaben_,R.string.sz_Ausschnitte_der_Karte_befinden_sich_bereits_auf_Ih2, context);
			}
		}		
		if(globalRef.KuId.length() != 0){
			getProdukteGuthaben();
		}
    }

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean konsumiert = true; 
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
		}
		else if( keyCode == KeyEvent.KEYCODE_BACK ){
			endActivity();
		}
		else {
			konsumiert = super.onKeyDown (keyCode, event);
		}
		return konsumiert;
	}

	@Override public void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			endActivity(data);
		}
	}

	private void endActivity(Intent intent) {
		setResult(RESULT_OK, intent);
		endActivity();
	}
	
	private void endActivity() {
		this.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void establishMessageHandler(){
		handler = new Handler() {
			@Override public void handleMessage(Message msg){
				switch (msg.arg1) {
					case 4:
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Leider_nichts_gefunden_,R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
						break;
					case 5:
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
						break;
					case 14:
						umkreisAdapter.clear();
						fillUmkreisSpinner(false);
						
						for(SpinAdapter i : internetDataProdukte){
							produkteAdapter.add(i); 
						}
						if(internetDataProdukte.isEmpty() ){
        					TextView titelProdukte = (TextView)findViewById(R.id.TitelProdukte);
        					titelProdukte.setVisibility(Spinner.GONE);
    						spinnerProdukte.setVisibility(Spinner.GONE);
						}
						
						internetDataProdukte.clear();
						break;
					case 18:
						bitteWarten.stoppMeldung();
						endActivity();
						break;
					case 31:
						bitteWarten.stoppMeldung();
						if(msg.arg2 <1)
							msg.arg2 = R.string.sz_Karte_kann_nicht_bezogen_werden_;
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Mitteilung_, msg.arg2, context);
						break;
					case 6:
					case 40:
						endActivity();
						break;
					case 16:
						bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_berechnet_, -1);
						Message message = new Message();
						message.arg1 = 17;
						handler.sendMessageDelayed(message,100);
						break;
					case 17:
						startDownload();
						break;
				}
			}
		};
	}
	
    void fillUmkreisSpinner(boolean init){
    	umkreisAdapter.add(new SpinAdapter("WAEHLE", globalRef.getString(R.string.sz_Umkreis_wahlen_)));
	
    	int iMax = 69;
    	if( globalRef.mapCanvas.mapView.KartenTyp.equals("ST") && MapsSwissAllAktiv == false ){
    		iMax = 5;
    	}
    	for(int i = 2 ; i < iMax ; i *= 2 ){	
    		int umkreis = i * hoheInKm; 
			String text = String.format( "%s %d km", globalRef.getString(R.string.sz_Alle_im_Umkreis_von_), umkreis ); 
    		umkreisAdapter.add( new SpinAdapter( ""+ umkreis, text ) );
    	}
    	if(singleTrackId.length() > 0){
    		TourDetailRecord2 singleTrack = globalRef.TourenDetails.get(singleTrackId);
    		String text = globalRef.getString(R.string.sz_Alle_zu_Tour_) + " " + singleTrack.Titel;
   			umkreisAdapter.add(new SpinAdapter("TOUR", text));
    	}
    	
    	if( init ){
	    	umkreisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spinnerUmkreis.setAdapter(umkreisAdapter);
    	}
	    spinnerUmkreis.setSelection(0);
    }

    void getProdukteGuthaben(){
    	String szQuery = globalRef.Href2;
    	szQuery = szQuery + "cmd=GetProdukteGuthaben"; 
    	szQuery = szQuery + "&LangDialog=" + globalRef.Sprache;
    	szQuery = szQuery + "&KuId=" + globalRef.KuId;
    	szQuery = szQuery + "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort );
    	szQuery = szQuery + "&MapPrefix=" + globalRef.mapCanvas.mapView.AktuelleKarte.Prefix;
    	DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this,"GetProdukteGuthaben", szQuery);
    	downloadInternetDataThread.start();
    }
	
	void recalcForRow(){
		float speicherbedarf = 0;
		int anzahlKacheln = 0;
		int selektierterUmkreisIndex = spinnerUmkreis.getSelectedItemPosition();
		int selektierteRegionIndex = spinnerProdukte.getSelectedItemPosition();
		
		if(selektierterUmkreisIndex > 0){		
			String umkreisKey = umkreisAdapter.getItem(selektierterUmkreisIndex).key;
	    	if(umkreisKey.equals("TOUR")){	
	    		anzahlKacheln = SaveMapsZuTour( true );
	    	}
	    	else{
	    		int iWert = Constants.tryParseInt(umkreisKey);
	    		anzahlKacheln = SaveMapsImUmkreis( iWert, true );
	    	}
		}
		if(selektierteRegionIndex > 0){
			String eintrag = produkteAdapter.getItem(selektierteRegionIndex).key;
			String[] eintragFields = TextUtils.split(eintrag,"\t");  
			if(eintragFields.length >= 6){
				speicherbedarf = Constants.tryParseInt(eintragFields[3]);
				anzahlKacheln = Constants.tryParseInt(eintragFields[4]);
				int imeiGleich = Constants.tryParseInt(eintragFields[5]);
				if(imeiGleich == 0 && AndereImeiMeldungGezeigt == false){
					AndereImeiMeldungGezeigt = true;
					Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Diese_Karte_ist_aktuell_auf_einem_anderen_Handy_ak, context);
				}
			}
		}
		
		if( speicherbedarf == 0 )
			speicherbedarf = (float)(anzahlKacheln * 0.02 );
		
    	TextView speicherbedarfView = (TextView)findViewById(R.id.Speicherbedarf);
    	TextView speicherbedarf_Mb = (TextView)findViewById(R.id.Speicherbedarf_MB);
    	speicherbedarf_Mb.setText( String.format("%.1f MB", speicherbedarf) );
    	if(sdMegaAvailable < speicherbedarf){
    		speicherbedarfView.setTextColor( Color.RED );
    		speicherbedarf_Mb.setTextColor( Color.RED );
    	}
    	else{   	
    		speicherbedarfView.setTextColor( Color.BLACK );
    		speicherbedarf_Mb.setTextColor( Color.BLACK );
    	}
    	
    	//Geschaetzte Downloadzeit: 0.14 Sekunden pro Kachel
    	int sekundenForecast = (int)(anzahlKacheln * 0.14);
		int hh = Math.abs(sekundenForecast / 3600);
		sekundenForecast = sekundenForecast - (hh * 3600);
		int mm = Math.abs(sekundenForecast / 60);
		sekundenForecast = sekundenForecast - (mm * 60);
		
		TextView downloadzeit_Sec = (TextView)findViewById(R.id.Downloadzeit_Sec);
    	downloadzeit_Sec.setText(String.format("%02d:%02d:%02d", hh, mm, sekundenForecast));

    	Button kartenbezugStarten = (Button)findViewById(R.id.KartenbezugStarten);
    	kartenbezugStarten.setEnabled(false);
    	if( globalRef.mapCanvas.mapView.KartenTyp.equals("DE") ){
    		kartenbezugStarten.setEnabled(true);
    	}
    	if( globalRef.mapCanvas.mapView.KartenTyp.equals("HF") ||
    		globalRef.mapCanvas.mapView.KartenTyp.equals("AL") ||
    		globalRef.mapCanvas.mapView.KartenTyp.equals("AC") ||
    		globalRef.mapCanvas.mapView.KartenTyp.equals("AT") ){
    		kartenbezugStarten.setEnabled(true);
    	}
		if( globalRef.mapCanvas.mapView.KartenTyp.equals("ST") ){
    		kartenbezugStarten.setEnabled(true);
    	}
    	if( selektierterUmkreisIndex == 0 && selektierteRegionIndex == 0){
    		kartenbezugStarten.setEnabled(false);
    	}
	}
	
	void startDownload(){
		String FreischaltProdukt = "";
		String Freischaltcode = "";
		zuLadendeKarten.clear();

		int anzahlKacheln = 0;
		int selektierterUmkreisIndex = spinnerUmkreis.getSelectedItemPosition();
		int selektierteRegionIndex = spinnerProdukte.getSelectedItemPosition();
		
		if(selektierterUmkreisIndex > 0){		
        	String umkreisKey = umkreisAdapter.getItem(selektierterUmkreisIndex).key;
	    	if(umkreisKey.equals("TOUR")){	
	    		SaveMapsZuTour( false );
	    	}
	    	else{
	    		int iWert = Constants.tryParseInt(umkreisKey);
	    		SaveMapsImUmkreis( iWert, false );
	    	}
		}
		if(selektierteRegionIndex > 0){
			String eintrag = produkteAdapter.getItem(selektierteRegionIndex).key;
			String[] eintragFields = TextUtils.split(eintrag,"\t");  
			if(eintragFields.length >= 6){
				FreischaltProdukt = eintragFields[2];
				Freischaltcode = eintragFields[6];
				anzahlKacheln = Constants.tryParseInt(eintragFields[4]);
			}
		}
		
		if( zuLadendeKarten.size() > 0 || FreischaltProdukt.length() > 0 ){
			KartenDownloader kartenDownloader = new KartenDownloader();
			kartenDownloader.startDownload( handler, bitteWarten, zuLadendeKarten, FreischaltProdukt, Freischaltcode, anzahlKacheln );
		}
		else{
			Message message = new Message();
			message.arg1 = 18;
			handler.sendMessageDelayed(message,1);
		}
	}
	
	int SaveMapsImUmkreis( int umkreisKm, boolean simulation ){
    	double X = globalRef.LastPosi.X;
    	double Y = globalRef.LastPosi.Y;
    	Ko CanvasPixMitte = new Ko();
    	int iUmkreisAnzahlNeueKacheln = 0;
    	MapInfo importKarte = new MapInfo();

    	if( simulation == false )
    		zuLadendeKarten.clear();
    	
    	int iMstStart = globalRef.mapCanvas.mapView.AktuelleKarte.Layer;
    	int iMstEnde = iMstStart;
    	iMstEnde -= spinnerUbergeordnete.getSelectedItemPosition();
    	
    	for(int iMstZahler = iMstStart ; iMstZahler >= iMstEnde ; iMstZahler-- ){
    		importKarte.GetMapInfo( globalRef.mapCanvas.mapView.KartenTyp, iMstZahler);
    		if(iMstZahler == importKarte.Layer && importKarte.KachelSkalierung == 1.0){
    			double pixUmkreis = umkreisKm * 1000.0 / importKarte.PixelBreiteMeter; 
    			
    			CanvasPixMitte.CalcLlToPix( X, Y, importKarte);
    			for( int iX = (int)(CanvasPixMitte.X - pixUmkreis) ; iX <= CanvasPixMitte.X + pixUmkreis + importKarte.KachelBreite ; iX = iX + importKarte.KachelBreite ){
    				for( int iY = (int)(CanvasPixMitte.Y - pixUmkreis) ; iY <= CanvasPixMitte.Y + pixUmkreis + importKarte.KachelBreite ; iY = iY + importKarte.KachelBreite ){
    					if(iX >=0 && iY >=0){
    						iUmkreisAnzahlNeueKacheln ++;
    						if( simulation == false ){
    							KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
    	    					KachelNr.CalcKachelNamen( iX, iY, importKarte, 0 );
    							File file = new File(KachelNr.HandyKachelName);
    							if( file.exists() == false )
    								zuLadendeKarten.add(KachelNr);
    						}
    					}
    				}
    			}
    		}
    		else
    			break;
    	}
    	return iUmkreisAnzahlNeueKacheln;
	}
	
	
	int SaveMapsZuTour( boolean simulation ) {
		Ko punkt = new Ko();
		int iUmkreisAnzahlNeueKacheln = 0;
		MapInfo importKarte = new MapInfo();

		zuLadendeKarten.clear();
		TourDetailRecord2 tour = globalRef.TourenDetails.get(singleTrackId);
		
		int iMstStart = globalRef.mapCanvas.mapView.AktuelleKarte.Layer;
		int iMstEnde = iMstStart;
		iMstEnde -= spinnerUbergeordnete.getSelectedItemPosition();
		Ko ko = new Ko();

		for(int iMstZahler = iMstStart ; iMstZahler >= iMstEnde ; iMstZahler-- ){
    		importKarte.GetMapInfo( globalRef.mapCanvas.mapView.KartenTyp, iMstZahler);
    		if(iMstZahler == importKarte.Layer && importKarte.KachelSkalierung == 1.0){
    			for(int trackPoint = 0 ; trackPoint < tour.TourTrack.size() ; trackPoint++){
    				ko = tour.TourTrack.get(trackPoint);
    				punkt.CalcLlToPix(ko.X, ko.Y, importKarte);
    				for(int X = (int)punkt.X - importKarte.KachelBreite ; X <= (int)punkt.X + importKarte.KachelBreite ; X += importKarte.KachelBreite ){
    					int KachelX = (int)Math.floor( X / importKarte.KachelBreite );
    					for(int Y = (int)punkt.Y - importKarte.KachelBreite ; Y <= (int)punkt.Y + importKarte.KachelBreite ; Y += importKarte.KachelBreite ){
    						int KachelY = (int)Math.floor( Y / importKarte.KachelBreite );
        					boolean kachelGefunden = false;
    						for( KachelZumDownloadenRecord vergleichsKachel : zuLadendeKarten ){
    							if( vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY ){
    								kachelGefunden = true;
    								break;
    							}
    						}
    						if( kachelGefunden == false ){
    							KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
    							KachelNr.CalcKachelNamen( X, Y, importKarte, 0 );
    							if( simulation == true){
									iUmkreisAnzahlNeueKacheln ++;
									zuLadendeKarten.add(KachelNr);
								}
    							else{
    								File file = new File(KachelNr.HandyKachelName);
    								if( file.exists() == false ){
    									zuLadendeKarten.add(KachelNr);
    								}
    							}
	    					}
	    				}
	    			}
	    		}
    		}
    		else
    			break;
		}
		return iUmkreisAnzahlNeueKacheln;
	}

	//Antwort verarbeiten: Datensaetze durch vertikalen Tab, Felder durch Tab getrennt
	public void internetFinish(String key, InputStream returnStream) {
		if(key.equals("GetProdukteGuthaben")){
			String szRecords = "";
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {
			}
			if (szRecords.contains("\u000b") && szRecords.contains("\t")) {
				String[] records = TextUtils.split(szRecords, "\u000b");
				for (int i=0; i < records.length; i++) {
					if(records[i].contains("\t")){
						String[] felder = TextUtils.split(records[i],"\t");  
						if(felder[0].equals("FRE") && felder.length >= 8){
							String keyText = "\tFREISCHALTCODE\t" + felder[1] + "\t" + felder[3] + "\t" + felder[4] + "\t" + felder[5] + "\t" + felder[6] + "\t" + felder[7];
							internetDataProdukte.add(new SpinAdapter(keyText, felder[2]+" ("+felder[3]+" MB)"));
							if( felder[1].contains("MapsK") && (felder[1].contains("Alps") || felder[1].contains("Alle") ) )
								MapsSwissAllAktiv = true;
						}
					}
				}
				Message message = new Message();
				message.arg1 = 14;
				handler.sendMessageDelayed(message,1);
			}
		}
	}
	@Override public void internetFail(String key){
		if(key.equals("GetProdukteGuthaben")){
		}
	}
}
