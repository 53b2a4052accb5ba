/*
 * Shows the details of one tour and lets the user draw it on the map, keep it on the phone, or
 * open its text, photos, profile, preview map and condition reports. onCreate reads the intent
 * extras, then either finds the tour in globalRef.TourenDetails or has a DownloadManager fetch it.
 * Every screen update goes through the Handler: message 7 fills the views and wires the buttons,
 * and message 49 (download finished) reloads the tour and posts 7 again. The flag
 * tourAutomatischSpeichern is shared by the click handlers and message 49, and decides whether a
 * finished download stays stored on the phone.
 */
package com.CyvaTra.TourBeschrieb;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadManager;

import Records.AlleTourenRecord;
import Records.GlobalRef;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.KonfigTouren.EigeneTourSpeichernHandy;
import com.CyvaTra.R;

/**
 * Needs the extras TrackId, ArtNr and BackButtonTitle (a string resource id), and optionally
 * privateWwwTour. When the user chooses to draw the tour on the map, it finishes with RESULT_OK
 * and a bundle for the caller.
 */
public class TourBeschrieb extends Activity {

	private GlobalRef globalRef;
	
	/**
	 * The empty defaults are overwritten from the extras in customizeTableView, which onCreate
	 * runs before it first reads these fields.
	 */
	private String TrackId = "";
	private String ArtNr = "";
	/**
	 * When true, a tour missing from the global records is loaded as a private tour and kept on
	 * the phone automatically.
	 */
	private Boolean privateWwwTour = false;
	
	/**
	 * Stays null until the tour is found in globalRef.TourenDetails or message 49 reloads it. The
	 * click listeners read this field when clicked, so they always use the latest record.
	 */
	private TourDetailRecord2 Tour = null;
	/**
	 * Starts true and is set false once a save-and-download starts, so later renders no longer
	 * make the map re-download button visible.
	 */
	private Boolean TourenKarteNochmalsDownloadenAnzeigen = true;
	/**
	 * Read by message 49: when false, the tour that was just downloaded is removed from the phone
	 * again.
	 */
	private boolean tourAutomatischSpeichern = false;

	private Context context;

	/**
	 * Kept as a field because both onCreate and customizeTableView read values from it.
	 */
	Bundle intentGetParams;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalRef = CyvaTra.getInstance().globalRef;
        
        context = this;
        intentGetParams = getIntent().getExtras();

        // When this call reports that the orientation changed, the rest of the setup is skipped
        // entirely.
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        
    	// Without a KuId nothing is set up and the activity finishes at once.
    	if (globalRef.KuId != null){

    		if (orientationGeandert == false){

    	        setContentView(R.layout.tour_beschrieb);
    	        
    	        // The handler must exist before any download or refreshView, because both send
    	        // their messages to it. customizeTableView has to run before the lookup below,
    	        // because it fills in TrackId.
    	        establishMessageHandler();
    	        customizeTableView();
    	        
    	        
    	        // A hit here skips all downloads, and the view is rendered straight from the
    	        // global record.
    	        Tour = globalRef.TourenDetails.get(TrackId);
    	        if (Tour == null){

    	        	if (privateWwwTour == true){
    	        		//Tour in der DB anklickbar, nur privat
    	        		tourAutomatischSpeichern = true;
       	        		// The download result comes back on handler as message 49 or 5.
       	        		// tourAutomatischSpeichern is true here, so the private tour is kept on
       	        		// the phone.
       	        		DownloadManager dm = new DownloadManager();
       	        		dm.addDownloadObject(TrackId,"LoadPrivateTourFromServer","",false,0,0,null);
       	        		dm.startDownloadManager(handler, context, null);
    	        	}
    	        	else{
    	        		
    	        		// The two checks below are independent. A short ArtNr combined with a
    	        		// "NETZWERK:" id starts both downloads, and a three-character ArtNr
    	        		// without that prefix starts neither.
    	        		if (ArtNr.length() < 3){ //X02 X03 ...
    	        			tourAutomatischSpeichern = false;
	    	        		DownloadManager dm = new DownloadManager();
	    	        		dm.addDownloadObject(TrackId,"LoadTourFromServer","",false,0,0,null);
	    	        		dm.startDownloadManager(handler, context, null);
    	        		}

    	        		if (TrackId.contains("NETZWERK:")){
    	        			tourAutomatischSpeichern = false;
	    	        		DownloadManager dm = new DownloadManager();
	    	        		dm.addDownloadObject(TrackId,"LoadNetzwerkFromServer","",false,0,0,null);
	    	        		dm.startDownloadManager(handler, context, null);
    	        		}
    	        	}
    	        }
    	        else
    	        	//Tour aus den globalen Records holen
					refreshView();
    		}
    	}
    	else{
   			finish();
   		}
	}

    private void customizeTableView() {

    	// Bundle.getString returns null for a missing key, so ArtNr must be supplied, since
    	// onCreate calls ArtNr.length(). A missing privateWwwTour reads as false.
    	TrackId = intentGetParams.getString("TrackId");
    	ArtNr = intentGetParams.getString("ArtNr");
    	privateWwwTour = intentGetParams.getBoolean("privateWwwTour");
        
        //Top-Bar
        Button backButton = (Button) findViewById(R.id.TopBarBackButton);
        backButton.setVisibility(View.VISIBLE);
        // BackButtonTitle is read as an int, so it must be a string resource id and not text.
        backButton.setText(intentGetParams.getInt("BackButtonTitle"));
        backButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		endActivity();
        	}
        });        
        
        //InKarteEinzeichnen
        TextView InKarteEinzeichnen = (TextView) findViewById(R.id.InKarteEinzeichnen);
        // When the map already shows this tour as its single track, the checkbox starts checked
        // and the label says it is drawn.
        if (globalRef.mapCanvas.SingleTrackId.equals(TrackId)){
        	//Map und Panels bereits angepasst in mapCanvas, wird bereits angezeigt
	        CheckBox cb_InKarteEinzeichnen = (CheckBox) findViewById(R.id.cb_InKarteEinzeichnen);
			cb_InKarteEinzeichnen.setChecked(true);
			InKarteEinzeichnen.setText(R.string.sz_In_Karte_eingezeichnet_);
        }
        else
        	InKarteEinzeichnen.setText(R.string.sz_Weg_in_Karte_zeichnen_Start_);
        
        
        // Tours with ArtNr "X02" get no "stored on the phone" row.
        if (ArtNr.contentEquals("X02")){
        	//alle privaten, lokalen Touren, die in Google Map / NetzwerkBrowser angezeigt werden
        	RelativeLayout ImHandyGespeichert = (RelativeLayout) findViewById(R.id.layoutImHandyGespeichert);
			ImHandyGespeichert.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
    	// Keys handled here return true, meaning consumed. Other keys fall through to the default
    	// handling.
    	boolean result = true;

    	switch (keyCode) {
			// The search key is swallowed and does nothing.
			case KeyEvent.KEYCODE_SEARCH: //= 84, Search-Button
				break;
			case KeyEvent.KEYCODE_BACK:
    			endActivity();
	    		break;
			default: result = super.onKeyDown(keyCode, event);
    			break;
    	}
    	
    	return result;
    }
    	
    //Handler kommuniziert zwischen UIThread - Thread welcher die UI gestartet hat - und den Threads, die im Hintergrund
		//ausgefuehrt werden. Handler zum Thread schicken (Looper). Nachrichten werden dann behandelt.
		//my Handler
		private Handler handler;
			
		/**
		 * Creates the handler that all background downloads and refreshView report to. It has to
		 * be called before any of them.
		 */
		private void establishMessageHandler() 
		{
			// A Handler built without a Looper binds to the thread that creates it, here the UI
			// thread in onCreate, so handleMessage may touch views.
			handler = new Handler() 
		    { @Override
		      public void handleMessage(Message msg) 
		      { 
		    	  // Only arg1 is read as the message type. Types 7, 5, 6 and 49 are handled, and
		    	  // any other value is ignored.
		    	  int MessageTyp = msg.arg1;
			  	  switch (MessageTyp){
		                // Renders everything from Tour. Each render sets the listeners again, and
		                // setOnClickListener replaces the earlier one. If Tour is null, nothing
		                // changes.
		                case 7: 
		                	
	                        //Alle anzuzeigenden Texte, Bilder, ... kommen hier
	                        //Tour Art Titel Beschrieb Gemeinden
	                        if (Tour != null){
		                        
	                        	TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
	                        	topBarTitel.setText(Tour.Art);
	                        	
	                        	ImageView imageView = (ImageView) findViewById(R.id.ImageView);
	                        	imageView.setImageBitmap(Tour.thumbNail);
	                        	String[] fotos = TextUtils.split(Tour.fotoPfade, "@");
	                        	if (fotos.length > 0) imageView.setOnClickListener (new View.OnClickListener() {
	                        	    public void onClick(View v) { 
	                        	    
	    	                        	Intent intent = new Intent(context, TourBeschriebFotos.class);
	    	                        	
	    	                        	Bundle intentParams = new Bundle();
	    	                        	intentParams.putString("fotoUrls", Tour.fotoPfade);
	    	                        	intentParams.putString("fotoLegenden", Tour.fotoLegenden);
	    	                        	intentParams.putString("audioPfad", "");
	    	                        	intentParams.putString("textToShow","");
	    	                        	intentParams.putString("BackButtonTitle", Tour.Art);
	    	                        	intentParams.putString("Id", Tour.TrackId);
	    	                        	intentParams.putString("LocalPfad","TourenFotos_");
	    	                        	intentParams.putString("Titel", Tour.Titel);

	    	                        	intent.putExtras(intentParams);
	    				        		startActivityForResult(intent,0); 
	                        	    } 
	                        	});   
	                        	
                                TextView titel = (TextView) findViewById(R.id.Titel);
                                titel.setText(Tour.Titel);
                                
                                TextView detail = (TextView) findViewById(R.id.Text);
                                // The summary text is built from the tour's length, climb,
                                // descent, time and high-point values, plus a localized unit
                                // string.
                                detail.setText(AlleTourenRecord.GetTourText(Tour, Tour.PrLang, Tour.PrHoch, Tour.PrAbstieg, Tour.PrZeit, Tour.PrHoPu, globalRef.getString(R.string.sz_mum), Boolean.valueOf(Tour.privateTrack)));
                                
                                RatingBar ratingPopularitat = (RatingBar)findViewById(R.id.RatingPopularitat);
                                // Ratings are shown only for public tours. For private tours they
                                // keep their layout visibility.
                                if (Tour.privateTrack == false){
	                                ratingPopularitat.setRating((float)Tour.PrPopularitat);
	                                ratingPopularitat.setVisibility(View.VISIBLE);
	                                
	                                //Schoenheit unterdrücken bei Trails, da es hier nicht um die Landschaft geht
	                                RatingBar ratingSchoen = (RatingBar)findViewById(R.id.RatingSchoen);
	                                // Beauty is shown only when it is positive and the ArtNr is
	                                // not "6" or "8".
	                                if (Tour.PrSchoen > 0 && Tour.ArtNr.equals("6") == false && Tour.ArtNr.equals("8") == false){
		                                ratingSchoen.setRating((float)Tour.PrSchoen);
		                                ratingSchoen.setVisibility(View.VISIBLE);
	                                }
                                }   
                                
                        		//InKarteEinzeichnen
                        		final CheckBox cb_InKarteEinzeichnen = (CheckBox) findViewById(R.id.cb_InKarteEinzeichnen);
                        		// Checking the box returns control to the caller with a map
                        		// request. Unchecking removes the track from the map and keeps
                        		// this activity open.
                        		cb_InKarteEinzeichnen.setOnClickListener(new View.OnClickListener() {
                            	    public void onClick(View v) {
                            			//Tour nochmals mit 'Jump' einzeichnen...
                                    	if (cb_InKarteEinzeichnen.isChecked()){
                                    		
                                    		//Start Karte
                                    		int startMst=15;
                                    		// Switches the map type only when the tour names a
                                    		// start map. It adds a zoom only when startMapMst is
                                    		// set, otherwise startMst stays 15 and is not used.
                                    		if (Tour.startMap.length() > 0){ 
		                        	    		if (Tour.startMapMst.length() > 0){
		                        	    			startMst = Constants.tryParseInt(Tour.startMapMst);
		                        	    			globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(Tour.startMap, startMst, true);
		                        	    		}
		                        	    		else 
		                        	    			globalRef.mapCanvas.mapView.setNewMapType(Tour.startMap, true);
                                    		}
                                    		
                                			Bundle bundle = new Bundle();
                                            bundle.putString("CallFunction", "gotoKarteAndStartTrack");
                                            bundle.putString("TrackId", TrackId);
                                            bundle.putBoolean("multimediaMeldungZeigen", Tour.multimediaTour);
				                        	//Bei X..-Touren (ArtNr mit 3 Zeichen) Startpunkt nicht auf den Kartenmittelpunkt setzen
                                            if (Tour.ArtNr.length() < 3) bundle.putBoolean("startpunktAufKartenmittelpunkt", globalRef.TourenStartJump);
                                            else bundle.putBoolean("startpunktAufKartenmittelpunkt", false);
                                            
                    				        // Finishes with RESULT_OK. The caller gets
                    				        // CallFunction "gotoKarteAndStartTrack" together with
                    				        // the TrackId and flags.
                    				        endActivity(bundle);
                                    	}
                                    	else{
                                    		//ziehe Strecke aus Karte...
                                			globalRef.mapCanvas.stopSingleTrack();
                        					// Resets the label to its "draw on map" text, the same
                        					// text customizeTableView uses when the tour is not
                        					// shown.
                        					TextView InKarteEinzeichnen = (TextView) findViewById(R.id.InKarteEinzeichnen);
                        					InKarteEinzeichnen.setText(R.string.sz_Weg_in_Karte_zeichnen_Start_);
                                    	}
                            	    }
                            	});
                                
                                //Tour im Handy speichern
                        		final CheckBox cb_ImHandyGespeichert = (CheckBox) findViewById(R.id.cb_ImHandyGespeichert);
	                            // The checkbox mirrors whether the tour is stored on the phone at
	                            // each render.
	                            cb_ImHandyGespeichert.setChecked(Tour.isTourOnHandy());
		                        // tourAutomatischSpeichern is cleared first, so an unchecked box
		                        // or a failed save leaves it false, and any later message 49
		                        // deletes the stored tour.
		                        cb_ImHandyGespeichert.setOnClickListener(new View.OnClickListener() {
		                    	    public void onClick(View v) {
		                    	    	//Tour speichern
		                    			tourAutomatischSpeichern = false;
		                    	    	if (cb_ImHandyGespeichert.isChecked()){
		                    	    		// The status is set to 1 before saving, so the saved
		                    	    		// record carries it.
		                    	    		Tour.PrStatus = 1;
		                    	    		// Only a successful save starts the tour-and-map
		                    	    		// calculation download. Its completion arrives as
		                    	    		// message 49 with tourAutomatischSpeichern true, so
		                    	    		// the tour is kept.
		                    	    		if (Tour.saveTourOnHandy(true) == true){
			                    	    		tourAutomatischSpeichern = true;
			                    	    		
			                    	    		int startMst=15;
	                        	    			if (Tour.startMap.length() > 0){ 
					                    	    	if (Tour.startMapMst.length() > 0){
					                    	    		startMst = Constants.tryParseInt(Tour.startMapMst);
					                    	    		globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(Tour.startMap, startMst, true);
					                    	    	}
					                    	      	else globalRef.mapCanvas.mapView.setNewMapType(Tour.startMap, true);
	                        	    			}        	    		
			                    	    		
				                        		//Karte nachladen, absichtlich mit willkürlichem eingetragenem Start/MST!
				                        		DownloadManager dm = new DownloadManager();
			                    	    		// The constant-first equals gives false rather than
			                    	    		// throwing when MType is null. With map type "DE"
			                    	    		// and an empty KuId, the request carries no map
			                    	    		// parameters. Otherwise it passes true, startMst
			                    	    		// (default 15) and 11.
			                    	    		if ("DE".equals(globalRef.mapCanvas.mapView.AktuelleKarte.MType) && globalRef.KuId.length() == 0)
				                        			dm.addDownloadObject(TrackId,"CalcTourAndMapFromServer","",false,0,0,null);
				                        		else
			                        				dm.addDownloadObject(TrackId,"CalcTourAndMapFromServer","",true,startMst,11,null);
				                        		dm.startDownloadManager(handler, context, null);
				                        		// From here on, renders skip showing the re-download
				                        		// button because a download is already running.
				                        		TourenKarteNochmalsDownloadenAnzeigen = false;
		                    	    		}
			                        		else{
				                        		// On a failed save the checkbox stays checked and no
				                        		// download starts.
				                        		Alerts.Ok(R.string.sz_Information_,"Problem beim Speichern der Tour", context);
			                        		}
		                    	    	}
		                    	    	else{
		                    	    		// Unchecking removes the tour from the phone and shows
		                    	    		// a confirmation. No download is started.
		                    	    		Tour.disableTourOnHandy();
		                                	Alerts.Ok(R.string.sz_Information_,R.string.sz_Tour_im_iPhone_geloescht_, context);
		                    	    	}
		                    	    	
		                    	    }
		                    	});
		                        
		                		//Beschrieb
		                        RelativeLayout textButton = (RelativeLayout) findViewById(R.id.TourBeschriebText);
		                        // Opens the description text with request code 3.
		                        textButton.setOnClickListener (new View.OnClickListener() {
		                    	    public void onClick(View v) { 
		                    	    	Intent intent = new Intent(context, TourBeschriebTxt.class);
		                    	    	Bundle intentParams = new Bundle();
		                    	    	String szBeschrieb = Tour.Beschrieb;
		                    	    	// For ArtNr "6", "7" and "8", a localized notice and a
		                    	    	// blank line go before the description.
		                    	    	if (Tour.ArtNr.equals("6") || Tour.ArtNr.equals("7") || Tour.ArtNr.equals("8")) szBeschrieb = globalRef.getString(R.string.sz_Die_Routenfuehrung_dieser_Tour_liegt_oft_ausserhal) + "\n\n" + Tour.Beschrieb;
		                    	    	
		                    	    	intentParams.putString("Beschrieb", szBeschrieb);
		                    	    	intentParams.putString("Titel", Tour.Titel);
		                    	    	intentParams.putString("BackButtonTitle", Tour.Art );
		        	                	intent.putExtras(intentParams);
		        	                	startActivityForResult(intent,3);
		                    	    } 
		                    	});
		                        
		                		//Ort / Vorschaukarte
		                        if (Tour.privateTrack == false && TrackId.contains("NETZWERK:") == false) {
			                        // The preview map button is made visible only for public tours
			                        // whose TrackId lacks "NETZWERK:".
			                        RelativeLayout kartenvorschauButton = (RelativeLayout) findViewById(R.id.TourKartenvorschau);
			                        kartenvorschauButton.setVisibility(View.VISIBLE);
			                        kartenvorschauButton.setOnClickListener (new View.OnClickListener() {
			                    	    public void onClick(View v) { 
			                    	    	Intent intent = new Intent(context, ViewForUrlImage.class);
			                    	    	Bundle intentParams = new Bundle();
	
			                    	    	// The query string is appended to globalRef.Href2. For
			                    	    	// example, with Sprache "x" and TrackId "T1" it
			                    	    	// appends
			                    	    	// "cmd=GetTourVorschaukarte&LangDialog=x&TrackId=T1".
			                    	    	String szQuery = globalRef.Href2;
			                    	    	szQuery += "cmd=GetTourVorschaukarte";
			                    	    	szQuery += "&LangDialog=" + globalRef.Sprache;
			                    	    	szQuery += "&TrackId=" + Tour.TrackId;
			                    	    	intentParams.putString("BackButtonTitle", Tour.Art);
			                    	    	intentParams.putString("Titel", Tour.Titel);
			                    	    	intentParams.putString("Url", szQuery);
			        	                	intent.putExtras(intentParams);
			        	                	startActivityForResult(intent,4);
			                    	    } 
			                    	});
		                        }
		                        
		                        //Fotos
		                        if (fotos.length > 0){
			                        // The button for the photo gallery opens the same screen and
			                        // extras as tapping the thumbnail.
			                        RelativeLayout fotosButton = (RelativeLayout) findViewById(R.id.TourBeschriebFotos);
			                        if (fotos.length > 1){
                                        TextView titelTxt = (TextView) findViewById(R.id.TourBeschriebFotosTxt);
                                        titelTxt.setText(String.format(globalRef.getString(R.string.sz_Fotos_Pd_), fotos.length));
			                        }
			                        fotosButton.setVisibility(View.VISIBLE);
			                        fotosButton.setOnClickListener (new View.OnClickListener() {
			                    	    public void onClick(View v) { 
			                    	    	Intent intent = new Intent(context, TourBeschriebFotos.class);
			                    	    	
			    	                        Bundle intentParams = new Bundle();
			    	                        intentParams.putString("fotoUrls", Tour.fotoPfade);
			    	                        intentParams.putString("fotoLegenden", Tour.fotoLegenden);
			    	                        intentParams.putString("audioPfad", "");
			    	                        intentParams.putString("textToShow","");
			    	                        intentParams.putString("BackButtonTitle", Tour.Art);
			    	                        intentParams.putString("Id", Tour.TrackId);
			    	                        intentParams.putString("LocalPfad","TourenFotos_");
			    	                        intentParams.putString("Titel", Tour.Titel);
			    	                        
			    	                        intent.putExtras(intentParams);
			    			        		startActivityForResult(intent,0); 
			                    	    } 
			                    	});   
		                        }
		    					
			                	//Profil
		                        if (Tour.profilVorhanden == true){
		                        	// For a tour that has a profile, its image URL is built by
		                        	// ViewForUrlImage, opened with request code 4.
		                        	RelativeLayout profilButton = (RelativeLayout) findViewById(R.id.TourBeschriebProfil);
		        					profilButton.setVisibility(View.VISIBLE);
		        					profilButton.setOnClickListener(new View.OnClickListener() {
		        		        	    public void onClick(View v) { 
		        			           		Intent intent = new Intent(context, ViewForUrlImage.class);

		        			           		Bundle intentParams = new Bundle();
		        			           		intentParams.putString("BackButtonTitle", Tour.Art);
		        			           		intentParams.putString("Titel", Tour.Titel);
		        			           		// For TrackId "42", this yields globalRef.Server
		        			           		// followed by "Profile/42Profile.png".
		        			           		intentParams.putString("Url", globalRef.Server + "Profile/" + Tour.TrackId + "Profile.png");
		        			           		intent.putExtras(intentParams);
		        			        		startActivityForResult(intent,4); 
		        			           }
		        					});
		                        }
		                        
		                        // Condition reports reuse the text screen (request code 3). The
		                        // button appears only when the report text is non-empty.
		                        if (Tour.Zustandsberichte.length() > 0){
			                        RelativeLayout zustandsberichteButton = (RelativeLayout) findViewById(R.id.TourBeschriebZustandsberichte);
			                        zustandsberichteButton.setVisibility(View.VISIBLE);
			                        zustandsberichteButton.setOnClickListener (new View.OnClickListener() {
			                    	    public void onClick(View v) { 
			                    	    	Intent intent = new Intent(context, TourBeschriebTxt.class);
			                    	    	Bundle intentParams = new Bundle();
	
			                    	    	intentParams.putString("Beschrieb", Tour.Zustandsberichte);
			                    	    	intentParams.putString("Titel", Tour.Titel);
			                    	    	intentParams.putString("BackButtonTitle", Tour.Art);
			        	                	intent.putExtras(intentParams);
			        	                	startActivityForResult(intent,3);
			                    	    } 
			                    	});
		                        }
		                        
				                //private Tour ändern
		                        if (cb_ImHandyGespeichert.isChecked() && Tour.TrackId.length() > 0 && Tour.privateTrack == true){
		                        	// Editing is offered only for private tours with a non-empty
		                        	// TrackId that are currently stored on the phone, using the
		                        	// checkbox state at render time.
		                        	RelativeLayout TourBeschriebAendernButton = (RelativeLayout) findViewById(R.id.TourBeschriebAendern);
		                        	TourBeschriebAendernButton.setVisibility(View.VISIBLE);
		                        	TourBeschriebAendernButton.setOnClickListener(new View.OnClickListener() {
		                    	    	public void onClick(View v) {
		                    	    		
		                       	        	Intent intent = new Intent(context, EigeneTourSpeichernHandy.class);
		                       	        	
		                                    Bundle intentParams = new Bundle();
		                                    intentParams.putInt("BackButtonTitle", R.string.sz_zurueck);
		                                    intentParams.putString("TrackId", Tour.TrackId);
		                                    intent.putExtras(intentParams);
		                                    startActivityForResult(intent,27);
		                    	    	}
		                       		});
		                        }
		                        
		    					//Tour Karte nochmals...
		                        if (cb_ImHandyGespeichert.isChecked() && TourenKarteNochmalsDownloadenAnzeigen == true){
	                        		// The button is only ever made visible here and never hidden
	                        		// again, so once shown it stays for the life of the activity.
	                        		RelativeLayout tourDownloadKarteButton = (RelativeLayout) findViewById(R.id.TourDownloadKarte);
		                        	tourDownloadKarteButton.setVisibility(View.VISIBLE);
		                        	tourDownloadKarteButton.setOnClickListener(new View.OnClickListener() {
		                    	    	public void onClick(View v) {

		                    	    		// Set true so that the message 49 from this download
		                    	    		// keeps the tour on the phone instead of deleting it.
		                    	    		tourAutomatischSpeichern = true;

		                    	    		//Start Karte
		                    	    		int startMst=15;
                        	    			if (Tour.startMap.length() > 0){ 			                    	    	
		                        				if (Tour.startMapMst.length() > 0){
		                        					startMst = Constants.tryParseInt(Tour.startMapMst);
		                        					globalRef.mapCanvas.mapView.setNewMapTypeWithZoom(Tour.startMap, startMst, true);
		                        				}
		                        				else globalRef.mapCanvas.mapView.setNewMapType(Tour.startMap, true);
                        	    			}        	    		
			                        	      
				                        	//Karte nachladen, absichtlich mit willkürllichem eingetragenem Start/MST!
				                        	DownloadManager dm = new DownloadManager();
			                	    		// Same choice of request parameters as in the save
			                	    		// handler: no map parameters for "DE" maps without a
			                	    		// KuId.
			                	    		if ("DE".equals(globalRef.mapCanvas.mapView.AktuelleKarte.MType) && globalRef.KuId.length() == 0)
				                    			dm.addDownloadObject(TrackId,"CalcTourAndMapFromServer","",false,0,0,null);
				                    		else
			            	    				dm.addDownloadObject(TrackId,"CalcTourAndMapFromServer","",true, startMst,11,null);
				                    		dm.startDownloadManager(handler, context, null);
		                    	    	}
		                       		});
		                        }
	                      
	                        }
	                        // Returning here ends the message handling just as break does in the
	                        // other cases.
	                        return;
		                	
		                // No connection: Alerts.callBackMessage receives the handler and type 6,
		                // and a type-6 message reaching this handler closes the activity. The
		                // alert explains why the data can't be loaded.
		                case 5: 
		                	Alerts.callBackMessage(handler, 6);
		                	Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
		                    break;

		                // Closes with the same slide animation as the back button.
		                case 6:
		                	endActivity();
		                    break;

		                // The downloaded record is read from the global map again, replacing any
		                // earlier Tour.
		                case 49: //TourenDownloadAbgeschlossen
		                	//Tour auslesen (TourDetailRecord2)
		                	Tour = globalRef.TourenDetails.get(TrackId);

		                	// Unless a save was requested (private load, save checkbox or
		                	// re-download button), the downloaded tour is not kept on the phone.
		                	if (tourAutomatischSpeichern == false)
		                		Tour.deleteTourOnHandy();
		                	
		                	//Anzeige aktualisieren
		                	refreshView();
	                        break;
			  	  }   
		        }
		    };
		}

		/**
		 * The bundle becomes the result extras. Setting the result before finish ensures the
		 * caller receives it.
		 */
		private void endActivity(Bundle bundle) {
			Intent intent = new Intent();
	    	intent.putExtras(bundle);
        	setResult(RESULT_OK,intent);
        	endActivity();
		}
		
		/**
		 * The only other way this activity closes is the KuId check in onCreate, which finishes
		 * without this animation.
		 */
		private void endActivity() {
			finish();
        	// Applied right after finish, so the closing uses the slide-left-in and
        	// slide-right-out animations.
        	this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right );
		}

		//evtl. anzuzeigende Daten über Handler callen
		private void refreshView() {
			// Rendering is posted as message 7 instead of being called directly, so it runs on the
			// handler's thread after the current callback, such as onCreate, has returned.
			Message message = new Message();
			message.arg1 = 7;
			// The handler must already exist here. refreshView is called only after
			// establishMessageHandler in onCreate or from inside the handler.
			handler.sendMessageDelayed(message,10);
		}

}
