package com.CyvaTra;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.OrientationListener;
import Helpers.OrientationManager;

import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Window;

import com.CyvaTra.MapCanvas.MapCanvasManager;
import com.CyvaTra.SuchenMenu.SuchenMenu;
import com.CyvaTra.TourBeschrieb.TourBeschriebFotos;
import com.CyvaTra.TourBeschrieb.TourBeschriebTxt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;

public class MapCanvasActivity extends Activity implements OrientationListener, DownloadInternetDataThreadInterface {

    MapCanvasManager mapCanvasManager; 
    PowerManager.WakeLock wakeLock; 
    GlobalRef globalRef;
    boolean echteActivity = false;
    boolean wakeLockActive = false;
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
  
    	//Überprüfen ob es sich um ein Main-Call handelt
    	if (!isTaskRoot()) {
    	    //isTaskRoot() can be false if the intent is CATEGORY_LAUNCHER and the app isn't root.
    	    Intent intent = getIntent();
    	    String intentAction = intent.getAction();
    	    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction!=null &&
    	    		(intentAction.equals(Intent.ACTION_MAIN)) ) {    			  
    	        Constants.AppendLog("", "Doppelter Start der Activity --> Activity beendet");
    	        finish();
    	        return;
    	    }
    	}
        super.onCreate(savedInstanceState);
        wakeLock = null;
        globalRef = CyvaTra.getInstance().globalRef;
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        
        //Nur initialisieren, wenn die Orientierung nicht geändert wurde
        if(!orientationGeandert) {
	      	oldInitGlobalRef(); 
	      	globalRef.mapCanvasActivity = this; 
	        
	        setContentView(R.layout.map_canvas);
	        
	        mapCanvasManager = new MapCanvasManager();
	        echteActivity = true;
	        Intent intent = getIntent();
	        if(intent != null) {
	        	qrCodeCall(intent);
	        }
        }
    }
                 
    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        super.onStop();    
    }
    
    @Override
    public void onPause() {
    	super.onPause();
	   	 if(echteActivity) {
			 globalRef.applicationIsActive = false;
			 if (isBackgroundModeNotwendig()) {
				 wakeLockOn(PowerManager.PARTIAL_WAKE_LOCK); //Aufzeichnen im gesperrten Zustand
			 } else {
				 globalRef.mapCanvas.stoppGps();
				 globalRef.mapCanvas.stoppMainThread();
				 globalRef.mapCanvas.poiView.stoppMainThread();
				 saveStatus();
			 }
			 if(globalRef.MagnetischerKompass) {if(OrientationManager.isListening()) {OrientationManager.stopListening();} }
			 globalRef.mapCanvas.kompassAzimut = -1;  //-1 entspricht Kompas nicht aktiv
	   	 }
	   	 
    }
    
    @Override
    public void onResume() {
   	 super.onResume();
   	 if(echteActivity) {
   		 wakeLockOff();
   		 if (globalRef.mapCanvas != null) {
   			 globalRef.applicationIsActive = true;
	   		 calculateServerLoginErfolgt();
	   		 globalRef.mapCanvas.startGps(); 
	   		 globalRef.mapCanvas.startMainThread(); 
			 globalRef.mapCanvas.poiView.startMainThread(); 
			 
			 globalRef.mapCanvas.stromfresserMeldung();
			 if (globalRef.MagnetischerKompass) {
				 if(OrientationManager.isSupported()) {OrientationManager.startListening(this);}
			 }
   		 
	   		 if(globalRef.mapCanvas.DisplayLocked) {setIdleTimerDisabled();}
   		 }
   	 }
    }
    
    @Override
    public void onRestart(){
   	 super.onRestart();
    }
        

    @Override
    public boolean onSearchRequested()
    {
        Intent intentSuchenMenu = new Intent(this, SuchenMenu.class);
        Bundle intentParams = new Bundle();
        intentParams.putInt("BackButtonTitle", R.string.sz_Karte_);
        intentSuchenMenu.putExtras(intentParams); 
        startActivityForResult(intentSuchenMenu, 1);
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(data != null) {
    		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
    	String CallFunction = data.getStringExtra("CallFunction");
		if (CallFunction.equals("gotoKarteAndStartTrack")) {
			String TrackId = data.getStringExtra("TrackId"); 
			boolean startpunktSetzen = data.getBooleanExtra("startpunktAufKartenmittelpunkt", true);
			boolean multimediaMeldungZeigen = data.getBooleanExtra("multimediaMeldungZeigen", false); 
			if (!globalRef.TourenDetails.containsKey(TrackId))   {
				TourDetailRecord2 tour = TourDetailRecord2.loadTourFromHandy(TrackId);
				if(tour != null) {
					globalRef.TourenDetails.put(TrackId, tour);
				}                    	
			}
			globalRef.mapCanvas.startSingleTrack(TrackId, startpunktSetzen);						
			if(multimediaMeldungZeigen) {
				String meldung = globalRef.getString(R.string.sz_Bitte_am_Schluss_der_Tour_Tour_in_Karte_einzeichne);
				meldung = meldung + "\n\n" + globalRef.getString(R.string.sz_Sie_werden_jederzeit_auf_interessante_Objekte_aufm);;
				globalRef.mapCanvas.zeigeAlertMitArg2(meldung); 
			}
		}
		if (CallFunction.equals("gotoKarteAndStartPoi")) {
			String PoiId = data.getStringExtra("PoiId");
			boolean startpunktSetzen = data.getBooleanExtra("startpunktAufKartenmittelpunkt", true);
	    	globalRef.mapCanvas.addPoiOnMap(PoiId, startpunktSetzen);
		}
	    //Bsp. 002290,001956
		if (CallFunction.equals("gotoKarteAndStartPois")) {
	    	String [] Pois = data.getStringExtra("PoiIds").split(",");
	    	for (String szPoi : Pois) {
	    		if(szPoi.length() > 0) {
	    			globalRef.mapCanvas.addPoiOnMap(szPoi.trim(), false); 
	    		}
	    	}
		}
	   	if (CallFunction.equals("gotoKarteAndShowPoiContent")) {
	    	String PoiId = data.getStringExtra("PoiId");
	    	globalRef.mapCanvas.addPoiOnMap(PoiId, false);
        	PoiDetailRecord2 poiDetail = globalRef.PoisDetails.get(PoiId);
        	if(poiDetail == null) { 
        		poiDetail = PoiDetailRecord2.loadPoiFromHandy(PoiId); 
        	}
        	if (poiDetail != null) {
	        	if (poiDetail.fotosVorhanden) {
		            Intent intent1 = new Intent(this, TourBeschriebFotos.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
		            bundle.putString("LocalPfad", "Multimedia_");
		            bundle.putString("fotoUrls", poiDetail.fotoPfade);
		            bundle.putString("fotoLegenden", poiDetail.fotoLegenden);
		            bundle.putString("audioPfad", poiDetail.audioPfad);
		            bundle.putString("textToShow", poiDetail.Beschrieb);
		            bundle.putString("Id", PoiId);
		            bundle.putString("Titel", poiDetail.Titel);
		            intent1.putExtras(bundle); 
		            globalRef.mapCanvasActivity.startActivityForResult(intent1, 0);
	        	}
	        	else {
	        		Intent intent1 = new Intent(this, TourBeschriebTxt.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
		            bundle.putString("Beschrieb", poiDetail.Beschrieb); 
		            bundle.putString("Titel", poiDetail.Titel); 
		            intent1.putExtras(bundle); 
		            globalRef.mapCanvasActivity.startActivityForResult(intent1, 3);	        		
	        	}
        	}
		}
		if (CallFunction.equals("gotoKarteAndStartGoto")) {
	    	String StartPoiId = data.getStringExtra("StartPoiId");
	    	String EndPoiId = data.getStringExtra("EndPoiId");
	    	globalRef.mapCanvas.startGoto(StartPoiId, EndPoiId);
		}
		if (CallFunction.equals("gotoKarteAndSetNewMapType")) {
	    	String szMapType = data.getStringExtra("MapType");
	    	globalRef.mapCanvas.mapView.setNewMapType(szMapType, true);
		}
		if (CallFunction.equals("gotoKarteAndSetNewMapTypeWithPosition")) {
	    	String szMapType = data.getStringExtra("MapType");
	    	double X = data.getDoubleExtra("X", 0);
	    	double Y = data.getDoubleExtra("Y", 0);
	    	globalRef.mapCanvas.mapView.setNewMapTypeWithPosition(szMapType, X, Y);
		}
		if (CallFunction.equals("gotoKarte")) {
		}
	    	
    	//QR Code zurück verarbeiten
		if (CallFunction.equals("gotoKarteAndStartQrCode")) {
	    	String qrScan = data.getStringExtra("QrScan");
	    	Intent qrCall = new Intent(this, MapCanvasActivity.class);
	    	qrCall.setData(Uri.parse(qrScan));
	    	qrCodeCall(qrCall);
		}
    }
    }

	//Neuer Intent bei laufender Activity: QR-Code verarbeiten
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			qrCodeCall(intent);
		}
}

    public void endActivity(){
   	 if(echteActivity) {
   		saveStatus();
   	 }
   	 super.finish();
     System.exit(0); 
    }


   void oldInitGlobalRef() {
	   if (!globalRef.isSdkAb3) {requestWindowFeature(Window.FEATURE_NO_TITLE);}
   } 
   
   
   void saveStatus() {
		SharedPreferences sp = getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
	    Editor ed = sp.edit();
	    ed.putFloat("LastPosiX", (float) globalRef.mapCanvas.mapView.CanvasLatLongMitteWunsch.X);
	    ed.putFloat("LastPosiY", (float) globalRef.mapCanvas.mapView.CanvasLatLongMitteWunsch.Y);
	    ed.putInt("LastZoomLevel", globalRef.mapCanvas.mapView.KartenZoomLevel);
	    ed.putFloat("LastBildschirmSkalierung", globalRef.mapCanvas.mapView.bildschirmSkalierung);
	    ed.putBoolean("DisplayLocked", globalRef.mapCanvas.DisplayLocked);
	    ed.putBoolean("CanvasManuellSchieben", globalRef.mapCanvas.CanvasManuellSchieben);
	    ed.commit();
   }
   
   public void calculateServerLoginErfolgt() {
		String heuteAlsString = Constants.zeitJetzt("yyyy-MM-dd");
        if (heuteAlsString.equals(globalRef.LastServerLogin)) {
        	globalRef.mapCanvas.ServerLoginErfolgt = true;
        }
        else {
        	globalRef.mapCanvas.dataVMax = 0;
       	    globalRef.mapCanvas.dataWegstrecke = 0;
       	    globalRef.mapCanvas.bitteWartenGezeigt = false;
       	    globalRef.mapCanvas.MeldungKachelnLadenAbServerDeaktiviertStatus  = 0;
        	if (globalRef.mapCanvas.AufzeichnungsStatus == 0) {
				if (globalRef.mapCanvas.ActiveLog.size() > 0) {
					globalRef.mapCanvas.aufzeichnungLoeschen();
					globalRef.mapCanvas.ActiveLog.clear();
					globalRef.mapCanvas.hoheAlt = 0;
				}
	    	}
	    	if(globalRef.KartenVomServerLaden){globalRef.mapCanvas.ServerLoginErfolgt = false;}else {globalRef.mapCanvas.ServerLoginErfolgt = true;}
        }
   }
   
   public void setIdleTimerDisabled() {
   	 wakeLockOn(PowerManager.SCREEN_BRIGHT_WAKE_LOCK); //Display always on
   }
   
   
   public void tryStopIdleTime() {
   	if(globalRef.mapCanvas.bestimmeActiveLogAufzeichnungsStatus() != 1) {
	        	if(!globalRef.mapCanvas.DisplayLocked) {
	        		wakeLockOff();
	        	}
   	}
   }
   
   //WakeLock Methoden
   public void wakeLockOff() {
  	 if(wakeLock != null) {
  		 if(wakeLockActive) {
				wakeLock.release();
				wakeLockActive = false;
	   	 }
  	 }
   }
   
   public void wakeLockOn(int wakeLockMode) {
	  wakeLockOff();
	  PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
  	  wakeLock = pm.newWakeLock(wakeLockMode, "GPS-Tracks WakeLock");
		wakeLock.acquire();
		wakeLockActive = true;
  }
   
	public boolean isBackgroundModeNotwendig() {
		return isBackgroundFullGpsNotwendig();
	}

	//Hintergrundbetrieb bei Aufzeichnung, Multimedia-Tour oder Freunden im Hintergrund
	public boolean isBackgroundFullGpsNotwendig() {
		return ((globalRef.mapCanvas.AufzeichnungsStatus == 1) || globalRef.mapCanvas.isMultimediaTour || globalRef.FreundeImHintergrundAktiv);
	}
		
   //Internetfunktionen
   public void startGetGeneralInfos() {
		String szQuery = globalRef.Href2;
		szQuery += "cmd=GetGeneralInfos";
		szQuery += "&LangDialog=" + globalRef.Sprache; 
		szQuery += "&VersionInfo=" + globalRef.Version; 
		szQuery += "&Partner=" + globalRef.Partner; 
		if(globalRef.PartnerWahlAutomatisch) {
		szQuery += "&PartnerWahlAutomatisch=1"; 
		}else {
		szQuery += "&PartnerWahlAutomatisch=0";
		}			
		szQuery += "&KuId=" + globalRef.KuId;
		szQuery += "&XKo=" + globalRef.mapCanvas.GpsLastValidPosition.X;
		szQuery += "&YKo=" + globalRef.mapCanvas.GpsLastValidPosition.Y;
		szQuery += "&AdSense=" + globalRef.adSense.statistikForServer();
		szQuery += "&Os=" + Build.VERSION.RELEASE;
		if(globalRef.DeviceId == null && !globalRef.gANullFixDone) {
			szQuery += "&gANullFix=" + getMaphMapsForgANullFix(); //Für Geräte ohne Pin einmaliger Erkennungsstring
		}		
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetGeneralInfos", szQuery);
		downloadInternetDataThread.start();
	}
		
	@Override
	public void internetFinish(String key, InputStream returnStream) {
		if(key.equals("WerbeLogo")) {
			String WerbeLogoFilePath = "werbelogo_" + globalRef.WerbeLogoNamen + ".png";
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
			try {
				Image.compress(CompressFormat.PNG, 100, this.openFileOutput(WerbeLogoFilePath, MODE_PRIVATE));
			} catch (Exception e2) {
	            Constants.AppendLog("WerbeLogo **Exception Image.compress " + key, "Unbekannter Fehler");
	        }
		}
		if(key.contains("AdSense")) {
			String szKampagne = key.replace("AdSense", "");
			String kampFilePath = "AdSenseKampagneLogo_" + szKampagne + ".png";
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
			try {
				Image.compress(CompressFormat.PNG, 100, this.openFileOutput(kampFilePath, MODE_PRIVATE));
				globalRef.adSense.updateKampagne(szKampagne, -1, 1, -1, -1, "", "", "");
			} catch (Exception e2) {
	            Constants.AppendLog("AdSense Logo **Exception Image.compress " + key, "Unbekannter Fehler");
	        }
		}
		if (key.equals("GetGeneralInfos")) {
			boolean werteIo = false;
			boolean openStreetMapWerte = false;
			boolean openTopoMapWerte = false;
			boolean kartenAblaufDatenWert = false; 
			String szRecords = "";  
			try {
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) { }       		      		
       		if (szRecords.contains("\u000B") && szRecords.contains("\u0009")) {
       			String[] TourRecords = TextUtils.split(szRecords, "\u000B");
       			for (int i = 0; i < TourRecords.length; i++){       				
	           		if (TourRecords[i].contains("\u0009")) { 
	           			String[] felder = TextUtils.split(TourRecords[i], "\u0009");               			
	           			if (felder[0].equals("REL")) {werteIo = true; globalRef.AktuellsterRelease = felder[1];}
	           			if (felder[0].equals("OVERLAY_LASTUPDATE")) {werteIo = true; globalRef.OverlayLastUpdate = felder[1];}
	           			if (felder[0].equals("PAR")) {globalRef.Partner = felder[1];}
	           			if (felder[0].equals("SPRUCH")) {globalRef.WerbeSpruch = felder[1];}
		           		if (felder[0].equals("LOGO")) {
	           				globalRef.WerbeLogoNamen = Helpers.Constants.getLastPathComponent(felder[1], "/", ".");
	           				new DownloadInternetDataThread(this, "WerbeLogo", felder[1]).start();
	           			}		           			
	           			if (felder[0].equals("SELECTED_TOUREN")) {
	           				globalRef.PartnerSelected = felder[1];
	           				globalRef.PartnerTouren = "";
		           			for (int ii=2; ii<felder.length; ii++){
		           				globalRef.PartnerTouren += felder[ii] + ","; 
		           			} 
	           			}
	           			if (felder[0].equals("SELECTED_POIS")) {
		           			if(globalRef.PartnerWahlAutomatisch) {
		           				globalRef.PartnerPois = felder[1];
			           		}
		           		}
	           			if (felder[0].equals("MITTEILUNG")) {globalRef.mapCanvas.zeigeAlertMitArg2(felder[1]);}
	           			if (felder[0].equals("SHUTDOWN")) {
	           				globalRef.mapCanvas.zeigeAlertMitArg2(felder[1]);
	           				try {Thread.sleep(10000);} catch (InterruptedException e) {}
	           				endActivity();
	           			}
		           		if (felder[0].equals("MAP")) {
		           			if(felder[1].equals("RESET")) {	           					
		           				MapInfo.CheckInGekaufteKarte("", true, true);
	           				}
		           			else {
	           					MapInfo.CheckInGekaufteKarte(felder[1], false, false);
		           			}	           			
		           		}
		           		if (felder[0].equals("ABLAUF")) {
		           			if (!kartenAblaufDatenWert) {globalRef.KartenAblaufDaten = "";}
		           			globalRef.KartenAblaufDaten = globalRef.KartenAblaufDaten + felder[1] + ";" + felder[2] + "@";
		           			kartenAblaufDatenWert = true;
		           		}		           		
		           		if (felder[0].equals("GA_NULL_FIX")) {
		           			globalRef.gANullFixDone = true;
		           		}
		           		if (felder[0].equals("AdSense")) {
		           			String [] kampDetail;
		           			globalRef.adSense.alleKampagnenAktivNo(); //Alle Kampagnen deaktivieren, danach mit den Werten vom Server aktualisieren
		   					for (int kamp=1; kamp < felder.length; kamp++ ) {	
		   						if(felder[kamp].contains(";")) {
				   					kampDetail = TextUtils.split(felder[kamp], ";");
				   					if(kampDetail.length >= 4) {
				   						String kampId = kampDetail[0];
				   						String kampName = kampDetail[1];
				   						String kampUrl = kampDetail[2];
				   						String kampTxt = kampDetail[3];
				   						String kampFilePath = globalRef.appContext.getFilesDir() + "/AdSenseKampagneLogo_" + kampId + ".png";
				   						int imageVorhanden = 1;
				   						if (!new File(kampFilePath).exists()) {
				   							imageVorhanden = 0;
					   						String szQuery = globalRef.Server;
					   						szQuery = szQuery + "Werbung/AdSense/";
					   						szQuery = szQuery + kampId;
					   						szQuery = szQuery + ".png";
					   						new DownloadInternetDataThread(this, "AdSense" + kampId, szQuery).start();
				   						}
				   						globalRef.adSense.updateKampagne(kampId, 1, imageVorhanden, -1, -1, kampName, kampUrl, kampTxt);
				   					}
		   						}
		   					}	
		   					globalRef.adSense.alleKampagnenViewsNullen();
		           		}	           			           		
		           		if (felder[0].equals("OPENSTREETMAPTILESERVER") && felder.length > 2) {
		           			globalRef.OpenstreetmapTileServer = felder[1]; 
		           			globalRef.OpenstreetmapTileKey = felder[2]; 
		           			openStreetMapWerte = true;
		           		}
		           		if (felder[0].equals("OPENTOPOMAPTILESERVER") && felder.length > 2) {
		           			globalRef.OpentopomapTileServer = felder[1];
		           			globalRef.OpentopomapTileKey = felder[2]; 
		           			openTopoMapWerte = true;
		           		}		           		
	           		}
       			}
       		}
       		if(werteIo) {
	    		SharedPreferences sp = getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
	       	    Editor ed = sp.edit();
	       	    ed.putString("LastServerLogin", Constants.zeitJetzt("yyyy-MM-dd"));
	       	    ed.putString("AktuellsterRelease", globalRef.AktuellsterRelease);
	       	    ed.putString("OverlayLastUpdate", globalRef.OverlayLastUpdate);
	       	    ed.putString("Partner", globalRef.Partner);
	       	    ed.putString("WerbeLogoNamen", globalRef.WerbeLogoNamen);
	       	    ed.putString("WerbeSpruch", globalRef.WerbeSpruch);
	       	    ed.putString("PartnerSelected", globalRef.PartnerSelected);
	       	    ed.putString("PartnerTouren", globalRef.PartnerTouren);
	       	    ed.putString("PartnerPois", globalRef.PartnerPois);
	       	    if (openStreetMapWerte) {
	       	    	ed.putString("OpenstreetmapTileServer", globalRef.OpenstreetmapTileServer);
	       	    	ed.putString("OpenstreetmapTileKey", globalRef.OpenstreetmapTileKey);
	       	    }
	       	    if (openTopoMapWerte) {
	       	    	ed.putString("OpentopomapTileServer", globalRef.OpentopomapTileServer);
	       	    	ed.putString("OpentopomapTileKey", globalRef.OpentopomapTileKey);
	       	    }	       	    
	       	    if (kartenAblaufDatenWert) {ed.putString("KartenAblaufDaten", globalRef.KartenAblaufDaten);}
	       	    if (globalRef.gANullFixDone) {ed.putBoolean("gANullFixDone", globalRef.gANullFixDone);}
	       	    ed.commit();
       		}
		}
	}		
	
	@Override
	public void internetFail(String key) {
		Constants.AppendLog("internetFail ***", key);
		if(key.equals("GetGeneralInfos")) { }
		if(key.equals("WerbeLogo")) { }
		if(key.contains("AdSense")) { }
	}
	
	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
		globalRef.mapCanvas.kompassWinkelGeandert(azimuth);	
	}
	
	private String getMaphMapsForgANullFix() {
		//Rückgabe: "Maph" + Ordner + | + Datum + @ 
		String  einMst, fullPath, filepathPrefix;
		String maphDate = "";
		fullPath = globalRef.SdMapsDir.toString() + "/Maph/"; 
		File dir = new File(fullPath); 
		String [] Mst = dir.list();
		if(Mst != null) {
			for(int i=0; i<Mst.length; i++) {
				einMst = Mst[i]; 
				if (!einMst.contains(".")) {  //Ordner und keine Datei	           				
					filepathPrefix = fullPath + einMst + "/" ; 
					try { 
						File file = new File(filepathPrefix + "/id.txt");
						if(file.exists()) {
							Date d = new Date(file.lastModified());
							maphDate += "Maph" + einMst + "|" + String.format("%02d|%02d|%04d", d.getDate(), (d.getMonth()+1), (d.getYear()+1900)) + "@";
						}
					} catch (Exception e) {}
				}
			}  						
	  	}
		return maphDate;
	}
	
	private void qrCodeCall(Intent intent) {
		Uri data = intent.getData(); 
    	if(data != null) { 
			String mapType = "";
			String mapMst = "";
			String mapMiddleX = "";
			String mapMiddleY = "";
    		String text ="";
    		String toDosImDialog = "";
    		String parameter = "";
    		boolean prioLocal = false;
    		boolean noMapMove = false; 
    		boolean stopTrack = false;
    		Set<String> names;
    		String nameLower;
    		names = Constants.getQueryParameterNames(data);
    		for (String name : names) {
    			nameLower = name.toLowerCase();
    			if(nameLower.equals("trackid")) {
    				parameter = data.getQueryParameter(name);
    				if(!parameter.contains(",")) {
    					toDosImDialog += "TrackId=" + parameter + "@";
    				}
    			}
    			if(nameLower.equals("trackids")) {
    				parameter = data.getQueryParameter(name);
    				toDosImDialog += "TrackIds=" + parameter + "@";;
    			}
    			if(nameLower.equals("network")) {
    				parameter = data.getQueryParameter(name);
    				toDosImDialog += "Network=" + parameter + "@";;
    			}
    			if(nameLower.equals("poiid")) {
    				parameter = data.getQueryParameter(name);
    				if(!parameter.contains(",")) {
        				toDosImDialog += "PoiId=" + parameter + "@";
    				}
    			}
    			if(nameLower.equals("poiids")) {
    				parameter = data.getQueryParameter(name);
    				toDosImDialog += "PoiIds=" + parameter + "@";
    			}
    			if(nameLower.equals("maptype")) {
        			mapType = data.getQueryParameter(name);
        			//Wenn das Track auf deutsch ist und man kein DMAPS hat dann Acetate
        			if("DE".equals(mapType) && globalRef.KuId.length() == 0) {mapType = "AC";} 
   	    		}
    			if(nameLower.equals("mapmst")) {
    				mapMst = data.getQueryParameter(name);
   	    		}
    			if(nameLower.equals("mapmiddlex")) {
    				mapMiddleX = data.getQueryParameter(name);
   	    		}
    			if(nameLower.equals("mapmiddley")) {
    				mapMiddleY = data.getQueryParameter(name);
   	    		}
    			if(nameLower.equals("stoptrack")) {
	   	    		parameter = data.getQueryParameter(name);
	   	    		if(parameter.equals("1")) {
	   	    			stopTrack = true;
	   	    		}
	   	    	}
    			if(nameLower.equals("text")) {
    				text = data.getQueryParameter(name);
    			}
    			if(nameLower.equals("priolocal")) {
    				parameter = data.getQueryParameter(name);
    				if(parameter.equals("1")) {
	   	    			prioLocal = true;
	   	    		}
    			}
			   	    if(nameLower.equals("nomapmove")) {
	   	    		parameter = data.getQueryParameter(name);
	   	    		if(parameter.equals("1")) {
		   	    			noMapMove = true;
		   	    		}
	   	    	}
    		}
    		if(mapType.length() > 0 && mapMst.length() > 0) {
    			globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(mapType, Helpers.Constants.tryParseInt(mapMst), true);
    		} 
		    if(mapType.length() > 0 && mapMst.length() == 0) {
		   		globalRef.mapCanvas.mapView.setNewMapType(mapType, true);
		   	}
		    if(mapMiddleX.length() > 0 && mapMiddleY.length() > 0) {
    			globalRef.mapCanvas.gotoLatLongPoint(Helpers.Constants.tryParseDouble(mapMiddleX, 0), Helpers.Constants.tryParseDouble(mapMiddleY, 0));
		    }
    		if(stopTrack && globalRef.mapCanvas.SingleTrackId.length() > 0) {
    			globalRef.mapCanvas.stopSingleTrack();
    		}
    		Intent intentQrCodeVerarbeiten;
    		Bundle intentParams = new Bundle();
    		if(toDosImDialog.length() > 0 || text.length() > 0) {
				intentQrCodeVerarbeiten = new Intent(this, QrCode.class); 
				intentParams.putInt("BackButtonTitle", R.string.sz_QR_Code);
		    	intentParams.putString("ToDos", toDosImDialog);
		    	intentParams.putString("Text", text);
		    	intentParams.putBoolean("PrioLocal", prioLocal);
		    	intentParams.putBoolean("NoMapMove", noMapMove);
		    	intentQrCodeVerarbeiten.putExtras(intentParams); 
		        startActivityForResult(intentQrCodeVerarbeiten, 35); 
		    } 
    	}	
	}
	
	public void showMainMenu() {			 

		Bundle intentParams = new Bundle();
		Intent intentSuchenMenu = new Intent(this, SuchenMenu.class);
		intentParams.putInt("BackButtonTitle", R.string.sz_Karte_);
		intentSuchenMenu.putExtras(intentParams);
		startActivityForResult(intentSuchenMenu, 1);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);  
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void actionBarHide() {
		ActionBar actionBar = getActionBar();
		if(actionBar.isShowing()) {actionBar.hide();}
	}
}
