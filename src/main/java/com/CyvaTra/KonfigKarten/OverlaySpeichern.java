package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KachelDb;
import Helpers.OverlayDownloader;
import Helpers.SpinAdapter;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.CyvaTra.OverInfo;
import com.CyvaTra.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OverlaySpeichern extends Activity implements DownloadInternetDataThreadInterface {
	
	private GlobalRef globalRef;
	private Context context;
    private Handler handler;
    private BitteWarten bitteWarten;
	Bundle intentGetParams;  
    boolean AndereImeiMeldungGezeigt = false;
    private Spinner spinnerOverlays;
    private Spinner spinnerUmkreis;
    private Spinner spinnerProdukte;
    ArrayAdapter<SpinAdapter> produkteAdapter;
    ArrayAdapter<SpinAdapter> umkreisAdapter;
    ArrayAdapter<SpinAdapter> OverlaysAdapter;
    boolean MapsSwissAllAktiv = false;
    long sdMegaAvailable = 0;
    String singleTrackId = "";
    boolean spinnerInAction = false;
    
	private ArrayList<SpinAdapter> internetDataProdukte = new ArrayList<>();
    private ArrayList<KachelZumDownloadenRecord> zuLadendeKarten = new ArrayList<>();
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
		globalRef = CyvaTra.getInstance().globalRef;
		context = this;
		intentGetParams = getIntent().getExtras();  
        boolean OrientationGeandert =  Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

        
        // Ohne Kunden-Id oder aktuelle Karte wird abgebrochen
        if (globalRef.KuId == null || globalRef.mapCanvas.mapView.AktuelleKarte == null) {
        	finish();
        	return;
        	};
        	
        if (OrientationGeandert) return; 

	    setContentView(R.layout.overlay_speichern);
	    
	    establishMessageHandler();
        customizeTableView();
        
        if (globalRef.SdMapsDir == null) { // nur Prüfung auf sd-Card 
			Alerts.callBackMessage(handler,6); 
			Alerts.Ok(R.string.sz_Mitteilung_,  R.string.sz_Es_wurde_kein_Speicherplatz_, context); 
			return;  
		}  

	}

    
    // TableView wird initiert
	private void customizeTableView() {
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				endActivity();
			}
		});

 		if (globalRef.SdMapsDir != null) sdMegaAvailable  = Constants.getMegaAvailable(globalRef.SdMapsDir.toString()); 
		TextView speicherbedarf = (TextView) findViewById(R.id.Speicherbedarf);
		speicherbedarf.setText(String.format(globalRef.getString(R.string.sz_Speicherbedarf_Pd_MB_frei_) , (float) sdMegaAvailable));

		singleTrackId = globalRef.mapCanvas.SingleTrackId;
		
        spinnerUmkreis = (Spinner) findViewById(R.id.SpinnerUmkreis);
		umkreisAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		fillUmkreisSpinner(true);
		
		TextView titelProdukte = (TextView) findViewById(R.id.TitelProdukte);

		spinnerProdukte = (Spinner) findViewById(R.id.SpinnerProdukte);
		produkteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);

		spinnerOverlays = (Spinner) findViewById(R.id.SpinnerOverlays);
		OverlaysAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		OverlaysAdapter.add(new SpinAdapter( "", globalRef.getString(R.string.sz_Zusatzebene_wahlen))); 
		OverlaysAdapter.add(new SpinAdapter("HikeApp_CH", globalRef.getString(R.string.sz_Wanderwege_Schweiz)));
	    OverlaysAdapter.add(new SpinAdapter("MtbApp_CH", globalRef.getString(R.string.sz_Mtb_Schweiz)));  
	    OverlaysAdapter.add(new SpinAdapter("VeloApp_CH", globalRef.getString(R.string.sz_Radwege_Schweiz)));  
	    OverlaysAdapter.add(new SpinAdapter("SkiApp_CH", globalRef.getString(R.string.sz_Skitouren_Schweiz)));  
	    OverlaysAdapter.add(new SpinAdapter("Steep_CH", globalRef.getString(R.string.sz_Hangneigung_Schweiz)));  
	    OverlaysAdapter.add(new SpinAdapter("WildApp_CH", globalRef.getString(R.string.sz_Wildruhezonen_Schweiz)));  
        OverlaysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOverlays.setAdapter(OverlaysAdapter);  
        spinnerOverlays.setSelection(0);

        if (globalRef.KuId.length() == 0) {  // Anonymus, keine Produkte notwendig
        	spinnerProdukte.setVisibility(View.GONE);
        	titelProdukte.setVisibility(View.GONE);
        }
		produkteAdapter.add(new SpinAdapter( "WAEHLE", globalRef.getString(R.string.sz_Region_wahlen_))); 
        produkteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProdukte.setAdapter(produkteAdapter);  
        spinnerProdukte.setSelection(0);

        spinnerUmkreis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	         @Override
	         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	// Auswahl im Umkreis setzt die Produktauswahl zurück
	        	if (!spinnerInAction) {
	        		if (spinnerProdukte.getSelectedItemPosition() != 0) {
	        			spinnerInAction = true;
	        			spinnerProdukte.setSelection(0);
	        		}
	        		recalcForRow();
	        	} else spinnerInAction = false;
	         }
	        	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	});
	
        spinnerProdukte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	         @Override
	         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	if (!spinnerInAction) {
	        		if (spinnerUmkreis.getSelectedItemPosition() != 0) {
	        			spinnerInAction = true;
	        			spinnerUmkreis.setSelection(0);
	        		}
	        		recalcForRow();
	        	} else spinnerInAction = false;
	         }
	        	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	});
        
        spinnerOverlays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	         @Override
	         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	 recalcForRow();
	         }
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	});
        
        Button sucheStarten = (Button) findViewById(R.id.KartenbezugStarten);
        sucheStarten.setEnabled(false);
        sucheStarten.setOnClickListener(new View.OnClickListener() {
	    	    public void onClick(View view) {
	    	    	Alerts.callBackMessage(handler,16); 
	    	    	Alerts.Ok(R.string.sz_Nachfolgender_Vorgang_benoetigt_Zeit_ , R.string.sz_Bitte_waehlen_Sie_einen_Standort_mit_gesicherter_I, context);
	    	    }});

        if (globalRef.KuId.length() != 0) getProdukteGuthaben();  // nicht für anonyme UserId
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean consumed = true;  
        switch(keyCode) {  
        case KeyEvent.KEYCODE_SEARCH :  
            break;  
        case KeyEvent.KEYCODE_BACK :  
            endActivity();  
            break;  
        default :  
            consumed = super.onKeyDown(keyCode, event);  
        }  
        return consumed;  
    }  
	
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        if (data != null) { 
        	endActivity(data);
        }  
    }  
	
	private void endActivity(Intent data) {  
        setResult(RESULT_OK, data);  
        endActivity();  
    }  
      
	private void endActivity() {  
	    finish();  
	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);  
	}  
	

    private void establishMessageHandler()
    {
  	  handler = new Handler() {
  		   public void handleMessage(Message msg) {
  		      switch (msg.arg1) {
  		      case 4 :  
  		    	 Alerts.callBackMessage(handler,6); 
  		    	 Alerts.Ok(R.string.sz_Leider_nichts_gefunden_,  R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context); 
  		    	 break; 
  		    	 
  		      case 5 :  
    		    	 Alerts.callBackMessage(handler,6); 
    		    	 Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context); 
    		     break; 
    		     
  		      case 6 :  
					endActivity(); 
					break; 
       		      	
  		      case 14 :  // Alle Produkte bezogen, jetzt anzeigen
  		    	  umkreisAdapter.clear();
  		    	  fillUmkreisSpinner(false);
  		    	 
  		    	  for (SpinAdapter produkt : internetDataProdukte) {  // erst jetzt werden sie angezeigt, wenn alle bezogen sind
  		    		  produkteAdapter.add(produkt);  
  		    	  }
  		    	  if (internetDataProdukte.isEmpty()) {
  		    		 TextView titelProdukte = (TextView) findViewById(R.id.TitelProdukte);
  		    		 titelProdukte.setVisibility(View.GONE);
  		    		 spinnerProdukte.setVisibility(View.GONE);
  		    	  }
  		    	  internetDataProdukte.clear();
  		    	  
  		    	  break;

  		      case 16 :
  	   	   	   	  bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_,  R.string.sz_Daten_werden_berechnet_, -1); 
				  Message message = new Message();   
				  message.arg1 = 17;
				  handler.sendMessageDelayed(message, 100);
  		    	  break;

  		      case 17 :
 				  startDownload();
				  break;

  		      case 18 :
  		    	  bitteWarten.stoppMeldung();
					endActivity();
  		    	  break;

  		      case 31 :  
  		    	  bitteWarten.stoppMeldung();
		    	  if (msg.arg2 < 1) msg.arg2 = R.string.sz_Karte_kann_nicht_bezogen_werden_;
		    	  Alerts.callBackMessage(handler,6); 
		    	  Alerts.Ok(R.string.sz_Mitteilung_,  msg.arg2, context); 
		    	  break; 
		    	  
  		      case 40 :
  		    	  endActivity();
  		    	  break;

  		      }}};

    }

	void fillUmkreisSpinner(boolean init) {
	       umkreisAdapter.add(new SpinAdapter( "WAEHLE", globalRef.getString(R.string.sz_Umkreis_wahlen_))); 
    	   for (int i = 2; i < 5; i*=2) {
    	       int umkreis = i*3;
    	       var text = String.format("%s %d km", globalRef.getString(R.string.sz_Alle_im_Umkreis_von_), umkreis);
	           umkreisAdapter.add(new SpinAdapter(""+umkreis, text));
    	   }
    	   if (singleTrackId.length() > 0) {
    		   TourDetailRecord2 singleTrack = globalRef.TourenDetails.get(singleTrackId);
    		   var text = globalRef.getString(R.string.sz_Alle_zu_Tour_) + " " + singleTrack.Titel;
    		   umkreisAdapter.add(new SpinAdapter("TOUR", text));
    	   }
    	   if (init) {
	           umkreisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	           spinnerUmkreis.setAdapter(umkreisAdapter);
    	   }
	       spinnerUmkreis.setSelection(0);
	}

	
	void getProdukteGuthaben() {

		String send = globalRef.Href2;
		send = send + "cmd=GetProdukteGuthaben";
		send = send + "&LangDialog=" + globalRef.Sprache;
		send = send + "&KuId=" + globalRef.KuId;
		send = send + "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
		send = send + "&MapPrefix=SA0025-";
		
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetProdukteGuthaben", send);
		downloadInternetDataThread.start();
	}
	
	@Override
	public void internetFinish(String key, InputStream returnStream) {

		if (key.equals("GetProdukteGuthaben")) {
			// Liste der Produkte für die angemeldete KuId
			// Übergabe: KuId und KuPW
			String szRecords = "";
			try { szRecords = DownloadInternetDataThread.convertStreamToString(returnStream); } catch (IOException e) {}
			   if (szRecords.contains("\u000b") && szRecords.contains("\t")) {
				   String[] records = TextUtils.split(szRecords, "\u000b");
			        for ( int i = 0; i < records.length; i++) {
			     	    if (!records[i].contains("\t")) continue; 
			        	String[] felder = TextUtils.split(records[i], "\t");
			        	if (felder[0].equals("FRE") && felder.length >= 8) {
			        		String keyText = "\t" + "FREISCHALTCODE" + "\t" + felder[1] + "\t" + felder[3] + "\t" + felder[4] + "\t" + felder[5] + "\t" + felder[6] + "\t" + felder[7];
			        		internetDataProdukte.add(new SpinAdapter(keyText, felder[2] +" (" + felder[3] + " MB)"));
				        	if (felder[1].contains("MapsK") && (felder[1].contains("Alps") || felder[1].contains("Alle"))) MapsSwissAllAktiv = true;
			        	}
			        }
			        
			        Message message = new Message();   
			        message.arg1 = 14;
			    	handler.sendMessageDelayed(message, 1);

			   }
		   } 
	}

	@Override
	public void internetFail(String key) {

		if (key.equals("GetProdukteGuthaben")) {
		   	// Fehler beim Transfer werden nicht angezeigt
		   }
	}
	
	void recalcForRow() {
		float updBedarf = 0.0f; 
		int anzahlKacheln = 0;
		
        int overlaysItemPosition = spinnerOverlays.getSelectedItemPosition();
		if (overlaysItemPosition == 0) { ((Button) findViewById(R.id.KartenbezugStarten)).setEnabled(false); return; }  // keine Overlays
		
        int umkreisItemPosition = spinnerUmkreis.getSelectedItemPosition();
        int produkteItemPosition = spinnerProdukte.getSelectedItemPosition();
        if (umkreisItemPosition > 0) {
        	String umkreisKey = umkreisAdapter.getItem(umkreisItemPosition).key;
        	if  (umkreisKey.equals("TOUR")) anzahlKacheln = SaveMapsZuTour(true);
        	else  {
        		int iWert = Constants.tryParseInt(umkreisKey);
        		anzahlKacheln = SaveMapsImUmkreis(iWert, true);
        	} 
        }
        if (produkteItemPosition > 0) { // Produkt (MB) festgelegt
        	String eintrag = produkteAdapter.getItem(produkteItemPosition).key;
        	String[] eintragFields  = TextUtils.split(eintrag, "\t");
        	if (eintragFields.length >= 6) {
        		updBedarf = Constants.tryParseInt(eintragFields[3]);
        		anzahlKacheln = Constants.tryParseInt(eintragFields[4]);
	            int imeiGleich = Constants.tryParseInt(eintragFields[5]);
			    if (imeiGleich == 0 && !AndereImeiMeldungGezeigt) {
           		   AndereImeiMeldungGezeigt = true;
				   Alerts.Ok(R.string.sz_Mitteilung_,  R.string.sz_Diese_Karte_ist_aktuell_auf_einem_anderen_Handy_ak, context); 
			   }
           }
        }
        if (updBedarf == 0.0f) updBedarf = (float) (anzahlKacheln * 0.008); // Schätzwert 8 kB
        
        // Bzgl. Speicherung
		TextView speicherbedarf = (TextView) findViewById(R.id.Speicherbedarf);
		TextView speicherbedarf_Mb = (TextView) findViewById(R.id.Speicherbedarf_MB);
		speicherbedarf_Mb.setText(String.format("%.1f MB", updBedarf));
		if (sdMegaAvailable < updBedarf) {
			speicherbedarf.setTextColor(0xffff0000); // rot
			speicherbedarf_Mb.setTextColor(0xffff0000); // rot
		} else { 
			speicherbedarf.setTextColor(0xff000000); // schwarz
			speicherbedarf_Mb.setTextColor(0xff000000); // schwarz
		}
		
		// Bzgl. Downloadtime
        int sekundenForecast = (int)(anzahlKacheln * 0.14); // 0.14 Sek geschätzt
        int hh = Math.abs(sekundenForecast / 3600); 
 	    sekundenForecast = sekundenForecast - 3600*hh;
 	    int mm = Math.abs(sekundenForecast / 60);
	    sekundenForecast = sekundenForecast - 60 * mm;
		TextView downloadzeit_Sec = (TextView) findViewById(R.id.Downloadzeit_Sec);
  	    String szSeconds = String.format("%02d:%02d:%02d", hh, mm, sekundenForecast);
   	    downloadzeit_Sec.setText(szSeconds);
		
		Button kartenbezugStarten = (Button) findViewById(R.id.KartenbezugStarten);
		kartenbezugStarten.setEnabled(true);
		if (overlaysItemPosition == 0) kartenbezugStarten.setEnabled(false);
		if (umkreisItemPosition == 0 && produkteItemPosition == 0) kartenbezugStarten.setEnabled(false);
	}
	

	void startDownload() {

		var FreischaltProdukt = "";
		zuLadendeKarten.clear();
		int anzahlKacheln = 0;
		
        int umkreisItemPosition = spinnerUmkreis.getSelectedItemPosition();
        int produkteItemPosition = spinnerProdukte.getSelectedItemPosition();
        int overlaysItemPosition = spinnerOverlays.getSelectedItemPosition();
        String oType = OverlaysAdapter.getItem(overlaysItemPosition).key;
		if (overlaysItemPosition == 0) return;  // Sollte gar nicht vorkommen
		
        
        if (umkreisItemPosition > 0) {
        	String umkreisKey = umkreisAdapter.getItem(umkreisItemPosition).key;
        	if  (umkreisKey.equals("TOUR")) {
        		SaveMapsZuTour(false);
        	} else  {
        		int iWert = Constants.tryParseInt(umkreisKey);
        		anzahlKacheln = SaveMapsImUmkreis(iWert, false);
        	} 
        }
        if (produkteItemPosition > 0) {
        	String eintrag = produkteAdapter.getItem(produkteItemPosition).key;
        	String[] eintragFields  = TextUtils.split(eintrag, "\t");
        	if (eintragFields.length >= 6) {
        	    FreischaltProdukt = eintragFields[2];
        	    anzahlKacheln = Constants.tryParseInt(eintragFields[4]);
        	}
        }
        
		if (zuLadendeKarten.size() > 0 || FreischaltProdukt.length() > 0) {
			OverlayDownloader overlayDownloader = new OverlayDownloader();
			overlayDownloader.startDownload(handler, bitteWarten, zuLadendeKarten, oType, FreischaltProdukt, anzahlKacheln);
   			return;
		} else {
	  		Message message = new Message();   
	  		message.arg1 = 18;
	  		handler.sendMessageDelayed(message, 1);
		}
	}
	

	
	
	// SaveMapsImUmkreis
	int SaveMapsImUmkreis(int umkreisKm, boolean simulation)
	{
		double	X = globalRef.LastPosi.X;  
		double	Y = globalRef.LastPosi.Y;  

		Ko CanvasPixMitte = new Ko();
		int iUmkreisAnzahlNeueKacheln = 0;
		MapInfo importKarte = new MapInfo();
		int overlaysItemPosition = spinnerOverlays.getSelectedItemPosition();
		OverInfo importOver = new OverInfo(OverlaysAdapter.getItem(overlaysItemPosition).key);
		KachelDb kachelDb =  new KachelDb(globalRef.appContext,globalRef.SdMapsDir.toString(), importOver.OType, 1);
		if (!simulation) zuLadendeKarten.clear();
		

		int iMstStart = importOver.MinZoom;
		int iMstEnde = importOver.MaxZoom;
	
	    for (int iMstZahler = iMstStart; iMstZahler <= iMstEnde; iMstZahler++)
	    {
	        importKarte.GetMapInfo(importOver.GetFirstKompatibelMapType(), iMstZahler);
	        double pixUmkreis = umkreisKm * 1000.0 / importKarte.PixelBreiteMeter;
	 
	        CanvasPixMitte.CalcLlToPix(X,Y,importKarte);
	     
            for (int iX = (int)(CanvasPixMitte.X - pixUmkreis); iX <= (CanvasPixMitte.X+pixUmkreis+importKarte.KachelBreite); iX+=importKarte.KachelBreite) 
	        {
                for (int iY = (int)(CanvasPixMitte.Y - pixUmkreis); iY <= (CanvasPixMitte.Y+pixUmkreis+importKarte.KachelBreite); iY+=importKarte.KachelBreite) {
	                if (iX >= 0 && iY >= 0) {
			           iUmkreisAnzahlNeueKacheln ++; 
			           if (!simulation) {
				           KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
				           KachelNr.CalcOverlayNamen(iX, iY, importKarte, importOver); 
			               if (!kachelDb.ExistKey(KachelNr.KachelName)) zuLadendeKarten.add(KachelNr);
			           } //  if (!simulation) 
	                }  
		         } // for iY
		      } // for iX
	    } // for mst     
		return iUmkreisAnzahlNeueKacheln;

	}

	
	int SaveMapsZuTour( boolean simulation)
	{
		Ko punkt = new Ko();

		int iUmkreisAnzahlNeueKacheln = 0;
		MapInfo importKarte = new MapInfo();
		int overlaysItemPosition = spinnerOverlays.getSelectedItemPosition();
		OverInfo importOver = new OverInfo(OverlaysAdapter.getItem(overlaysItemPosition).key);
		KachelDb kachelDb =  new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), importOver.OType, 1);
		zuLadendeKarten.clear();

		TourDetailRecord2 tour = globalRef.TourenDetails.get(singleTrackId);

		int iMstStart = importOver.MinZoom;
		int iMstEnde = importOver.MaxZoom;

		new Ko();
		for (int iMstZahler = iMstStart; iMstZahler <= iMstEnde; iMstZahler++)
			{
			importKarte.GetMapInfo(importOver.GetFirstKompatibelMapType(), iMstZahler);

			for (int trackPoint = 0; trackPoint < tour.TourTrack.size(); trackPoint++) {
				Ko ko = tour.TourTrack.get(trackPoint);

				punkt.CalcLlToPix(ko.X, ko.Y, importKarte);
				for (int X = (int) (punkt.X) - importKarte.KachelBreite; X <= (int) (punkt.X) + importKarte.KachelBreite; X += importKarte.KachelBreite) {

					int KachelX = (int) Math.floor(X / importKarte.KachelBreite);
					for (int Y = (int) punkt.Y - importKarte.KachelBreite; Y <= (int) (punkt.Y) + importKarte.KachelBreite; Y += importKarte.KachelBreite) {
						int KachelY = (int) Math.floor(Y / importKarte.KachelBreite);
	                    
	                    boolean kachelGefunden = false;
	                	for (KachelZumDownloadenRecord vergleichsKachel : zuLadendeKarten) {
	                		if (vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY) {
	                			kachelGefunden = true;
	                			break;
	                		}
	                	}
	                	if (kachelGefunden) continue;

                		KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                		KachelNr.CalcOverlayNamen(X, Y, importKarte, importOver);

						if (simulation) {  // nur für Schätzwerte
							iUmkreisAnzahlNeueKacheln++;
						    zuLadendeKarten.add(KachelNr);
						} else
							if (!kachelDb.ExistKey(KachelNr.KachelName)) zuLadendeKarten.add(KachelNr);

					} ;
				} ;
			} ;
		} ;
		return iUmkreisAnzahlNeueKacheln;

	}






}
