/*
 * Activity where the user enters an unlock code for a map, has it checked by a server and then
 * downloads the map tiles that are not yet stored on the device. The save button runs
 * hkfKarteSpeichern, which builds a query and starts a background DownloadInternetDataThread with
 * this activity as its callback. The thread answers through internetFinish or internetFail, which
 * only post arg1-coded messages to the handler created in onCreate. The handler then shows alerts,
 * starts the KartenDownloader or ends the activity on the main thread. zuLadendeKarten,
 * VerwendeterFreischaltcode and bitteWarten are filled during the check and read later by the
 * handler's download step.
 */
package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KartenDownloader;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;
import Records.MaphField35;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.MapInfo;
import com.CyvaTra.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Receives the background thread's answer through internetFinish and internetFail, each identified
 * by the key string given when the thread was created.
 */
public class HkfKarteSpeichern extends Activity implements DownloadInternetDataThreadInterface{


	private GlobalRef 		globalRef;
	private Context 		context;
	Bundle intentGetParams;
	private Handler 		handler;
	/**
	 * Filled by internetFinish with tiles whose local file is missing, then handed to
	 * KartenDownloader when the handler receives code 17.
	 */
	private ArrayList<KachelZumDownloadenRecord> zuLadendeKarten = new ArrayList<KachelZumDownloadenRecord>();
	/**
	 * Created in hkfKarteSpeichern before the thread starts, because every callback path calls
	 * stoppMeldung on it.
	 */
	private BitteWarten 	bitteWarten;
	/**
	 * Starts as the trimmed user input; for a 13-character smartcode the server's field 2 replaces
	 * it before the download starts.
	 */
	private String VerwendeterFreischaltcode	=	"";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalRef = CyvaTra.getInstance().globalRef;
		this.context = this;

		// Hole die Parameter für die Anzeige
		this.intentGetParams = this.getIntent().getExtras();
		
		// When this call reports an orientation change, no layout, buttons or handler are set up
		// in this pass of onCreate.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		if (!orientationGeandert)
		{
			this.setContentView(R.layout.hkf_karte_speichern);
			// Passe das Aussehen der Activity an
			this.customizeTableView();
			

			// Nachrichten Handler für Download- und Fehlermeldungen
			this.establishMessageHandler();
			
			// Code 6 makes the handler end the activity, and it is registered with Alerts before
			// the notice about the missing storage is shown.
			if (globalRef.SdMapsDir == null){
				Alerts.callBackMessage(handler, 6);
				Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Es_wurde_kein_Speicherplatz_, context);
			}
		}

	}

	//----------------------------------------------------------------
	//	Passe das Aussehen an
	//----------------------------------------------------------------
	private void customizeTableView()
	{
		// Bundle.getBoolean yields false for a missing key, so the alternative prompt text is also
		// used when the caller passes no IsHkf flag.
		Boolean isHkf = this.intentGetParams.getBoolean("IsHkf"); 

		TextView infoText= (TextView) findViewById(R.id.InKarteEinzeichnen);
		if (!isHkf){
			infoText.setText(R.string.sz_Geben_Sie_bitte_den_Freischaltcode_der_Karte_ein_S2);
		}
		// Back Button
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		// Zero is View.VISIBLE.
		backButton.setVisibility(0);
		backButton.setText(this.intentGetParams.getInt("BackButtonTitle"));

		backButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ HkfKarteSpeichern.this.endActivity();  } } );

		Button benutzernameSpeichern= (Button) findViewById(R.id.BenutzernameSpeichern);
		benutzernameSpeichern.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ hkfKarteSpeichern();  } } );

	}

	//----------------------------------------------------------------
	/**
	 * Called when the hardware buttons are clicked. The search button is
	 * ignored; the back button ends the activity.
	 * 
	 * @param keyCode
	 *            The button identifier.
	 * @param event
	 *            The key event details.
	 */
	//----------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The search key is consumed without any action, back leaves with the slide animation, and
		// all other keys go to the default handling.
		boolean result = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_SEARCH:
			break;


		case KeyEvent.KEYCODE_BACK: 
			{
				this.endActivity();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	// ---------------------------------------------------
	// Rückkehr aus weiteren Dialogen
	// ---------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A child activity's result is passed on with RESULT_OK only when it carries data; a null
		// intent leaves this screen open.
		if (data != null)
		{
			endActivity(data);
		}

	}

	//----------------------------------------------------------------
	/** Leaves the activity, passes the intent <CODE>result</CODE> to caller */
	//----------------------------------------------------------------
	private void endActivity(Intent result)
	{
		this.setResult(RESULT_OK, result);
		this.endActivity();
	}

	//----------------------------------------------------------------
	/** Leaves the activity, passes the arguments <CODE>bundle</CODE> to caller */
	//----------------------------------------------------------------
	private void endActivity(Bundle bundle)
	{
		// Pass back a new intent that contains the returned data stored in the bundle.
		Intent result = new Intent();
		result.putExtras(bundle);
		this.setResult(RESULT_OK, result);

		// Leave activity and owner.
		this.endActivity();
	}
	
	//----------------------------------------------------------------
	/** Leaves the activity with a slide animation */
	//----------------------------------------------------------------
	private void endActivity()
	{
		finish();
		// Called right after finish so the closing uses the slide transition instead of the
		// default one.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	// --------------------------------------------
	// Nachrichten Handler
	// --------------------------------------------
	private void establishMessageHandler()
	{
		// The no-argument Handler binds to the thread that runs onCreate, so messages posted from
		// the download thread are handled on the UI thread.
		this.handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// The code is in arg1; for code 13, arg2 carries the string resource of the error
				// text.
				switch (msg.arg1)
				{
				case 4 :
					Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Alle_Karten_bereits_auf_dem_iPhone_gespeichert_, context);
					break;

				case 5 :
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;

				case 6 : endActivity();  // Zurück
				break;

				case 11 : // Goto beenden und zur Karte
					{
						// Stops the running goto on the map and returns CallFunction gotoKarte so
						// the caller switches to the map.
						globalRef.mapCanvas.stopGoto(true);
						Bundle bundle = new Bundle();
						bundle.putString("CallFunction", "gotoKarte");
						endActivity(bundle);  
					}
					break;

				case 13 : // Karte lässt sich nicht beziehen
					Alerts.Ok(R.string.sz_Karte_kann_nicht_bezogen_werden_, msg.arg2, context);
					break;

				case 17 : 	// Kartendownload starten
					// The downloader gets the handler and the wait dialog so it can report
					// progress and end with code 18.
					KartenDownloader kartenDownloader = new KartenDownloader();
					kartenDownloader.startDownload(handler, bitteWarten, zuLadendeKarten, "", VerwendeterFreischaltcode, 0);
					break;

				case 18  : 	// Fertig mit Laden
					// Download finished: the wait dialog is closed before leaving.
					bitteWarten.stoppMeldung();
					endActivity();  
					break;

				}
			}

		};
	}  

	//------------------------------------------------
	// Aktion Freischaltecode speichern
	//------------------------------------------------
	private void hkfKarteSpeichern(){
		TextView   FreischaltcodeView			= (TextView) findViewById(R.id.Freischaltcode);
		// The chained assignment keeps the trimmed input both locally and in the field used later
		// for the download.
		String eingegebenerCode						=	this.VerwendeterFreischaltcode	=	FreischaltcodeView.getText().toString().trim();

		// Check für Länge 8 oder 13 Zeichen
		if (eingegebenerCode.length() == 8 || eingegebenerCode.length() == 13){

			// Parameters are appended straight to Href2, so the base string has to end where the
			// first query parameter can begin.
			String szQuery = globalRef.Href2; 
			this.bitteWarten = new BitteWarten(this, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, -1);
			if (eingegebenerCode.length() == 8) {
				szQuery += "cmd=CheckFreischaltcode"; 
				szQuery +=  "&LangDialog=" + globalRef.Sprache;
				szQuery +=  "&KuId=" + globalRef.KuId;
				// Only the entered code is URL-encoded; language and customer id are appended as
				// they are.
				szQuery += "&Freischaltcode=" + Uri.encode(eingegebenerCode);
		
				// The key given here comes back in internetFinish and internetFail to pick the
				// branch.
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "CheckFreischaltcode", szQuery);
				downloadInternetDataThread.start();
			}
			if (eingegebenerCode.length() == 13) {
				szQuery += "cmd=CheckSmartcode";
				szQuery +=  "&LangDialog=" + globalRef.Sprache;
				szQuery +=  "&KuId=" + globalRef.KuId;
				szQuery += "&Smartcode=" + Uri.encode(eingegebenerCode);
		
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "CheckSmartcode", szQuery);
				downloadInternetDataThread.start();
			}
			
		}
		else Alerts.Ok(R.string.sz_Information_, R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund, this);
	}

	@Override    	
	public void internetFinish(String key, InputStream returnStream)
	{
		if (key.equals("CheckFreischaltcode") || key.equals("CheckSmartcode")) {

			String szFreischaltcodeContent = "";
			try {
				// If reading fails, the content stays empty and matches none of the answers below.
				szFreischaltcodeContent =   DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {}
			// The one-character answers 0 to 4 are error replies: each closes the wait dialog and
			// posts code 13 with the matching message resource in arg2.
			if (szFreischaltcodeContent.equals("0")) {bitteWarten.stoppMeldung(); Message message = new Message(); message.arg1 = 13; message.arg2 = R.string.sz_Der_Eingegebene_Freischaltcode_konnte_nicht_gefund; handler.sendMessageDelayed(message, 1);}
			if (szFreischaltcodeContent.equals("1")) {bitteWarten.stoppMeldung(); Message message = new Message(); message.arg1 = 13; message.arg2 = R.string.sz_Die_iPhone_Geraetenummer_kann_nicht_ermittelt_werd; handler.sendMessageDelayed(message, 1);}
			if (szFreischaltcodeContent.equals("2")) {bitteWarten.stoppMeldung(); Message message = new Message(); message.arg1 = 13; message.arg2 = R.string.sz_Der_verwendete_Freischaltcode_wurde_bereits_fuer_e; handler.sendMessageDelayed(message, 1);}
	
			if (szFreischaltcodeContent.equals("3")) {bitteWarten.stoppMeldung(); Message message = new Message(); message.arg1 = 13; message.arg2 = R.string.sz_Unbekannter_Fehler; handler.sendMessageDelayed(message, 1);}
			if (szFreischaltcodeContent.equals("4")) {bitteWarten.stoppMeldung(); Message message = new Message(); message.arg1 = 13; message.arg2 = R.string.sz_Abgelaufen; handler.sendMessageDelayed(message, 1);}

	
			// --------------------------------------------------------------------
			// Dann untersuche, ob Freischaltcode vorhanden, dann ID.txt schreiben
			// --------------------------------------------------------------------
			if (szFreischaltcodeContent.contains("@")){
				String[] fields  = TextUtils.split(szFreischaltcodeContent,"@" );
	
				// Answers with fewer than 56 fields are not processed, because indexes up to 35
				// are read and the record is stored as a whole.
				if (fields.length >= 56){
					MapInfo.CheckInGekaufteKarte(fields[8], false, false);
					// For example, fields[3] "Maph123" becomes "/Maph/123", so the record is
					// written to the maps directory plus "/Maph/123/id.txt".
					String idKachelPath = globalRef.SdMapsDir.toString() + fields[3].replace("Maph", "/Maph/") + "/id.txt"; 
					TextView   FreischaltcodeView			= (TextView) findViewById(R.id.Freischaltcode);
	
					if (key.equals("CheckFreischaltcode")) {
						// Only the first "@Freischaltcode@" placeholder is replaced with the
						// entered code, and the customer id placeholder only when an id exists;
						// fields was split earlier and still holds the placeholders.
						szFreischaltcodeContent = szFreischaltcodeContent.replaceFirst("@Freischaltcode@", "@" + FreischaltcodeView.getText().toString().trim() + "@");
						if (globalRef.KuId.length() > 0)
							szFreischaltcodeContent = szFreischaltcodeContent.replaceFirst("@KuId@", "@" + globalRef.KuId + "@");
					}
	
					if (key.equals("CheckSmartcode")) VerwendeterFreischaltcode = fields[2];
					Constants.writeTextFile(idKachelPath, szFreischaltcodeContent);
	
					// Cleared so a second check in the same session does not add to tiles from the
					// first one.
					this.zuLadendeKarten.clear();
	
					// ---------------------------------------
					// Berechnung der zu ladenden Karten
					// ---------------------------------------
					int mapZoom = Constants.tryParseInt(fields[25]); 
					MapInfo importKarte = new MapInfo(); 
		
					// A field 35 longer than 10 characters lists separate sub-areas; otherwise the
					// whole map is loaded, using origin fields 23 and 24 and pixel size fields 31
					// and 32.
					if (fields[35].length() > 10){ // Einzelne Mapbereiche
		
						MaphField35[] subMaps = MaphField35.getMaphField35Array(fields[35]);
						for (MaphField35 subMap : subMaps) {
		
							// The map info is loaded for each sub-area before its corner is
							// converted, so the pixel conversion uses that area's settings.
							importKarte.GetMapInfo(fields[3], subMap, mapZoom);
							double minX 		= subMap.KoX;
							double minY 		= subMap.KoY;
							int maxPixX 		= subMap.WidthPix; 
							int maxPixY 		= subMap.HeightPix; 
							int kachelBreite = Constants.tryParseInt(fields[10]);
		
							Ko minPix = new Ko();
							minPix.CalcLlToPix(minX, minY, importKarte);
		
							// Steps one tile width at a time and runs one tile past the area.
							// Example: start 0, width 600, tile 256 gives 0, 256, 512 and 768,
							// which is four columns.
							for (double iX = minPix.X; iX <= minPix.X + maxPixX + kachelBreite; iX += kachelBreite) {
								for (double iY = minPix.Y; iY <= minPix.Y + maxPixY + kachelBreite; iY += kachelBreite) {
		
									KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
									KachelNr.CalcKachelNamen((int)iX, (int)iY, importKarte, 0);
		
									File   file   =  new File(KachelNr.HandyKachelName);
									// Only tiles with no file at the device tile path are queued.
									if (!file.exists()) zuLadendeKarten.add(KachelNr);
								}
							} 
						}
		
					}
					else{ // Komplette Karte
		
						importKarte.GetMapInfo(fields[3], mapZoom);
		
						// Double.parseDouble throws NumberFormatException when the field is not a
						// number.
						double minX 		= Double.parseDouble(fields[23]);
						double minY 		= Double.parseDouble(fields[24]);
						int maxPixX 		= Constants.tryParseInt(fields[31]); 
						int maxPixY 		= Constants.tryParseInt(fields[32]); 
						int kachelBreite = Constants.tryParseInt(fields[10]);
		
						// Berechnung des linken, unteren Pixel
						Ko minPix = new Ko();
						minPix.CalcLlToPix(minX, minY, importKarte);
		
						for (double iX = minPix.X; iX <= minPix.X + maxPixX + kachelBreite; iX += kachelBreite) {
							for (double iY = minPix.Y; iY <= minPix.Y + maxPixY + kachelBreite; iY += kachelBreite) {
		
								KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
								KachelNr.CalcKachelNamen((int)iX, (int)iY, importKarte, 0);
		
								File   file   =  new File(KachelNr.HandyKachelName);
								if (!file.exists()) zuLadendeKarten.add(KachelNr);
							}
						} 
					}
	
					// Code 17 starts the download and leaves the wait dialog open until code 18;
					// an empty list closes the dialog and posts code 4, the notice that every map
					// is already stored.
					if (this.zuLadendeKarten.size() > 0) {
						Message message = new Message();
						message.arg1 = 17;
						handler.sendMessageDelayed(message, 1);
					}
		
					else{
						bitteWarten.stoppMeldung();
						Message message = new Message();
						message.arg1 = 4;
						handler.sendMessageDelayed(message, 1);
		
					}
				}
			}
		}


	}

	@Override    	
	public void internetFail(String key)
	{
		// Both check types close the wait dialog and report code 5, the no-connection notice,
		// after 10 ms.
		if (key.equals("CheckFreischaltcode") || key.equals("CheckSmartcode")) {
			bitteWarten.stoppMeldung();
			Message message = new Message();
			message.arg1 = 5;
			handler.sendMessageDelayed(message, 10);
		}
	}


}
