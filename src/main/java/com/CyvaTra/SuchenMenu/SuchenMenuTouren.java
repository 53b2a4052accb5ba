package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.RangeSeekBar;
import Helpers.SpinAdapter;

import Records.AlleTourenRecord;
import Records.GlobalRef;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class SuchenMenuTouren extends ListActivity implements DownloadInternetDataThreadInterface {
    private        BitteWarten bitteWarten;
    private        GlobalRef globalRef;
    private        Context context;
    private        SuchenMenuTouren self;

    private        Handler handler;
    private        TreeMap<String, DownloadInternetDataThread> ConnectionArray = new TreeMap<String, DownloadInternetDataThread>();
    Bundle                intentGetParams;
    private        boolean userTrackMode = false;
    private        boolean hasUserTracks = false;
    private        SuchenMenuAdapter suchenMenuAdapter;
    private        int oldFirstVisiblePosition = 0;
    private        boolean viewGeandert = false;
    private        ListView listView;
    private        Timer iconDownloader;
    private        Spinner spinnerKat;
    private        ArrayAdapter<SpinAdapter> katAdapter;
    private        Dialog filterDialog = null;
    private        FilterWerte filterWerte = null;
    private        boolean filterTourenGefunden = true;

    private        List<Integer> AlleTourenFilterPointer = new ArrayList<Integer>();
    private        TreeMap<String, String> AlleAktuellenKats = new TreeMap<String, String>();
    private        boolean alleTourenVerwendet = true;

    private        double        LastTableRefresh = Constants.secSeit1970();
    private        boolean       Table_refresh_along = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        globalRef = CyvaTra.getInstance().globalRef;
        context = this;
        intentGetParams = this.getIntent().getExtras();

        boolean OrientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

        if ( globalRef.KuId != null ){

            if (!OrientationGeandert) {
                setContentView(R.layout.table_view);
                customizeTableView();
                suchenMenuAdapter = new SuchenMenuAdapter(this);
                setListAdapter(suchenMenuAdapter);
                establishMessageHandler();

                listView = getListView();

                iconDownloader = new Timer("iconDownloader");

                if (globalRef.AlleTouren.isEmpty()) {
                    if (Constants.checkInternetConnection(globalRef.appContext) == true) {
                            bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 60);
                            String szQuery = globalRef.Href2;
                            szQuery += "cmd=GetTourenAmPunkt";
                            szQuery += "&LangDialog=" + globalRef.Sprache;
                            szQuery += "&XKo=" + globalRef.LastPosi.X;
                            szQuery += "&YKo=" + globalRef.LastPosi.Y;
                            szQuery += "&Radius=" + globalRef.TourenUmkreisMeter;
                            szQuery += "&Netze=0";
                            DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetTourenAmPunkt", szQuery);
                            downloadInternetDataThread.timeoutTime = 60;
                            downloadInternetDataThread.start();
                    } else {
                        Message msg = new Message();
                        msg.arg1 = 5;
                        handler.sendMessageDelayed(msg, 10);
                    }
                } else {
                    refreshTable();
                    checkAndMessageKeineTourGefunden();
                }

                bestimmeUserTracksDetails();

                iconDownloader.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        suchenMenuAdapter.checkIconsToDownload();
                    }
                }, 1000, 1000);
            }
        }
        else{
            finish();
        }
    }

    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_SEARCH)
            result = true;
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            endActivity();
    
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }  
    
    
    public void onActivityResult( final int requestCode,
                                  final int resultCode,
                                  final Intent data )         {

        super.onActivityResult( requestCode, resultCode, data );       
        
        if (data != null) {               
            endActivity(data);
        } else{
            filterWerte.setFromKonfig(); //Wenn von Tour/Info zurueckgekommen ist wieder die letzten Filterwerte nehmen
            refreshTable();
        }
    }
    
    
    private void establishMessageHandler()     {
        handler = new Handler()       {
            public void handleMessage(Message msg)       {
                switch (msg.arg1) {
                case 3: // Tabelle refreshen
                    suchenMenuAdapter.notifyDataSetChanged();
                    Table_refresh_along = false;
                    break;

                case 4: //Keine Touren am Punkt gefunden
                    Alerts.callBackMessage(handler, 6);
                    Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
                break;

                case 5: //Keine Daten von Internet ladbar
                    Alerts.callBackMessage(handler, 6);
                    Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
                break;

                case 6: // Self schliessen
                    endActivity();
                    break;

                case 77:  //Filter gesetzt
                        Button filterButton1 = (Button)findViewById(R.id.TopBarForwardButton); 
                        filterButton1.setTextColor(Color.argb(255,255,190,0));    
                    break;

                case 78:  //Filter gelb dann auf weiss setzen
                        Button filterButton2 = (Button)findViewById(R.id.TopBarForwardButton); 
                        filterButton2.setTextColor(Color.WHITE);    
                    break;

                case 79: //Keine Touren nach Filterung gefunden
                    Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Keine_der_Touren_entspricht_deinen_Filterkriterien, context);
                break;
                }

            }
        };   
    }

    
    private void customizeTableView() {
        userTrackMode = intentGetParams.getBoolean("userTrackMode");

        //Titel
        TextView topBarTitel = (TextView)findViewById(R.id.TopBarTitel);
        if (userTrackMode == true) {
            topBarTitel.setText("User-Touren");
        } else {
            topBarTitel.setText(R.string.sz_Touren_);
        }

        // Back_Button
        Button backButton = (Button)findViewById(R.id.TopBarBackButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(intentGetParams.getInt("BackButtonTitle"));
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                endActivity();
            }
        });

        // Filter Button
        Button filterButton = (Button)findViewById(R.id.TopBarForwardButton); 
        filterButton.setVisibility(View.VISIBLE);
        filterButton.setText(R.string.sz_Filter);
        filterButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                startFilterDialog();
            }
        });
        filterWerte = new FilterWerte();
        filterWerte.setFromKonfig();
    }

    
    private void refreshTable() {
        if (Table_refresh_along == false) {
            //Aktuelle Liste mit TourenFilter belegen
            filterTourenGefunden = false;

            int i = 0;
            AlleTourenFilterPointer.clear();
            AlleAktuellenKats.clear();
            hasUserTracks = false;
            alleTourenVerwendet = true;

            String alteTourenArt = "";
            AlleAktuellenKats.put("0", globalRef.getString(R.string.sz_Alle));
            for (AlleTourenRecord tour : globalRef.AlleTouren) {

                // Pro Anzeige alle Katetorien hinzufuegen
                if (AlleAktuellenKats.containsKey(tour.ArtNr) == false) {
                    if (tour.ArtNr.contains("X") == false && tour.ArtNr.contains("User") == false) { // Die speziellen X und User Punkte rausfiltern
                        AlleAktuellenKats.put(tour.ArtNr, tour.Art);
                    }
                }

                boolean nehmen = filterWerte.isTourInRange(tour);
                if (nehmen == false) {
                    alleTourenVerwendet = false;
                }
                if (nehmen == true) {
                    filterTourenGefunden = true;
                }

                tour.newTitel = false;
                if (nehmen == true) {
                        if (userTrackMode == true) {
                            if (tour.Art.contains("User Tracks")) {
                                if (!alteTourenArt.equals(tour.ArtNr)) {
                                    alteTourenArt = tour.ArtNr;
                                    tour.newTitel = true;
                                }
                                AlleTourenFilterPointer.add(i);
                            }
                        } else {
                            if (tour.Art.contains("User Tracks")) {
                                hasUserTracks = true;
                            } else {
                                if (!alteTourenArt.equals(tour.ArtNr)) {
                                    alteTourenArt = tour.ArtNr;
                                    tour.newTitel = true;
                                }
                                AlleTourenFilterPointer.add(i);
                            }
                        }
                }

                i++;
            }

            if (userTrackMode == false) {
                if (hasUserTracks) {
                    AlleTourenFilterPointer.add(999999); // KeyWert fuer den Button
                }
            }

             //Filterfarbe setzen
            Message colorMessage = new Message();
            if (alleTourenVerwendet == false) {
                colorMessage.arg1 = 77;
                handler.sendMessageDelayed(colorMessage, 10);
            } else {
                colorMessage.arg1 = 78;
                handler.sendMessageDelayed(colorMessage, 10);
            }

             //Table Refresh
            long jetzt = Constants.milliSecSeit1970();
            int delay = 10;
            if ( (jetzt - LastTableRefresh) < 1000 ) delay = 1000;
            Message message = new Message();
            message.arg1 = 3;
            handler.sendMessageDelayed(message, delay);
            LastTableRefresh = (jetzt + delay);
            Table_refresh_along = true;
        }                                      
    }

    
    private void checkAndMessageKeineTourGefunden() {
        if (filterTourenGefunden == false) {
        Message message = new Message();
        message.arg1 = 79;
        handler.sendMessageDelayed(message, 10);
        }
    }

    
    private void cancelPendingThumbDownloads() {
        try {
            for( Iterator<String> i = ConnectionArray.keySet().iterator(); i.hasNext(); ) {
                String key = i.next();
                if (ConnectionArray.get(key) != null && key.contains("GetThumbNail")) {
                    ConnectionArray.get(key).stoppThread();
                    String szIndex = key.replace("GetThumbNail", "");
                    int iIndex = Constants.tryParseInt(szIndex);			   
                    globalRef.AlleTouren.get(iIndex).thumbGeladen = false;
                    globalRef.AlleTouren.get(iIndex).thumbAmLaden = false;
                    i.remove(); 
                }
            }
        }
        catch (Exception exception){
        }
    }      
    
    
    private void endActivity(Intent data) {
    	setResult(RESULT_OK, data);
        endActivity();
    }				

    
    private void endActivity() {
    	iconDownloader.cancel();
        cancelPendingThumbDownloads();
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }					  

    @Override
    protected void onDestroy() {
        if (iconDownloader != null)
            iconDownloader.cancel();
        super.onDestroy();
    }


    private void bestimmeUserTracksDetails() {
        hasUserTracks = false;
        for ( AlleTourenRecord Tour : globalRef.AlleTouren ){
            if (Tour.Art.contains("User Tracks")) {
                hasUserTracks = true;
                break;
            }
        }
    }


    public void internetFinish(String key, InputStream returnStream) {
        if (key.equals("GetTourenAmPunkt")) {
            String szAlleTouren = "";
            try {
                szAlleTouren = DownloadInternetDataThread.convertStreamToString(returnStream);
            } catch (IOException e) {
            }

            // Parsen
            if (szAlleTouren.contains("\u000b") && szAlleTouren.contains("\t")) {

                globalRef.AlleTouren.clear();
                String alteTourenArt = "";

                String[] tmpAlleTouren = TextUtils.split(szAlleTouren, "\u000b");
                for ( int i = 0; i < tmpAlleTouren.length; i++ ) {
                    if (tmpAlleTouren[i].contains("\t")) {

                        String[] TourenDetails = TextUtils.split(tmpAlleTouren[i], "\t");
                        AlleTourenRecord record = new AlleTourenRecord();

                        if(!alteTourenArt.equals(TourenDetails[0])) {
                            alteTourenArt = TourenDetails[0];
                            record.newTitel = true;
                        }

                        record.Art = TourenDetails[0];
                        record.Sortierung = TourenDetails[1];
                        record.TrackId = TourenDetails[2].toUpperCase();
                            if (record.TrackId.contains("NETZWERK:")) record.TrackId += "-" + Constants.zeitJetzt("yyyy-MM-dd HH:mm:ss"); //Bei User Netzwerk die Datetime anhaengen
                        record.Titel = TourenDetails[3];
                        record.Text = TourenDetails[4].replace("(", "").replace(")", ""); //Klammern weghauen
                        if (TourenDetails[5].equals("1")) {
                            record.thumbVorhanden = true;
                        } else {
                            record.thumbGeladen = true;
                            record.thumbNail = AlleTourenRecord.setDefaultThumbNail(record.TrackId, TourenDetails[6]);
                        }
                        record.ArtNr = TourenDetails[6];

                        record.PrSchoen = Constants.tryParseInt(TourenDetails[12],0);
                        record.PrSchwer = Constants.tryParseInt(TourenDetails[14],0);
                        record.PrHart = Constants.tryParseInt(TourenDetails[15],0);
                        record.PrLang = Constants.tryParseDouble(TourenDetails[7],0.0);
                        record.PrHoch = Constants.tryParseInt(TourenDetails[8],0);
                        record.PrAbstieg = Constants.tryParseInt(TourenDetails[11], 0);
                        record.PrZeit = Constants.tryParseDouble(TourenDetails[9],0.0);
                        record.PrHoPu = Constants.tryParseInt(TourenDetails[10],0);
                        record.PrPopularitat = Constants.tryParseDouble(TourenDetails[13],0.0);

                        globalRef.AlleTouren.add(record);
                    }					
                }					
            }			

            bitteWarten.stoppMeldung();
            if (globalRef.AlleTouren.isEmpty()) {
                Message message = new Message();
                message.arg1 = 4;
                handler.sendMessageDelayed(message, 10);
            } else {
                refreshTable();
                checkAndMessageKeineTourGefunden();
            }

            bestimmeUserTracksDetails();
        }
    }

    
    public void internetFail(String key) {
        if (key.equals("GetTourenAmPunkt")) {
            bitteWarten.stoppMeldung();
            Message message = new Message();
            message.arg1 = 5;
            handler.sendMessageDelayed(message, 10);
        }	
    }
    

    private void startFilterDialog() {
	    filterDialog = new Dialog(context);
	    filterDialog.setContentView(R.layout.tour_filter);	
	    filterDialog.setTitle(R.string.sz_Touren_Filter);

        //Spinnerelemente vorbereiten
        spinnerKat = (Spinner)filterDialog.findViewById(R.id.sp_Tourenart);

        katAdapter = new ArrayAdapter<SpinAdapter>(this, android.R.layout.simple_spinner_item);
        for (Map.Entry<String, String> entry : AlleAktuellenKats.entrySet()) {
            katAdapter.add(new SpinAdapter(entry.getKey(), entry.getValue()));
        }
        spinnerKat.setAdapter(katAdapter);
        spinnerKat.setSelection(SpinAdapter.getSpinnerArrayItem(katAdapter, filterWerte.PrArtNr));

        spinnerKat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
          public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
              filterWerte.PrArtNr = katAdapter.getItem(spinnerKat.getSelectedItemPosition()).key;
          } 
          
          public void onNothingSelected(AdapterView<?> arg0) {
          }
        });


        //Schoenheit
        RangeSeekBar<Integer> seekSchoen = new RangeSeekBar<Integer>(1, 5, context);
        seekSchoen.setSelectedMinValue(filterWerte.PrSchoenVon);
        seekSchoen.setSelectedMaxValue(filterWerte.PrSchoenBis);
        seekSchoen.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                filterWerte.PrSchoenVon = minValue;
                filterWerte.PrSchoenBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout lSchoen = (LinearLayout)filterDialog.findViewById(R.id.LayoutSchonheit);
        lSchoen.addView(seekSchoen);


        //Schwierigkeit
        RangeSeekBar<Integer> seekSchwer = new RangeSeekBar<Integer>(1, 5, context);
        seekSchwer.setSelectedMinValue(filterWerte.PrSchwerVon);
        seekSchwer.setSelectedMaxValue(filterWerte.PrSchwerBis);
        seekSchwer.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                filterWerte.PrSchwerVon = minValue;
                filterWerte.PrSchwerBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout lSchwer = (LinearLayout)filterDialog.findViewById(R.id.LayoutSchwer);
        lSchwer.addView(seekSchwer);


        //Laenge
        RangeSeekBar<Double> seekLang = new RangeSeekBar<Double>(0.0, 50.0, context);
        seekLang.setSelectedMinValue(filterWerte.PrLangVon);
        seekLang.setSelectedMaxValue(filterWerte.PrLangBis);
        seekLang.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                filterWerte.PrLangVon = minValue;
                filterWerte.PrLangBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout lLang = (LinearLayout)filterDialog.findViewById(R.id.LayoutLang);
        lLang.addView(seekLang);


        //Zeit
        RangeSeekBar<Double> seekZeit = new RangeSeekBar<Double>(0.0, 10.0, context);
        seekZeit.setSelectedMinValue(filterWerte.PrZeitVon);
        seekZeit.setSelectedMaxValue(filterWerte.PrZeitBis);
        seekZeit.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                filterWerte.PrZeitVon = minValue;
                filterWerte.PrZeitBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout lZeit = (LinearLayout)filterDialog.findViewById(R.id.LayoutZeit);
        lZeit.addView(seekZeit);


        //Hochgang
        RangeSeekBar<Integer> seekHoch = new RangeSeekBar<Integer>(0, 2500, context);
        seekHoch.setSelectedMinValue(filterWerte.PrHochVon);
        seekHoch.setSelectedMaxValue(filterWerte.PrHochBis);
        seekHoch.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                filterWerte.PrHochVon = minValue;
                filterWerte.PrHochBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout lHoch = (LinearLayout)filterDialog.findViewById(R.id.LayoutHoch);
        lHoch.addView(seekHoch);


        //Abstieg
        RangeSeekBar<Integer> seekAbstieg = new RangeSeekBar<Integer>(0, 2500, context);
        seekAbstieg.setSelectedMinValue(filterWerte.PrAbstiegVon);
        seekAbstieg.setSelectedMaxValue(filterWerte.PrAbstiegBis);
        seekAbstieg.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                filterWerte.PrAbstiegVon = minValue;
                filterWerte.PrAbstiegBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout lAbstieg = (LinearLayout)filterDialog.findViewById(R.id.LayoutAbstieg);
        lAbstieg.addView(seekAbstieg);


        //HoPu
        RangeSeekBar<Integer> seekHoPu = new RangeSeekBar<Integer>(0, 5000, context);
        seekHoPu.setSelectedMinValue(filterWerte.PrHoPuVon);
        seekHoPu.setSelectedMaxValue(filterWerte.PrHoPuBis);
        seekHoPu.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                filterWerte.PrHoPuVon = minValue;
                filterWerte.PrHoPuBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout lHoPu = (LinearLayout)filterDialog.findViewById(R.id.LayoutHoPu);
        lHoPu.addView(seekHoPu);


        //Popularitaet
        RangeSeekBar<Double> seekPopularitat = new RangeSeekBar<Double>(0.0, 5.0, context);
        seekPopularitat.setSelectedMinValue(filterWerte.PrPopularitatVon);
        seekPopularitat.setSelectedMaxValue(filterWerte.PrPopularitatBis);
        seekPopularitat.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>(){
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                filterWerte.PrPopularitatVon = minValue;
                filterWerte.PrPopularitatBis = maxValue;
                refreshFilterElementeTitel();
            }
        });
        LinearLayout linePopularitat = (LinearLayout)filterDialog.findViewById(R.id.LayoutPopularitat);
        linePopularitat.addView(seekPopularitat);


        //ElementeTitel setzen
        refreshFilterElementeTitel();

        //Speichern - Button
        Button filterSpeichern = (Button)filterDialog.findViewById(R.id.FilterSpeichern); 
        filterSpeichern.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                filterDialog.dismiss();
                filterWerte.putToKonfig();
                refreshTable();
                checkAndMessageKeineTourGefunden();
            }
        });
        //Abbrechen - Button
        Button filterAbbrechen = (Button)filterDialog.findViewById(R.id.FilterAbbrechen); 
        filterAbbrechen.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                filterDialog.dismiss();
                filterWerte.setFromKonfig();
            }
        });

        //Alles anzeigen
        filterDialog.show();
    }

    
    private void refreshFilterElementeTitel() {
        TextView schonTitel = (TextView)filterDialog.findViewById(R.id.TitelSchonheit);
        schonTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_Schonheit_1_bis_5)
                .replaceAll("xxx", String.format("%d", filterWerte.PrSchoenVon))
                .replaceAll("yyy", String.format("%d", filterWerte.PrSchoenBis))));

        TextView schwerTitel = (TextView)filterDialog.findViewById(R.id.TitelSchwer);
        schwerTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_Schwierigkeit_1_bis_5)
                .replaceAll("xxx", String.format("%d", filterWerte.PrSchwerVon))
                .replaceAll("yyy", String.format("%d", filterWerte.PrSchwerBis))));

        TextView LangTitel = (TextView)filterDialog.findViewById(R.id.TitelLang);
        String plus = "";
        if (filterWerte.PrLangBis >= 50) plus = "+";
        LangTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_Lang_xxx_bis_yyy)       
                .replaceAll("xxx", String.format("%d", (int)filterWerte.PrLangVon))
                .replaceAll("yyy", String.format("%d", (int)filterWerte.PrLangBis))
                .replaceAll("ppp", plus)));

        TextView ZeitTitel = (TextView)filterDialog.findViewById(R.id.TitelZeit);
        plus = "";
        if (filterWerte.PrZeitBis >= 10) plus = "+";
        ZeitTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_Zeit_xxx_bis_yyy)
                .replaceAll("xxx", Constants.DezimalZeitInHHBruch(filterWerte.PrZeitVon))
                .replaceAll("yyy", Constants.DezimalZeitInHHBruch(filterWerte.PrZeitBis))
                .replaceAll("ppp", plus)));

        TextView HochTitel = (TextView)filterDialog.findViewById(R.id.TitelHoch);
        plus = "";
        if (filterWerte.PrHochBis >= 2500) plus = "+";
        HochTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_Hoch_xxx_bis_yyy)     
                .replaceAll("xxx", String.format("%d", filterWerte.PrHochVon))
                .replaceAll("yyy", String.format("%d", filterWerte.PrHochBis))
                .replaceAll("ppp", plus)));

        TextView AbstiegTitel = (TextView)filterDialog.findViewById(R.id.TitelAbstieg);
        plus = "";
        if (filterWerte.PrAbstiegBis >= 2500) plus = "+";
        AbstiegTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_Abstieg_xxx_bis_yyy)   
                .replaceAll("xxx", String.format("%d", filterWerte.PrAbstiegVon))
                .replaceAll("yyy", String.format("%d", filterWerte.PrAbstiegBis))
                .replaceAll("ppp", plus)));

        TextView HoPuTitel = (TextView)filterDialog.findViewById(R.id.TitelHoPu);
        plus = "";
        if (filterWerte.PrHoPuBis >= 5000) plus = "+";
        HoPuTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_HoPu_xxx_bis_yyy)
                .replaceAll("xxx", String.format("%d", filterWerte.PrHoPuVon))
                .replaceAll("yyy", String.format("%d", filterWerte.PrHoPuBis))
                .replaceAll("ppp", plus)));

        TextView PopularitatTitel = (TextView)filterDialog.findViewById(R.id.TitelPopularitat);
        PopularitatTitel.setText(Html.fromHtml(globalRef.getString(R.string.sz_Popularitat_xxx_bis_yyy)
                .replaceAll("xxx", String.format("%.1f", filterWerte.PrPopularitatVon))
                .replaceAll("yyy", String.format("%.1f", filterWerte.PrPopularitatBis))));

    }

    
    public class FilterWerte {
         public int     LastFilterUpdate = 0;
         public int     TagImJahr = 0;
         public String  PrArtNr = "0"; //0 = Alle
         public int     PrSchoenVon = 1;
         public int     PrSchwerVon = 1;
         public int     PrHartVon = 0;
         public double  PrLangVon = 0.0;
         public int     PrHochVon = 0;
         public int     PrAbstiegVon = 0;
         public double  PrZeitVon = 0.0;
         public int     PrHoPuVon = 0;
         public double  PrPopularitatVon = 0.0;
         
         public int     PrSchoenBis = 5;
         public int     PrSchwerBis = 5;
         public int     PrHartBis = 5;
         public double  PrLangBis = 50.0;
         public int     PrHochBis = 2500;
         public int     PrAbstiegBis = 2500;
         public double  PrZeitBis = 10.0;
         public int     PrHoPuBis = 5000;
         public double  PrPopularitatBis = 5.0;
         
         public FilterWerte() { 
        	 TagImJahr = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
         }

         public void setFromKonfig() {
             SharedPreferences appSettings = getSharedPreferences("com.CyvaTra.prefs",0);
             LastFilterUpdate  = appSettings.getInt("LastFilterUpdate", 0);
             if (LastFilterUpdate  == TagImJahr) {
                 PrArtNr = appSettings.getString("PrArtNr", "0");
                 PrSchoenVon = appSettings.getInt("PrSchoenVon", 1);
                 PrSchoenBis = appSettings.getInt("PrSchoenBis", 5);
                 PrSchwerVon = appSettings.getInt("PrSchwerVon", 1);
                 PrSchwerBis = appSettings.getInt("PrSchwerBis", 5);
                 PrLangVon = appSettings.getFloat("PrLangVon", 0);
                 PrLangBis = appSettings.getFloat("PrLangBis", 50);
                 PrZeitVon = appSettings.getFloat("PrZeitVon", 0);
                 PrZeitBis = appSettings.getFloat("PrZeitBis", 10);
                 PrHochVon = appSettings.getInt("PrHochVon", 0);
                 PrHochBis = appSettings.getInt("PrHochBis", 2500);
                 PrAbstiegVon = appSettings.getInt("PrAbstiegVon", 0);
                 PrAbstiegBis = appSettings.getInt("PrAbstiegBis", 2500);
                 PrHoPuVon = appSettings.getInt("PrHoPuVon", 0);
                 PrHoPuBis  = appSettings.getInt("PrHoPuBis", 5000);
                 PrPopularitatVon = appSettings.getFloat("PrPopularitatVon", 0);
                 PrPopularitatBis = appSettings.getFloat("PrPopularitatBis", 5);  
             }
         }
         
         
         public void putToKonfig() {
            SharedPreferences sharedPreferences = getSharedPreferences("com.CyvaTra.prefs",0);
            SharedPreferences.Editor appSettings = sharedPreferences.edit();

            appSettings.putString("PrArtNr",PrArtNr);
            appSettings.putInt("PrSchoenVon",PrSchoenVon);
            appSettings.putInt("PrSchoenBis",PrSchoenBis);
            appSettings.putInt("PrSchwerVon",PrSchwerVon);
            appSettings.putInt("PrSchwerBis",PrSchwerBis);
            appSettings.putFloat("PrLangVon",(float)PrLangVon);
            appSettings.putFloat("PrLangBis",(float)PrLangBis);
            appSettings.putFloat("PrZeitVon",(float)PrZeitVon);
            appSettings.putFloat("PrZeitBis",(float)PrZeitBis);
            appSettings.putInt("PrHochVon",PrHochVon);
            appSettings.putInt("PrHochBis",PrHochBis);
            appSettings.putInt("PrAbstiegVon",PrAbstiegVon);
            appSettings.putInt("PrAbstiegBis",PrAbstiegBis);
            appSettings.putInt("PrHoPuVon",PrHoPuVon);
            appSettings.putInt("PrHoPuBis",PrHoPuBis);
            appSettings.putFloat("PrPopularitatVon",(float)PrPopularitatVon);
            appSettings.putFloat("PrPopularitatBis",(float)PrPopularitatBis);
            appSettings.putInt("LastFilterUpdate",TagImJahr);

            appSettings.commit();
         }
         
         
         public boolean isTourInRange(AlleTourenRecord tour) {
        	 boolean isTourInRange = true;
             if (!PrArtNr.equals("0") && !PrArtNr.equals(tour.ArtNr)) {
                 isTourInRange = false;
             } else if (!tour.ArtNr.equals("1") && tour.PrSchoen > 0 && (tour.PrSchoen < PrSchoenVon || tour.PrSchoen > PrSchoenBis)) { //Bei ArtNr 1 keine Schoenheit pruefen
                     isTourInRange = false;
             } else if (tour.PrSchwer > 0 && ( tour.PrSchwer < PrSchwerVon || tour.PrSchwer > PrSchwerBis )) {
                     isTourInRange = false;
             } else if (tour.PrLang > 0 && (( tour.PrLang < PrLangVon || tour.PrLang > PrLangBis ) && !( tour.PrLang > 50 && PrLangBis == 50))) {
                     isTourInRange = false;
             } else if (tour.PrZeit > 0 && (( tour.PrZeit < PrZeitVon || tour.PrZeit > PrZeitBis ) && !( tour.PrZeit > 10 && PrZeitBis == 10))) {
                     isTourInRange = false;
             } else if (tour.PrHoch > 0 && (( tour.PrHoch < PrHochVon || tour.PrHoch > PrHochBis ) && !( tour.PrHoch > 2500 && PrHochBis == 2500))) {
                     isTourInRange = false;
             } else if (tour.PrAbstieg > 0 && (( tour.PrAbstieg < PrAbstiegVon || tour.PrAbstieg > PrAbstiegBis ) && !( tour.PrAbstieg > 2500 && PrAbstiegBis == 2500))) {
                     isTourInRange = false;
             } else if (tour.PrHoPu > 0 && (( tour.PrHoPu < PrHoPuVon || tour.PrHoPu > PrHoPuBis ) && !( tour.PrHoPu > 5000 && PrHoPuBis == 5000))) {
                     isTourInRange = false;
             } else if (tour.PrPopularitat > 0 && ( tour.PrPopularitat < PrPopularitatVon || tour.PrPopularitat > PrPopularitatBis )) {
                     isTourInRange = false;
             }
             return isTourInRange;
         }
         
    }    

    
    public class SuchenMenuAdapter extends BaseAdapter implements DownloadInternetDataThreadInterface {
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
            View rowView = convertView;

            int tourenArrayIndex = AlleTourenFilterPointer.get(position);

            ViewHolder holder;
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
                holder = new ViewHolder();
                holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
                holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
                holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
                holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int tourenArrayIndex = AlleTourenFilterPointer.get(position);

                    if (tourenArrayIndex == 999999) { //KeyWert fuer den Button "User-Tracks"
                        Intent intent = new Intent(self, SuchenMenuTouren.class);
                        Bundle intentParams = new Bundle();
                            intentParams.putInt("BackButtonTitle", R.string.sz_Touren_);
                            intentParams.putBoolean("userTrackMode", true);
                        intent.putExtras(intentParams);
                        startActivityForResult(intent, 2);
                        self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    } else {
                        Intent intent = new Intent(self, TourBeschrieb.class);
                        Bundle intentParams = new Bundle();
                            intentParams.putInt("BackButtonTitle", R.string.sz_Touren_);
                            intentParams.putString("TrackId", globalRef.AlleTouren.get(tourenArrayIndex).TrackId);
                            intentParams.putString("ArtNr", globalRef.AlleTouren.get(tourenArrayIndex).ArtNr);
                            intentParams.putBoolean("privateWwwTour",false);
                            intentParams.putInt("DatabaseForIndex", 0);
                            intentParams.putInt("AlleTourenArrayIndex", tourenArrayIndex);
                        intent.putExtras(intentParams);
                        startActivityForResult(intent, 3);
                        self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }

            });


            if (tourenArrayIndex == 999999) { //KeyWert fuer den Button "User-Tracks"
                holder.gruppenText.setVisibility(View.VISIBLE);
                holder.gruppenText.setText("User-Tracks");
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_engagierte_nutzer));
                holder.textTitel.setText(R.string.sz_Weitere_Touren_);
                holder.textDetail.setText(R.string.sz__von_engagierten_Nutzern_);

            } else {
                //Titelgruppe-Button
                if (globalRef.AlleTouren.get(tourenArrayIndex).newTitel) {
                    holder.gruppenText.setVisibility(View.VISIBLE);
                    holder.gruppenText.setText(globalRef.AlleTouren.get(tourenArrayIndex).Art);
                } else{
                    holder.gruppenText.setVisibility(View.GONE);
                    holder.gruppenText.setText("");
                }

                //Icons in den Arrs wenn geladen sind Final bilden und reinsetzen
                holder.imageView.setImageBitmap(globalRef.AlleTouren.get(tourenArrayIndex).thumbNail);
                holder.textTitel.setText(globalRef.AlleTouren.get(tourenArrayIndex).Titel);
                holder.textDetail.setText(globalRef.AlleTouren.get(tourenArrayIndex).Text);
            }

            viewGeandert = true;
            return rowView;
        }

        
        // Laedt fehlende Thumbnails der sichtbaren Zeilen, sobald die Liste nicht mehr scrollt
        private void checkIconsToDownload() {
            int aktuellFirstVisiblePosition = listView.getFirstVisiblePosition();
            int aktuellLastVisiblePosition = 0;
            if (aktuellFirstVisiblePosition == oldFirstVisiblePosition) {
                if (viewGeandert) {
                    viewGeandert = false;
                    aktuellLastVisiblePosition = listView.getLastVisiblePosition();
                    for(int x = aktuellFirstVisiblePosition; x <= aktuellLastVisiblePosition; x++) {

                        int pointerArrayIndex = x;
                        if (pointerArrayIndex < AlleTourenFilterPointer.size()) {

                            int tourenArrayIndex = AlleTourenFilterPointer.get(pointerArrayIndex);

                            if (tourenArrayIndex < globalRef.AlleTouren.size()) {

                                if ( !globalRef.AlleTouren.get(tourenArrayIndex).thumbGeladen && !globalRef.AlleTouren.get(tourenArrayIndex).thumbAmLaden ) {
                                    startIconDownload(tourenArrayIndex);
                                }
                            }
                        }
                    }
                }
            }
            oldFirstVisiblePosition = aktuellFirstVisiblePosition;
        }

        
        private void startIconDownload(int tourenArrayIndex) {
            String szThumbFile = getFilesDir() + "/TourenFotos_Thumb_" + globalRef.AlleTouren.get(tourenArrayIndex).TrackId + "_1.png";
            File FotoFile = new File(szThumbFile);
            Bitmap Image = null;
            // Wenn Datei Existiert dann Laden
            if (FotoFile.exists()) {
                Image = BitmapFactory.decodeFile(szThumbFile);
            }
            if (Image != null) {
                globalRef.AlleTouren.get(tourenArrayIndex).thumbNail = BitmapFactory.decodeFile(szThumbFile);
                globalRef.AlleTouren.get(tourenArrayIndex).thumbGeladen = true;
                globalRef.AlleTouren.get(tourenArrayIndex).thumbAmLaden = false;
                // Timer thread: the list is rebuilt on the main thread, where it is shown
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshTable();
                    }
                });
            } else {
                // wenn Datei Leider nicht Existiert, dann Neu Downloaden und Speichern
                if (FotoFile.exists()) FotoFile.delete();
                String szQuery = globalRef.Server;
                szQuery += "Fotos/ThumbNails/";
                szQuery += globalRef.AlleTouren.get(tourenArrayIndex).TrackId;
                szQuery += "_1.png";

                globalRef.AlleTouren.get(tourenArrayIndex).thumbAmLaden = true;
                DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "GetThumbNail" + tourenArrayIndex, szQuery);
                downloadInternetDataThread.timeoutTime = 60;
                downloadInternetDataThread.start();
                ConnectionArray.put(downloadInternetDataThread.key, downloadInternetDataThread);
            }
        }

        
        public long getItemId(int position) {
            return 0;
        }

        
        public int getCount() {
            if (userTrackMode == true) {
                return AlleTourenFilterPointer.size();
            } else {
                if (hasUserTracks) {
                    return AlleTourenFilterPointer.size();
                } else {
                    return AlleTourenFilterPointer.size();
                }
            }
        }

        
        public Object getItem(int position) {
            Object item = globalRef.AlleTouren.get(position);
            return item;
        }

        
        public synchronized void internetFinish(String key, InputStream returnStream) {
            // Thumbnail geladen 
            if (key.contains("GetThumbNail")) {
                ConnectionArray.remove(key);
                String szIndex = key.replace("GetThumbNail","");
                int iIndex = Constants.tryParseInt(szIndex);
                if ( iIndex < globalRef.AlleTouren.size() ) {
                    globalRef.AlleTouren.get(iIndex).thumbNail = BitmapFactory.decodeStream(returnStream);
                    globalRef.AlleTouren.get(iIndex). thumbGeladen = true;
                    globalRef.AlleTouren.get(iIndex).thumbAmLaden = false;

                    // Table Refresh, on the main thread like the list it rebuilds
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshTable();
                        }
                    });
                    try {
                        globalRef.AlleTouren.get(iIndex).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, openFileOutput("TourenFotos_Thumb_"+ globalRef.AlleTouren.get(iIndex).TrackId  +"_1.png",MODE_PRIVATE));
                    } catch (Exception e) {
                    }
                }
            }
        }


        public synchronized void internetFail(String key) {
            // Thumbnail nicht geladen
            if (key.contains("GetThumbNail")) {
                ConnectionArray.remove(key);
                String szIndex = key.replace("GetThumbNail","");
                int iIndex = Constants.tryParseInt(szIndex);
                if ( iIndex < globalRef.AlleTouren.size() ) {
                    globalRef.AlleTouren.get(iIndex).thumbGeladen = true;
                    globalRef.AlleTouren.get(iIndex).thumbAmLaden = false;
                }
            }
        }
    }
    
}
