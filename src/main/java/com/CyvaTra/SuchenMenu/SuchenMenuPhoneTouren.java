package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.SynchMyCyvaTra;

import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.Ordner;
import Records.TourDetailRecord2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.KonfigTouren.EigeneTourSpeichernHandy;
import com.CyvaTra.R;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;

import java.util.ArrayList;

public class SuchenMenuPhoneTouren extends ListActivity{
	//*Klassenvariablen
	private SuchenMenuPhoneTouren self;
	private Context context; 
	private GlobalRef globalRef;
	private Handler handler;
	Bundle intentGetParams; 
	String szProblemTouren="";
	String DisplayOrdner=""; //aktueller Ordner
	public ArrayList<AlleTourenRecord> PhoneTourenInOrdner=new ArrayList<AlleTourenRecord>(); //angezeigte Liste
	private BitteWarten bitteWarten;
	private SuchenMenuAdapter suchenMenuAdapter;
	

	
	//***********************************************************************************
    // Bereich LifeCycle Routinen 
	//***********************************************************************************
	@Override
	/**
	 * Erzeugen 
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		//Grundsätzliches
	    super.onCreate(savedInstanceState);
	    // The click listeners in the inner adapter need the activity itself for intents, dialogs
	    // and transitions, so it is kept here.
	    self=this; //umleiten weil auf Callback's mit anderer Class gearbeitet wird (onNavigation Call)
	    globalRef=CyvaTra.getInstance().globalRef; 
	    context=this;
	    

	    //intentDaten holen
	    intentGetParams = this.getIntent().getExtras();	 
	    
	    //Scren / Layout Vorgaben
        boolean OrientationGeandert=Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape); //Screen setzen
 
        //load the view and adapter        
		if (globalRef.KuId!=null){
		    
			// When the orientation was just changed the activity is recreated by the system, so
			// building the list now would be wasted; the new instance builds it.
			if (!OrientationGeandert)
			{	
			    this.setContentView(R.layout.table_view);
				customizeTableView(); //Buttons etc beschriften
				// The handler must exist before bestimmePhoneTouren, because that method may post
				// message 4 to it when the list is empty.
				establishMessageHandler(); //message Handler schreiben
				bestimmePhoneTouren();  //alle erzeugen Touren ermitteln
		        suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
				// The table is redrawn through a delayed handler message rather than right away.
				refreshTable();
			}
		}	else finish();    
		}




	/**Andoid Methode, wenn Anruf ist, Taste gedrückt etc
	 * @param keyCode
	 * @param event
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean WeiterDurchreichen; 
		WeiterDurchreichen=true;
			
		// The search key is swallowed so the system search does not open over this list.
		if (keyCode==KeyEvent.KEYCODE_SEARCH) 					//Such-Taste
			{
				WeiterDurchreichen=false;
			}
		  
		// Back goes through endActivity so the closing slide animation matches the one used when
		// this screen was opened.
		if  (keyCode==KeyEvent.KEYCODE_BACK){ 					//Back Button
			endActivity();
			WeiterDurchreichen=false;
			}
			
			
		//
		//	verarbeiten was nicht selber behandelt wurde
		if (WeiterDurchreichen){
			return super.onKeyDown(keyCode, event);	}
		return true;
		}	
	  
	
	@Override
	/**
	 * Wird nach der Rückkehr einer synchronen Activity aufgerufen
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // A result with data comes from a child screen that wants to jump elsewhere, e.g.
	  // "gotoKarte"; it is passed straight up the chain by finishing with the same intent.
	  super.onActivityResult(requestCode, resultCode, data);
	  //"Weiterleiter" durch callBackMessage() wenn durch Navigation kommend
	  if (data != null)	 				endActivity(data);     
	  else { 
		  // Without data the child only closed, so the list is rebuilt in case tours were saved,
		  // deleted or loaded meanwhile.
		  bestimmePhoneTouren();	//neue Touren bestimmen
		  suchenMenuAdapter.notifyDataSetChanged();
	  	}							
	}
	
	
	
	//***********************************************************************************
    // Bereich MessageHandler 
	//***********************************************************************************
		    private void establishMessageHandler(){
		    	//Message in Hauptschleife verarbeiten, um auf Mainthread zu bleiben und ProgressDialog verarbeiten
		    	handler = new Handler(){
		    			public void handleMessage(Message msg) {
				 		// Messages are told apart by arg1; arg2 carries the answer of a yes/no
				 		// dialog.
				 		switch (msg.arg1) {
				 		case 11: //Hauptkarte anzeigen
				 			Bundle bundle = new Bundle();
				 			bundle.putString("CallFunction", "gotoKarte"); 
							endActivity(bundle);
					        break;				 			   
						case 4: //keine Touren gefunden
							// With no login the screen also queues its own closing, so the user
							// lands back after confirming the alert.
							if (globalRef.KuId.length()==0) Alerts.callBackMessage(handler, 6); //wieder zurückgehen
							Alerts.Ok(
									R.string.sz_Leider_nichts_gefunden_, 
									R.string.sz_Auf_dem_Gerat_befinden_sich_aktuell_keine_gespeicherte_Touren, 
									context);
							break;				 			   
						case 6: //Komplett Beenden
				 			endActivity();
				 		    break;
						case 3: //Tabelle neu zeichnen
				 			suchenMenuAdapter.notifyDataSetChanged();
				 			break;
				 		case 7: //Menu Beenden
				 			bestimmePhoneTouren();	//neue Touren bestimmen
				 			suchenMenuAdapter.notifyDataSetChanged();
				 			break;				 			
				 		case 5: //Problem, da Internetverbindung nicht vorhanden
				 			// Message 6 is queued before the alert so the activity closes once the
				 			// dialog is dismissed.
				 			Alerts.callBackMessage(handler, 6);
				 			Alerts.Ok(
				 					R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, 
				 					R.string.sz_Daten_koennen_nicht_geladen_werden_, 
				 					context);
				 			break;				 			
				 		case 49: //Synchronisation beendet
				 			bestimmePhoneTouren();  //alle aktuellen Telefontouren ermitteln
							suchenMenuAdapter.notifyDataSetChanged();
				 	    	// The wait dialog created in startSynch is closed only here, after the
				 	    	// list has been rebuilt from the synchronised data.
				 	    	bitteWarten.stoppMeldung(); //ProgressDialog beenden				 	
				 			break;				 			
				 		case 25: //Rückmeldung der Sicherheitsabfrage zum Löschen
				 			// arg2 equal to 1 means the user confirmed the delete.
				 			if (msg.arg2==1) { //geändert
				 				globalRef.mapCanvas.aufzeichnungLoeschen();//löschen wird ausgeführt, ab Routine Stopp wieder
				 				bestimmePhoneTouren();	//neue Touren bestimmen
				 				suchenMenuAdapter.notifyDataSetChanged();
				 				}
				 			break;
				 		case 26: //Tour konnte nicht geladen werden
				 			Alerts.Ok(
				 					R.string.sz_Information_, 
				 					globalRef.getString(R.string.sz_Fehler_beim_laden_der_Tour_) +" "+ szProblemTouren,
				 					context);
				 			break;
				 		}
			    		return;
	    	}
		    	};

		}
		    

    	    
		    
		    
	/**
	 * configure the column title and the BackButton
	 */
	private void customizeTableView()
	{
        // An empty string means the top-level page; a non-empty value is a folder name and shows
        // that folder only.
        DisplayOrdner=intentGetParams.getString("DisplayOrdner");
        
	    //BarTitel
	    TextView tv = (TextView)this.findViewById(R.id.TopBarTitel);
	    if (DisplayOrdner.length()==0) tv.setText(R.string.sz_Touren_im_iPhone_);
	    else tv.setText(DisplayOrdner); //Name des Ordners als Titel 
	    tv.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        
	    //Leiste richtig in der Anordnung setzen
	    RelativeLayout.LayoutParams  lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton); //entspricht dem Layout *.xml
        tv.setLayoutParams(lp);                         

	    //BackButton
	    Button bt = (Button)this.findViewById(R.id.TopBarBackButton);
	    bt.setVisibility(View.VISIBLE);
	    // The caller must pass a string resource id under BackButtonTitle; it is used as the back
	    // button text.
	    bt.setText(intentGetParams.getInt("BackButtonTitle"));
	    bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				endActivity();
				}
			});
	    
	     //ForwardButton    TopBarForwardButton
	    if (DisplayOrdner.length()==0){ //nur in der Hauptanzeige
		    bt = (Button)this.findViewById(R.id.TopBarForwardButton);
		    bt.setVisibility(View.VISIBLE);
		    bt.setText(R.string.sz_Synch);
		    bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (globalRef.KuId.length()>0)
		  				  //wenn KuId, also angemeldet, dann synchronisieren, sonst Hinweis
	 			  	   startSynch() ;
					else
							Alerts.Ok(
									R.string.sz_Information_, 
									globalRef.getString(R.string.sz_Falls_Sie_Ihre_Touren_Synchronisieren_mochten),
									 context);								
					}
	        });
	    }
	}
	
	
	//***********************************************************************************
    // Bereich Refresh Routinen 
	//***********************************************************************************
	/**
	 * lässt die Tabelle verzögert über den Handler neu zeichnen
	 */
	private void refreshTable()
	{
		Message message = new Message();
		message.arg1=3;
		// The 200 ms delay lets pending list changes finish before the adapter is told to redraw.
		handler.sendMessageDelayed(message,200);
	}		
	//***********************************************************************************
    // Bereich SPEZIAL Routinen 
	//***********************************************************************************
	private void endActivity(Bundle bundle){
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);	
        // Without finishing here the result would be set but the screen would stay open.
        endActivity();  //ACHTUNG diese Zeile nicht vergessen        
	}

	private void endActivity(Intent intent){
	    setResult(Activity.RESULT_OK, intent);	
	    endActivity(); 
	}
	
	private void endActivity(){
	    finish();	
	    this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * starts our Synch Activity
	 */
	private void startSynch(){
		// The wait dialog is kept in a field because message 49 stops it when the sync reports
		// completion.
		bitteWarten=new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_synchronisiert,0);
		SynchMyCyvaTra smg=new SynchMyCyvaTra(handler, bitteWarten);
		smg.StartSynch(); //es geht gleich los
	}
	

	//***********************************************************************************
	// Ermittele alle * Texte, die dargestellt werden sollen
	//***********************************************************************************
	 void bestimmePhoneTouren(){
			//Lade die Liste für mein Adapter
		 	String lastHeader="";
		 	Resources myResources = CyvaTra.getInstance().getResources();

		 	 
			// Clearing first keeps the list free of duplicates, because this method runs again
			// after every sync, stop, delete and return from a child activity.
			PhoneTourenInOrdner.clear(); //löschen des alten, sonst hat man es mehrfach auf dem Display
			// Recording controls and folders appear only on the top-level page, which is reached
			// with an empty DisplayOrdner; inside a folder only the tours of that folder are
			// listed.
			if(DisplayOrdner.length()==0){ //den Start / Aufzeichnen Knopf nur auf Main Seite/Ordner anzeigen
          	  	// Status 0 shows Start, status 1 shows Stop; any other value shows neither, while
          	  	// Save and Delete below depend only on recorded segments or POIs.
          	  	if (globalRef.mapCanvas.AufzeichnungsStatus==0){
          	  		//Tour Start / Fortsetzen
          	  		AlleTourenRecord recordNewTour=new AlleTourenRecord();
          	  		recordNewTour.newTitel=true;
          	  		recordNewTour.Art=globalRef.getString(R.string.sz_Tour_aufzeichnen_);
          	  		recordNewTour.ArtNr="-1"; 
          	  		recordNewTour.TrackId="TOUR_START";
          	  		recordNewTour.thumbNail=BitmapFactory.decodeResource(myResources,R.drawable.menu2_starten); //start
          	  		// With no active log segments the button starts a fresh recording; otherwise
          	  		// it continues and appends a new way to the current one.
          	  		if (globalRef.mapCanvas.ActiveLogSegmente.length()==0){ 
          	  			recordNewTour.Titel=globalRef.getString(R.string.sz_Starten_);       	  			
                        recordNewTour.Text=globalRef.getString(R.string.sz_Startet_mit_aufzeichnen_);
          	  			}
          	  		else{
          	  			recordNewTour.Titel=globalRef.getString(R.string.sz_Weiterfuehren_);
          	  			recordNewTour.Text=globalRef.getString(R.string.sz_Neuer_Weg_anhaengen_);
          	  			}
          	  		PhoneTourenInOrdner.add(recordNewTour);  		
          	  		}
	        	  	
          	  	if (globalRef.mapCanvas.AufzeichnungsStatus==1){
          	  		//Tour Stoppen
          	  		AlleTourenRecord recordTourStopp=new AlleTourenRecord(); //diese wird nur angezeigt, wenn Tour an ist
          	  		recordTourStopp.newTitel=true;
          	  		recordTourStopp.Art=globalRef.getString(R.string.sz_Tour_aufzeichnen_);
          	  		recordTourStopp.ArtNr="-1"; 
          	  		recordTourStopp.TrackId="TOUR_STOPP";        
          	  		recordTourStopp.Titel=globalRef.getString(R.string.sz_Stoppen_);
          	  		recordTourStopp.thumbNail=BitmapFactory.decodeResource(myResources,R.drawable.menu2_stoppen);
          	  		recordTourStopp.Text=globalRef.getString(R.string.sz_Unterbricht_Aufzeichnung_);
          	  		PhoneTourenInOrdner.add(recordTourStopp);
          	  		}

          	  	// Save and Delete are offered whenever there is recorded data, whether or not
          	  	// recording is still running.
          	  	if (globalRef.mapCanvas.ActiveLogSegmente.length()>0 || globalRef.mapCanvas.AufzeichnungPoisVorhanden){
          	  		//Speichern + Loeschen
          	  		AlleTourenRecord recordTourSave=new AlleTourenRecord(); //Save
          	  		// The group header was already set by the Start or Stop row above, so these
          	  		// rows carry no header of their own.
          	  		recordTourSave.newTitel=false;
          	  		recordTourSave.Art=globalRef.getString(R.string.sz_Tour_aufzeichnen_);
          	  		recordTourSave.ArtNr="-1"; 
          	  		recordTourSave.TrackId="TOUR_SAVE";        
          	  		recordTourSave.Titel=globalRef.getString(R.string.sz_Speichern_);
          	  		recordTourSave.thumbNail=BitmapFactory.decodeResource(myResources,R.drawable.menu2_speichern);
          	  		recordTourSave.Text=globalRef.getString(R.string.sz_Aufzeichnung_speichern);
          	  		PhoneTourenInOrdner.add(recordTourSave);

          	  		AlleTourenRecord recordTourDelete=new AlleTourenRecord(); //DELETE
              	 	recordTourDelete.newTitel=false; //Header ist eins zuvor
             		recordTourDelete.Art=globalRef.getString(R.string.sz_Tour_aufzeichnen_);
              		recordTourDelete.ArtNr="-1"; 
              		recordTourDelete.TrackId="TOUR_DELETE";        
              		recordTourDelete.Titel=globalRef.getString(R.string.sz_Loeschen_);
              		recordTourDelete.thumbNail=BitmapFactory.decodeResource(myResources,R.drawable.menu2_loeschen);
              		recordTourDelete.Text=globalRef.getString(R.string.sz_Loescht_die_Aufzeichnung_);
              		PhoneTourenInOrdner.add(recordTourDelete);
              		}

			}
			
			
        	// The tour list is read from the device only while the global list is empty, so later
        	// calls reuse the cached list; an empty device is read again each time.
        	if (globalRef.AllePhoneTouren.size()==0){
        	 	globalRef.AllePhoneTouren=AlleTourenRecord.readPhoneTouren(false); //Liste aller auf dem Handy befindlichen Touren ermitteln
				}
				
			//Nun alle auf Handy befindlichen Touren ermitteln und anzeigen
			ArrayList<Ordner> ordnerListe=new ArrayList<Ordner>(); //Ermittlung der gesamten Ordner
			
			if (DisplayOrdner.length()==0){ //Nur in der Hauptseite (ohne Ordner) Ordner auflisten
				//Liste aller Ordner ermitteln
				ordnerListe=Ordner.GetOrdnerFromAlleTouren(globalRef.AllePhoneTouren);
				// Only the first real folder carries the "Tourensammlungen" header; the following
				// ones set newTitel false so no header is drawn for them.
				int ordnerCounter=0;
				for (Ordner ordner:ordnerListe)
				{	if (ordner.Name.length()>0) //nur wenn realer Ordner und nicht der "leere"
					{
	    	     	 	AlleTourenRecord recordOrdner=new AlleTourenRecord();
	    	     	 	if (ordnerCounter==0) 
	    	     	 	{ recordOrdner.newTitel=true;
	    	     	 	  recordOrdner.Art=globalRef.getString(R.string.sz_Tourensammlungen);}
	    	     	 	else
	    	     	 	{ recordOrdner.newTitel=false;
	    	     	 	  recordOrdner.Art="ORDNER";} //=1 oder mehr
	    	     	 	recordOrdner.ArtNr="-1"; 
	    	     	 	// Every folder row shares this TrackId; the click handler tells folders
	    	     	 	// apart by their Titel, which holds the folder name.
	    	     	 	recordOrdner.TrackId="ORDNER"; //spezielle, für alle ORDNER Einträge der gleiche
	    	     	 	recordOrdner.Titel=ordner.Name; 
	    	     	 	if (ordner.Name.equals(globalRef.EditorialToursOrdnername))
	    	     	 	   recordOrdner.thumbNail=BitmapFactory.decodeResource(myResources,R.drawable.menu2_editorial_sammlung);
	    	     	 	else
	    	     	 	   recordOrdner.thumbNail=BitmapFactory.decodeResource(myResources,R.drawable.menu2_sammlung);
	            	 	String meldung;
	    	     		// Exactly one tour uses the singular text; every other count, including
	    	     		// zero, goes through the format string, e.g. 3 gives the text with 3 in
	    	     		// place of %d.
	    	     		if (ordner.AnzahlObjekte==1)
	    	     		{
	    	     			meldung=globalRef.getString(R.string.sz_1_gespeicherte_Tour_); 
	    	     		}
	    	     		else
	    	     			meldung=String.format(globalRef.getString(R.string.sz_Pd_gespeicherte_Touren_),ordner.AnzahlObjekte);
	    	     		recordOrdner.Text=meldung;
	            	 	PhoneTourenInOrdner.add(recordOrdner);
	    	     		ordnerCounter++;
						}
				}
		     	//Nun alle Touren aus der Hauptseite
				for (AlleTourenRecord record : globalRef.AllePhoneTouren) {
					// A header is shown whenever Art differs from the previous listed tour, so
					// tours must already be grouped by Art in AllePhoneTouren or the same header
					// repeats.
					if (record.Ordner.length()==0){ //nur Touren des Main Verzeichnis
						// newTitel is written on the shared global records, so every display pass
						// must reset it before deciding whether a header is needed.
						record.newTitel=false;
						if (!record.Art.equals(lastHeader))
		     	 					{	 record.newTitel=true;
		     	 					   lastHeader=record.Art;
		     	 					}
						PhoneTourenInOrdner.add(record);
					}
				}
							
				}
			else
			{ //andere Verzeichnisse behandeln
				for (AlleTourenRecord record : globalRef.AllePhoneTouren) {
					if (record.Ordner.equals(DisplayOrdner)){ //wählbarer Ordner als Parameter
						record.newTitel=false;
						if (!record.Art.equals(lastHeader))
							{	 record.newTitel=true;
             	 			lastHeader=record.Art;
             	 			}
						PhoneTourenInOrdner.add(record);
						}
					}
			}
				// An empty list, which only happens inside a folder or when no controls apply,
				// posts message 4 after a short delay so the "nothing found" alert appears once
				// the screen is up.
				if (PhoneTourenInOrdner.isEmpty()) Constants.sendMessage(handler, 4,0,20); //die Liste ist leer
	}
	

	
	//***********************************************************************************
	// ADAPTER TableView Data
	//***********************************************************************************
	/**
	 * simple adapter for the tableView, there is a complete inner class for the table view
	 *
	 */
    public class SuchenMenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public SuchenMenuAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            final int tourenArrayIndex=position; //Umleiten vom Parameter

            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_image_title_subtitle , null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder(); 
                holder.gruppenText    	= (TextView)convertView.findViewById(R.id.GruppenText);  //neuer Gruppentext
     	    	holder.imageView   		= (ImageView)convertView.findViewById(R.id.ImageView); //neue Auswahl
                holder.textTitel   		= (TextView)convertView.findViewById(R.id.TextTitel);  
                holder.textDetail  		= (TextView)convertView.findViewById(R.id.TextDetail);                
                
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder)convertView.getTag();
	             }

            //als ein Objekt mit Klicken behandeln, egal ob "subtitle" oder nicht
            convertView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		
            		// The entry is looked up at click time, so a list rebuilt since binding can
            		// give a different record for the same index.
            		String TrackId=PhoneTourenInOrdner.get(tourenArrayIndex).TrackId;
            		
            		if (TrackId.equals("TOUR_START")){
            			// Recording starts right away; message 11 is queued so the map is shown
            			// only after the alert is closed.
            			globalRef.mapCanvas.aufzeichnungStarten();//Start wird ausgeführt, ab Routine Stopp wieder
            	        //Callback, damit die Aktion nicht direkt sofort erfolgt, sondern erst nach dem Schliessen des DropDowns
            			Alerts.callBackMessage(handler, 11);
            	        Alerts.Ok( //zu zeigen nach Aufzeichnungsstart
            	        		R.string.sz_Aufzeichnung_gestartet_, 
            	        		globalRef.getString(R.string.sz_ACHTUNG_Die_Aufzeichnung_ist_auch_im_Hintergrund_a), 
            	        		self);
            				}
            		else if (TrackId.equals("TOUR_STOPP")){
        			       	globalRef.mapCanvas.aufzeichnungStoppen();//Stoppen wird ausgeführt, ab Routine Stopp wieder
        			        // Message 7 rebuilds the list so the Stop row is replaced by Start
        			        // once the dialog is closed.
        			        Alerts.callBackMessage(handler, 7); //Dropdown neu aufbauen, damit Button wegfällt
        			        Alerts.Ok(
        			        		R.string.sz_Aufzeichnung_gestoppt_, 
        			        		R.string.sz_Die_Aufzeichnung_wurde_gestoppt__unterbrochen_, self);                  		
            				}
            		else if (TrackId.equals("TOUR_SAVE")){                  		
        					Intent intent = new Intent(self,EigeneTourSpeichernHandy.class);
				    	
        					Bundle intentParams = new Bundle(); //hier werden die Daten zum Start mitgegeben
        					intentParams.putInt("BackButtonTitle",R.string.sz_Touren_im_iPhone_); //for BackButton	
        					intentParams.putString("TrackId", "");
        					intent.putExtras(intentParams);
        					startActivityForResult(intent,27);								    
          			self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            				}
            		else if (TrackId.equals("TOUR_DELETE")){                   		                  		
       			        // Message 25 carries the yes/no answer; the list is rebuilt only when the
       			        // user confirms.
       			        Alerts.callBackMessage(handler, 25); //Rückmeldung /löschen oder nicht
       			        Alerts.JaNein( 
       			        		R.string.sz_Sicherheits_Abfrage_, 
       			        		globalRef.getString(R.string.sz_Moechten_Sie_die_Aufzeichnung_wirklich_loeschen_), 
       			        		R.string.sz_Ja_, 
       			        		R.string.sz_Nein_, self);
            				}
            		else if (TrackId.equals("ORDNER"))
            		{
    			        Intent intent = new Intent(self,SuchenMenuPhoneTouren.class);
    			        Bundle intentParams = new Bundle(); //hier werden die Daten zum Start mitgegeben
    			        intentParams.putInt("BackButtonTitle",R.string.sz_Touren_im_iPhone_); //for BackButton	
    			        // The child instance receives the folder name and shows only that folder's
    			        // tours.
    			        intentParams.putString("DisplayOrdner", PhoneTourenInOrdner.get(tourenArrayIndex).Titel);
    			        intent.putExtras(intentParams);
    			        startActivityForResult(intent, 26);	    
    			        self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            		}            		
       				else //hier die übrigen Touren starten
       				{   
                        //Details vom Handy laden und global ablegen
          				TourDetailRecord2 tourDetailRecord=TourDetailRecord2.loadTourFromHandy(TrackId);
        				// A null result means the detail file can no longer be loaded from the
        				// device.
        				if (tourDetailRecord!=null){ //alles iO
                            // The detail record is stored globally under its TrackId so the detail
                            // screen can find it.
                            globalRef.TourenDetails.put(TrackId,tourDetailRecord);
        					Intent intent = new Intent(self,TourBeschrieb.class);
				    	
        					Bundle intentParams = new Bundle(); //hier werden die Daten zum Start mitgegeben
        					intentParams.putInt("BackButtonTitle",R.string.sz_Touren_); //for BackButton	
        					intentParams.putString("TrackId", TrackId);
        					intentParams.putString("ArtNr", PhoneTourenInOrdner.get(tourenArrayIndex).ArtNr);
        					intentParams.putBoolean("privateWwwTour", false); //da ja selber gespeichert sonst müsste ich in der globalen Struktur nachladen
        					intentParams.putInt("DatabaseForIndex", 0);
        					intentParams.putInt("AlleTourenArrayIndex", tourenArrayIndex);
        					intent.putExtras(intentParams);
        					startActivityForResult(intent,3);								    
          				self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        				}
        				else 
        				{  //Detailsdatei nicht mehr vorhanden
        					//Nun diese Tour komplett löschen, damit es beim nächsten Start nicht wieder auftritt, und den Fehler melden
        					TourDetailRecord2.deleteTourOnHandy(TrackId);
        					Message message = new Message();
        					message.arg1=26;
        					// The alert is posted with a delay instead of being shown inside the
        					// click handler.
        					handler.sendMessageDelayed(message,500);
        					// Ids accumulate separated by semicolons for the whole lifetime of
        					// this screen.
        					szProblemTouren+=TrackId+";";
        				}
    			        	            		}
            	}
        	});

            // The group label is shown only on rows marked as the first of their Art.
            if (PhoneTourenInOrdner.get(position).newTitel) { //anderes Array in Custom Adapter
                holder.gruppenText.setVisibility(View.VISIBLE);
                holder.gruppenText.setText(PhoneTourenInOrdner.get(position).Art);
            } else {
                holder.gruppenText.setVisibility(View.GONE);
                // The text is cleared as well, so a recycled view does not keep an old label.
                holder.gruppenText.setText(""); 
         	}
            
            holder.imageView.setImageBitmap(PhoneTourenInOrdner.get(position).thumbNail); 

            holder.textTitel.setText(PhoneTourenInOrdner.get(position).Titel);
            holder.textDetail.setText(PhoneTourenInOrdner.get(position).Text);

            return convertView;
        }

        class ViewHolder {
            TextView gruppenText; 
            ImageView imageView;
            TextView textTitel;
            TextView textDetail;
        }
        
        //***********************************************************************************
        public long getItemId(int position) {
            // All rows return id 0; the adapter does not rely on stable ids.
            return 0;
        }

        
        public int getCount() {
            return PhoneTourenInOrdner.size();
        }

        public Object getItem(int position) {
            return PhoneTourenInOrdner.get(position);
        }


    }  
    
}
