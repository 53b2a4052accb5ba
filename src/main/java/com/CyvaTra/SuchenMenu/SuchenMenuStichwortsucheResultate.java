/*
 * Shows the keyword-search results held in globalRef.AlleStichworte as a list and opens the entry
 * the user taps, choosing the target by the form of its IdOderKoordinate: six characters open a
 * tour, eight characters open a POI, and a value with "/" is handed back to the caller as a map
 * point. A timer ticks once a second and, once scrolling has stopped, loads thumbnails for the
 * visible rows, first from the app's files and otherwise from the server through
 * DownloadInternetDataThread instances kept in ConnectionArray. The download callbacks store the
 * bitmap on the record and ask for a redraw through the handler. The back key, the back button and
 * forwarded child results all leave through endActivity, which stops the timer and the pending
 * downloads before finishing.
 */
package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AllePoisRecord;
import Records.AlleStichworteRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.PoiBeschrieb.PoiBeschrieb;
import com.CyvaTra.R;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class SuchenMenuStichwortsucheResultate extends ListActivity{
	private GlobalRef globalRef;
	private ListView listView;
	/**
	 * Set to true on every row bind; together with oldFirstVisiblePosition it lets the timer tell
	 * whether the list has stopped scrolling since its last tick.
	 */
	private boolean viewGeandert = false;
	private int oldFirstVisiblePosition = 0;

	Bundle intentGetParams;
	private Handler handler;
	private Timer iconDownloader;
	private SuchenMenuAdapter suchenMenuAdapter;
	private SuchenMenuStichwortsucheResultate self;
	private Context context;

    /**
     * Running thumbnail downloads, keyed by each thread's key, so they can be stopped on exit;
     * entries leave the map in the callbacks or in cancelPendingThumbDownloads.
     */
    private TreeMap<String, DownloadInternetDataThread> ConnectionArray = new TreeMap<String, DownloadInternetDataThread>();	



	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        globalRef = CyvaTra.getInstance().globalRef;
		this.context = this;
	
		intentGetParams = getIntent().getExtras();
        // When the helper reports that it changed the orientation, this pass sets up no layout,
        // adapter, handler or timer.
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        
        // Without a KuId the activity closes at once.
        if (globalRef.KuId != null) {
			if (orientationGeandert == false) {
				setContentView(R.layout.table_view);
				customizeTableView();
				TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
				topBarTitel.setGravity(Gravity.CENTER);
				LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
				topBarTitel.setLayoutParams(lp);
				topBarTitel.setText(globalRef.getString(R.string.sz_Suchresultate_));

				suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
				
				// The handler must exist before the timer starts, because a timer tick can reach
				// refreshTable, which posts to it.
				establishMessageHandler();
				
				listView = getListView();
				
				// The task first runs after one second and then every second on the Timer's own
				// thread, not on the UI thread.
				iconDownloader = new Timer("iconDownloader");
				iconDownloader.scheduleAtFixedRate( new TimerTask() {
			  		public void run() {
						suchenMenuAdapter.checkIconsToDownload();
			  		}
			  	},1000,1000);
			}
		} else finish();
    }


    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
       // true means the key was consumed: the search key is swallowed, and back goes through
       // endActivity so the timer and downloads stop.
       boolean eventErledigt = true;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Suchtaste wird ignoriert
		}
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
			endActivity();
	  	} else
        	eventErledigt = super.onKeyDown(keyCode, event);
        return eventErledigt;
    }    
    

    
  	
  	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
  	    super.onActivityResult(requestCode, resultCode, data);
		
		// Rückgabe der aufgerufenen Activity an den eigenen Aufrufer weitergeben
		if (data != null) {
			endActivity(data);
		}
	}
  	
  	
     
    /**
     * Rows are read straight from the shared globalRef.AlleStichworte list by position, so the
     * list's order and size decide what is shown and which index a download updates.
     */
    public class SuchenMenuAdapter extends BaseAdapter implements	DownloadInternetDataThreadInterface {
    	private LayoutInflater mInflater;
    	
        public SuchenMenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
                
        class ViewHolder {
            TextView gruppenText;
            ImageView imageView;
            TextView textTitel;
            TextView textDetail;
        }
        
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            View rowView = convertView;
        	// The list position is used directly as the index into AlleStichworte.
        	int tourenArrayIndex = position;
        	
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);               
                // Creates a ViewHolder and stores references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
                holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
                holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
                holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);
             	rowView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child views.
                holder = (ViewHolder) rowView.getTag();
            }
            
            // The listener is set again on every bind, so a recycled row opens the record at its
            // current position rather than at the one it was first built for.
            rowView.setOnClickListener(new OnClickListener() { 
        		@Override
        		public void onClick(View v) {
        			AlleStichworteRecord record;
        			int tourenArrayIndex = position;
        			record = globalRef.AlleStichworte.get(tourenArrayIndex);
        			// The three checks below are separate ifs, each matching one form of
        			// IdOderKoordinate.
        			if (record.IdOderKoordinate.length() == 6) { // Touren-Id
						Intent myIntent = new Intent(self, TourBeschrieb.class);
						final Bundle bundle = new Bundle();
						bundle.putInt("BackButtonTitle", R.string.sz_Suchen_1);
						bundle.putString("TrackId", record.IdOderKoordinate);
						bundle.putString("ArtNr", "2");
				    	bundle.putBoolean("privateWwwTour", false);
						bundle.putInt("DatabaseForIndex", 1);
				    	bundle.putInt("AlleTourenArrayIndex", tourenArrayIndex);
						myIntent.putExtras(bundle);
						// onActivityResult does not look at request codes 3 or 7; it only checks
						// whether data came back.
						startActivityForResult(myIntent, 3);
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        			}
        			// A stub record built from the search result is added to AllePois before
        			// PoiBeschrieb starts with the same PoiId.
        			if (record.IdOderKoordinate.length() == 8) { // POI-Id
			        	AllePoisRecord poiGrob = new AllePoisRecord();
			        	poiGrob.PoiId = record.IdOderKoordinate;
			        	poiGrob.Titel = record.Titel;
			        	poiGrob.Kat = record.Art;
			        	poiGrob.KatNr = 109;
			        	poiGrob.Oberkat = globalRef.getString(R.string.sz_Suchresultat_);
			        	poiGrob.OberkatNr = 20;
			        	if (record.thumbNail != null) {
			        		// copy(..., false) gives an immutable bitmap of its own, so the stub
			        		// does not share the search record's bitmap object.
			        		poiGrob.thumbNail = record.thumbNail.copy(record.thumbNail.getConfig(), false);
			        	}
			        	poiGrob.thumbGeladen = record.thumbGeladen;
			        	poiGrob.thumbVorhanden = record.thumbVorhanden;
			        	poiGrob.thumbAmLaden = false;
			        	globalRef.AllePois.add(poiGrob);

						Intent myIntent = new Intent(self, PoiBeschrieb.class);
						final Bundle bundle = new Bundle();
						bundle.putInt("BackButtonTitle", R.string.sz_Suchen_1);
						bundle.putString("PoiId", record.IdOderKoordinate);
						myIntent.putExtras(bundle);
					    startActivityForResult(myIntent, 7);
					    self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        			}        			

        			if (record.IdOderKoordinate.contains("/")) { // Koordinaten
        				PoiDetailRecord2 MapcanvasPoi = new PoiDetailRecord2();
        				String[] Koordinate = TextUtils.split(record.IdOderKoordinate, "/");
        				// Example: "7.45/46.95" splits into "7.45" and "46.95", giving PosiX 7.45
        				// and PosiY 46.95, and the Id becomes "7_45-46_95". That Id is the
        				// PoisDetails key and is also sent back as PoiId.
        				String Id = record.IdOderKoordinate.replace("/","-").replace(".", "_");

        				MapcanvasPoi.PoiId = Id;
        				MapcanvasPoi.Titel = record.Titel;
        				MapcanvasPoi.Beschrieb = record.IdOderKoordinate + " " + record.Zusatz;
        				if (record.thumbNail != null) {
        					MapcanvasPoi.thumbNail = record.thumbNail.copy(record.thumbNail.getConfig(), false);
        				}
        				MapcanvasPoi.Kat = record.Art;
        				MapcanvasPoi.KatNr = 109;
        				MapcanvasPoi.Oberkat = globalRef.getString(R.string.sz_Suchresultat_);
        				MapcanvasPoi.OberkatNr = 22;
        				MapcanvasPoi.PosiX = Float.parseFloat(Koordinate[0]);
        				MapcanvasPoi.PosiY = Float.parseFloat(Koordinate[1]);
        				globalRef.PoisDetails.put(Id, MapcanvasPoi);

        				Bundle parameters = new Bundle();
        				// Nothing opens here; the bundle becomes the RESULT_OK extras, and the
        				// caller acts on CallFunction.
        				parameters.putString("CallFunction", "gotoKarteAndStartPoi");
        				parameters.putString("PoiId", Id);
        				parameters.putBoolean("startpunktAufKartenmittelpunkt", true);
        				endActivity(parameters);
        			}
        		}
        	}); 
                        
			AlleStichworteRecord record = globalRef.AlleStichworte.get(tourenArrayIndex);
			// newTitel marks a record that starts a group, and its Art is shown as the header;
			// otherwise the header is hidden and cleared so a recycled row shows no stale group
			// name.
			if (record.newTitel) {
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(record.Art);
			} else {
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			// thumbNail stays null until loaded, so a recycled row shows no image instead of the
			// previous row's icon.
			holder.imageView.setImageBitmap(record.thumbNail);
			holder.textTitel.setText(record.Titel);
			holder.textDetail.setText(record.Zusatz);
			viewGeandert = true;						
	
            return rowView;
        }
        
        
        private void checkIconsToDownload() {
        	int aktuellFirstVisiblePosition = listView.getFirstVisiblePosition();
        	
        	// Icons erst laden, wenn die Liste nicht mehr gescrollt wird
        	if (aktuellFirstVisiblePosition == oldFirstVisiblePosition && viewGeandert == true) {
				viewGeandert = false;
				int lastVisiblePosition = listView.getLastVisiblePosition();
				
				for (int x = aktuellFirstVisiblePosition; x <= lastVisiblePosition; x++) {
					int tourenArrayIndex = x;
					// Visible positions past the end of the list are skipped.
					if (tourenArrayIndex < globalRef.AlleStichworte.size()) {
	        			// thumbAmLaden stops a second download for a row already loading;
	        			// thumbGeladen is also set after a failure, so failed rows are not
	        			// retried.
	        			if (globalRef.AlleStichworte.get(tourenArrayIndex).thumbGeladen == false &&
	        					globalRef.AlleStichworte.get(tourenArrayIndex).thumbAmLaden == false) { // bis jetzt noch kein Icon vorhanden
	        				startIconDownload(tourenArrayIndex);
						}
					}
				}			
        	}
        	oldFirstVisiblePosition = aktuellFirstVisiblePosition;        		
		}

        
        private void startIconDownload(int position) {
        	String szThumbFile = "";
   				// Only tour and POI ids get a per-id cache file name; any other value, such as a
   				// coordinate, falls back to the fixed NichtDa file name.
   				if (globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 6 ||
   						globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 8) { 
   				
   				szThumbFile = getFilesDir() + "/TourenFotos_Thumb_" + globalRef.AlleStichworte.get(position).IdOderKoordinate + "_1.png";
   			}
   			if (szThumbFile.length() == 0) {
   				szThumbFile = getFilesDir() + "/TourenFotos_Thumb_NichtDa_1.png";
   			}
   			
   			File FotoFile = new File(szThumbFile);
    		Bitmap Image = null;
   			if (FotoFile.exists() == true) {
   				Image = BitmapFactory.decodeFile(szThumbFile);
   			}
   			// Only a file that exists and decodes counts as a hit; the row is then marked loaded
   			// and a redraw is scheduled.
   			if (Image != null) { // lokales Icon vorhanden und lesbar?
   				globalRef.AlleStichworte.get(position).thumbNail = BitmapFactory.decodeFile(szThumbFile);
   				globalRef.AlleStichworte.get(position).thumbGeladen = true;
   				globalRef.AlleStichworte.get(position).thumbAmLaden = false;
      			refreshTable();
    		} else { //ansonsten aus dem Internet laden
    			if (FotoFile.exists() == true) {
					// An existing file that would not decode is deleted, so the downloaded copy
					// can be written in its place.
					FotoFile.delete();	// zuerst Lokales File löschen (ist vermutlich defekt)
				}
				// Example: id "123456" gives Server + "Fotos/ThumbNails/123456_1.png", and an
				// eight-character id uses "Fotos/PoiThumbs/" instead; any other id gets no folder
				// part.
				String szQuery = globalRef.Server;
				if (globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 6) {
					szQuery = szQuery + "Fotos/ThumbNails/";
				}
				if (globalRef.AlleStichworte.get(position).IdOderKoordinate.length() == 8) {
					szQuery = szQuery + "Fotos/PoiThumbs/";
				}
			
				szQuery = szQuery + globalRef.AlleStichworte.get(position).IdOderKoordinate;
				szQuery = szQuery + "_1.png";
				// The flag is set before the thread starts, so the next timer tick does not start
				// a second download for this row.
				globalRef.AlleStichworte.get(position).thumbAmLaden = true;
				// The key carries the row index: "GetThumbNail12" lets the callbacks find row 12
				// again.
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetThumbNail" + position, szQuery);
				downloadInternetDataThread.timeoutTime = 60f;
				downloadInternetDataThread.start();
				// The thread is stored under its key so that cancelPendingThumbDownloads can stop
				// it.
				ConnectionArray.put(downloadInternetDataThread.key, downloadInternetDataThread);
			}
    	}
        
        
        @Override
        public int getCount() {
			return globalRef.AlleStichworte.size();
		}

        @Override
        public Object getItem(int position) {
			return globalRef.AlleStichworte.get(position);
		}

        @Override
        public long getItemId(int position) {
        	// Item ids are not used here; every row reports 0.
        	return 0;
        }

        
        
     //**************************************************************************************************
     //
     //     Callback vom Laden der ThumbNails (Icons)
     //**************************************************************************************************	
        public synchronized void internetFinish(String key, InputStream returnStream) {
        	// Only thumbnail keys are handled. The index is taken back from the key, the decoded
        	// bitmap is stored, the row is marked loaded and a redraw is queued. The image is then
        	// saved as a PNG under the same file name startIconDownload looks for, so later visits
        	// load it from local storage. A failure while saving is ignored, and the bitmap in
        	// memory is still shown.
        	if (key.contains("GetThumbNail") ) {
        		ConnectionArray.remove(key); // aus ConnectionArray entfernen
				String szIndex = key.replace("GetThumbNail", "");
				int iIndex = Constants.tryParseInt(szIndex);
				if (iIndex < globalRef.AlleStichworte.size()) {
					globalRef.AlleStichworte.get(iIndex).thumbNail = BitmapFactory.decodeStream(returnStream);
					globalRef.AlleStichworte.get(iIndex).thumbGeladen = true;
					globalRef.AlleStichworte.get(iIndex).thumbAmLaden = false;
	    			refreshTable();

	    			try {
						globalRef.AlleStichworte.get(iIndex).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, openFileOutput("TourenFotos_Thumb_" + globalRef.AlleStichworte.get(iIndex).IdOderKoordinate + "_1.png", Context.MODE_PRIVATE));
	    			} catch (Exception e) {
					}	    				
				}
			} 
        }

        
        /**
         * A failed download still marks the row as loaded, so the timer does not request it again
         * and the row keeps no image.
         */
        public synchronized void internetFail(String key) {
        	if (key.contains("GetThumbNail")) {
				ConnectionArray.remove(key); // aus ConnectionArray entfernen
				String szIndex = key.replace("GetThumbNail", "");
				int iIndex = Constants.tryParseInt(szIndex);
				if (iIndex < globalRef.AlleStichworte.size()) {
					globalRef.AlleStichworte.get(iIndex).thumbGeladen = true;
					globalRef.AlleStichworte.get(iIndex).thumbAmLaden = false;
				}
			}
        }
    }	

    
    
    
    
    
    
    /**
     * Message arg1 codes: 3 redraws the list; 4 and 5 pass the handler and code 6 to Alerts before
     * showing their alert, and code 6 reaching this handler ends the activity.
     */
    private void establishMessageHandler() {
    	// The handler is created in onCreate on the UI thread, so handleMessage runs there; the
    	// timer and the download threads therefore go through refreshTable rather than calling
    	// notifyDataSetChanged themselves.
    	handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 3: //refreshTable
					suchenMenuAdapter.notifyDataSetChanged();						
					break;
				case 4: //zuwenig grosser Umkreis/wenige Daten gefunden
					Alerts.callBackMessage(handler, 6); // endActivity
					Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
					break;
				case 5: //Keine Verbindung
					Alerts.callBackMessage(handler, 6); // endActivity
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
				case 6: //endActivity
					endActivity();						
					break;
				}
			}
		};
    }

    private void customizeTableView() {
		    		
		//Button
		Button backButton = (Button)findViewById(R.id.TopBarBackButton);
 		backButton.setVisibility(Button.VISIBLE);
 		// The back button's text is the string resource id the caller put in the "BackButtonTitle"
 		// extra.
 		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {endActivity();}
		});
    }       
 
    
    private void refreshTable() {
        // Tabelle verzögert über den Handler aktualisieren
  		Message message = new Message();
  		message.arg1 = 3; //sendRefresh
  		// Each call queues its own redraw 200 ms later on the handler's thread.
  		handler.sendMessageDelayed(message, 200);
	}
    
    
    /**
     * Stops every running thumbnail thread and resets both flags to false, so those rows count as
     * not yet loaded. Entries are removed through the iterator so the map can be changed while it
     * is being walked; any exception ends the loop silently.
     */
    private void cancelPendingThumbDownloads() {
    	//alle Thumbnail-Downloads abbrechen
		Set<String> keys;
		try {
			keys = ConnectionArray.keySet();
			Iterator<String> keyIterator = keys.iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				if (ConnectionArray.get(key) != null && key.contains("GetThumbNail")) {
					ConnectionArray.get(key).stoppThread();
					String szIndex = key.replace("GetThumbNail", "");
    				int iIndex = Constants.tryParseInt(szIndex);
					globalRef.AlleStichworte.get(iIndex).thumbGeladen = false;
					globalRef.AlleStichworte.get(iIndex).thumbAmLaden = false;
					keyIterator.remove();
				}
			}
		} catch (Exception e) {
		}
    }



    /**
     * Both overloads set RESULT_OK: this one passes a child's result Intent on unchanged, the
     * Bundle one wraps the parameters in a new Intent, and both then share the same teardown.
     */
    private void endActivity(Intent myIntent) {
        setResult(Activity.RESULT_OK, myIntent);
	    endActivity();
    }
    
    private void endActivity(Bundle parameters) {
        Intent i = new Intent();
		i.putExtras(parameters);
        setResult(Activity.RESULT_OK, i);
		endActivity();
	}

    private void endActivity() {
  		// The timer is stopped first, so no new download can start while the pending ones are
  		// being cancelled.
  		iconDownloader.cancel();
  		cancelPendingThumbDownloads();
    	finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

	@Override
	protected void onDestroy() {
		// The null check is needed because the timer is only created on the full setup path in
		// onCreate.
		if (iconDownloader != null)
			iconDownloader.cancel();
		super.onDestroy();
	}
}
