/*
 * Builds the app's main menu as a list screen. onCreate requires a logged-in user (globalRef.KuId
 * not null), then fills ListContent with one ContentHolder per row, keyed by consecutive
 * positions. SuchenMenuAdapter draws each row and attaches a click action chosen by the row's
 * keyText. Most actions start a sub-screen for a result, and the stop-goto row instead returns a
 * CallFunction bundle at once. When a sub-screen hands back data, onActivityResult forwards it to
 * this activity's caller and closes; otherwise it rebuilds the list. calculateWerbeLogo must run
 * before fillListContent, because it sets partnerAnzeigen, which decides whether the partner row
 * exists.
 */
package com.CyvaTra.SuchenMenu;

import Helpers.Constants;

import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.TourDetailRecord2;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.KonfigKarten.KonfigKarten;
import com.CyvaTra.KonfigKarten.KonfigOverlay;
import com.CyvaTra.KonfigMenu.KonfigMenu;
import com.CyvaTra.R;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;

import java.io.File;
import java.util.TreeMap;

public class SuchenMenu extends ListActivity {
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Keys must run from 0 to size-1 without gaps, because the adapter and onActivityResult look
	 * rows up by list position; fillListContent keeps this by incrementing its counter once per
	 * put.
	 */
	private TreeMap<Integer,ContentHolder> ListContent; 
	GlobalRef globalRef;
	Bundle intentGetParams;
	/**
	 * Lets the anonymous click listeners inside the adapter start activities and set transitions
	 * on this activity.
	 */
	private SuchenMenu self;
	/**
	 * Set by fillListContent when the map shows a single track, and read at click time by the "5"
	 * row to open that tour's description.
	 */
	private String MyGpsTrackId = "";
	private String MyGpsTrackArt = "";
	//Define if the Partner will be shown
    boolean partnerAnzeigen = false;
    /**
     * Stays null until calculateWerbeLogo decodes the partner logo file; it becomes the image of
     * the partner row.
     */
    Bitmap werbeLogo = null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;		
		globalRef = (CyvaTra.getInstance()).globalRef;
		
        // Daten vom aufrufenden Intent holen
		intentGetParams = getIntent().getExtras();	
        
        //Orientation bestimmen, ggf. in Landscape wechseln
 		boolean orientationGeandert = Constants.ifThenSetLandscape(this,globalRef.OrientationLandscape);
 		
 		//Falls nicht angemeldet, return 
 		if (globalRef.KuId != null) {
			// When the orientation helper reports a change, this call builds no layout, list or
			// adapter at all.
			if (!orientationGeandert) {
				Constants.internetConnectionBoxingGo(globalRef.KartenVomServerLaden, globalRef.Href2, 0.1f);
	
				//Liste anlegen
				ListContent = new TreeMap<Integer,ContentHolder>();
				// The layout must be set before customizeTableView, because that method looks up
				// the top-bar views with findViewById.
				setContentView(R.layout.table_view);
				customizeTableView();  
				
				//Check if Werbung Partner Logo vorhanden und anzeigen
				calculateWerbeLogo();
		    	 
				//ListContent mit Inhalt fuellen
				fillListContent();
	    		// The adapter is created only after the first fill, since getCount and getView
	    		// read ListContent directly.
	    		suchenMenuAdapter = new SuchenMenuAdapter(this);
	    		setListAdapter(suchenMenuAdapter);
	    		
				//AlleSuchenKoordinaten neu setzen, falls verschoben wurde		
				checkAlleSuchenKoordinaten();
			}					
		} else {
			// A user who is not logged in gets no menu; the activity closes without setting a
			// result.
			finish();
		}
 	}

/*-----------------------------------------------*/
/* Behandelt Druck auf der Zurueck-Taste         */
/*-----------------------------------------------*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed, so it does nothing. Back closes the screen with the slide
		// animation and sets no result. Every other key goes to the default handling.
		boolean nextEventWirken = true;
		switch (keyCode) {		
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			nextEventWirken = super.onKeyDown(keyCode, event);
		}
		return nextEventWirken;
    }   

	
/**----------------------------------------------------------
 * 	Behandelt Resultat vom ZwischenMenu
 */ 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not examined; only the presence of data decides between
		// forwarding and refreshing.
		super.onActivityResult(requestCode, resultCode, data);
		
		// A sub-screen that returns data, for example a chosen tour, makes this menu pass that
		// same Intent up as RESULT_OK and close.
		if (data != null) {	
			//Resultat an die aufrufende Activity weiterreichen			
			endActivity(data);
		} else {
			// Rebuilding picks up changed GlobalRef state, such as a goto that was stopped or a
			// single track that changed, so the MyGPS rows can differ afterwards.
			this.fillListContent();
			
			//ViewHolderGeneriert initialisiere
			int arraySize = ListContent.size();
			// Clearing every flag forces getView to inflate a fresh view for each row instead of
			// reusing a recycled one.
			for (int i = 0; i < arraySize; i++) {
				(ListContent.get(i)).viewHolderGeneriert = false;
			}
			// Makes the ListView ask the adapter again for count and views.
			suchenMenuAdapter.notifyDataSetChanged();
		}
	}
	
	
/** *********************************************
	 *                 TOP-BAR                     *
	 ***********************************************/
	private void customizeTableView() {	
		TextView viewHeaderTitle = (TextView) findViewById(R.id.TopBarTitel);
		viewHeaderTitle.setText(R.string.sz_Hauptmenu);
		
		Button viewHeaderBack = (Button) findViewById(R.id.TopBarBackButton);
		viewHeaderBack.setVisibility(View.VISIBLE);
		// BackButtonTitle must be a string resource id in the launching Intent's extras; a missing
		// key yields 0, which is not a valid resource id.
		viewHeaderBack.setText(intentGetParams.getInt("BackButtonTitle"));
		
		viewHeaderBack.setOnClickListener(new View.OnClickListener() {   
		    public void onClick(View v) {
		    	// The top-bar back button behaves like the hardware back key: close with no
		    	// result.
		    	endActivity();		    	
		    }    
		  });	
	}

	/** *********************************************
	 *                 END ACTIVITY                *
	 ***********************************************/
	private void endActivity(Intent data) {
		// Resultat an die aufrufende Activity zurueckgeben
		setResult(RESULT_OK,data);	
		// The result is set before finish so the caller receives it.
		endActivity();
	}
	/**
	 * Wraps the given values in a new Intent and returns them as RESULT_OK; the stop-goto row uses
	 * this to send CallFunction=gotoKarte.
	 */
	private void endActivity(Bundle ReturnValues) {
		// Resultat an die aufrufende Activity zurueckgeben
		Intent data = new Intent();
		data.putExtras(ReturnValues);
		setResult(RESULT_OK,data);
		endActivity();
	}
	/**
	 * Every close path ends here, so all of them use the same slide-in-right / slide-out-left
	 * transition.
	 */
	private void endActivity() {
		finish();  
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
		
	/** *********************************************
	 *            Adapter mit Klick-Action         *
	 ***********************************************/	
	public class SuchenMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context) {
			// One inflater is kept for all rows instead of creating one per getView call.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return ListContent.size();
		}

		public Object getItem(int position) {
			return ListContent.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0, so the list has no stable item ids to rely on.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view is reused only after this row's own flag says a holder was built for
			// it. For example, the first time position 3 is drawn its flag is false, so a new view
			// is inflated even if convertView is given. All rows share one layout, so any later
			// reused view carries a compatible ViewHolder tag.
			if ((convertView != null) && (ListContent.get(position).viewHolderGeneriert)) {
				// A View is passed and it can be reused, get the ViewHolder and update the data in the View
				holder = (ViewHolder) convertView.getTag();
			} else {
				//No view to recycle, or can't be recycled, so we create
				//a new view and inflate it from a layout file
				convertView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);

				// Creates a ViewHolder and store inside references to important views
				holder = new ViewHolder();
				// The holder keeps the lookups, so reused views skip findViewById.
				holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);
				
				// Marks the row so later getView calls for this position may reuse a passed-in
				// view.
				ListContent.get(position).viewHolderGeneriert = true;
				
				// ... and store the holder in the tag of the view, as well as data for this row
				convertView.setTag(holder);
			}	
			
			
			//Touren zeigen
			if (ListContent.get(position).keyText.equals("0")) {
				// Listeners are set on every call, so a recycled view always gets the action for
				// its current row. Request codes per key: 0→2, 1→5, 2→8, 8→36, 3→25, 5→3, 6→26,
				// 7→28, 9→16, 11→37, 10→11.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, SuchenMenuTouren.class);
						// Create some Extras for the intent with the String parameters
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        // The tour list is opened for editorial tours, not in the user-track mode.
				        intentParams.putBoolean("userTrackMode", false);
				        intent.putExtras(intentParams);    
				      	self.startActivityForResult(intent,2);
				      	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}
			
			//Pois zeigen
			if (ListContent.get(position).keyText.equals("1")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, SuchenMenuPoisOberkats.class);
						// Create some Extras for the intent with the String parameters
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        intent.putExtras(intentParams);    
				      	self.startActivityForResult(intent,5);
				      	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}
			
			//Suchen
			if (ListContent.get(position).keyText.equals("2")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, SuchenMenuStichwortsuche.class);
						// Create some Extras for the intent with the String parameters
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        intent.putExtras(intentParams);    
				      	self.startActivityForResult(intent,8);
				      	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}
			
			//zum QR Code Scanner				
			if (ListContent.get(position).keyText.equals("8")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, SuchenMenuQrcode.class);
						// Create some Extras for the intent with the String parameters
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        intent.putExtras(intentParams);    
				      	self.startActivityForResult(intent,36);
				      	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}
			
			
			//ZeigePartner
			if (ListContent.get(position).keyText.equals("3")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, SuchenMenuPartner.class);
						// Create some Extras for the intent with the String parameters
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        intent.putExtras(intentParams);    
				      	self.startActivityForResult(intent,25);
				      	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}
			
			//stopGotoKarte
			if (ListContent.get(position).keyText.equals("4")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// This row is only added while mapCanvas exists and goto is switched on,
						// so mapCanvas is set here unless it changed after the list was filled.
						globalRef.mapCanvas.stopGoto(true);
						Bundle ReturnValues = new Bundle();
		        		ReturnValues.putString("CallFunction","gotoKarte");
		        		// Returns straight to the caller without opening a sub-screen.
		        		endActivity(ReturnValues);
					};      
				});
			}				
			
			//zeigeMyTour
			if (ListContent.get(position).keyText.equals("5")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				        Intent intent = new Intent(self, TourBeschrieb.class);
				        // Create extras for the intent with the String data
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        // The id and ArtNr are read from the fields when the row is clicked, so
				        // they reflect the latest fillListContent run.
				        intentParams.putString("TrackId", MyGpsTrackId);
				        intentParams.putString("ArtNr", MyGpsTrackArt);
				        intentParams.putBoolean("privateWwwTour", false);
				        // The tour is opened with database index 0 and array index 0 rather than a
				        // position in a tour list.
				        intentParams.putInt("DatabaseForIndex", 0);
				        intentParams.putInt("AlleTourenArrayIndex", 0);
				        intent.putExtras(intentParams);
				        
						self.startActivityForResult(intent,3);
						self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}	
			
			//zeigeMyPhoneTouren
			if (ListContent.get(position).keyText.equals("6")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, SuchenMenuPhoneTouren.class);
						// Create some Extras for the intent with the String parameters
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        // An empty folder name is passed, so the collection opens at its starting
				        // folder.
				        intentParams.putString("DisplayOrdner", "");
				        intent.putExtras(intentParams);    
				      	self.startActivityForResult(intent,26);
				      	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}	
			
			//zeigeMyPhonePois
			if (ListContent.get(position).keyText.equals("7")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, SuchenMenuPhonePois.class);
						// Create some Extras for the intent with the String parameters
				        Bundle intentParams = new Bundle();
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        intentParams.putString("DisplayOrdner", "");
				        intent.putExtras(intentParams);    
				      	self.startActivityForResult(intent,28);
				      	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}	
			
			//Karten
			if (ListContent.get(position).keyText.equals("9")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//Gehe zu KartenMenu
						Intent intentKartenMenu = new Intent(self, KonfigKarten.class);
						
			      		//Als Parameter werden  gegeben: Infos die in der Top-Bar angezeigt werden		        
			        	Bundle intentParams = new Bundle();	  
			        	intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        intentKartenMenu.putExtras(intentParams);
			    		
			        	self.startActivityForResult(intentKartenMenu,16);
			        	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}	
			
			//Kartenebenen
			if (ListContent.get(position).keyText.equals("11")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//Gehe zu KonfigOverlay
						Intent intentKonfigOverlay = new Intent(self, KonfigOverlay.class);
						
			      		//Als Parameter werden  gegeben: Infos die in der Top-Bar angezeigt werden		        
			        	Bundle intentParams = new Bundle();	  
			        	intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
			        	intentKonfigOverlay.putExtras(intentParams);
			    		
			        	self.startActivityForResult(intentKonfigOverlay,37);
			        	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}	
			
			//Konfiguration
			if (ListContent.get(position).keyText.equals("10")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//Gehe zu IntentKonfiguration
						Intent intentKonfigMenu = new Intent(self, KonfigMenu.class);
			        	Bundle intentParams  = new Bundle();	  
				        intentParams.putInt("BackButtonTitle", R.string.sz_Zuruck);
				        intentKonfigMenu.putExtras(intentParams);  
			    		
			        	self.startActivityForResult(intentKonfigMenu,11);
			        	self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					};      
				});
			}	
			
			//Gruppentext setzen
			if (ListContent.get(position).gruppeAnzeigen) {
				// Only rows flagged gruppeAnzeigen show a section header above them. A hidden
				// header also gets its text cleared, so a reused view does not keep an old title.
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText);
			} else {
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			
			//Fuelle Objekte mit Inhalt
			if (ListContent.get(position).keyText.equals("3")) {
				// Saturation 0 turns the partner logo into grayscale.
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);
				 
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				holder.imageView.setColorFilter(filter);
				holder.imageView.setImageBitmap(ListContent.get(position).bild);
			} else {
				holder.imageView.setImageBitmap(ListContent.get(position).bild);
			}
			// Title and detail are set on every call, so reused views always show the current
			// row's texts.
			holder.textTitel.setText(ListContent.get(position).textTitel);
			holder.textDetail.setText(ListContent.get(position).textDetail);	
			
			
			return convertView;
		}

		/**
		 * Caches the four child views of one row layout; it is stored as the row view's tag and
		 * read back when the view is reused.
		 */
		class ViewHolder {
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
		}
	}

	/** *********************************************
	 *                 SuchenMenuContent           *
	 ***********************************************/
	//Komponenten einer Zeile in ArrayContent
	class ContentHolder	{
		public String gruppenText;
		public String keyText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;
		public boolean gruppeAnzeigen;
		/**
		 * Starts false, so the first getView for a new row always inflates its own view.
		 */
		public boolean viewHolderGeneriert = false;
		
		//Konstruktor
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail) {		
			// In each int parameter, -1 means "absent": text becomes an empty string and the image
			// becomes the transparent placeholder trans90x60. Any other value is treated as a
			// resource id, resolved through the activity's getString or decodeResource.
			Resources myResources = (CyvaTra.getInstance()).getResources();
			
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			if ( GruppenText == -1) {
				gruppenText = "";
			}else{
				gruppenText = getString(GruppenText);
			}
			if ( Bild == -1) {
				bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			}else{
				bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			if ( TextTitel == -1) {
				textTitel = "";
			}else{
				textTitel = getString(TextTitel);
			}
			if ( TextDetail == -1) {
				textDetail = "";
			}else{
				textDetail = getString(TextDetail);
			}	
		}	
		
		/**
		 * Takes values that are already resolved and stores them unchanged; the partner row and
		 * the MyGPS rows use this form because their content comes from GlobalRef or tour records.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail) {		
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText = GruppenText;
			bild = Bild;
			textTitel = TextTitel;
			textDetail = TextDetail;
		}	
	}	
	
	/** *********************************************
	 *                 Fill ListContent            *
	 ***********************************************/		
	//Inhalt fuer die Liste mit Hauptmenuoptionen fuellen
	private void fillListContent(){
		Resources myResources = (CyvaTra.getInstance()).getResources();
		
		// Clearing first lets onActivityResult call this again without leftover rows, and i
		// restarts at 0 to keep keys gap-free.
		ListContent.clear();
		// Rows are put in display order. With no partner and no mapCanvas this yields 7 rows: keys
		// 0, 1, 2, 8, 9, 11 and 10 at positions 0 to 6.
		int i = 0;
		//KeyText bestimmt die Klick-Aktion der jeweiligen Zeile
		//Tour suchen
		ListContent.put(i, new ContentHolder("0", true, R.string.sz_Redaktionell_erstellte_Inhalte, R.drawable.menu2_touren, R.string.sz_Touren_, R.string.sz_Im_Umfeld_des_aktuellen_Mittelpunktes_der_Karte));
		i++; 
			
		//Pois suchen
		ListContent.put(i, new ContentHolder("1", false, -1, R.drawable.menu2_pois, R.string.sz_Interessante_Punkte_, R.string.sz_POIs_Im_Umfeld_des_aktuellen_Mittelpunktes_der_Karte));
		i++;
		
		//Stichwortsuche
		ListContent.put(i, new ContentHolder("2", false, -1, R.drawable.menu2_suche, R.string.sz_Stichwortsuche_, R.string.sz_Orte_Adressen_Berge__));
		i++;
		
		//QR Code scannen
		ListContent.put(i, new ContentHolder("8", false, -1, R.drawable.menu2_qrcode, R.string.sz_QR_Code_scannen, R.string.sz_Tour_mit_Topo_Karte));
		i++;	
		
		//Partner
		if (partnerAnzeigen) {
			// The partner row shows the decoded logo, PartnerSelected as its title and WerbeSpruch
			// as its detail.
			ListContent.put(i, new ContentHolder("3", false, "", werbeLogo, globalRef.PartnerSelected ,globalRef.WerbeSpruch));
			i++;
		}
		
		// Only the first row of the MyGPS block shows the header. With goto off and no single
		// track, row "6" is first and shows it. With goto on, row "4" shows it and the later rows
		// do not.
		boolean gruppeAnzeigen = true;
		if (globalRef.mapCanvas != null) {	
			//StopGoto
			if (globalRef.mapCanvas.gotoEingeschaltet) {
				ListContent.put(i, new ContentHolder("4", gruppeAnzeigen, R.string.sz_MyGPS_Tracks_, R.drawable.menu2_go_to_stopp, R.string.sz_Stoppt_Goto_, R.string.sz_Beendet_Luftlinien_Navigation_));
				i++;
				gruppeAnzeigen = false;
			}
			
			//MyGPS Tour zeigen
			if (globalRef.mapCanvas.SingleTrackId.length() > 0) {
				MyGpsTrackId = globalRef.mapCanvas.SingleTrackId;
				// The track id must exist in TourenDetails, since Tour's fields are read without a
				// null check.
				TourDetailRecord2 Tour = globalRef.TourenDetails.get(MyGpsTrackId);
				MyGpsTrackArt = Tour.ArtNr;
				// The detail line is built by GetTourText from the tour's length, ascent, descent,
				// time and height values.
				ListContent.put(i, new ContentHolder("5", gruppeAnzeigen, "MyGPS-Tracks", Tour.thumbNail, Tour.Titel, AlleTourenRecord.GetTourText(Tour, Tour.PrLang, Tour.PrHoch, Tour.PrAbstieg, Tour.PrZeit, Tour.PrHoPu, globalRef.getString(R.string.sz_mum), Tour.privateTrack.booleanValue())));
				i++;
				gruppeAnzeigen = false;
			}		
			
			//Meine gemachten Touren
			ListContent.put(i, new ContentHolder("6", gruppeAnzeigen, globalRef.getString(R.string.sz_MyGPS_Tracks_), BitmapFactory.decodeResource(myResources, R.drawable.menu2_sammlung), globalRef.getString(R.string.sz_Meine_Tourensammlung), globalRef.getString(R.string.sz_Anzeigen_und_neue_Touren_aufzeichnen)));
			i++;
			
			//Meine gemachten Pois
			ListContent.put(i, new ContentHolder("7", false, "", BitmapFactory.decodeResource(myResources, R.drawable.menu2_poi_sammlung), globalRef.getString(R.string.sz_Meine_Poissammlung), globalRef.getString(R.string.sz_Anzeigen_und_neue_POIs_erfassen)));
			i++;
		}
		
		//Karten
		ListContent.put(i, new ContentHolder("9", true, globalRef.getString(R.string.sz_Karten_und_Zusatzebenen), BitmapFactory.decodeResource(myResources, R.drawable.menu2_karte), globalRef.getString(R.string.sz_Grundkarten), globalRef.getString(R.string.sz_Grundkarten_Aufzahlung)));
		i++;
		
		//KartenEbenen
		ListContent.put(i, new ContentHolder("11", false, "", BitmapFactory.decodeResource(myResources, R.drawable.menu2_zusatzebene), globalRef.getString(R.string.sz_Karten_Zusatzebenen), globalRef.getString(R.string.sz_Zusatzebenen_Aufzahlungen)));
		i++;
		
		//Konfiguration
		ListContent.put(i, new ContentHolder("10", true, globalRef.getString(R.string.sz_Konfiguration), BitmapFactory.decodeResource(myResources, R.drawable.menu2_einstellungen), globalRef.getString(R.string.sz_Einstellungen_), globalRef.getString(R.string.sz_Farben_Login_Infos)));
		i++; 	 
	}

	/** *********************************************
	 *                 Check AlleSuchenCoordinaten
	 *                 - neu laden alle Daten      
	 *                   wenn die Position um mehr als 1/3
	 *                   des Touren-Umkreises verschoben wurde
	 ***********************************************/	
	private void checkAlleSuchenKoordinaten() {
        //Find out, if the search coordinates have moved for more than globalRef.TourenUmkreisMeter/3
        //   If yes, the data needs to be freshly collected again.
        if (globalRef.AlleSuchenKoordinaten.DistanceTo(globalRef.LastPosi) > (globalRef.TourenUmkreisMeter/3)) {
        	// The cached search data is rebuilt once the last position is more than a third of the
        	// tour radius away. For example, with a radius of 9000 m the threshold is 3000 m: a
        	// 3500 m move recenters the search point and clears tours, POIs and top categories, so
        	// they are fetched fresh.
        	globalRef.AlleSuchenKoordinaten.CopyFrom(globalRef.LastPosi);
       		//delete all data to be sure that they will be freshly collected
       		globalRef.AlleTouren.clear();
       		globalRef.AllePois.clear();	
       		globalRef.Oberkats.clear();
        }
 		
	}

	/** *********************************************
	 *                 Check If Partner Logo exists
	 *                 and display it if required
	 ***********************************************/
	void calculateWerbeLogo() {
 		//Check if Werbung Partner Logo vorhanden und anzeigen
        String WerbeLogoFilePath = getFilesDir() + "/werbelogo_" + globalRef.WerbeLogoNamen + ".png";
        // The logo is expected as werbelogo_<WerbeLogoNamen>.png in the app's private files
        // directory.
        File FotoFile = new File(WerbeLogoFilePath);
    	// The partner row needs the logo file plus non-empty Partner, PartnerSelected, WerbeSpruch
    	// and PartnerTouren; if any check fails the row is left out.
    	if ((FotoFile.exists()) && 
        	(globalRef.Partner.length() > 0) &&
        	(globalRef.PartnerSelected.length() > 0) &&
        	(globalRef.WerbeSpruch.length() > 0) &&
        	(globalRef.PartnerTouren.length() > 0)) {
    		
    		partnerAnzeigen = true;
    		try {
				// If decoding throws, partnerAnzeigen falls back to false and the row is not
				// shown.
				werbeLogo = BitmapFactory.decodeFile(WerbeLogoFilePath);
    		} catch (Exception e) {
    			partnerAnzeigen = false;
    		}	
    	} else {
        	partnerAnzeigen = false;
        }
	}



       

}
