package com.CyvaTra;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadManager;

import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class QrCode extends Activity{

	private GlobalRef 		globalRef;
	private QrCode		 	self;
	private	Bundle 			intentGetParams;
	private Handler 		handler;
	private String ToDos = "", Text = "";
	/**
	 * With PrioLocal, items already on the device are not downloaded again; NoMapMove turns off
	 * centring the map on a track's start point.
	 */
	private boolean PrioLocal = false, NoMapMove = false;
	/**
	 * Set in startJobs and read when the handler gets code 49, to build the result bundle.
	 */
	private String PostCall		=	"";
	private String PostParameter1	=	"";
	/**
	 * Set on a connection error so that a later code 49 does not return a result; code 6 resets
	 * it.
	 */
	private boolean problem = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		globalRef = CyvaTra.getInstance().globalRef;

		// Hole die Parameter für die Anzeige
		this.intentGetParams = this.getIntent().getExtras();
		
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		// Without a customer id, the activity closes before any layout or download is set up.
		if (globalRef.KuId != null){
			if (!orientationGeandert)
			{
				this.setContentView(R.layout.qr_code);
				// Passe das Aussehen der Activity an
				this.customizeTableView();
	
				// Nachrichten Handler für Download- und Fehlermeldungen
				this.establishMessageHandler();
	
				this.startJobs();
			}
		}
		
		else finish();
			

	}

	//----------------------------------------------------------------
	//	Passe das Aussehen an
	//----------------------------------------------------------------
	private void customizeTableView()
	{
		// Must run before startJobs, which depends on these four values.
		ToDos = this.intentGetParams.getString("ToDos");
		Text = this.intentGetParams.getString("Text");
		PrioLocal = this.intentGetParams.getBoolean("PrioLocal");
		NoMapMove = this.intentGetParams.getBoolean("NoMapMove");
		
		
		// Back Button
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(0);
		backButton.setText(this.intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ QrCode.this.endActivity(); }  } );

		
		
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
		boolean result = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK: {
			this.endActivity();
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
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
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	// --------------------------------------------
	// Nachrichten Handler
	// --------------------------------------------
	private void establishMessageHandler()
	{
		// Bound to the UI thread; it is passed to the DownloadManager and also receives the direct
		// code 49 from startJobs.
		this.handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1)
				{
				case 49 :
					if (!problem)
					{
						Bundle bundle = new Bundle();
						// If no command set PostCall, the bundle has no CallFunction but is still
						// returned with RESULT_OK.
						if (PostCall.equals("gotoKarte"))
							bundle.putString("CallFunction", "gotoKarte");

						if (PostCall.equals("gotoKarteAndStartTrack"))
						{
							bundle.putString("CallFunction", "gotoKarteAndStartTrack" );
							bundle.putString("TrackId", PostParameter1 );
							bundle.putBoolean("multimediaMeldungZeigen", false );
							// Centring on the start point is the reverse of NoMapMove.
							bundle.putBoolean("startpunktAufKartenmittelpunkt", NoMapMove ? false : true );
						}
	
						if (PostCall.equals("gotoKarteAndShowPoiContent"))
						{
							bundle.putString("CallFunction", "gotoKarteAndShowPoiContent" );
							bundle.putString("PoiId", PostParameter1 );
						}
						if (PostCall.equals("gotoKarteAndStartPois"))
						{
							bundle.putString("CallFunction", "gotoKarteAndStartPois" );
							bundle.putString("PoiIds", PostParameter1 );
						}
						endActivity(bundle);  
					}
					break;

				case 5 : 
					{
						// The error flag blocks the result, and code 6 is registered so that
						// confirming the alert ends the activity.
						problem = true;
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, self);
					}
					break;

				case 6 : 
					{
						// Leaves without setting a result.
						problem = false;
						endActivity();  
					}
					break;

				}
			}

		};
	}  

	//--------------------------------------------------------------------------------------------------------
	// Anstoss der Job
	//--------------------------------------------------------------------------------------------------------
	private void startJobs()
	{
		boolean etwasZuDownloaden = false;
		TextView messageTextView = (TextView) this.findViewById(R.id.QrCodeTxt);
		String message = this.globalRef.getString(R.string.sz_Die_per_QR_Code_angestossenen_Funktionen_werden_ausgefurt);
		// A caller-supplied Text is used instead of the default, and the per-command lines below
		// are added only when Text is empty.
		if (Text.length() > 0)
			message = Text;
		
		DownloadManager dm = new DownloadManager(); // Wegen Kartendownload
		// Each entry is split on "=": "TrackId=12" gives name TrackId and value 12. Entries
		// without a value, such as "X=", split into one part and are skipped, and anything after a
		// second "=" is dropped.
		String[] toDos = ToDos.split("@");
		for (String toDoCommand : toDos) {
			String[] toDo = toDoCommand.split("=");
			if (toDo.length > 1){
				String callFunction = toDo[0]; 
				String parameters = toDo[1]; 
				boolean localGefunden;
	
				if (callFunction.equals("TrackId"))
				{
					// The post-call is set whether or not a download is needed, so a track found
					// locally still opens on the map.
					PostCall = "gotoKarteAndStartTrack"; PostParameter1 =  parameters;

					localGefunden = false;
					if (PrioLocal) localGefunden = TourDetailRecord2.isTourOnHandy(parameters);
					
					if (!localGefunden)
					{
						etwasZuDownloaden = true; 
						dm.addDownloadObject(parameters, "CalcTourAndMapFromServer","", true, 15, 11, null);
					}
					if (Text.length() == 0)
						message += "\n\n" + this.globalRef.getString(R.string.sz_Laden_der_Tour)  + " " + parameters;
				}
	
				if (callFunction.equals("TrackIds"))
				{
					// Comma-separated ids are trimmed; empty entries between commas are skipped.
					// The result only opens the map, without a track id.
					for (String trackId : parameters.split(",") ){
						if (trackId.length() > 0)
						{
							localGefunden = false;
							if (PrioLocal) localGefunden = TourDetailRecord2.isTourOnHandy(trackId.trim());
							
							if (!localGefunden)
							{
								etwasZuDownloaden = true; 
								dm.addDownloadObject(trackId.trim(), "CalcTourAndMapFromServer","", true, 15, 11, null);
							}
						}
					}
					
					if (Text.length() == 0)
						message += "\n\n" + this.globalRef.getString(R.string.sz_Laden_der_Tour)  + ": " + toDoCommand;
					PostCall = "gotoKarte"; 
				}
	
				if (callFunction.equals("Network"))
				{
					// Network entries are always downloaded, without the local check, and use the
					// "NETZWERK:" prefix as their id.
					PostCall = "gotoKarteAndStartTrack";  PostParameter1 =  "NETZWERK:" + parameters;
					etwasZuDownloaden = true; 
					dm.addDownloadObject("NETZWERK:" + parameters, "CalcTourAndMapFromServer","", true, 15, 11, null);
					if (Text.length() == 0)
						message += "\n\n" + this.globalRef.getString(R.string.sz_Laden_der_Tour)  + " " + parameters;
				}
	
				if (callFunction.equals("PoiId"))
				{
					PostCall = "gotoKarteAndShowPoiContent"; PostParameter1 = parameters;
					localGefunden = false;
					if (PrioLocal) localGefunden = PoiDetailRecord2.isPoiOnHandy(parameters);
					// POIs are downloaded with LoadPoiFromServer, using their own flags rather
					// than the tour values.
					if (!localGefunden) {etwasZuDownloaden = true; dm.addDownloadObject(parameters, "LoadPoiFromServer","", false, 0, 0, null);}

					if (Text.length() == 0)
						message += "\n\n" + this.globalRef.getString(R.string.sz_Laden_des_Pois)  + " " + parameters;
				}
				
				if (callFunction.equals("PoiIds"))
				{
					for (String poiId : parameters.split(",") ){
						if (poiId.length() > 0)
						{
							localGefunden = false;
							if (PrioLocal) localGefunden = PoiDetailRecord2.isPoiOnHandy(poiId.trim());
							
							if (!localGefunden)
							{
								etwasZuDownloaden = true; 
								dm.addDownloadObject(poiId.trim(), "LoadPoiFromServer","", false, 0, 0, null);
							}
						}
					}
					
					if (Text.length() == 0)
						message += "\n\n" + this.globalRef.getString(R.string.sz_Laden_des_Pois)  + ": " + toDoCommand;
					// The raw comma list, untrimmed, is passed on as PoiIds.
					PostCall = "gotoKarteAndStartPois"; PostParameter1 = parameters;
				}
			}
		}
		
		messageTextView.setText(message);
		// Los gehts
		if (ToDos.length() > 0)
		{
			if (etwasZuDownloaden) dm.startDownloadManager(handler, self, null);
			else Constants.sendMessage(handler, 49, 0, 10); 
		}
	} 


}
