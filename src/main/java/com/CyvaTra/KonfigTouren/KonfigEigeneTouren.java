/*
 * Builds a list of recording actions for the user's own tours from the recording state held in
 * globalRef.mapCanvas. fillListContent fills a TreeMap keyed by row position, and
 * SuchenMenuAdapter reads that map to draw each row and to attach a click listener chosen by the
 * entry's keyText. A click either acts on mapCanvas directly and then shows an alert, or starts a
 * sub-activity for a result; a result carrying data is passed back to this screen's caller,
 * otherwise the list is rebuilt. A Handler handles the codes 5, 6, 7 and 25, which the code hands
 * to Alerts.callBackMessage together with the handler before showing an alert. The map must be
 * filled before the adapter is set, and the handler exists only after onCreate has built the view.
 */
package com.CyvaTra.KonfigTouren;

import Helpers.Alerts;
import Helpers.Constants;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.util.TreeMap;

public class KonfigEigeneTouren extends ListActivity {

	/**
	 * Kept so that anonymous listeners and the handler can pass this activity as a Context, where
	 * this would mean the inner class.
	 */
	private KonfigEigeneTouren self;

	/**
	 * customizeTableView reads an int string resource id from these extras under
	 * "BackButtonTitle", so whoever starts this screen has to supply it.
	 */
	Bundle intentGetParams;

	private SuchenMenuAdapter	suchenMenuAdapter;

	GlobalRef globalRef;
	/**
	 * Keys are consecutive row positions starting at 0, so the adapter can use a list position
	 * directly as the map key.
	 */
	private TreeMap<Integer, ContentHolder>	ListContent;		// enthaelt die Eintraege zur Anzeige im Menu
	/**
	 * Assigned only in establishMessageHandler, so it stays null until onCreate has gone through
	 * the full setup branch.
	 */
	private Handler		handler;							// message handler

	
	// ==========================================================================================
    // Objekt lifecycle
    // ==========================================================================================	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		globalRef = CyvaTra.getInstance().globalRef;
		// When Constants.ifThenSetLandscape returns true, the list, adapter and handler are not
		// set up in this pass.
		intentGetParams = getIntent().getExtras(); 

		// Orientierung ggf. korrigieren
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		// Check
		if (globalRef.KuId == null) {
			// Without a KuId the screen closes at once and nothing below is built.
			finish();
		} else {
			// Maske aufbauen
	        if (!orientationGeandert) {
	        		
	        		// Check der Internetverbindung
	        		Constants.internetConnectionBoxingGo(globalRef.KartenVomServerLaden, globalRef.Href2, 0.1f); 	
        		
	        		// Daten instanzieren
	    			ListContent = new TreeMap<Integer, ContentHolder>();
	    			
	        		// View
	        		setContentView(R.layout.table_view);

	        		// View-Attribute
	        		customizeTableView();
	        		
	    			// Menueeintraege aufbauen
	    			fillListContent();
	    			
	    			// Adapter für den Aufbau des ListViews instanzieren
	    			suchenMenuAdapter = new SuchenMenuAdapter(this);
	    			// The list is filled first, so the adapter's first getCount already sees every
	    			// entry.
	    			setListAdapter(suchenMenuAdapter);
	            	
	    			// Messagehandler
	    			establishMessageHandler();
        	}
		}

	}

	@Override
	public void onRestart() {
		// Rebuilds the rows when the user comes back, because the recording state may have changed
		// while another screen was in front.
		super.onRestart();

		Message msgObj = new Message();
		// Code 7 is handled by the handler's rebuild case; sending it with a 1 ms delay runs the
		// rebuild on a later turn of the message loop.
		msgObj.arg1 = 7;
		handler.sendMessageDelayed(msgObj, 1);
	}
	
	// ==========================================================================================
    // Navigation
    // ==========================================================================================	

	@Override
	public boolean onKeyDown (int iKeyCode, KeyEvent keyEvent) {
	
		// Starts as true so that the search and back keys count as consumed; other keys take their
		// result from the superclass.
		boolean b = true;
		
		switch (iKeyCode) {
			// The search key is swallowed and does nothing.
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				// Back closes with the slide animation and sets no result.
				endActivity();
				break;
			default:
				b = super.onKeyDown(iKeyCode, keyEvent);
		}
		
		return b;
	}

	/**
	 * Both request codes used here (27 for saving, 24 for a waypoint) arrive in this method and
	 * are treated the same way.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// A child that returns data finishes this screen too, so the data reaches the caller; with
		// no data the rows are rebuilt to match the current recording state.
		if (data != null) {
			// Ergebnis an die aufrufende Activity weitergeben
			endActivity(data);
		} else {
			// Liste neu fuellen
			fillListContent();
			suchenMenuAdapter.notifyDataSetChanged();
		}

	}

	// ==========================================================================================
    // View anpassen
    // ==========================================================================================	
	
    private void customizeTableView() {
    		// TopBar anpassen
		// PageTitel
		TextView textView = (TextView) findViewById(R.id.TopBarTitel);
		// The top bar title is fixed to the own-tours string.
		textView.setText(R.string.sz_Eigene_Touren_);
		
		// BackButtonTitle
		Button button = ((Button) findViewById(R.id.TopBarBackButton));
		button.setVisibility(View.VISIBLE);
		// The back button shows whichever string resource the caller named under
		// "BackButtonTitle".
		button.setText(intentGetParams.getInt("BackButtonTitle"));
		
		// Click
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				endActivity();
			}
		});
	}	

	// ==========================================================================================
    // Beenden
    // ==========================================================================================	

	private void endActivity(Intent data) {
	    // RESULT_OK is set together with the child's data before closing, so the caller receives
	    // that same Intent.
	    setResult(RESULT_OK, data);
	    endActivity();
	}

	private void endActivity() {
		finish();
        // Called after finish so that the slide-in-left and slide-out-right pair is used as the
        // exit animation.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

	}

	// ==========================================================================================
    // MessageHandler
    // ==========================================================================================	

	private void establishMessageHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Dispatches on arg1; any code other than 5, 6, 7 and 25 is ignored.
				switch(message.arg1) {
					case 5:
						// Code 6 is handed to Alerts.callBackMessage before the no-connection
						// alert is shown, and case 6 below closes the screen.
						Alerts.callBackMessage(handler, 6);
						Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, self);
						break;
					case 6:
						endActivity();
						break;
					// Code 7 rebuilds the entries and tells the adapter, so the rows match the new
					// recording state.
					case 7:
						// Menueeintraege neu aufbauen
						fillListContent();
						suchenMenuAdapter.notifyDataSetChanged();
						break;
					case 25:	// Bestaetigung der Aktion Loeschen
						// Only an arg2 of 1 deletes the recording and closes the screen; any other
						// arg2 leaves everything unchanged.
						if (message.arg2 == 1) {
							// Loeschen ausloesen
							globalRef.mapCanvas.aufzeichnungLoeschen();
							// Beenden
							endActivity();
						}
						break;
					default:
				}
			}
		};
	}

	// ==========================================================================================
    // ListViewAdapter
    // ==========================================================================================	

	private void fillListContent() {
		
		// Entries
		int index = 0;
		// Cleared first so each rebuild numbers rows from 0 again and no stale row remains; for
		// example, status 1 with logged segments gives 0 stop, 1 save, 2 delete, 3 waypoint.
		ListContent.clear();
        
		
		// Tour starten
		if (globalRef.mapCanvas.AufzeichnungsStatus == 0) {
			// With status 0 the first row is start when no segments are logged and continue
			// otherwise; both rows use key "0", so both call aufzeichnungStarten. A status other
			// than 0 or 1 shows neither a start nor a stop row.
			if (globalRef.mapCanvas.ActiveLogSegmente.length() == 0) {
				// Tour aufzeichnen
				ListContent.put(index, new ContentHolder("0", true, R.string.sz_Tour_aufzeichnen_, R.drawable.menu_go, R.string.sz_Starten_, R.string.sz_Startet_mit_aufzeichnen_)); index++;
			} else {
				// Tour weiterfuehren
				ListContent.put(index, new ContentHolder("0", true, R.string.sz_Tour_aufzeichnen_, R.drawable.menu_go, R.string.sz_Weiterfuehren_, R.string.sz_Neuer_Weg_anhaengen_)); index++;
			}
		}
		
		// Stoppen
		if (globalRef.mapCanvas.AufzeichnungsStatus == 1) {
			// Tour stoppen
			ListContent.put(index, new ContentHolder("2", true, R.string.sz_Tour_aufzeichnen_, R.drawable.menu_stopp, R.string.sz_Stoppen_, R.string.sz_Unterbricht_Aufzeichnung_)); index++;
		}
		
		// Speichern
		if (globalRef.mapCanvas.ActiveLogSegmente.length() > 0 || globalRef.mapCanvas.AufzeichnungPoisVorhanden) {
			// Tour im Handy speichern
			ListContent.put(index, new ContentHolder("4", false, -1, R.drawable.menu_kornspeicher, R.string.sz_Speichern_iPhone_, R.string.sz_Im_iPhone_speichern_)); index++;
	
			// Loeschen
			ListContent.put(index, new ContentHolder("5", false, -1, R.drawable.menu_papierkorb, R.string.sz_Loeschen_, R.string.sz_Loescht_die_Aufzeichnung_)); index++;
		}
		
		// Wegpunkt erfassen
		ListContent.put(index, new ContentHolder("6", true, R.string.sz_Aktuelle_Tour_, R.drawable.menu_kartenpunkt, R.string.sz_Wegpunkt_erfassen_, R.string.sz_Kartenmittelpunkt_als_POI_)); index++;
	}

	// ==========================================================================================
    // ListViewAdapter
    // ==========================================================================================	
	
	class ContentHolder {
		
		/**
		 * Set once a row view has been inflated for this entry; getView reuses convertView only
		 * when it is true. Because each rebuild creates new holders, the flag starts over at
		 * false.
		 */
		public boolean viewHolderGeneriert = false;	// ViewHolder fuer diesen Eintrag bereits angelegt
		
		/**
		 * gruppeAnzeigen decides whether the row shows gruppenText as a header; keyText picks the
		 * click action in getView.
		 */
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public String keyText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;

		/**
		 * A resource id of -1 means none: the group text and title become empty, and the image
		 * falls back to R.drawable.trans90x60. Strings are resolved with the enclosing activity's
		 * getString, and bitmaps are decoded from the application's Resources.
		 */
		public ContentHolder(String keyText, boolean gruppeAnzeigen, int gruppeIntResid, int bildIntResid, int textTitelResid, int textDetailResid) {
			
			Resources myResources = CyvaTra.getInstance().getResources();
			
			this.keyText = keyText;
			this.gruppeAnzeigen = gruppeAnzeigen;
			if (gruppeIntResid == -1)			{ this.gruppenText = "";
			} else 								{ this.gruppenText = getString(gruppeIntResid);
			}
			if (bildIntResid == -1) 			{ this.bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			} else								{ this.bild = BitmapFactory.decodeResource(myResources, bildIntResid);
			}
			if (textTitelResid == -1) 			{ this.textTitel = "";
			} else								{ this.textTitel = getString(textTitelResid);
			}
			if (textTitelResid == -1) 			{ this.textDetail = "";
			} else								{ this.textDetail = getString(textDetailResid);
			}
		}
		
		/**
		 * Takes ready-made values and does no resource lookups.
		 */
		public ContentHolder(String keyText, boolean gruppeAnzeigen, String gruppenStr, Bitmap bild, String textTitelStr, String textDetailStr) {
			this.keyText = keyText;
			this.gruppeAnzeigen = gruppeAnzeigen;
			this.gruppenText = gruppenStr;
			this.bild = bild;
			this.textTitel = textTitelStr;
			this.textDetail = textDetailStr;
		}
		
	}
	
	public class SuchenMenuAdapter extends BaseAdapter {
		
	    private LayoutInflater mInflater;

	    public SuchenMenuAdapter(Context context) {
	        // Cache the LayoutInflate to avoid asking for a new one each time.
	        mInflater = LayoutInflater.from(context);
	    }

	    /**
	     * The number of items in the list is the number of menu entries.
	     *
	     * @see android.widget.ListAdapter#getCount()
	     */
	    public int getCount() {
	    		return ListContent.size(); 
	    }

	    /**
	     * Returns the menu entry at the given position.
	     *
	     * @see android.widget.ListAdapter#getItem(int)
	     */
	    public Object getItem(int position) {
	        // Since the keys run from 0 to size minus 1, every valid list position finds an entry.
	        return ListContent.get(position); 
	    }

	    /**
	     * Always returns 0.
	     *
	     * @see android.widget.ListAdapter#getItemId(int)
	     */
	    public long getItemId(int position) {
	        return 0;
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
	        ViewHolder holder;

	        // Reuse convertView only if it is not null and the entry already has a ViewHolder;
	        // otherwise inflate a new View.
	        if (convertView != null && ((ContentHolder)ListContent.get(position)).viewHolderGeneriert) {
	        		// convertView und ViewHolder generiert; weiter mit Holder
	            holder = (ViewHolder) convertView.getTag();
	        } else {
	        		// neu anlegen
	            convertView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
	            
	            // Creates a ViewHolder and store references to the four children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
	            holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
	            holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
	            holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);

	            // setze viewHolderGeneriert auf true
	            ((ContentHolder)ListContent.get(position)).viewHolderGeneriert = true;
	            // The tag carries the holder, so the reuse branch can get it back without calling
	            // findViewById again.
	            convertView.setTag(holder);
	        }

	        // Every key that fillListContent produces ("0", "2", "4", "5", "6") matches one
	        // branch, so each row gets a listener. On a reused view, setOnClickListener replaces
	        // the one left from an earlier row.
	        if (((ContentHolder)ListContent.get(position)).keyText.equals("0")) {
	        		convertView.setOnClickListener(new View.OnClickListener() {
	        			public void onClick(View v) {
		                	// Tour aufzeichnen starten
		                	globalRef.mapCanvas.aufzeichnungStarten();
		                	
		                	// Code 6 is handed over before the alert, so the handler's case 6
		                	// closes this screen.
		                	Alerts.callBackMessage(handler, 6);
		                	
		                	// Hinweis, wie weiterzufahren ist
	    	        		String meldung 	= globalRef.getString(R.string.sz_Unter_Eigene_Touren_kann_die_Aufzeichnung_beendet_);
	    	                // The hint joins two string resources with a blank line between them.
	    	                meldung 			+= "\n\n" + globalRef.getString(R.string.sz_ACHTUNG_Die_Aufzeichnung_ist_auch_im_Hintergrund_a);
	    	            	Alerts.Ok(R.string.sz_Aufzeichnung_gestartet_, meldung, self);
		                	
				      }});
	        }	        
	        
	        if (((ContentHolder)ListContent.get(position)).keyText.equals("2")) {
	        		convertView.setOnClickListener(new View.OnClickListener() {
	        			public void onClick(View v) {
		                	// Tour stoppen
		                	globalRef.mapCanvas.aufzeichnungStoppen();
		                	
		                	// Neu aufbauen
		                	Alerts.callBackMessage(handler, 7);
		                	
		                	// Hinweis, wie weiterzufahren ist
		                	Alerts.Ok(R.string.sz_Aufzeichnung_gestoppt_, R.string.sz_Die_Aufzeichnung_wurde_gestoppt__unterbrochen_, self);
		                	
				      }});
	        }	        
	        
	        if (((ContentHolder)ListContent.get(position)).keyText.equals("4")) {
	        		convertView.setOnClickListener(new View.OnClickListener() {
	        			public void onClick(View v) {
		                	// Speichern des Inhalts vom Aufzeichnungscontainer im Handy
		                	Intent nextIntent = new Intent(self, EigeneTourSpeichernHandy.class);
		                	
		                	// Attribute an die anzuzeigende Activity uebermitteln
		                	Bundle intentParams = new Bundle();							// Bundel instanzieren
		        			// The save screen gets the same back-button convention plus an empty
		        			// TrackId.
		        			intentParams.putInt("BackButtonTitle", R.string.sz_Eigene_Touren_);	// BackButtonTitle
		        			intentParams.putString("TrackId", "");	// leere TrackId
		            	nextIntent.putExtras(intentParams);			// in Extras uebertragen

		        			// Request code 27; the answer comes back through onActivityResult.
		        			startActivityForResult(nextIntent, 27);
		        	        self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				      }});
	        }	        
	        
	        if (((ContentHolder)ListContent.get(position)).keyText.equals("5")) {
	        		convertView.setOnClickListener(new View.OnClickListener() {
	        			public void onClick(View v) {

	        				// Sicherheits-Rueckmeldung anfordern; geloescht wird erst nach Bestaetigung
	        				Alerts.callBackMessage(handler, 25);
	        	            // Nothing is deleted here; deletion happens only in the handler's case
	        	            // 25, which was registered just above.
	        	            Alerts.JaNein(
	        	            		R.string.sz_Sicherheits_Abfrage_, 
	        	            		globalRef.getString(R.string.sz_Moechten_Sie_die_Aufzeichnung_wirklich_loeschen_), 
	        	            		R.string.sz_Ja_, 
	        	            		R.string.sz_Nein_, 
	        	            		self);

				}});
	        }	        
	        
	        if (((ContentHolder)ListContent.get(position)).keyText.equals("6")) {
	        		convertView.setOnClickListener(new View.OnClickListener() {
	        			public void onClick(View v) {
		               	// Poi Erfassen
		                Intent nextIntent = new Intent(self, EditPoi.class);
		                
		                // Attribute an die anzuzeigende Activity uebermitteln
		                Bundle intentParams = new Bundle();							// Bundel instanzieren
		    			intentParams.putInt("BackButtonTitle", R.string.sz_Eigene_Touren_);	// BackButtonTitle
		    			nextIntent.putExtras(intentParams);				// in Extras uebertragen
		            	
		    			// Activity starten
		    			startActivityForResult(nextIntent, 24);
                        self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				      }});
	        }
	        
    			// Sichtbarkeit der Gruppe
	    		if (((ContentHolder)ListContent.get(position)).gruppeAnzeigen) {
	        		// The header is shown only for entries with gruppeAnzeigen; otherwise it is
	        		// hidden and cleared, so a reused view does not show another row's header.
	        		holder.gruppenText.setVisibility(View.VISIBLE);
	        		// Integer.valueOf(position) finds the same key as the autoboxed position used
	        		// in the other lookups.
	        		holder.gruppenText.setText(((ContentHolder)ListContent.get(Integer.valueOf(position))).gruppenText);
	        } else {
	        		holder.gruppenText.setVisibility(View.GONE);
	        		holder.gruppenText.setText("");
	        }

	        // Bild
	        holder.imageView.setImageBitmap(((ContentHolder)ListContent.get(position)).bild);
	        
	        // Titel
	        holder.textTitel.setText(((ContentHolder)ListContent.get(Integer.valueOf(position))).textTitel);
	        
	        // Detail
	        holder.textDetail.setText(((ContentHolder)ListContent.get(Integer.valueOf(position))).textDetail);

	        // The returned view is either the reused convertView or a newly inflated one, and in
	        // both cases it is bound to the entry at this position.
	        return convertView;
	    }

	    /**
	     * Encapsulates references to the views for each data item in section of a ListView
	     *
	     */
	    class ViewHolder {
		    /**
		     * Holds the four child views of cell_image_title_subtitle that each row binds: header,
		     * image, title and detail.
		     */
		    TextView gruppenText;
	        ImageView imageView;
	        TextView textTitel;
	        TextView textDetail;
	    }
	}

}
