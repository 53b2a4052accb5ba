/*
 * Shows the details of one point of interest, taken from the global POI map or, if it is not there
 * yet, loaded from the server through a DownloadManager. onCreate reads the POI id from the intent
 * extras, then looks the POI up. Every view update runs through one Handler keyed on msg.arg1:
 * refreshView posts code 7 to fill the widgets, and code 49 reloads the record after the server
 * reply. The buttons open sub-activities, and any result they return is passed back up to this
 * activity's caller. The auto-save flag links the "stored on phone" checkbox to the download path.
 */
package com.CyvaTra.PoiBeschrieb;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadManager;

import Records.GlobalRef;
import Records.PoiDetailRecord2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

public class PoiBeschrieb extends Activity {
	
	//	Eigenes Object
	private GlobalRef globalRef;
	
	//	Globale vars
	private Handler handler;
	/**
	 * Activity context, captured in onCreate so the anonymous listeners and alerts can use it.
	 */
	private Context context;
	/**
	 * Empty until customizeTableView copies the "PoiId" extra into it, so the map lookup in
	 * onCreate must come after that call.
	 */
	private String PoiId=""; 
	Bundle intentGetParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Gets the shared state first. Every later step reads globalRef, and a null KuId there
		// means the app was already closed, so the activity just finishes.
		super.onCreate(savedInstanceState);
		
		//	Globale Referenz auf svar holen
		globalRef=CyvaTra.getInstance().globalRef;
		
		
		context=this;
		
		//	return-Parameter zu Activity holen
		intentGetParams=getIntent().getExtras();
		
		// When this helper reports that it changed the orientation, all setup below is skipped.
		boolean orientationGeandert=Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		//	App wurde bereits automatisch beendet
		if(globalRef.KuId==null){finish();}
		else if(!orientationGeandert) {
		
			// Resets the auto-save flag so that a POI fetched by the download below is deleted
			// again unless the user ticks the save box.
			poiAutomatischSpeichern=false;
			
			//Define View from xml performance Oriantierte Definition zum swappen
			setContentView(R.layout.poi_beschrieb);
			
			//	Alle Message werden hier abgefangen
			establishMessageHandler();
			
			//	Tableview anpassen an version / bliebverwendung
			customizeTableView();
			
			// The handler must already exist here, because the download manager gets it for its
			// replies. A cached record is shown at once, while a missing one is fetched, and the
			// view is then filled by the code 49 reply.
			MapcanvasPoi=globalRef.PoisDetails.get(PoiId);
			if(MapcanvasPoi==null) {
				DownloadManager dm=new DownloadManager();
				dm.addDownloadObject(PoiId, "LoadPoiFromServer", "", false, 0, 0, null);
				dm.startDownloadManager(handler,context,null);
			}
			else refreshView();
			
		}
	}
	
	
	/**
	 * Sets up the static parts of the screen and takes PoiId from the extras. It expects "PoiId"
	 * and "BackButtonTitle" (a string resource id read with getInt) to be present.
	 */
	private void customizeTableView() {

		//	wird in return-Funktion benötigt
		PoiId=intentGetParams.getString("PoiId");

		//	TopBar
		//	BackButton Name holen
		android.widget.Button backButton=(android.widget.Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(android.widget.LinearLayout.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));

		//	Listener für Backbutton
		backButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {

				// Behaves like the hardware back key, ending the activity without setting a
				// result.
				endActivity();
			}
		});

		android.widget.TextView iNmlInKarte=(android.widget.TextView) findViewById(R.id.InKarteEinzeichnen);
		iNmlInKarte.setText(R.string.sz_Poi_in_Karte_anzeigen_);
		
				
	}
	


	/**
	 * Back ends the activity with the slide animation. Search returns true and does nothing, so
	 * the press is consumed. All other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled=true;

		switch (keyCode) {

		//	Back
		case KeyEvent.KEYCODE_BACK:
			
			endActivity();
			
            break;
            
        //	Suche wird ignoriert
		case KeyEvent.KEYCODE_SEARCH:

			break;

		default:

			handled=super.onKeyDown(keyCode, event);

		break;
		}

		return handled;       
	}		

	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from any of the started sub-activities, whatever the request code. If the child
		// returned data, that intent becomes this activity's own RESULT_OK and the activity ends.
		// Without data the user simply stays on this screen.
		super.onActivityResult(requestCode, resultCode, data);
		//	Zurück an vorheriges ViewActivity
		if(data!=null) {
			endActivity(data);
		}
	}



	@SuppressWarnings("unchecked")
	private void establishMessageHandler() {

		// Dispatches on msg.arg1, not msg.what. 7 fills the view, 49 means the server answered, 5
		// is a connection error, and 6 ends the activity.
		handler=new Handler() {

			public void handleMessage(Message msg) {

				switch (msg.arg1) {	

				case	7:
					
					// Does nothing while no record is loaded yet, so a refresh posted too early
					// leaves the layout empty.
					if(MapcanvasPoi!=null) {
					
						// Überschrift
						android.widget.TextView topBarTitel=(android.widget.TextView) findViewById(R.id.TopBarTitel);
						topBarTitel.setText(MapcanvasPoi.Kat);
						
						android.widget.ImageView imageView=(android.widget.ImageView) findViewById(R.id.ImageView);
						imageView.setImageBitmap(MapcanvasPoi.thumbNail);
						
						android.widget.TextView titel=(android.widget.TextView) findViewById(R.id.Titel);
						titel.setText(MapcanvasPoi.Titel);

						
						// InKarteEinzeichnen
						android.widget.CheckBox cb_InKarteEinzeichnen=(android.widget.CheckBox) findViewById(R.id.cb_InKarteEinzeichnen);
						cb_InKarteEinzeichnen.setChecked(MapcanvasPoi.inKarteEingezeichnet);
						cb_InKarteEinzeichnen.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(android.view.View v) {
								android.widget.CheckBox cb_InKarteEinzeichnen=(android.widget.CheckBox) findViewById(R.id.cb_InKarteEinzeichnen);
								// Ticking returns a bundle asking the caller to call
								// gotoKarteAndStartPoi for this POI, centred on the map, and
								// closes this screen. Unticking only releases the POI from the map
								// canvas and stays here.
								if(cb_InKarteEinzeichnen.isChecked()) {
									Bundle bundle=new Bundle();
									bundle.putString("CallFunction", "gotoKarteAndStartPoi");
									bundle.putString("PoiId", PoiId);
									bundle.putBoolean("startpunktAufKartenmittelpunkt", true);
									endActivity(bundle);
								}
								else globalRef.mapCanvas.releasePoi(PoiId);
							}	
						});
						
						
						// ImHandyGespeichert
						android.widget.CheckBox cb_ImHandyGespeichert=(android.widget.CheckBox) findViewById(R.id.cb_ImHandyGespeichert);
						cb_ImHandyGespeichert.setChecked(MapcanvasPoi.isPoiOnHandy());
						cb_ImHandyGespeichert.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(android.view.View v) {
								// Any click clears the auto-save flag first, and only a ticked box
								// sets it again. Status is set to 1 before saving, and the result
								// of savePoiOnHandy picks which alert is shown.
								poiAutomatischSpeichern=false;
								android.widget.CheckBox cb_ImHandyGespeichert=(android.widget.CheckBox) findViewById(R.id.cb_ImHandyGespeichert);
								if(cb_ImHandyGespeichert.isChecked()) {
									poiAutomatischSpeichern=true;
									MapcanvasPoi.Status=1;
									if(MapcanvasPoi.savePoiOnHandy(true)) {
										Alerts.Ok(R.string.sz_Information_, R.string.sz_Poi_im_iPhone_gespeichert_, context);
									}
									else {
										Alerts.Ok(R.string.sz_Information_, "Problem beim Speichern des POIs", context);
									}
								} 
								else {
									// Unticking removes the phone copy and always shows the
									// deleted message. No result is checked here.
									MapcanvasPoi.disablePoiOnHandy();
									Alerts.Ok(R.string.sz_Information_, R.string.sz_Poi_im_iPhone_geloescht_, context);
								}
							}	
						});
						
						
						//	Textbeschrieb
						android.widget.RelativeLayout textButton=(android.widget.RelativeLayout) findViewById(R.id.TourBeschriebText);
						textButton.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(android.view.View v) {
								android.content.Intent intent = new android.content.Intent(context,com.CyvaTra.TourBeschrieb.TourBeschriebTxt.class);
								Bundle intentParams=new Bundle();
								
								//	Parameter der aufzurufenden View
								intentParams.putString("Beschrieb",MapcanvasPoi.Beschrieb);
								intentParams.putString("Titel",MapcanvasPoi.Titel);
								intentParams.putString("BackButtonTitle",globalRef.getString(R.string.sz_Pois_));
								intent.putExtras(intentParams);
								startActivityForResult(intent, 3);
							}	
						});


						// fotoPfade is split on "@", and the number of photos is taken as the
						// piece count minus one. With three pieces, the count is 2, the button is
						// shown and its label is formatted with 2. With two pieces, the button
						// appears without a count. With one piece or none, it stays hidden.
						String[] fotos=TextUtils.split(MapcanvasPoi.fotoPfade, "@");
						if((fotos.length-1)>0) {
							
							android.widget.RelativeLayout fotosButton=(android.widget.RelativeLayout) findViewById(R.id.TourBeschriebFotos);
							
							//	Wenn mehr als 1 Foto, Anzahl einblenden
							if(fotos.length-1>1) {
								android.widget.TextView titelTxt=(android.widget.TextView) findViewById(R.id.TourBeschriebFotosTxt);
								titelTxt.setText(String.format(globalRef.getString(R.string.sz_Fotos_Pd_), fotos.length-1));
							}
							fotosButton.setVisibility(android.widget.Button.VISIBLE);
								
							//	Listener für Fotos
							fotosButton.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(android.view.View v) {
									android.content.Intent intent = new android.content.Intent(context,com.CyvaTra.TourBeschrieb.TourBeschriebFotos.class);
									Bundle intentParams=new Bundle();

									//	Parameter der aufzurufenden View
									intentParams.putString("fotoUrls",MapcanvasPoi.fotoPfade);
									intentParams.putString("fotoLegenden",MapcanvasPoi.fotoLegenden);
									intentParams.putString("BackButtonTitle",globalRef.getString(R.string.sz_Pois_));
									// The photo screen gets empty audio and text values and a
									// fixed local path prefix, plus this POI's id.
									intentParams.putString("audioPfad","");
									intentParams.putString("textToShow","");
									intentParams.putString("Id",MapcanvasPoi.PoiId);
									intentParams.putString("LocalPfad", "TourenFotos_");
									intentParams.putString("Titel", MapcanvasPoi.Titel);
									

									//	Intent starten
									intent.putExtras(intentParams);
									startActivityForResult(intent, 0);
								}	
							});					
						}
						
						
						// Only private POIs show the edit button. EditPoi gets the back title as a
						// resource id, while the other screens here get it as a resolved string.
						if(MapcanvasPoi.privatePoi) {
							android.widget.RelativeLayout andernButton=(android.widget.RelativeLayout) findViewById(R.id.PoiAndernText);
							andernButton.setVisibility(android.widget.Button.VISIBLE);
							
							//	Listener für POI ändern
							andernButton.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(android.view.View v) {
									android.content.Intent intent = new android.content.Intent(context, com.CyvaTra.KonfigTouren.EditPoi.class);
									Bundle intentParams=new Bundle();

									//	Parameter der aufzurufenden View
									intentParams.putInt("BackButtonTitle", R.string.sz_Pois_);
									intentParams.putString("PoiId", MapcanvasPoi.PoiId);
									intent.putExtras(intentParams);
									startActivityForResult(intent, 24);
								}	
							});	
						}
						

						
						// A link of four characters or fewer counts as absent and keeps the
						// website button hidden.
						if(MapcanvasPoi.jumpLink.length()>4) {
							android.widget.RelativeLayout profilButton=(android.widget.RelativeLayout) findViewById(R.id.TourBeschriebJump);
							profilButton.setVisibility(android.widget.Button.VISIBLE);
					
							android.widget.TextView titelTxt=(android.widget.TextView) findViewById(R.id.TourBeschriebJumpTxt);
							titelTxt.setText(globalRef.getString(R.string.sz_Direklink_zur_Website_));
							
							profilButton.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(android.view.View v) {
									android.content.Intent intent = new android.content.Intent(context,com.CyvaTra.TourBeschrieb.ViewForUrl.class);
									Bundle intentParams=new Bundle();

									//	Parameter der aufzurufenden View
									intentParams.putString("BackButtonTitle",globalRef.getString(R.string.sz_Pois_));
									intentParams.putString("Titel", MapcanvasPoi.Titel);
									intentParams.putString("Url",MapcanvasPoi.jumpLink);
									intent.putExtras(intentParams);
									startActivityForResult(intent, 4);
								}	
							});	
						}
						
						
						// The routing button is always shown once a record is loaded. It passes
						// the POI position as PosiX and PosiY doubles.
						android.widget.RelativeLayout gotoButton=(android.widget.RelativeLayout) findViewById(R.id.TourBeschriebGoto);
						gotoButton.setVisibility(android.widget.Button.VISIBLE);
				
												
						gotoButton.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(android.view.View v) {
								android.content.Intent intent = new android.content.Intent(context,com.CyvaTra.PoiBeschrieb.PoiRouting.class);
								Bundle intentParams=new Bundle();

								//	Parameter der aufzurufenden View
								intentParams.putString("BackButtonTitle",globalRef.getString(R.string.sz_Pois_));
								intentParams.putString("PoiId",MapcanvasPoi.PoiId);
								intentParams.putString("Titel",MapcanvasPoi.Titel);
								intentParams.putDouble("PosiX",MapcanvasPoi.PosiX);
								intentParams.putDouble("PosiY",MapcanvasPoi.PosiY);
								intent.putExtras(intentParams);
								startActivityForResult(intent, 10);
							}	
						});	
					}	
					break;

					
				// Server hat geantwortet	
				case	49:
					
					// Reads the record the download stored in the global map. If the user has not
					// ticked the save box, the phone copy made by the download is removed again
					// before the view is refreshed.
					MapcanvasPoi=globalRef.PoisDetails.get(PoiId);
					
					//	Wenn Haken beim speichern nicht gesetzt, Poi wieder löschen
					if(!poiAutomatischSpeichern) MapcanvasPoi.deletePoiOnHandy();
					
					// Alle Daten empfangen => View initialisieren
					refreshView();
					break;


				// On a connection failure, the error alert is shown after the callback message
				// with code 6 is passed to Alerts. That code is the one that ends the activity
				// below.
				case	5:

					//	ThreadId verwerfen
					Alerts.callBackMessage(handler, 6);
					
					//	Fehlermeldung bei Internetverbindung
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,R.string.sz_Daten_koennen_nicht_geladen_werden_ , context);
					break;


				case	6:

					endActivity();
					break;	
				}
			}
		 };
	}
	
	
	/**
	 * Wraps the bundle in a new intent and sets it as the RESULT_OK result before finishing, so
	 * the caller receives the extras.
	 */
	private void endActivity(Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK,intent);
		
		endActivity();
	}
	
	private void endActivity(Intent intent) {	
		setResult(RESULT_OK,intent);
		
		endActivity();
	}

	
	
	/**
	 * The slide animation is set right after finish so that closing looks like a move back to the
	 * left.
	 */
	private void endActivity() {	
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	
	/**
	 * Stays null until the record is found in the global map, and case 7 checks it before touching
	 * any widget.
	 */
	private PoiDetailRecord2 MapcanvasPoi=null;
	private boolean poiAutomatischSpeichern=false;
	/**
	 * Never fills the widgets directly. It posts code 7 to the handler with a 10 ms delay, so
	 * establishMessageHandler must have run first, or handler is still null.
	 */
	private void refreshView() {
		android.os.Message message=new android.os.Message();
		message.arg1=7;
		handler.sendMessageDelayed(message, 10);
	}

	
}
