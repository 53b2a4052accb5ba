/*
 * Lists the map series stored on the device, lets the user tick maps, and deletes the tile
 * directories of the ticked ones. onCreate starts a background thread that scans five series
 * folders under SdMapsDir into AlleKarten and then posts message 19 to the UI-thread handler. The
 * handler turns AlleKarten into ListContent rows and attaches SuchenMenuAdapter. Ticking rows sets
 * ContentHolder.checkBox1 and a counter that shows or hides the delete button. A confirmed yes/no
 * dialog drives messages 20, 30, 21 and 6: show a wait message, delete, report, and close the
 * screen.
 */
package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;

import Records.AlleKartenLoeschenRecord;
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.MapInfo;
import com.CyvaTra.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class KartenLoeschen extends ListActivity {

	GlobalRef globalRef;
    Bundle intentGetParams;
    private KartenLoeschen self;
	private Handler handler;
	/**
	 * Row models keyed by list position 0..n-1. getView, getItem and refreshViewData look rows up
	 * by position, so the keys must stay contiguous from zero. fillListContent guarantees this.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
    private BitteWarten bitteWarten;
    
    /**
     * Written by the scan thread in ermittleKarten and read on the UI thread only after message 19
     * arrives. Every record added has at least one tile.
     */
    private ArrayList<AlleKartenLoeschenRecord> AlleKarten = new ArrayList<AlleKartenLoeschenRecord>();
    private SuchenMenuAdapter suchenMenuAdapter;
    int loeschKandidat = -1;
    /**
     * Number of currently ticked rows, changed only by the checkbox listener in getView. Above
     * zero the delete button is shown; below one it is hidden.
     */
    int AnzahlLoeschKartenGesamt = 0;
    

    
    @Override
	public void onCreate(Bundle savedInstanceState)
	  {
		
	    super.onCreate(savedInstanceState);


	    self = this;
		final CyvaTra globalVars = CyvaTra.getInstance();
		
		globalRef = globalVars.globalRef; 
		
	    intentGetParams = this.getIntent().getExtras();
	    
        // When this reports an orientation change, the list, handler and scan thread are not set
        // up in this pass.
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape); 
        
	    //Wir haben keine KuId  ==> Abbruch Activity
	    if (globalRef.KuId == null)
	    {
	        finish();
	    } 
	    else
	    {
	    	if(!orientationGeandert)
	    	{
			    // The list, the layout views and the handler must all exist before the thread
			    // starts. The thread ends by posting to handler, and case 19 fills ListContent.
			    ListContent = new TreeMap<Integer, ContentHolder>();
			    
	        	setContentView(R.layout.table_view);
	            customizeTableView();
	        	establishMessageHandler();
	        	
	            bitteWarten= new BitteWarten(this,R.string.sz_Informationen_werden_ermittelt_,
	            		R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi,-1);
	            
	            // Das Einlesen der Karteninformationen dauert bei langer Kartenliste länger
		        Thread thrEinlesen= new Thread(new Runnable() {
		            public void run() {
		            	ermittleKarten();
		            }
		        });
	            thrEinlesen.start();
	    	}
	    }
	  
	  }
	

	/**
	 * The search key is consumed with no action. Back closes through endActivity, so it gets the
	 * same slide animation as the top-bar back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean rv;

	  switch (keyCode)
	  {

	    case KeyEvent.KEYCODE_SEARCH :
	      rv=true; // return without calling super
	      break;

	    case KeyEvent.KEYCODE_BACK :
	      endActivity();
	      rv=true;
	      break;

	    default :
	      rv = (super.onKeyDown(keyCode, event));
	      break;
	  }
	  return rv;
	}    
    
    
	/**
	 * Any non-null result from a started activity is passed on unchanged as this screen's result,
	 * and the screen closes. The requestCode is not checked. A null result keeps the user here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (data==null)
		{
		  // do nothing, go on with our context
		}
		else
		{
		  endActivity(data);
		}
	}
    
    /**
     * Resets every row's tick and marks each row's view as not yet generated, so getView inflates
     * fresh row views instead of reusing old ones. This is the path taken when the confirmation
     * dialog is declined (case 20).
     */
    void refreshViewData()
    {
        int iTemp = ListContent.size();
        for (int i = 0; i < iTemp ;i++)
        {
            ContentHolder contentHolder = ListContent.get(i);
            contentHolder.viewHolderGeneriert = false;
            contentHolder.checkBox1 = false;
           
        }
        suchenMenuAdapter.notifyDataSetChanged();
    }
    
    private void establishMessageHandler() 
	{
		  // Handler() binds to the looper of the creating thread, here the UI thread. Messages
		  // posted from the scan thread therefore run where views may be changed. Dispatch is on
		  // arg1, not on what.
		  handler = new Handler() 
		  {
		    @Override
		    public void handleMessage(Message msg) 
		    {
		      switch (msg.arg1) 
		      {

		        case 6: // Diese Ansicht verlassen
		        	endActivity();
		        	break;
		          
		        case 11: // Goto gewünschte Karte
		        		
    				// Stops the map canvas' goto, then returns the extra CallFunction=gotoKarte to
    				// the caller and closes this screen.
    				globalRef.mapCanvas.stopGoto(true);

			    	Bundle bundle = new Bundle();
			    	bundle.putString("CallFunction", "gotoKarte");
			    	endActivity(bundle); // !!! Es wird abgebrochen


		        	break;
		        	
                case 19: // Alle Karten eingelesen
                	// ListContent must be filled before the adapter is created, because getCount
                	// reads its size as soon as the adapter is attached.
                	fillListContent();
                    suchenMenuAdapter = new SuchenMenuAdapter(self);
                    setListAdapter(suchenMenuAdapter);
                	bitteWarten.stoppMeldung();
                	
                	int iAnzahElements = AlleKarten.size();
                	if(iAnzahElements < 1)
                	{
                		// Message 6 is registered through Alerts.callBackMessage right before the
                		// OK dialog. This is the same pattern case 21 uses to reach case 6, which
                		// leaves the view.
                		Alerts.callBackMessage(handler,6); // Diese Ansicht verlassen
                		Alerts.Ok(R.string.sz_Keine_Karten_im_iPhone_,R.string.sz_Sie_haben_keine_Karten_im_iPhone_gespeichert_,self);
                	}
                	
                	break;
                
                case 20: // Nach OK Karten löschen
                    // arg2 carries the dialog answer. A value of 1 starts deletion; anything else
                    // clears all ticks.
                    if(msg.arg2 == 1)
                    {
                    	loescheKarten();
                    }
                    else
                    {
                    	refreshViewData(); //Checkboxen löschen
                    }
                    break;
                    
                case 21: // Karten sind gelöscht Meldung
                	
                	bitteWarten.stoppMeldung();
                 
                	Alerts.callBackMessage(handler,6); // Diese Ansicht verlassen
                    Alerts.Ok(R.string.sz_Information_,R.string.sz_Die_Karten_sind_geloescht_,self);
                    break;
                    
                case 30: // Karten löschen Go
            		// Reached from loescheKarten after a 100 ms delay, so the wait message shown
            		// there gets its turn before the file deletion blocks the UI thread.
            		loescheKartenGo();
                	break;

		        default:
		      }
		    }
		  };
	}
    
    private void customizeTableView() 
    {
    	TextView topBarTitle = (TextView)findViewById(R.id.TopBarTitel);
    	topBarTitle.setText(R.string.sz_Karten_loeschen_);
   	
    	
    	// Linken Knopf oben Customisieren
    	Button backButton = (Button)findViewById(R.id.TopBarBackButton);
    	backButton.setVisibility(View.VISIBLE);
    	// The caller must supply extras with an int BackButtonTitle, used as a string resource id.
    	// getInt is called on intentGetParams directly, so missing extras fail here.
    	backButton.setText(intentGetParams.getInt("BackButtonTitle"));
  	  	backButton.setOnClickListener(new View.OnClickListener() 
	  	{
        	public void onClick(View v) 
        	{
        		endActivity();
       		}
        });

    	// Rechten Knopf oben Customisieren
    	Button synchButton = (Button)findViewById(R.id.TopBarForwardButton);
    	// Hidden until the first checkbox is ticked (see the listener in getView).
    	synchButton.setVisibility(View.INVISIBLE);
    	synchButton.setText(R.string.sz_Loeschen);
    	synchButton.setOnClickListener(new View.OnClickListener() 
	  	{
        	public void onClick(View v) 
        	{
				// Registers message 20 so the yes/no answer of the dialog opened below comes back
				// to the handler's case 20.
				Alerts.callBackMessage(handler,20); // Message Wiederverwenden als Parameter für Handler
				String dlgText =globalRef.getString(R.string.sz_Moechten_Sie_wirklich_alle_gewahlten_Karten_loschen);
				dlgText +="\n";
				int iAnzahlGesamt = 0;
                // Builds the confirmation text: the question, then one "- Titel Massstab" line per
                // ticked row. For example, rows 0 and 2 ticked give two lines for
                // AlleKarten.get(0) and AlleKarten.get(2).
                for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet()) 
                {
                	ContentHolder contentHolder = entry.getValue();
                	boolean Geloescht = contentHolder.checkBox1;
                    if(Geloescht == true)
                    {
                    	iAnzahlGesamt += 1;
                    	// keyText is the row position as a string. Parsing it back indexes
                    	// AlleKarten directly, which works because AlleKarten only holds records
                    	// with tiles, so fillListContent keeps every record and numbers rows in
                    	// the same order.
                    	int loeschKandidat = Constants.tryParseInt(contentHolder.keyText);
             	        AlleKartenLoeschenRecord akl = AlleKarten.get(loeschKandidat);
             	        String strTemp8 = "- "+ akl.Titel+" "+akl.Massstab;
             	        dlgText = dlgText + strTemp8 + "\n";
                    	
                    }
                }
                
                // With nothing ticked, only an information alert appears and no delete message is
                // ever sent.
                if(iAnzahlGesamt == 0)
                {
                    Alerts.Ok(R.string.sz_Meldung_,R.string.sz_Keine_Karten_gewahlt_Setzen_Sie_ein_Hakchen,self);
                }
                else
                {
                	Alerts.JaNein(R.string.sz_Wollen_Sie_wirklich_,dlgText, R.string.sz_Ja_,R.string.sz_Nein_,self);
                }

		    }
        });
    	



    }
    
    private void endActivity(Intent iii)
    {
   	    // Hands the received Intent back unchanged as the RESULT_OK data before closing.
   	    setResult(RESULT_OK,iii);
	    endActivity();    	
    }

    
    private void endActivity(Bundle b)
    {
    	// Wraps the bundle in a new Intent so it reaches the caller as RESULT_OK extras.
    	Intent i = new Intent();
    	i.putExtras(b);
   	    setResult(RESULT_OK,i);
	    endActivity();    	
    }
    
    private void endActivity()
    {
	    finish();
	    // Replaces the default close transition with a slide; this has to run right after
	    // finish().
	    this.overridePendingTransition
	    (
	    	    android.R.anim.slide_in_left, android.R.anim.slide_out_right
	    );
    }
    
    /**
     * Builds one row per record in AlleKarten order. The icon is chosen by type: later matching
     * checks overwrite md, so a type containing both "Maph" and "DE" gets the DE icon. A decoded
     * advertising logo, when present, takes precedence over any type icon.
     */
    private void fillListContent() 
    {

  	        
    	Resources myResources = CyvaTra.getInstance().getResources();
    	int iAntIndex = 0;
    	
        for (AlleKartenLoeschenRecord map : AlleKarten) 
        {
        	if(map.AnzahlKacheln > 0)
        	{
    	        int md = R.drawable.menu_dinosaurier;
    	        String maphKartenTourenArtText = "";
    	        Bitmap bitmap = null;
    	        
    	        if (map.KartenTyp.equals("ST"))
    	        {
    	            md = R.drawable.menu_schweizer_wappen;
    	        }
    	        if (map.KartenTyp.contains("Maph"))
    	        {
                	maphKartenTourenArtText = " ("+Constants.getMaphTourenArtText(globalRef,map.TourenArt)+")";
                	// A logo name is only used when longer than five characters. The file
                	// werbelogo_<Logo> in the app's files directory is decoded. If that file is
                	// absent, bitmap stays null and the type icon is used at the fallback below.
                	if (map.Logo.length() > 5)
                    {
            		    String szIconOrLogoFile = globalRef.appContext.getFilesDir()+"/werbelogo_" + map.Logo;
                        File f = new File(szIconOrLogoFile);
                        if (!f.exists())
                        {
                        	bitmap = null; //unnötig da es oben belegt wurde
                        }
                        else
                        {
                            bitmap = BitmapFactory.decodeFile(szIconOrLogoFile); // das Werbelogo
                        }
                    }
    	            md = R.drawable.menu_hkf;
    	        }
    	        if (map.KartenTyp.contains("DE"))
    	        {
    	            md = R.drawable.menu_bkg;
    	        }
    	        if (map.KartenTyp.contains("AT"))
    	        {
    	            md = R.drawable.menu_kompass_logo;
    	        }
    	        if (map.KartenTyp.contains("HF"))
    	        {
    	            md = R.drawable.menu_hkfworld_logo;
    	        }
    	        if (map.KartenTyp.contains("AL"))
    	        {
    	            md = R.drawable.menu_osm;
    	        }
    	        if (map.KartenTyp.contains("AC"))
    	        {
    	            md = R.drawable.menu_otm;
    	        }

    	        
    	        String MstTemp = String.format(globalRef.getString(R.string.sz_Mst_P_),map.Massstab);
    	        
    	        // Estimates storage at 0.02 MB per tile. For example, 500 tiles give 10.0, which
    	        // is passed with the tile count into the format string.
    	        double dSpeicherbedarf = map.AnzahlKacheln * 0.02; //20kb je Kachel

    	        String KachelTemp = String.format( globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_),map.AnzahlKacheln,dSpeicherbedarf);
    	        
    	        if(bitmap == null) bitmap = BitmapFactory.decodeResource(myResources, md);

    	        
    	        // Only the first record of a format run carries newTitel. Its row shows a group
    	        // header with the title and, for Maph, the tour type. All other rows hide the
    	        // header. The row itself always shows scale and tile count.
    	        if(map.newTitel == false   ) 
    	        {
    	        	ListContent.put(iAntIndex,new ContentHolder(""+iAntIndex,false,"",bitmap,MstTemp,KachelTemp));
    	        	
    	        }
    	        else
    	        {
    	        	ListContent.put(iAntIndex,new ContentHolder(""+iAntIndex,true, map.Titel + maphKartenTourenArtText,bitmap,MstTemp,KachelTemp));
    	        	
    	        }
    	        // Incremented only for added rows, which keeps the ListContent keys contiguous
    	        // from zero.
    	        iAntIndex += 1;
        	}
    	       
        }

    	
    	
    }
    
    /**
     * Runs on the scan thread. AlleKarten is cleared first so a repeated scan does not duplicate
     * entries. The five series directories are scanned in a fixed order, which is also the list
     * order.
     */
    void ermittleKarten()
    {
        //Eine Message um eine Methode im parallel arbeitenden Handler auszuführen!!!
    	
        int iAnzahlKacheParam = 0;

        
        AlleKarten.clear();
        iAnzahlKacheParam += createAlleKartenEintrage("Maps", globalRef.SdMapsDir.toString() + "/Maps/");
        iAnzahlKacheParam += createAlleKartenEintrage("Maph", globalRef.SdMapsDir.toString() + "/Maph/");
        iAnzahlKacheParam += createAlleKartenEintrage("Mapd", globalRef.SdMapsDir.toString() + "/Mapd/");
        iAnzahlKacheParam += createAlleKartenEintrage("OSM", globalRef.SdMapsDir.toString() + "/OSM/");
        iAnzahlKacheParam += createAlleKartenEintrage("OCM", globalRef.SdMapsDir.toString() + "/OCM/");
        
        Message msg =new Message();
        msg.arg1 = 19;
    	// Posting to the UI-thread handler is the only point where results leave this thread. The
    	// 100 ms delay merely defers case 19.
    	handler.sendMessageDelayed(msg,100); // Klasseninterner Handler   


    }

    /**
     * Walks Pfad/<scale dir>/<sub dir>/<files> and adds one record per scale directory that
     * contains tiles. The tile count is the number of entries in each sub directory. It returns
     * the total of all tiles found under Pfad, and 0 when Pfad cannot be listed.
     */
    int createAlleKartenEintrage(String kartenreihe,String Pfad)
    {

        boolean newTitel = true;
        String KartenArtAlt = "";
        int iGesamtSumme = 0;
        File reihe= new File(Pfad); // Verzeichnis der Kartenreihe (z.B. Maps,Mapd)
        String[] arrReihe = reihe.list();
        
        

        if (arrReihe != null) {
            // If directory does not exist, null is returned.

            for (String einMst : arrReihe) // z.B.: 1000, 1000_White,
                                           // 1000_Warped
            {
                int AnzahlKacheln = 0;
                // Names containing a dot are treated as files and skipped; only scale directories
                // are examined.
                if (!einMst.contains(".")) // Verzeichnisname
                {
                    MapInfo mapInfo = new MapInfo();
                    mapInfo.MapInfoFromFilepathPrefix(Pfad + einMst + "/"); //PathBisZoom

                    // A change of DateiFormat since the last added record starts a new group. For
                    // example, formats A, A, B give headers on the first A and on B.
                    if (!mapInfo.DateiFormat.equals(KartenArtAlt))
                    {
                        newTitel = true;
                    }

                    AlleKartenLoeschenRecord DieseKarte = new AlleKartenLoeschenRecord();

                    if (newTitel)
                    {
                        newTitel = false;
                        AnzahlKacheln = 0;
                        DieseKarte.newTitel = true;
                    }

                    // Das Verzeichnis z.B.: 1000 (ohne White, ohne Warped))
                    // In diesem Verzeichnis wieder Verzeichnisse 317 und 318 als Beispiel
                    String PathBisZoom = Pfad+ einMst;
                    File reihediv = new File(PathBisZoom);
                    String[] CheMstXKo = reihediv.list();

                    if (CheMstXKo != null)
                    {
                        for (String MstXYPath : CheMstXKo) // 317,318
                        {
                        	File reihediv1 = new File(PathBisZoom+"/"+ MstXYPath);
                            String[] chReiheDiv = reihediv1.list(); // Hier alle Dateien 3177_2653.jpg
                            if (chReiheDiv != null) // a null check
                            {
                                AnzahlKacheln += chReiheDiv.length;
                                iGesamtSumme += chReiheDiv.length;
                            } // chReiheDiv
                        }
                    }
                    DieseKarte.Titel = mapInfo.szCopyright;
                    {
                        DieseKarte.Massstab = mapInfo.Massstab;
                        DieseKarte.KartenTyp = mapInfo.DateiFormat;
                        DieseKarte.Prefix = mapInfo.Prefix;
                        DieseKarte.PathBisZoom = PathBisZoom;
                        DieseKarte.AnzahlKacheln = AnzahlKacheln;
                        
                	    //HKF Logo Name holen
						String PrefixPathBisZoom = Pfad+ einMst + "/";
						String fileContent;
						if(PrefixPathBisZoom.contains("Maph"))
						{
							// Logo and TourenArt are taken only from Maph directories. This
							// requires id.txt split on "@" to yield at least 56 fields, from which
							// fields 34 and 7 are used. Otherwise both keep the record's defaults.
							fileContent = Constants.readTextFile(PrefixPathBisZoom +"/id.txt");
							String[] mc = TextUtils.split(fileContent, "@");
							if(mc.length >= 56)
							{
							  DieseKarte.Logo = mc[34];
							  DieseKarte.TourenArt = mc[7];
							}
							
							
						}
                        
    					// When the record meant to carry the group header has no tiles, it is
    					// dropped. newTitel is therefore raised again so the next record in the
    					// group shows the header.
    					if (DieseKarte.AnzahlKacheln == 0 && DieseKarte.newTitel)
    					{
    						newTitel = true; //Newtitel auf jedenFall wieder setzen wenn keine Kacheln drin sind, damit gleich ein Titel angezeigt wird
    					}

    					if(DieseKarte.AnzahlKacheln > 0) // Nur Karten mit Kacheln nehmen
    					{
    						AlleKarten.add(DieseKarte);
    						// KartenArtAlt follows only added records, so skipped empty
    						// directories never affect the grouping.
    						KartenArtAlt = mapInfo.DateiFormat;
    					}
                    }
                } //if(!mst.Contains(".")) 
            } //for einMst
        } //if (arrReihe != null)
    	return iGesamtSumme;

    }
    
    /**
     * Shows the wait message first and only then queues message 30. Deletion thus starts in a
     * later handler turn, not inside the dialog callback.
     */
    void loescheKarten()
    {
        String funktion = globalRef.getString(R.string.sz_Daten_werden_im_iPhone_geloescht_) +  "\n\n" +
                globalRef.getString(R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi);
    
        bitteWarten = new BitteWarten(self,R.string.sz_Bitte_warten_,R.string.sz_Daten_werden_im_iPhone_geloescht_,-1);
        bitteWarten.zeigeMeldungMitAlpha1("", funktion);
        
        Message msg =new Message();
        msg.arg1 = 30;
    	handler.sendMessageDelayed(msg,100); // Klasseninterner Handler   

        
    }
    
    /**
     * Deletes the PathBisZoom directory of every ticked row, using the same keyText-to-AlleKarten
     * index mapping as the confirmation text. Message 21 then stops the wait message and reports
     * success.
     */
    void loescheKartenGo()
    {
        for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet()) 
        {
        	ContentHolder contentHolder = entry.getValue();
        	boolean Geloescht = contentHolder.checkBox1;
            if(Geloescht == true)
            {
            	int loeschKandidat = Constants.tryParseInt(contentHolder.keyText);
     	        AlleKartenLoeschenRecord akl = AlleKarten.get(loeschKandidat);
     	        Constants.deleteFiles(akl.PathBisZoom);
            }
        }
        
        Message msg1 = new Message();
        msg1.arg1 = 21;
    	handler.sendMessageDelayed(msg1,1); // Klasseninterner Handler   
    
    }


    /**
     * Presents ListContent by position. Row views are rebuilt whenever the row's
     * viewHolderGeneriert flag has been cleared.
     */
    public class SuchenMenuAdapter extends BaseAdapter 
    {

        private LayoutInflater mInflater;
    	
        class ViewHolder 
        {
          TextView gruppenText;
          ImageView imageView;
          TextView textTitel;
          TextView textDetail;
          CheckBox checkBox1;
        }   

        public SuchenMenuAdapter(Context context) 
        {
          // Cache the LayoutInflate to avoid asking for a new one each time.
          mInflater = LayoutInflater.from(context);
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
          // A ViewHolder keeps references to children views to avoid unneccessary
          // calls
          // to findViewById() on each row.
          ViewHolder holder = null;

          // When convertView is not null and its ViewHolder was generated, we can reuse it
          // directly. Otherwise a new View is inflated.
          if ((convertView == null) || (ListContent.get(position).viewHolderGeneriert == false )) 
          {

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.

            convertView = mInflater.inflate(R.layout.cell_image_title_subtitle_check, null);

            // Reached for a fresh row or after refreshViewData cleared the flag. The new holder is
            // cached in the view's tag, and the flag is set so later binds reuse it.
            holder = new ViewHolder();
            holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
            holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
            holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
            holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);
            holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.CheckBox1);
            ListContent.get(position).viewHolderGeneriert = true;
            
            convertView.setTag(holder);

          } 
          else 
          {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
          }

          // The position stored in the tag lets the listener find its row, since a recycled view
          // may now show a different position. The listener is replaced on each bind for the same
          // reason.
          holder.checkBox1.setTag(position);
          // The tick comes from the model, not the view, because a recycled view would otherwise
          // carry the tick of its previous row.
          holder.checkBox1.setChecked(ListContent.get(position).checkBox1);
          holder.checkBox1.setOnClickListener(new View.OnClickListener() {
        	  public void onClick(View v) {
        		  
        		  CheckBox cb = (CheckBox) v ;
        		  Integer Posi = (Integer)cb.getTag();
        		  if(cb.isChecked()) 
        		  {
        			  ListContent.get(Posi).checkBox1 = true;
        			  AnzahlLoeschKartenGesamt += 1;
        			  if(AnzahlLoeschKartenGesamt > 0)
        			  {
        				  Button synchButton = (Button)findViewById(R.id.TopBarForwardButton);
        				  synchButton.setVisibility(View.VISIBLE);
        			  }
        			  
        		  } else 
        		  {
        			  ListContent.get(Posi).checkBox1 = false;
        			  AnzahlLoeschKartenGesamt -= 1;
        			  if(AnzahlLoeschKartenGesamt < 1)
        			  {
        				  Button synchButton = (Button)findViewById(R.id.TopBarForwardButton);
        				  synchButton.setVisibility(View.INVISIBLE);
        			  }
        		  }
        	  }
        	});
          

          

  		  // A header is shown only on rows created with gruppeAnzeigen true. Otherwise it is
  		  // hidden and emptied so a recycled view never keeps an old header.
  		  if(ListContent.get(position).gruppeAnzeigen == true) 
  		  {
            holder.gruppenText.setVisibility(View.VISIBLE);
            holder.gruppenText.setText(ListContent.get(position).gruppenText);
  		  } 
  		  else 
  		  {
  		    holder.gruppenText.setVisibility(View.GONE);      
  			holder.gruppenText.setText("");
  		  }
          
          holder.imageView.setImageBitmap(ListContent.get(position).bild);
          holder.textTitel.setText(ListContent.get(position).textTitel);
          holder.textDetail.setText(ListContent.get(position).textDetail);
			
			return convertView;
        }

		@Override
		public long getItemId(int pos) {
			// Every item reports id 0; rows are identified by position only.
			return 0;
		}

		@Override
		public int getCount() {
			return ListContent.size();
		}

		@Override
		public Object getItem(int position) {
			return ListContent.get(position);
		}
		
        
    }

    
    /**
     * Row model for one list entry. The first constructor takes resource ids, where -1 means empty
     * text or a transparent placeholder image. The second takes ready values, as fillListContent
     * uses.
     */
    class ContentHolder 
    {
    	public ContentHolder(String KeyText,boolean GruppeAnzeigen,int GruppenText, int Bild,  int TextTitel, int TextDetail) 
    	{
    		Resources myResources = CyvaTra.getInstance().getResources();
  	
    	  keyText = KeyText;
  		  gruppeAnzeigen = GruppeAnzeigen;
  		  
  		  if(GruppenText == -1)
  		  {
  			gruppenText = "";
  		  }
  		  else
  		  {
  			// getString resolves through the enclosing activity, so this constructor needs a live
  			// KartenLoeschen instance.
  			gruppenText = getString(GruppenText);
  		  }
  		  
  		  if(Bild == -1)
  		  {
  			bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
  		  }
  		  else
  		  {
  			bild = BitmapFactory.decodeResource(myResources, Bild);
  			}
  		  
  		  if(TextTitel == -1)
  		  {
  			textTitel = "";
  		  }
  		  else
  		  {
  			textTitel = getString(TextTitel);
  		  }

  		if(TextTitel == -1)
		  {
			textDetail = "";
		  }
		  else
		  {
			textDetail = getString(TextDetail);
		  }
		}
	
    	  
    	public ContentHolder(String KeyText, boolean GruppeAnzeigen , String GruppenText, Bitmap Bild, String TextTitel, String TextDetail) 
    	{
    	  keyText = KeyText;
  		  gruppeAnzeigen = GruppeAnzeigen;
  		  gruppenText = GruppenText;
  		  bild = Bild;
  		  textTitel = TextTitel;
  		  textDetail = TextDetail;
    	}
   	  
   	  public String keyText;
   	  public boolean gruppeAnzeigen;
   	  public String gruppenText;
   	  public Bitmap bild;
   	  public String textTitel;
   	  public String textDetail;
   	  /**
   	   * Cleared by refreshViewData to force getView to inflate a new row view. Set once getView
   	   * has built the holder.
   	   */
   	  public boolean viewHolderGeneriert = false;
   	  /**
   	   * Model-side tick state, read when building the confirmation text and when deleting.
   	   */
   	  public boolean checkBox1 = false;
    }

}
