/*
 * Shows the points of interest from the global list whose upper category matches the number passed
 * in the intent. Rows are grouped under category headers and ordered by distance from the last
 * known position within each block. onCreate builds SelectedPois once, installs the adapter and a
 * message handler, then starts a one-second timer that asks the adapter to fetch thumbnails for
 * the rows on screen once scrolling has stopped. Thumbnails come from app storage or, failing
 * that, from a download thread whose callbacks update the shared record flags and post a delayed
 * redraw through the handler. Leaving through the back key, the back button or a result from the
 * detail screen cancels the timer and pending downloads before finishing.
 */
package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AllePoisRecord;
import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.PoiBeschrieb.PoiBeschrieb;
import com.CyvaTra.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class SuchenMenuPois extends ListActivity {

	/**
	 * Lets the anonymous listeners inside the adapter reach the activity to start the detail
	 * screen and set its transition.
	 */
	private 					  SuchenMenuPois		self;
	private 				      GlobalRef         globalRef;
	private                                Context         context;
	/**
	 * Running thumbnail downloads keyed by "GetThumbNail" plus the row index, so callbacks and
	 * cancellation can map a key back to its row.
	 */
	private TreeMap<String, DownloadInternetDataThread>  ConnectionArray = new TreeMap<String, DownloadInternetDataThread>();
	private                           Handler                    handler;
	Bundle                                                intentGetParams;
	/**
	 * Filtered and sorted rows; an index here is the list position, which the download keys rely
	 * on.
	 */
	private                     ArrayList<AllePoisRecord>   SelectedPois = new ArrayList<AllePoisRecord>();
	private                                   int               FilterOberkatNr = 0;
	private                                Timer                        iconDownloader;
	private      SuchenMenuPois.SuchenMenuAdapter               suchenMenuAdapter;
	private                            ListView                      listView;
	/**
	 * Together with viewGeandert, lets the timer tell that the list has stopped scrolling after
	 * getView drew rows.
	 */
	private                                   int       oldFirstVisiblePosition = 0;
	private                               boolean                  viewGeandert = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self        = this;
        /*----- Loading Global record --------*/
        globalRef      = CyvaTra.getInstance().globalRef;
        context        = this;
        intentGetParams = getIntent().getExtras();
        // A missing key reads as 0 from the Bundle.
        FilterOberkatNr = intentGetParams.getInt("FilterOberkatNr");            
        
        // When this reports an orientation change, the list is not built here.
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        // Without a KuId the activity finishes and none of the setup below runs.
        if (globalRef.KuId == null)
        	this.finish();
        else {
            if (!orientationGeandert) {
                /*--- wähle Pois nach distanz sortiert -----*/
                AllePoisRecord       pois;
                Ko              poiKoordinate;
                String          szTitel = "";
            	int lastKatTitelIndex   = 0;
            	int addedPois           = 0;
            	
                for (int ii = 0; ii < globalRef.AllePois.size(); ii++) {
                	pois = globalRef.AllePois.get(ii); 
                	if (pois.OberkatNr == FilterOberkatNr) {
                		// A record flagged newTitel starts a new block at the current end, and
                		// later records are only sorted within that block. Example: list [300,
                		// 800]; a newTitel record at 500 m gives lastKatTitelIndex 2 and lands at
                		// 2; a following 200 m record scans from 2, stops at 500 and lands at 2,
                		// giving [300, 800, 200, 500].
                		if (pois.newTitel) 
                			lastKatTitelIndex = addedPois;
                		poiKoordinate =  new Ko( pois.PosiX, pois.PosiY );
                		// The distance is written onto the shared global record, and getView reads
                		// it from there.
                		pois.distanz = poiKoordinate.DistanceTo( globalRef.LastPosi );
                		
                        int insertPosition = lastKatTitelIndex;
                		for (int i = lastKatTitelIndex; i < SelectedPois.size(); i++) {
                			AllePoisRecord x = SelectedPois.get(i);
                			if (x.distanz > pois.distanz)
                				break;
                			else
                				insertPosition++;
                		}
                		SelectedPois.add(insertPosition, pois);
                		
                		addedPois ++;
                		// Ends up as the upper category of the last matching record; it stays
                		// empty when nothing matched.
                		szTitel   = pois.Oberkat;
                		
                	
                	}
                }
                
                
                /*-- View mit TableView Design ---------*/
                setContentView(R.layout.table_view);
                customizeTableView();                        
                
                TextView tvTitel = (TextView)findViewById(R.id.TopBarTitel);
                tvTitel.setGravity(Gravity.CENTER);
                // Places the title to the right of the back button in the top bar.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                	    RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT );
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
                tvTitel.setLayoutParams(lp);
                tvTitel.setText(szTitel);
                

                
                suchenMenuAdapter  = new SuchenMenuAdapter (this);
                setListAdapter( suchenMenuAdapter  );            
                                
                /*---- ListView generieren und Handler --------*/
                establishMessageHandler();
                listView = getListView();

                /*----------- Running iconDownloader -----------------*/
                iconDownloader = new Timer ("iconDownloader");
                // Runs on the timer's own thread, first after one second and then every second,
                // until endActivity or onDestroy cancels it.
                iconDownloader.scheduleAtFixedRate(new TimerTask() {
    				@Override
    				public void run() {
    					suchenMenuAdapter.checkIconsToDownload();
    				}
                	}, 1000, 1000);
            }
        }   
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The search key is consumed and ignored, and back is routed through endActivity so the
        // timer and downloads are stopped.
        boolean returnValue = true;
    	if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		// Suchtaste wird ignoriert
    	} else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		endActivity();
        } else {
    	    returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }


    /**
     * Feeds the list rows and also receives the download thread callbacks, which run on that
     * thread rather than the UI thread.
     */
    public class SuchenMenuAdapter  extends BaseAdapter implements DownloadInternetDataThreadInterface
    {
    	private LayoutInflater mInflater;

        public SuchenMenuAdapter (Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Reuses a recycled row's ViewHolder when convertView is given and inflates a new row only
         * otherwise.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {      
        	ViewHolder holder;
        	View view = convertView;
        	int tourenArrayIndex;
        	tourenArrayIndex = position;
            if (view == null)  {
        		view = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
                holder = new ViewHolder();
                holder.gruppenText = (TextView) view.findViewById(R.id.GruppenText);
                holder.imageView   = (ImageView) view.findViewById(R.id.ImageView);
                holder.textTitel   = (TextView) view.findViewById(R.id.TextTitel);
                holder.textDetail  = (TextView) view.findViewById(R.id.TextDetail);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Set again on every call so that a recycled row opens the record at its current
            // position; the detail screen is started with request code 7.
            view.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v){
            		int tourenArrayIndex = position;
                	Intent intent = new Intent(self, PoiBeschrieb.class);  
            		Bundle intentParams = new Bundle();
            		intentParams.putInt( "BackButtonTitle", R.string.sz_Pois_ );
            		intentParams.putString( "PoiId", SelectedPois.get(tourenArrayIndex).PoiId );
            		intent.putExtras(intentParams);
            		startActivityForResult(intent, 7);
            		self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            	}
            });
                       
            
            // A header is shown on the first row and wherever Kat differs from the row above.
            // Otherwise it is hidden and cleared, because a recycled view may still carry a
            // visible header.
            if (tourenArrayIndex == 0)  {
            	holder.gruppenText.setVisibility(View.VISIBLE);
        		holder.gruppenText.setText( SelectedPois.get(tourenArrayIndex).Kat );
            } else {
            	if (!SelectedPois.get(tourenArrayIndex).Kat.equals(SelectedPois.get(tourenArrayIndex-1).Kat)) {
                	holder.gruppenText.setVisibility(View.VISIBLE);
                	holder.gruppenText.setText( SelectedPois.get(tourenArrayIndex).Kat );
            	} else  {
                	holder.gruppenText.setVisibility(View.GONE);                		
            		holder.gruppenText.setText("");
            	}
            }

            // Until a thumbnail is loaded this is null, which leaves the image view empty.
            holder.imageView.setImageBitmap( SelectedPois.get(tourenArrayIndex).thumbNail );      
            holder.textTitel.setText(SelectedPois.get(tourenArrayIndex).Titel);
            
            String szTextDetail;
            // From 1000 m on, the value is divided by 1000 for the kilometre string; below that
            // the metres are passed as they are.
            if (SelectedPois.get(tourenArrayIndex).distanz >= 1000)
            	szTextDetail = String.format(globalRef.getString(R.string.sz_P1f_km_entfernt_), SelectedPois.get(tourenArrayIndex).distanz / 1000);
            else
            	szTextDetail = String.format(globalRef.getString(R.string.sz_P0f_Meter_entfernt_), SelectedPois.get(tourenArrayIndex).distanz);
            
            holder.textDetail.setText(szTextDetail);	

  		    // Tells the next timer tick that rows were drawn, so it may start downloads for them.
  		    viewGeandert = true;
  		    
        	return view;
        }



    	
    	/**
    	 * Acts only when the first visible position equals the one seen on the previous tick and
    	 * rows were drawn since. Example: ticks seeing 0 and then 5 do nothing; a further tick
    	 * seeing 5 loads rows 5 through the last visible one. No downloads start while the user
    	 * keeps scrolling.
    	 */
    	private void checkIconsToDownload()  {
            int aktuellFirstVisiblePosition = listView.getFirstVisiblePosition();
            
    		if ((aktuellFirstVisiblePosition == oldFirstVisiblePosition) && viewGeandert)  {
    			viewGeandert = false;
    			/*---- aktuelleTourenAnzeige --------*/
                int lastVisiblePosition = listView.getLastVisiblePosition();
                
                /*---- iterate visibles Views and start icon download ------*/
                for (int x =  aktuellFirstVisiblePosition; x <= lastVisiblePosition; x++) {
                    int tourenArrayIndex = x;
                    // Keeps the loop within the list even if the last visible position reaches
                    // past it.
                    if (tourenArrayIndex < SelectedPois.size()) {
                    	// A failed download also sets thumbGeladen, so that row is not tried again
                    	// while the list is open.
                    	if (!SelectedPois.get(tourenArrayIndex).thumbGeladen && !SelectedPois.get(tourenArrayIndex).thumbAmLaden) {
                    		startIconDownload(tourenArrayIndex);
                    	}
                    }
                	
                } 
    		}
    		oldFirstVisiblePosition = aktuellFirstVisiblePosition;
        }
    	
    	
        /*--------------------------------------------------------------------------------------
         * Lädt das Thumbnail des Pois aus dem Speicher oder startet den Download vom Server
         ---------------------------------------------------------------------------------------*/
        private void startIconDownload(int position)  {
        	// Set first so that later ticks do not start a second load for the same row.
        	SelectedPois.get(position).thumbAmLaden   = true;
    		/*--- first try to load from storage -----*/
        	String szThumbFile = getFilesDir() + "/TourenFotos_Thumb_" + SelectedPois.get(position).PoiId  + "_1" + ".png";
	        File   FotoFile = new File(szThumbFile);
	        Bitmap Image = null;
	        // The file name matches the one internetFinish saves to, so a thumbnail downloaded
	        // earlier is read from storage.
	        if (FotoFile.exists()) {
	          	Image = BitmapFactory.decodeFile(szThumbFile);
	        }
	        
	        // A file that exists but does not decode is deleted and fetched again from the server.
	        if (Image != null)  {
	    		SelectedPois.get(position).thumbNail      = BitmapFactory.decodeFile(szThumbFile);
	    		SelectedPois.get(position).thumbGeladen   = true;
	    		SelectedPois.get(position).thumbAmLaden   = false;
	    	    refreshTable();
	        } else {
	    		/*--- if not found download from server -----*/
            	if (FotoFile.exists()) 
            		FotoFile.delete();
            	
            	String szQuery = globalRef.Server;
            	szQuery       += "Fotos/PoiThumbs/";
            	szQuery       += SelectedPois.get(position).PoiId;
            	szQuery       += "_1.png"; 
            	DownloadInternetDataThread downloadInternetDataThread;
            	// Row position is encoded in the key so the callbacks can find the record again.
            	downloadInternetDataThread = new DownloadInternetDataThread(this, "GetThumbNail" + position, szQuery);
            	downloadInternetDataThread.timeoutTime = 60;
            	downloadInternetDataThread.start();
            	ConnectionArray.put(downloadInternetDataThread.key, downloadInternetDataThread);    		
	        }
        }
        
        class ViewHolder {
     	  TextView gruppenText;
          ImageView imageView;
          TextView textTitel;
          TextView textDetail;
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getCount() {
            return SelectedPois.size();
        }

        public Object getItem(int position) {
            return SelectedPois.get(position);
        }
        
        @Override
		public synchronized void internetFinish(String key, InputStream returnStream)  {
        	if (key.contains("GetThumbNail")) {
        		ConnectionArray.remove(key);
            	String szIndex = key.replace("GetThumbNail", "");
            	int iIndex = Constants.tryParseInt(szIndex);
                if (iIndex < SelectedPois.size()) {
                	SelectedPois.get(iIndex).thumbNail      = BitmapFactory.decodeStream(returnStream);
               		SelectedPois.get(iIndex).thumbGeladen   = true;
               		SelectedPois.get(iIndex).thumbAmLaden   = false;
               		refreshTable();
                	
                	/*--- save to internal storage ---------*/
                	try {
                	SelectedPois.get(iIndex).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, 
                			openFileOutput("TourenFotos_Thumb_" + SelectedPois.get(iIndex).PoiId + "_1" + ".png", 0));
                	
                   	} catch (Exception e) {}
        		}
            }
        }

        @Override
        public synchronized void internetFail(String key)  {
        	if (key.contains("GetThumbNail")) {
            	ConnectionArray.remove(key);
            	String szIndex = key.replace("GetThumbNail", "");
            	int iIndex = Constants.tryParseInt(szIndex);
            	if (iIndex < SelectedPois.size()) {
            		SelectedPois.get(iIndex).thumbGeladen = true;
            		SelectedPois.get(iIndex).thumbAmLaden = false;
            	}
            }
        }    
    }

    
	private void establishMessageHandler( ) {
		// Created on the UI thread in onCreate, so messages sent from the timer or download
		// threads are handled there. arg1 3 redraws the list; 4 and 5 show an alert after
		// registering 6 with the alert; 6 ends the activity.
		handler = new Handler() {
            public void handleMessage(Message msg) {
            	switch (msg.arg1) {
	            	case 3:
	            		suchenMenuAdapter.notifyDataSetChanged(); 
	            		break;
	            	case 4:
	            		Alerts.callBackMessage(handler ,6);
	            		Alerts.Ok( R.string.sz_Leider_nichts_gefunden_ , R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel , context );
	            		break;
	            	case 5:
	            		Alerts.callBackMessage(handler ,6);
	            		Alerts.Ok( R.string.sz_Keine_Telefon__oder_Internet_Verbindung_ ,
	            			   	   R.string.sz_Daten_koennen_nicht_geladen_werden_, context );
	            		break;
	            	case 6:
	            		endActivity(); 
	            		break;
    				default:
                }
            }
		};
	}
  
	
	private void customizeTableView()  {             
        /*------ Back Button --------------*/        
        Button backButton = (Button) findViewById(R.id.TopBarBackButton);
        backButton.setVisibility(View.VISIBLE);
        // The title is a string resource id passed by the calling screen.
        backButton.setText(intentGetParams.getInt( "BackButtonTitle" ));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	endActivity(); 
            }
        });
        
    }
	
	/**
	 * The 200 ms delay and the handler let background threads request a redraw without touching
	 * the list view themselves.
	 */
	private void refreshTable() {
		Message msg = new Message();
		msg.arg1 = 3;
		handler.sendMessageDelayed(msg, 200);
	}


    
    private void cancelPendingThumbDownloads() {
    	try {
    		// Iterates over a copy of the keys so entries can be removed from the map inside the
    		// loop. Both flags are reset so those rows can be loaded again later. Any exception
    		// ends the loop silently.
    		for (String key: new ArrayList<String>(ConnectionArray.keySet())) { 
    			if (ConnectionArray.get(key) != null) {
    				if (key.contains("GetThumbNail")) {
    					ConnectionArray.get(key).stoppThread();
    					String szIndex = key.replace("GetThumbNail", "");
    					int iIndex = Constants.tryParseInt(szIndex);
    					SelectedPois.get(iIndex).thumbGeladen = false;
    					SelectedPois.get(iIndex).thumbAmLaden = false;
    					ConnectionArray.remove(key);
    				}
    			}
    		}
    	} catch (Exception e) {}
    }
    


    /**
     * Passes the detail screen's result up to the caller with RESULT_OK.
     */
    private void endActivity(Intent result) { 
   		setResult(RESULT_OK, result);
   		endActivity();
    }
    
    /**
     * The timer is cancelled first so no new downloads start while pending ones are being stopped.
     */
    private void endActivity() {
    	iconDownloader.cancel();
    	cancelPendingThumbDownloads();
    	finish();
    	overridePendingTransition(android.R.anim.slide_in_left,  
    			android.R.anim.slide_out_right);
    } 
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result data from the detail screen closes this list as well and hands the data on.
		if (data != null)
			endActivity(data);
	}

	@Override
	protected void onDestroy() {
		// The timer is null when onCreate skipped building the list.
		if (iconDownloader != null)
			iconDownloader.cancel();
		super.onDestroy();
	}
    
    

}
