/*
 * Shows a settings list in which each of six map overlays gets a slider for its alpha value, plus
 * rows that open screens to save overlays on the device or delete saved ones. onCreate fills
 * ListContent, a TreeMap keyed by row position, and SuchenMenuAdapter renders it, drawing each
 * overlay's preview as a number layer blended over a map image at the slider's alpha. While a
 * slider is dragged, it writes straight into the shared GlobalRef field, and releasing it posts
 * message 7 so the handler rebuilds the rows and previews. Leaving by back key, back button,
 * message 6 or a returned result goes through endActivity. That method compares each value with
 * the one captured at start, stores changed values in SharedPreferences and refreshes the map.
 */
package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.Constants;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.util.TreeMap;

/**
 * The activity owns all UI state here, while the overlay values themselves live in GlobalRef and
 * are shared with the map view; this screen only reads and writes those fields and refreshes the
 * map on exit.
 */
public class KonfigOverlay extends ListActivity {
	/**
	 * Kept so that anonymous listeners and the handler can pass this activity as Context to Alerts
	 * and to new Intents.
	 */
	private KonfigOverlay self;
	/**
	 * Taken from the application singleton in onCreate; every overlay value read or written on
	 * this screen is a field of this object.
	 */
	GlobalRef globalRef;
	/**
	 * Created by establishMessageHandler on the UI thread; slider, info button and onRestart code
	 * all post messages to it instead of acting directly.
	 */
	private Handler handler;
	Bundle intentGetParams;
	/**
	 * Reads ListContent directly, so any change to the map must be followed by
	 * notifyDataSetChanged.
	 */
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * One Paint shared by all previews; getView sets its alpha immediately before each drawBitmap,
	 * so the last row drawn leaves its own alpha behind.
	 */
	private Paint overPainter;
	/**
	 * Each overlay has a pair of images, a base image (Karte) and a layer drawn over it (Zahlen);
	 * both are mutable ARGB_8888 copies made in customizeTableView.
	 */
	private Bitmap hikeAppKarte;
	private Bitmap hikeAppZahlen;
	/**
	 * Each old*Ch field holds the overlay value captured when the screen was built; endActivity
	 * persists and refreshes only overlays whose current GlobalRef value differs from it.
	 */
	private int oldHikeAppCh = 0;
	private Bitmap mtbAppKarte;
	private Bitmap mtbAppZahlen;
	private int oldMtbAppCh = 0;
	private Bitmap veloAppKarte;
	private Bitmap veloAppZahlen;
	private int oldVeloAppCh = 0;
	private Bitmap skiAppKarte;
	private Bitmap skiAppZahlen;
	private int oldSkiAppCh = 0;
	private Bitmap steepKarte;
	private Bitmap steepZahlen;
	private int oldSteepCh = 0;
	private Bitmap wildAppKarte;
	private Bitmap wildAppZahlen;
	private int oldWildAppCh = 0;
	/**
	 * Keys run densely from 0, so the key equals the list position and both the adapter and
	 * onActivityResult can call get(position) directly.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The super call must come first; the rest may finish the activity before any view exists.
		super.onCreate(savedInstanceState);
		self = this;
		// Any exception raised while the screen is being built lands in the catch below and
		// finishes the activity. One example is a null extras bundle when customizeTableView reads
		// BackButtonTitle.
		try {
			/* ---------------------------------------------------------------------
			 * GlobalRef-Objekt holen
			 * ---------------------------------------------------------------------
			 */
			globalRef = CyvaTra.getInstance().globalRef;
			/* ---------------------------------------------------------------------
			 * get parameter from intent
			 * ---------------------------------------------------------------------
			 */
	   		intentGetParams = getIntent().getExtras();
	   		/* ---------------------------------------------------------------------
	   		 * Orientation einstellen
	   		 * ---------------------------------------------------------------------
	   		 */
	   		boolean orientationGeandert = Constants.ifThenSetLandscape(self,globalRef.OrientationLandscape);

	   		// These checks run after the orientation call, so a missing customer id or map type
	   		// finishes the activity whether or not the orientation was changed.
	   		if (globalRef.KuId == null || globalRef.mapCanvas.mapView.KartenTyp == null) {
				/* ---------------------------------------------------------------------
				 * Ohne Kunden-Id oder Kartentyp wird die Activity beendet
				 * ---------------------------------------------------------------------
				 */		   			
				this.finish();
			}
	   		else if (!orientationGeandert) {
		    	Constants.internetConnectionBoxingGo(globalRef.KartenVomServerLaden, globalRef.Href2, 0.1f);
				/* ---------------------------------------------------------------------
				 * Array, das die Elemente enthalten wird
				 * ---------------------------------------------------------------------
				 */
				ListContent = new TreeMap<Integer, ContentHolder>();
				/* ---------------------------------------------------------------------
				 * Listview
				 * ---------------------------------------------------------------------
				 */
				setContentView(R.layout.table_view);
		    	// Must run before the adapter is installed, because getView uses the bitmaps,
		    	// overPainter and snapshot values created there.
		    	customizeTableView();
		    	/* ---------------------------------------------------------------------
				 * Eintraege im ListContent einfuegen
				 * ---------------------------------------------------------------------
				 */
		    	fillListContent();
		        /* ---------------------------------------------------------------------
				 * adapter
				 * ---------------------------------------------------------------------
				 */
				suchenMenuAdapter = new SuchenMenuAdapter(this);
				// fillListContent has to run first, since the adapter's getCount and getView read
				// ListContent from the first layout pass.
				setListAdapter(suchenMenuAdapter);
		        /* ---------------------------------------------------------------------
				 * Message-Handler einrichten
				 * ---------------------------------------------------------------------
				 */
				establishMessageHandler();
			}
		} catch (Exception exc) {
			/* ---------------------------------------------------------------------
			 * Bei Fehlern wird die Activity beendet
			 * ---------------------------------------------------------------------
			 */		   			
			this.finish();
		}
	}
	            		
	/**
	 * Coming back from a stopped state, the list is rebuilt. Code 7 makes fillListContent create
	 * new ContentHolder objects, and getView compares holder identity. So every row and preview is
	 * redrawn from the current GlobalRef values.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		/* ---------------------------------------------------------------------
		 * Liste neu aufbauen
		 * ---------------------------------------------------------------------
		 */
		Message msg = new Message();
		msg.arg1 = 7;
		// Queued with a 1 ms delay, so the rebuild runs later on the handler's looper rather than
		// inside onRestart; it relies on handler having been created in onCreate.
		handler.sendMessageDelayed(msg,1);
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true, so the back key and the ignored key report the event as handled; only
		// the final else asks the superclass.
		boolean eventWasConsumed=true;
    	switch (keyCode) {  		
		    /* ---------------------------------------------------------------------
		     * Back-Button
		     * ---------------------------------------------------------------------
		     */
		    case KeyEvent.KEYCODE_BACK:
				// Back goes through endActivity rather than the default behaviour, so changed
				// overlay values are clamped, stored and applied to the map before finishing.
				endActivity();
				break;
			default:
				// Key code 84 is the platform's search key value; since eventWasConsumed stays
				// true it is swallowed instead of opening search.
				if (keyCode == 84) {
					/* ---------------------------------------------------------------------
					 * Such-Taste wird ignoriert
					 * ---------------------------------------------------------------------
					 */			
				} else {
					// Every other key is handled by ListActivity, and its answer is returned
					// unchanged.
					eventWasConsumed = super.onKeyDown(keyCode, event);		    		
				}
		}
		return eventWasConsumed;
	}
	
	
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // A returned Intent from either the save screen (39) or the delete screen (38) is passed
        // on as this activity's RESULT_OK result, and the activity ends. Neither requestCode nor
        // resultCode is examined.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
        	endActivity(data);
        } else {
        	// Without data, every row is marked as not generated, so the next getView inflates a
        	// fresh view and redraws its preview instead of reusing the recycled one. The loop
        	// relies on keys 0..size-1 being present.
        	int arraySize = ListContent.size();
			for (int pos=0; pos<arraySize; pos++) {
				ListContent.get(pos).viewHolderGeneriert = false;
			}
			suchenMenuAdapter.notifyDataSetChanged();
        }
    }	

    /**
     * Sets the top bar title and back button, captures the starting overlay values and decodes the
     * preview images. It needs setContentView to have run already, because it looks up views by
     * id.
     */
    private void customizeTableView() {
    	/* ---------------------------------------------------------------------
    	 * erzeuge resources
    	 * ---------------------------------------------------------------------
    	 */
	   	Resources myResources = CyvaTra.getInstance().getResources();
        /* ---------------------------------------------------------------------
    	 * text
    	 * ---------------------------------------------------------------------
    	 */
	    TextView textView = (TextView)this.findViewById(R.id.TopBarTitel);
	    // The title is a string resource id; the same id is passed on as the back title to the
	    // save and delete screens.
	    textView.setText(R.string.sz_Zusatzebenen);
	    /* ---------------------------------------------------------------------
    	 * get/show buttons
    	 * ---------------------------------------------------------------------
    	 */
	    Button button;
	    // The layout's back button is made visible here and labelled with the resource id the
	    // caller placed under BackButtonTitle.
	    button = (Button)findViewById(R.id.TopBarBackButton);
	    button.setVisibility(View.VISIBLE);
	    button.setText(intentGetParams.getInt("BackButtonTitle"));
	    button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The on-screen back button takes the same path as the hardware back key,
        		// including saving changed values.
        		endActivity();
        	}
	    });
       	/* ---------------------------------------------------------------------
         * Painter und Bilder fuer die Transparenz der Zusatzebenen
         * ---------------------------------------------------------------------
         */
        overPainter = new Paint();
       	// The snapshot is taken once, before any slider can move, so the comparison in endActivity
       	// covers the whole visit, including any rebuilds triggered by code 7.
       	oldHikeAppCh = globalRef.HikeAppCh;
        // copy(ARGB_8888, true) yields a mutable bitmap in a fixed format. getView copies this
        // base again for every preview, so the version kept here is never drawn on.
        hikeAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_hikeapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        hikeAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_hikeapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
       	
       	// Same snapshot and image pair for the MtbApp overlay.
       	oldMtbAppCh = globalRef.MtbAppCh;
        mtbAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_mtbapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        mtbAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_mtbapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
    	
       	// Same snapshot and image pair for the VeloApp overlay.
       	oldVeloAppCh = globalRef.VeloAppCh;
        veloAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_veloapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        veloAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_veloapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
       	
    	// Same snapshot and image pair for the SkiApp overlay.
    	oldSkiAppCh = globalRef.SkiAppCh;
        skiAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_skiapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        skiAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_skiapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
       	
    	// Same snapshot and image pair for the Steep overlay, whose slider runs only to 200.
    	oldSteepCh = globalRef.SteepCh;
        steepKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_steep_karte).copy(Bitmap.Config.ARGB_8888, true);
        steepZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_steep_zahlen).copy(Bitmap.Config.ARGB_8888, true);
       	
       	// Same snapshot and image pair for the WildApp overlay.
       	oldWildAppCh = globalRef.WildAppCh;
        wildAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_wildapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        wildAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_wildapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
       	
    }
    
	/**
	 * setResult has to come before finish, otherwise the caller would not receive the data; the
	 * no-argument endActivity still saves changed overlay values first.
	 */
	private void endActivity(Intent data) {
		/* ---------------------------------------------------------------------
		 * Das Resultat an die aufrufende Activity zurueckgeben...
		 * ---------------------------------------------------------------------
		 */
		setResult(RESULT_OK, data); 
		/* ---------------------------------------------------------------------
		 * ... and here this activity itself is killed.
		 * ---------------------------------------------------------------------
		 */
		endActivity();
	}
	
	/**
	 * Shared exit path for every way of leaving. For each of the six overlays in turn, a changed
	 * value is clamped, written to preferences, may force the base map type and zoom, and triggers
	 * a map refresh. Only then is the activity finished.
	 */
	private void endActivity() {
		/* ---------------------------------------------------------------------
		 * In order if an alpha value was modified in the meantime
		 * ---------------------------------------------------------------------
		 */
		if (oldHikeAppCh != globalRef.HikeAppCh) {
			/* ---------------------------------------------------------------------
			 * Set value to 0, if it was smaller than 15
			 * ---------------------------------------------------------------------
			 */
			if (globalRef.HikeAppCh < 15) globalRef.HikeAppCh = 0;
			/* ---------------------------------------------------------------------
			 * Write parameter to sharedPref
			 * ---------------------------------------------------------------------
			 */
		 	SharedPreferences prefs = this.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		 	// All six overlays use the same private preferences file, with one key per overlay;
		 	// commit writes synchronously before the map is touched.
		 	SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		 	prefsPrivateEditor.putInt("HikeAppCh", globalRef.HikeAppCh);
		 	prefsPrivateEditor.commit();
		 	// Only an overlay still visible after the clamp forces the base map. For example,
		 	// HikeAppCh moved from 100 to 12 is stored as 0 and skips this block. A value of 40 is
		 	// kept, and if the current map has Layer 9 or a type other than "ST", the view
		 	// switches to "ST" at zoom 11.
		 	if (globalRef.HikeAppCh > 0) {
			 	/* ---------------------------------------------------------------------
				 * Set normal maps for beautiful background map
				 * ---------------------------------------------------------------------
				 */
	 			if (globalRef.mapCanvas.mapView.AktuelleKarte.Layer<11 || !globalRef.mapCanvas.mapView.AktuelleKarte.MType.equals("ST")) globalRef.mapCanvas.mapView.setNewMapTypeWithZoom("ST", 11,  false);
		 	} 
			/* ---------------------------------------------------------------------
			 * Refresh des Arrays der Overlays
			 * --------------------------------------------------------------------- 
			 */
			globalRef.mapCanvas.mapView.mapRefreshBrutForce();
			// These refresh calls run for every changed value, including one that has just been
			// clamped to 0.
			globalRef.mapCanvas.mapView.massstabRefresh();
			globalRef.mapCanvas.mapView.OverHikeAppCH.loescheAlleKachelnImKachelArray();		 	
		}
		// Same sequence for MtbAppCh: clamp below 15, store under "MtbAppCh", require "ST" with
		// layer at least 11, then refresh.
		if (oldMtbAppCh != globalRef.MtbAppCh) {
			/* ---------------------------------------------------------------------
			 * Set value to 0, if it was smaller than 15
			 * ---------------------------------------------------------------------
			 */
			if (globalRef.MtbAppCh < 15) globalRef.MtbAppCh = 0;
			/* ---------------------------------------------------------------------
			 * Write parameter to sharedPref
			 * ---------------------------------------------------------------------
			 */
		 	SharedPreferences prefs = this.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		 	prefsPrivateEditor.putInt("MtbAppCh", globalRef.MtbAppCh);
		 	prefsPrivateEditor.commit();
		 	if (globalRef.MtbAppCh > 0) {
			 	/* ---------------------------------------------------------------------
				 * Set normal maps for beautiful background map
				 * ---------------------------------------------------------------------
				 */
	 			if (globalRef.mapCanvas.mapView.AktuelleKarte.Layer<11 || !globalRef.mapCanvas.mapView.AktuelleKarte.MType.equals("ST")) globalRef.mapCanvas.mapView.setNewMapTypeWithZoom("ST", 11,  false);
		 	} 
			globalRef.mapCanvas.mapView.mapRefreshBrutForce();
			globalRef.mapCanvas.mapView.massstabRefresh();
			globalRef.mapCanvas.mapView.OverMtbAppCH.loescheAlleKachelnImKachelArray();		 	
		}
		// Same sequence for VeloAppCh with minimum layer 11.
		if (oldVeloAppCh != globalRef.VeloAppCh) {
			/* ---------------------------------------------------------------------
			 * Set value to 0, if it was smaller than 15
			 * ---------------------------------------------------------------------
			 */
			if (globalRef.VeloAppCh < 15) globalRef.VeloAppCh = 0;
			/* ---------------------------------------------------------------------
			 * Write parameter to sharedPref
			 * ---------------------------------------------------------------------
			 */
		 	SharedPreferences prefs = this.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		 	prefsPrivateEditor.putInt("VeloAppCh", globalRef.VeloAppCh);
		 	prefsPrivateEditor.commit();
		 	if (globalRef.VeloAppCh > 0) {
			 	/* ---------------------------------------------------------------------
				 * Set normal maps for beautiful background map
				 * ---------------------------------------------------------------------
				 */
	 			if (globalRef.mapCanvas.mapView.AktuelleKarte.Layer<11 || !globalRef.mapCanvas.mapView.AktuelleKarte.MType.equals("ST")) globalRef.mapCanvas.mapView.setNewMapTypeWithZoom("ST", 11,  false);
		 	} 
			globalRef.mapCanvas.mapView.mapRefreshBrutForce();
			globalRef.mapCanvas.mapView.massstabRefresh();
			globalRef.mapCanvas.mapView.OverVeloAppCH.loescheAlleKachelnImKachelArray();		 	
		}
		// Same sequence for SkiAppCh, except that the forced map needs layer 12 or higher.
		if (oldSkiAppCh != globalRef.SkiAppCh) {
			/* ---------------------------------------------------------------------
			 * Set value to 0, if it was smaller than 15
			 * ---------------------------------------------------------------------
			 */
			if (globalRef.SkiAppCh < 15) globalRef.SkiAppCh = 0;
			/* ---------------------------------------------------------------------
			 * Write parameter to sharedPref
			 * ---------------------------------------------------------------------
			 */
		 	SharedPreferences prefs = this.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		 	prefsPrivateEditor.putInt("SkiAppCh", globalRef.SkiAppCh);
		 	prefsPrivateEditor.commit();
		 	// Here a current "ST" map at layer 11 still counts as too low and is switched to zoom
		 	// 12.
		 	if (globalRef.SkiAppCh > 0) {
			 	/* ---------------------------------------------------------------------
				 * Set normal maps for beautiful background map
				 * ---------------------------------------------------------------------
				 */
	 			if (globalRef.mapCanvas.mapView.AktuelleKarte.Layer<12 || !globalRef.mapCanvas.mapView.AktuelleKarte.MType.equals("ST")) globalRef.mapCanvas.mapView.setNewMapTypeWithZoom("ST", 12,  false);
		 	} 
			globalRef.mapCanvas.mapView.mapRefreshBrutForce();
			globalRef.mapCanvas.mapView.massstabRefresh();
			globalRef.mapCanvas.mapView.OverSkiAppCH.loescheAlleKachelnImKachelArray();		 	
		}
		// Same sequence for SteepCh, whose slider maximum is 200; the forced map needs layer 14.
		if (oldSteepCh != globalRef.SteepCh) {
			/* ---------------------------------------------------------------------
			 * Set value to 0, if it was smaller than 15
			 * ---------------------------------------------------------------------
			 */
			if (globalRef.SteepCh < 15) globalRef.SteepCh = 0;
			/* ---------------------------------------------------------------------
			 * Write parameter to sharedPref
			 * ---------------------------------------------------------------------
			 */
		 	SharedPreferences prefs = this.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		 	prefsPrivateEditor.putInt("SteepCh", globalRef.SteepCh);
		 	prefsPrivateEditor.commit();
		 	// Stricter than the other overlays: any "ST" map below layer 14, such as 12, is
		 	// switched to zoom 14.
		 	if (globalRef.SteepCh > 0) {
			 	/* ---------------------------------------------------------------------
				 * Set normal maps for beautiful background map
				 * ---------------------------------------------------------------------
				 */
	 			if (globalRef.mapCanvas.mapView.AktuelleKarte.Layer<14 || !globalRef.mapCanvas.mapView.AktuelleKarte.MType.equals("ST")) globalRef.mapCanvas.mapView.setNewMapTypeWithZoom("ST", 14,  false);
			} 
			globalRef.mapCanvas.mapView.mapRefreshBrutForce();
			globalRef.mapCanvas.mapView.massstabRefresh();
			globalRef.mapCanvas.mapView.OverSteepCH.loescheAlleKachelnImKachelArray();		 	
		}
		// Same sequence for WildAppCh with minimum layer 11; it is the last overlay checked before
		// finishing.
		if (oldWildAppCh != globalRef.WildAppCh) {
			/* ---------------------------------------------------------------------
			 * Set value to 0, if it was smaller than 15
			 * ---------------------------------------------------------------------
			 */
			if (globalRef.WildAppCh < 15) globalRef.WildAppCh = 0;
			/* ---------------------------------------------------------------------
			 * Write parameter to sharedPref
			 * ---------------------------------------------------------------------
			 */
		 	SharedPreferences prefs = this.getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		 	prefsPrivateEditor.putInt("WildAppCh", globalRef.WildAppCh);
		 	prefsPrivateEditor.commit();
		 	if (globalRef.WildAppCh > 0) {
			 	/* ---------------------------------------------------------------------
				 * Set normal maps for beautiful background map
				 * ---------------------------------------------------------------------
				 */
	 			if (globalRef.mapCanvas.mapView.AktuelleKarte.Layer<11 || !globalRef.mapCanvas.mapView.AktuelleKarte.MType.equals("ST")) globalRef.mapCanvas.mapView.setNewMapTypeWithZoom("ST", 11,  false);
		 	} 
			globalRef.mapCanvas.mapView.mapRefreshBrutForce();
			globalRef.mapCanvas.mapView.massstabRefresh();
			globalRef.mapCanvas.mapView.OverWildAppCH.loescheAlleKachelnImKachelArray();		 	
		}
		/* ---------------------------------------------------------------------
		 * Abbruch dieser Activity
		 * ---------------------------------------------------------------------
		 */
		finish();
		// Slide from left and out to the right, the reverse of the animation used when the save
		// and delete screens are opened.
		overridePendingTransition(android.R.anim.slide_in_left,
								  android.R.anim.slide_out_right);
	}
    
    /**
     * Builds the handler on the current, UI, thread, so every posted message is handled there
     * regardless of who sends it. arg1 selects the action.
     */
    private void establishMessageHandler() {
	     /* ---------------------------------------------------------------------
	     * Message-Handler from other classes and threads
	     * ---------------------------------------------------------------------
	     */
    	handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Unknown codes fall through the switch and are ignored.
				switch (msg.arg1) {
					// Code 5 is not posted anywhere in this class. When it arrives, Alerts
					// receives the handler and code 6 before the connection dialog is shown, and
					// code 6 ends the activity.
					case 5:
		   				/* ---------------------------------------------------------------------
		   				 * Calling for Data not loadable
		   				 * ---------------------------------------------------------------------
		   				 */
				 		Alerts.callBackMessage(handler, 6);
				 		Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, self);
				 		break;
					// Ends through endActivity, so overlay changes made so far are still stored
					// and applied.
					case 6:
						endActivity();
			        	break;
					// Sent on slider release and from onRestart. It replaces all rows with new
					// objects, so getView redraws every preview with the current alpha values.
					case 7:
						fillListContent();
						suchenMenuAdapter.notifyDataSetChanged();
						break;
					// Info dialogs: the info buttons post 81 for HikeApp, 84 for MtbApp, 80 for
					// VeloApp, 82 for SkiApp, 74 for Steep and 83 for WildApp.
					case 74:
						Alerts.Ok(R.string.sz_Hangneigung_Schweiz, R.string.sz_Hangneigung_Schweiz_Info, self);
						break;
					case 80:
						Alerts.Ok(R.string.sz_Radwege_Schweiz, R.string.sz_Radwege_Schweiz_Info, self);
						break;
					case 81:
						Alerts.Ok(R.string.sz_Wanderwege_Schweiz, R.string.sz_Wanderwege_Schweiz_Info, self);
						break;
					case 82:
						Alerts.Ok(R.string.sz_Skitouren_Schweiz, R.string.sz_Skitouren_Schweiz_Info, self);
						break;
					case 83:
						Alerts.Ok(R.string.sz_Wildruhezonen_Schweiz, R.string.sz_Wildruhezonen_Schweiz_Info, self);
						break;
					case 84:
						Alerts.Ok(R.string.sz_Mtb_Schweiz, R.string.sz_Mtb_Schweiz_Info, self);
						break;
				}
			}
		};
	};

	/**
	 * Rebuilds the rows from scratch; safe to call again, because the map is cleared and keys
	 * restart at 0.
	 */
	private void fillListContent() {
		/* ---------------------------------------------------------------------
		 * Listeneintraege aufbauen
		 * ---------------------------------------------------------------------
		 */
		int contentholderKey=0;
		// Clearing and inserting new ContentHolder objects resets viewHolderGeneriert to false for
		// every row, which forces getView to inflate and redraw.
		ListContent.clear();
		// Only this first overlay row shows the group header, so the six overlay rows appear under
		// one heading. Its picture id -1 gives the trans90x60 placeholder, which getView replaces
		// with a preview.
		ListContent.put(contentholderKey, new ContentHolder("HikeApp_CH",true,R.string.sz_Zusatzebenen,-1,R.string.sz_Wanderwege_Schweiz,R.string.sz_Mst_125000___1200000_));
		contentholderKey++;
		ListContent.put(contentholderKey, new ContentHolder("MtbApp_CH",false,R.string.sz_Zusatzebenen,-1,R.string.sz_Mtb_Schweiz,R.string.sz_Mst_125000___1200000_));
		contentholderKey++;
		ListContent.put(contentholderKey, new ContentHolder("VeloApp_CH",false,R.string.sz_Zusatzebenen,-1,R.string.sz_Radwege_Schweiz,R.string.sz_Mst_125000___1200000_));
		contentholderKey++;
		ListContent.put(contentholderKey, new ContentHolder("SkiApp_CH",false,R.string.sz_Zusatzebenen,-1,R.string.sz_Skitouren_Schweiz,R.string.sz_Mst_125000___1200000_));
		contentholderKey++;
		ListContent.put(contentholderKey, new ContentHolder("Steep_CH",false,R.string.sz_Zusatzebenen,-1,R.string.sz_Hangneigung_Schweiz,R.string.sz_Mst_125000___1200000_));
		contentholderKey++;
		ListContent.put(contentholderKey, new ContentHolder("WildApp_CH",false,R.string.sz_Zusatzebenen,-1,R.string.sz_Wildruhezonen_Schweiz,R.string.sz_Mst_125000___1200000_));
		contentholderKey++;
		// SAVE opens a second group with its own header and the save icon; getView hides its
		// slider and info button.
		ListContent.put(contentholderKey, new ContentHolder("SAVE",true,R.string.sz_Zusatzebenen_im_Gerat,R.drawable.menu2_speichern,R.string.sz_Zusatzebenen_speichern,R.string.sz_Zusatzebenen_im_Gerat_speichern));
		contentholderKey++;
		// The delete row exists only when SdMapsDir is set, so the list has 8 rows in that case
		// and 7 otherwise.
		if (globalRef.SdMapsDir != null) {
			// DEL has no header of its own (group text -1 gives ""), so it sits under the SAVE
			// group.
			ListContent.put(contentholderKey, new ContentHolder("DEL",false,-1,R.drawable.menu2_loeschen,R.string.sz_Zusatzebenen_anzeigen_loschen,R.string.sz_Gespeicherte_Zusatzebenen_loschen));
			contentholderKey++;
		}
	}
	
    /**
     * Adapter over ListContent. It inflates one layout for every row and toggles parts of it by
     * keyText.
     */
    public class SuchenMenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
 
        public SuchenMenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public Object getItem(int position) {
            // Because keys equal positions, the position can be used directly as the TreeMap key.
            return ListContent.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The position doubles as a stable id, since rows are always inserted in the same
            // order.
            return position;
        }
         
        @Override
        public int getCount() {
            // 7 or 8, depending on SdMapsDir.
            return ListContent.size();
        }
 
        /**
         * Returns the row view. It reuses a view only when it already shows the same ContentHolder
         * and that holder is still marked as generated. Listeners, header and texts are set on
         * every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // A recycled view is rebuilt in any of three cases: there is none, the row was never
            // generated (or onActivityResult reset it), or its tag belongs to another holder. The
            // last case also covers new objects after code 7.
            if (v == null || ListContent.get(position).viewHolderGeneriert == false
            		|| ((ViewHolder) v.getTag()).content != ListContent.get(position)) {
                // Inflated without a parent, so the row gets no layout params from the list here.
                v = mInflater.inflate(R.layout.cell_image_title_slider, null);
                holder = new ViewHolder();
                holder.gruppenText = (TextView) v.findViewById(R.id.GruppenText);
                holder.imageView = (ImageView) v.findViewById(R.id.ImageView);
                holder.textTitel = (TextView) v.findViewById(R.id.TextTitel);
                holder.textDetail = (TextView) v.findViewById(R.id.TextDetail);
                holder.seekBar = (SeekBar) v.findViewById(R.id.SeekBar);
                holder.imageButton = (ImageView) v.findViewById(R.id.InfoButton);
                // Action rows show the detail text and their icon; the slider and the info button
                // are removed entirely with GONE.
                if (ListContent.get(position).keyText.equals("SAVE") ||
						ListContent.get(position).keyText.equals("DEL")) {
                	holder.textDetail.setVisibility(View.VISIBLE);   
        			holder.seekBar.setVisibility(View.GONE);  
        			holder.imageButton.setVisibility(View.GONE);
            		holder.imageView.setImageBitmap(ListContent.get(position).bild);
                }
                /* ---------------------------------------------------------------------
                 * Modify image
                 * ---------------------------------------------------------------------
                 */
				if (ListContent.get(position).keyText.equals("HikeApp_CH")) {
					// setMax(0) first pulls the progress down to 0; the range is then set to 0–255
					// and the stored value is applied.
					holder.seekBar.setMax(0);
					holder.seekBar.setMax(255);
					holder.seekBar.setProgress(globalRef.HikeAppCh);
					// The alpha is the same 0–255 value as the slider. For example, 128 draws the
					// number layer at about half opacity over the map, and 0 leaves the map image
					// unchanged.
					overPainter.setAlpha(globalRef.HikeAppCh); 
					// A fresh mutable copy per draw keeps the base bitmap untouched, so repeated
					// redraws do not stack layers.
					Bitmap hikeAppKarteTmp = hikeAppKarte.copy(Bitmap.Config.ARGB_8888, true);
			        Canvas hikeAppCanvas = new Canvas(hikeAppKarteTmp);
                    // A null source rect draws the whole layer image, stretched into the
                    // destination rect with the base image's width and height.
                    hikeAppCanvas.drawBitmap(hikeAppZahlen, null, 
           				    new RectF(0, 0,hikeAppKarte.getWidth(),hikeAppKarte.getHeight()), 
           				    overPainter);
                    holder.imageView.setImageBitmap(hikeAppKarteTmp);		        
				}
				// Same preview construction for MtbApp.
				if (ListContent.get(position).keyText.equals("MtbApp_CH")) {
					holder.seekBar.setMax(0);
					holder.seekBar.setMax(255);
					holder.seekBar.setProgress(globalRef.MtbAppCh);
					overPainter.setAlpha(globalRef.MtbAppCh); 
					Bitmap mtbAppKarteTmp = mtbAppKarte.copy(Bitmap.Config.ARGB_8888, true);
			        Canvas mtbAppCanvas = new Canvas(mtbAppKarteTmp);
                    mtbAppCanvas.drawBitmap(mtbAppZahlen, null, 
           				    new RectF(0, 0,mtbAppKarte.getWidth(),mtbAppKarte.getHeight()), 
           				    overPainter);
                    holder.imageView.setImageBitmap(mtbAppKarteTmp);		        
				}
				// Same preview construction for VeloApp.
				if (ListContent.get(position).keyText.equals("VeloApp_CH")) {
					holder.seekBar.setMax(0);
					holder.seekBar.setMax(255);
					holder.seekBar.setProgress(globalRef.VeloAppCh);
					overPainter.setAlpha(globalRef.VeloAppCh); 
					Bitmap veloAppKarteTmp = veloAppKarte.copy(Bitmap.Config.ARGB_8888, true);
			        Canvas veloAppCanvas = new Canvas(veloAppKarteTmp);
                    veloAppCanvas.drawBitmap(veloAppZahlen, null, 
           				    new RectF(0, 0,veloAppKarte.getWidth(),veloAppKarte.getHeight()), 
           				    overPainter);
                    holder.imageView.setImageBitmap(veloAppKarteTmp);		        
				}
				// Same preview construction for SkiApp.
				if (ListContent.get(position).keyText.equals("SkiApp_CH")) {
					holder.seekBar.setMax(0);
					holder.seekBar.setMax(255);
					holder.seekBar.setProgress(globalRef.SkiAppCh);
					overPainter.setAlpha(globalRef.SkiAppCh); 
					Bitmap skiAppKarteTmp = skiAppKarte.copy(Bitmap.Config.ARGB_8888, true);
			        Canvas skiAppCanvas = new Canvas(skiAppKarteTmp);
                    skiAppCanvas.drawBitmap(skiAppZahlen, null, 
           				    new RectF(0, 0,skiAppKarte.getWidth(),skiAppKarte.getHeight()), 
           				    overPainter);
                    holder.imageView.setImageBitmap(skiAppKarteTmp);		        
				}
				// Steep differs only in its range: the slider runs to 200, so its alpha never
				// exceeds 200.
				if (ListContent.get(position).keyText.equals("Steep_CH")) {
					holder.seekBar.setMax(0);
					holder.seekBar.setMax(200);
					holder.seekBar.setProgress(globalRef.SteepCh);
					overPainter.setAlpha(globalRef.SteepCh); 
					Bitmap steepKarteTmp = steepKarte.copy(Bitmap.Config.ARGB_8888, true);
			        Canvas steepCanvas = new Canvas(steepKarteTmp);
                    steepCanvas.drawBitmap(steepZahlen, null, 
           				    new RectF(0, 0,steepKarte.getWidth(),steepKarte.getHeight()), 
           				    overPainter);
                    holder.imageView.setImageBitmap(steepKarteTmp);		        
				}
				// Same preview construction for WildApp.
				if (ListContent.get(position).keyText.equals("WildApp_CH")) {
					holder.seekBar.setMax(0);
					holder.seekBar.setMax(255);
					holder.seekBar.setProgress(globalRef.WildAppCh);
					overPainter.setAlpha(globalRef.WildAppCh); 
					Bitmap wildAppKarteTmp = wildAppKarte.copy(Bitmap.Config.ARGB_8888, true);
			        Canvas wildAppCanvas = new Canvas(wildAppKarteTmp);
                    wildAppCanvas.drawBitmap(wildAppZahlen, null, 
           				    new RectF(0, 0,wildAppKarte.getWidth(),wildAppKarte.getHeight()), 
           				    overPainter);
                    holder.imageView.setImageBitmap(wildAppKarteTmp);		        
				}
                /* ---------------------------------------------------------------------
                 * Zeile als generiert markieren
                 * ---------------------------------------------------------------------
                 */
				ListContent.get(position).viewHolderGeneriert = true;
				// Records which holder this view shows; the identity check in the rebuild
				// condition reads it back through the tag.
				holder.content = ListContent.get(position);
		        v.setTag(holder);
            } else {
                // Reused view: its holder already matches this row, so only listeners and texts
                // below are refreshed.
                holder = (ViewHolder) v.getTag();
            }
            /* ---------------------------------------------------------------------
             * Set changes for SeekBar
             * ---------------------------------------------------------------------
             */
            if (ListContent.get(position).keyText.equals("HikeApp_CH")) {
            	// Listeners are attached on every call, outside the rebuild branch, so even a
            	// reused view always carries the handlers for the row it shows now.
            	holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           			public void onStartTrackingTouch(SeekBar seekBar) {}
           			// fromTouch is not checked, so every progress change made after attachment
           			// writes into GlobalRef; the preview is only redrawn later, on release.
           			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
       					/* ---------------------------------------------------------------------
       					 * globalRef has to alway be updated
       					 * ---------------------------------------------------------------------
       					 */
           				globalRef.HikeAppCh = progress;
           			}
           			// On release, code 7 rebuilds all rows so the preview shows the new alpha; the
           			// value is stored in preferences only by endActivity.
           			public void onStopTrackingTouch(SeekBar seekBar) {
		       			Message msg = new Message();
		           		msg.arg1 = 7;
		           		handler.sendMessageDelayed(msg,1);
	           		}
           		});
            	// The info button posts 81, which opens the HikeApp info dialog.
            	holder.imageButton.setOnClickListener(new View.OnClickListener() {
            	 	public void onClick(View v) {
		       			Message msg = new Message();
		           		msg.arg1 = 81;
		           		handler.sendMessageDelayed(msg,1);
            	 	}
            	 });
            }
            // Same wiring for MtbAppCh; its info button posts 84.
            if (ListContent.get(position).keyText.equals("MtbApp_CH")) {
            	holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           			public void onStartTrackingTouch(SeekBar seekBar) {}
           			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
       					/* ---------------------------------------------------------------------
       					 * globalRef has to alway be updated
       					 * ---------------------------------------------------------------------
       					 */
           				globalRef.MtbAppCh = progress;
           			}
           			public void onStopTrackingTouch(SeekBar seekBar) {
		       			Message msg = new Message();
		           		msg.arg1 = 7;
		           		handler.sendMessageDelayed(msg,1);
	           		}
           		});
            	holder.imageButton.setOnClickListener(new View.OnClickListener() {
            	 	public void onClick(View v) {
		       			Message msg = new Message();
		           		msg.arg1 = 84;
		           		handler.sendMessageDelayed(msg,1);
            	 	}
            	 });
            }
            // Same wiring for VeloAppCh; its info button posts 80.
            if (ListContent.get(position).keyText.equals("VeloApp_CH")) {
            	holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           			public void onStartTrackingTouch(SeekBar seekBar) {}
           			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
       					/* ---------------------------------------------------------------------
       					 * globalRef has to alway be updated
       					 * ---------------------------------------------------------------------
       					 */
           				globalRef.VeloAppCh = progress;
           			}
           			public void onStopTrackingTouch(SeekBar seekBar) {
		       			Message msg = new Message();
		           		msg.arg1 = 7;
		           		handler.sendMessageDelayed(msg,1);
	           		}
           		});
            	holder.imageButton.setOnClickListener(new View.OnClickListener() {
            	 	public void onClick(View v) {
		       			Message msg = new Message();
		           		msg.arg1 = 80;
		           		handler.sendMessageDelayed(msg,1);
            	 	}
            	 });
            }
            // Same wiring for SkiAppCh; its info button posts 82.
            if (ListContent.get(position).keyText.equals("SkiApp_CH")) {
            	holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           			public void onStartTrackingTouch(SeekBar seekBar) {}
           			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
       					/* ---------------------------------------------------------------------
       					 * globalRef has to alway be updated
       					 * ---------------------------------------------------------------------
       					 */
           				globalRef.SkiAppCh = progress;
           			}
           			public void onStopTrackingTouch(SeekBar seekBar) {
		       			Message msg = new Message();
		           		msg.arg1 = 7;
		           		handler.sendMessageDelayed(msg,1);
	           		}
           		});
            	holder.imageButton.setOnClickListener(new View.OnClickListener() {
            	 	public void onClick(View v) {
		       			Message msg = new Message();
		           		msg.arg1 = 82;
		           		handler.sendMessageDelayed(msg,1);
            	 	}
            	 });
            }
            // Same wiring for SteepCh, range 0–200; its info button posts 74.
            if (ListContent.get(position).keyText.equals("Steep_CH")) {
            	holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           			public void onStartTrackingTouch(SeekBar seekBar) {}
           			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
       					/* ---------------------------------------------------------------------
       					 * globalRef has to alway be updated
       					 * ---------------------------------------------------------------------
       					 */
           				globalRef.SteepCh = progress;
           			}
           			public void onStopTrackingTouch(SeekBar seekBar) {
		       			Message msg = new Message();
		           		msg.arg1 = 7;
		           		handler.sendMessageDelayed(msg,1);
	           		}
           		});
            	holder.imageButton.setOnClickListener(new View.OnClickListener() {
            	 	public void onClick(View v) {
		       			Message msg = new Message();
		           		msg.arg1 = 74;
		           		handler.sendMessageDelayed(msg,1);
            	 	}
            	 });
            }
            // Same wiring for WildAppCh; its info button posts 83.
            if (ListContent.get(position).keyText.equals("WildApp_CH")) {
            	holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           			public void onStartTrackingTouch(SeekBar seekBar) {}
           			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
       					/* ---------------------------------------------------------------------
       					 * globalRef has to alway be updated
       					 * ---------------------------------------------------------------------
       					 */
           				globalRef.WildAppCh = progress;
           			}
           			public void onStopTrackingTouch(SeekBar seekBar) {
		       			Message msg = new Message();
		           		msg.arg1 = 7;
		           		handler.sendMessageDelayed(msg,1);
	           		}
           		});
            	holder.imageButton.setOnClickListener(new View.OnClickListener() {
            	 	public void onClick(View v) {
		       			Message msg = new Message();
		           		msg.arg1 = 83;
		           		handler.sendMessageDelayed(msg,1);
            	 	}
            	 });
            }
            // For SAVE, the whole row is clickable. It opens OverlaySpeichern with request code 39
            // and passes this screen's title as that screen's back label.
            if (ListContent.get(position).keyText.equals("SAVE")) {
        		v.setOnClickListener(new View.OnClickListener() {
        	    	public void onClick(View v) {
            			/* ---------------------------------------------------------------------
            			 * Activity zum Speichern der Zusatzebenen aufrufen
            			 * ---------------------------------------------------------------------
            			 */
	            		Intent intent = new Intent(self, OverlaySpeichern.class);
            			Bundle intentParams = new Bundle();
           		    	intentParams.putInt("BackButtonTitle", R.string.sz_Zusatzebenen);
        		    	intent.putExtras(intentParams);
    		   			// A result from this screen returns through onActivityResult; any returned
    		   			// Intent ends this activity as well.
    		   			startActivityForResult(intent, 39);
		       			self.overridePendingTransition(R.anim.slide_in_right,
		       					  					   R.anim.slide_out_left);
        		   	}
           		});
            }
            // For DEL, the whole row opens OverlayLoeschen with request code 38, otherwise like
            // SAVE.
            if (ListContent.get(position).keyText.equals("DEL")) {
            	v.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {
               			/* ---------------------------------------------------------------------
	         			 * Activity zum Loeschen der Zusatzebenen aufrufen
            			 * ---------------------------------------------------------------------
            			 */
	            		Intent intent = new Intent(self, OverlayLoeschen.class);
            			Bundle intentParams = new Bundle();
            		   	intentParams.putInt("BackButtonTitle", R.string.sz_Zusatzebenen);
            		   	intent.putExtras(intentParams);
  		   				startActivityForResult(intent, 38);
  		   	   			self.overridePendingTransition(R.anim.slide_in_right,
		       					  					   R.anim.slide_out_left);
            		}
            	});
            }
            /* ---------------------------------------------------------------------
             * Gruppentext
             * ---------------------------------------------------------------------
             */
            
            if (ListContent.get(position).gruppeAnzeigen) {
            	// Only rows with gruppeAnzeigen show a header; the others collapse it to GONE and
            	// clear it, so a recycled view keeps no old heading.
            	holder.gruppenText.setVisibility(View.VISIBLE);
            	holder.gruppenText.setText(ListContent.get(position).gruppenText);
            } else {
            	holder.gruppenText.setVisibility(View.GONE);
            	holder.gruppenText.setText("");
            }
            /* ---------------------------------------------------------------------
             * Titel und Details muessen immer gesetzt werden.
             * ---------------------------------------------------------------------
             */
        	holder.textTitel.setText(ListContent.get(Integer.valueOf(position)).textTitel);
	        // Title and detail are always reset because a reused view may still hold another row's
	        // text.
	        holder.textDetail.setText(ListContent.get(Integer.valueOf(position)).textDetail);
            return v;
        }
        
        /**
         * Caches the row's child views so that reuse avoids further lookups; content links the
         * view to the row it was built for.
         */
        class ViewHolder {
        	TextView gruppenText;
            ImageView imageView;
            ImageView imageButton;
            TextView textTitel;
            TextView textDetail;
            SeekBar seekBar;
            /**
             * Compared by identity, not equality, in the rebuild condition of getView.
             */
            ContentHolder content;
        }
    }
	/* ---------------------------------------------------------------------
	 * Klasse ContentHolder
	 * ---------------------------------------------------------------------
	 */
	public class ContentHolder {
		/**
		 * Drives getView: "HikeApp_CH" through "WildApp_CH" select the overlay slider and preview,
		 * while "SAVE" and "DEL" select the action rows.
		 */
		public String keyText;
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public	Bitmap bild;
		public String textTitel;
		public String textDetail;
		/**
		 * Starts false for every new holder; getView sets it after inflating, and onActivityResult
		 * clears it to force a redraw.
		 */
		public boolean viewHolderGeneriert = false;

		/**
		 * Resource-id variant: -1 means empty text or the trans90x60 drawable. Other ids are
		 * resolved through the enclosing activity's getString at construction time, so the strings
		 * are fixed until the rows are rebuilt.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail) {
			Resources myResources = CyvaTra.getInstance().getResources();
			this.keyText = KeyText;	
			this.gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1) {
				this.gruppenText = "";
			} else {
				this.gruppenText = getString(GruppenText);
			}
			if (Bild == -1) {
				this.bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			} else {
				this.bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			if (TextTitel == -1) {
				this.textTitel = "";
			} else {
				this.textTitel = getString(TextTitel);
			}
			if (TextDetail == -1) {
				this.textDetail = "";
			} else {
				this.textDetail = getString(TextDetail);
			}
		}
		
		/**
		 * Same as the id variant, except that the detail text is taken literally.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, String TextDetail) {
			Resources myResources = CyvaTra.getInstance().getResources();
			this.keyText = KeyText;	
			this.gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1) {
				this.gruppenText = "";
			} else {
				this.gruppenText = getString(GruppenText);
			}
			if (Bild == -1) {
				this.bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			} else {
				this.bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			if (TextTitel == -1) {
				this.textTitel = "";
			} else {
				this.textTitel = getString(TextTitel);
			}
			this.textDetail = TextDetail;
		}
		
		/**
		 * Literal texts with a drawable id; only the picture is decoded, with -1 again giving
		 * trans90x60.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, int Bild, String TextTitel, String TextDetail) {
			Resources myResources = CyvaTra.getInstance().getResources();
			this.keyText = KeyText;	
			this.gruppeAnzeigen = GruppeAnzeigen;
			this.gruppenText = GruppenText;
			if (Bild == -1) {
				this.bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			} else {
				this.bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			this.textTitel = TextTitel;
			this.textDetail = TextDetail;
		}
		
		/**
		 * Takes a ready bitmap and literal texts, so it decodes nothing and needs no Resources.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail) {
			this.keyText = KeyText;	
			this.gruppeAnzeigen = GruppeAnzeigen;
			this.gruppenText = GruppenText;
			this.bild = Bild;
			this.textTitel = TextTitel;
			this.textDetail = TextDetail;
		}
	}	
}
