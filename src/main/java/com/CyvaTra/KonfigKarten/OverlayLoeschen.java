/*
 * Shows a list of six map overlay tile databases, each with its tile count, file size and share of
 * outdated tiles, and deletes the tables of the rows the user ticks. onCreate builds the top bar
 * and a message handler, then starts a background thread that fills ListContent and posts message
 * 19. On message 19 the handler attaches the list adapter. Ticking rows updates a shared counter
 * that shows or hides the delete button. After that, the steps are chained through handler
 * messages keyed by msg.arg1: the confirmation reply (20), then loescheKarten posting 30, then
 * loescheKartenGo posting 21, and finally the info alert and finishing (6).
 */
package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.KachelDb;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.util.Map;
import java.util.TreeMap;

public class OverlayLoeschen extends ListActivity
{
    GlobalRef globalRef;
    /**
     * Points to the activity so anonymous listeners and the handler can pass it as a Context,
     * where this would name the inner object.
     */
    private OverlayLoeschen self;
    /**
     * Created in establishMessageHandler on the main thread, so messages posted from the
     * background thread are handled on the main thread.
     */
    private Handler handler;
    private SuchenMenuAdapter suchenMenuAdapter;
    Bundle intentGetParams;
    private BitteWarten bitteWarten;
    /**
     * Keys run 0 to 5 in fillListContent's order; refreshViewData and the adapter look entries up
     * by position, so keys must stay consecutive from 0.
     */
    private TreeMap<Integer, ContentHolder > ListContent; //Inhalte der ganzen Seite
    
    int loeschKandidat = -1;
    /**
     * Number of ticked rows, raised and lowered by the row check box listener; the delete button
     * is shown while it is above zero.
     */
    int AnzahlLoeschKartenGesamt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        self = this;
        globalRef = CyvaTra.getInstance().globalRef;
        intentGetParams = getIntent().getExtras();

        // Setzt ggf. Orientation auf Portrait/Landscape, oder/und startet Activity neu:
        boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        // Without a KuId in the shared state the screen builds nothing and finishes at once.
        if(globalRef.KuId !=null)
        {
            // When the orientation call reports a change, all setup is skipped in this instance.
            if(!orientationGeandert)
            {
                // Grundlegender Zustand herstellen (onCreate() Inhalte)

                // Erfoderliche Objekte erzeugen
                ListContent = new TreeMap<Integer, ContentHolder >();

                // View erstellen
                setContentView(R.layout.table_view);
                customizeTableView();

                // The handler must exist before the thread below starts, because fillListContent
                // ends by posting message 19 to it.
                establishMessageHandler();

                // This wait message is stopped by handler case 19 once the list content is ready.
                bitteWarten = new BitteWarten(this,
                        R.string.sz_Informationen_werden_ermittelt_,
                        R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi,
                        -1);

                // Listeninhalt im Hintergrund ermitteln:
                Thread downloadNachbarLaender = new Thread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // Runs off the main thread since it opens six tile databases and decodes
                        // twelve bitmaps; it writes ListContent here, and the adapter reads it
                        // only after message 19.
                        fillListContent();
                    }
                });
                // Start the thread
                downloadNachbarLaender.start();
            }
        }
        else
        {
            finish();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key: search is swallowed without action, back finishes with
        // the slide animation instead of the default handling, and other keys go to the default
        // handling.
        boolean ret_val = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_BACK:
                endActivity();
                break;
            default:
                ret_val = super.onKeyDown(keyCode, event);
                break;
        }
        return ret_val;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from a started activity is passed back unchanged as this activity's own
        // RESULT_OK result, ending this screen too; a null intent keeps it open.
        if(data!=null) endActivity(data);
    }

    
    /**
     * Clears every row's tick and view flag, then redraws; with viewHolderGeneriert false, getView
     * inflates a fresh row view for each position, so all check boxes show unticked.
     */
    void refreshViewData ()
    {
        int arraySize = ListContent.size();
        for (int i = 0; i < arraySize; i++)
        {
            // Using i as the key works because the keys are 0 to size-1.
            ContentHolder contentHolder = ListContent.get(i);
            contentHolder.viewHolderGeneriert = false;
            contentHolder.checkBox1 = false;
        }
        suchenMenuAdapter.notifyDataSetChanged();
    }

    private void establishMessageHandler()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // arg1 selects the step; arg2 carries the yes/no reply of the confirmation dialog.
                switch (msg.arg1)
                {
                    // *Alert* Dialog:
                    case 20:
                        // Yes starts the deletion; any other reply drops all ticks through
                        // refreshViewData.
                        if(msg.arg2==1)
                        {
                            // Call returned: Yes 
                            loescheKarten();
                            
                        }
                        else
                        {
                            // Call returned: No
                            refreshViewData();
                        }
                        break;
                    // Posted by loescheKartenGo when it is done; 6 is registered with Alerts
                    // before the Ok alert, and case 6 below finishes the activity.
                    case 21:
                        // data löschen hat geklappt. :-D
                        bitteWarten.stoppMeldung();
                        Alerts.callBackMessage(handler, 6);
                        Alerts.Ok(R.string.sz_Information_, R.string.sz_Die_Zusatzebenen_sind_geloescht_, self);
                        break;

                    // Activity beenden:
                    case 6:
                        endActivity();
                        break;
                        
                    // Sent once by fillListContent when all six rows are in ListContent; the
                    // adapter is created only here, so nothing that uses suchenMenuAdapter can run
                    // before this.
                    case 19:
                        suchenMenuAdapter = new SuchenMenuAdapter(self);
                        setListAdapter(suchenMenuAdapter);
                        bitteWarten.stoppMeldung();
                        break;
                        
                    // Stops the map canvas goto and returns a result whose CallFunction extra is
                    // gotoKarte.
                    case 11:
                    {
                        globalRef.mapCanvas.stopGoto(true);
                        Bundle bundle = new Bundle() ;
                        bundle.putString("CallFunction", "gotoKarte");
                        endActivity(bundle);
                    }
                    break;

                    // Gewählte Karten löschen:
                    case 30:
                    {
                        // Posted by loescheKarten after a short delay, so the wait message is up
                        // before the deletion starts.
                        loescheKartenGo();
                    }
                    break;

                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * Sets up the top bar: the title, a back button that finishes, and a delete button that stays
     * hidden until a row is ticked.
     */
    private void customizeTableView()
    {
        // TopBarTitel:
        TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
        topBarTitel.setText(R.string.sz_Loeschen_);

        // TopBarBackButton:
        Button backButton = (Button) findViewById(R.id.TopBarBackButton);
        backButton.setVisibility(View.VISIBLE);
        // Needs intent extras holding a string resource id under BackButtonTitle, because
        // setText(int) resolves it as a resource.
        backButton.setText(intentGetParams.getInt("BackButtonTitle"));
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                endActivity();
            }
        });

        // TopBarForwardButton:
        Button topBarForwardButton = (Button) findViewById(R.id.TopBarForwardButton);
        // Hidden at start; the row check box listener in getView shows it while at least one row
        // is ticked.
        topBarForwardButton.setVisibility(View.INVISIBLE);
        topBarForwardButton.setText(R.string.sz_Loeschen);
        topBarForwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Alerts.callBackMessage(handler, 20); // Holt Bestätigung vom Benutzer.
                String szCaption = globalRef.getString(R.string.sz_Moechten_Sie_wirklich_alle_gewahlten_Zusatzebenen_loschen);
                int AnzahlLoeschKarten = 0;
                String msgStr = szCaption + "\n";
                // Lists each ticked row's title. For example, ticking rows 0 and 4 gives the
                // caption followed by two lines, each starting with "- " and holding one of the
                // two titles.
                for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet())
                {
                    ContentHolder value = entry.getValue();
                    if (value.checkBox1)
                    {
                        AnzahlLoeschKarten++;
                        msgStr += "- " + value.textTitel + "\n";
                    }
                }
                // With no ticked rows, only an Ok notice is shown; no confirmation is asked and
                // nothing is deleted.
                if (AnzahlLoeschKarten == 0)
                {
                    Alerts.Ok(R.string.sz_Meldung_, R.string.sz_Keine_Karten_gewahlt_Setzen_Sie_ein_Hakchen, self);
                }
                else
                {
                    Alerts.JaNein(R.string.sz_Wollen_Sie_wirklich_, msgStr, R.string.sz_Ja_, R.string.sz_Nein_, self);
                }
            }
        });
    }

    /**
     * Returns the given intent as the RESULT_OK result, then finishes.
     */
    private void endActivity(Intent result)
    {
        setResult(RESULT_OK, result);
        endActivity();
    }

    /**
     * Wraps the bundle's entries as extras of a new intent returned as RESULT_OK, then finishes.
     */
    private void endActivity(Bundle bundle)
    {
        Intent result = new Intent();
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        endActivity();
    }
    
    /**
     * Finishes with the platform slide animations: the next screen slides in from the left while
     * this one slides out to the right.
     */
    private void endActivity()
    {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    
    /**
     * Builds one row per overlay database in a fixed order, with keys 0 to 5, and posts message 19
     * when done; it runs on the background thread started in onCreate.
     */
    private void fillListContent()
    {
        Bitmap HikeAppKarte, HikeAppZahlen;
        Bitmap MtbAppKarte, MtbAppZahlen;
        Bitmap VeloAppKarte, VeloAppZahlen;
        Bitmap SkiAppKarte, SkiAppZahlen;
        Bitmap steepKarte, steepZahlen;
        Bitmap WildAppKarte, WildAppZahlen;
        int contentholderKey = 0;
        Resources myResources = CyvaTra.getInstance().getResources();
        Paint overPainter = new Paint();
        long anzahlKacheln;
        long anzahlVeralteteKacheln;
        long prozentVeralteteKacheln;
        long dbFileSize;
        String szDetail;
        Canvas HikeAppCanvas, MtbAppCanvas, VeloAppCanvas, SkiAppCanvas, steepCanvas, WildAppCanvas;


        // HikeApp_CH:
        // ===========
            KachelDb HikeApp_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "HikeApp_CH", 1);
            // Each block reads the tile count, the number of tiles outdated against the last
            // update stored for this overlay, and the database file size; the outdated count is
            // passed with the total to tryGetProzent.
            anzahlKacheln = HikeApp_CH_Db.GetAnzahlKacheln();
            anzahlVeralteteKacheln = HikeApp_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(0));
            prozentVeralteteKacheln = Constants.tryGetProzent(anzahlVeralteteKacheln, anzahlKacheln);
            // The size is shown in MB by dividing by 1048576 as a double, so 52428800 bytes gives
            // 50.0, and 1572864 bytes gives 1.5 rather than the 1 that integer division would
            // give.
            dbFileSize = HikeApp_CH_Db.GetDbFileSizeBytes();

            // String ausgeben:
            szDetail = String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet), anzahlKacheln, (double) dbFileSize / 1048576, prozentVeralteteKacheln);

            // Build image:
        overPainter.setAlpha(255);
        // decodeResource gives an immutable bitmap and a Canvas needs a mutable one, so both
        // pictures are copied as mutable ARGB_8888 before drawing.
        HikeAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_hikeapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        HikeAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_hikeapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
        HikeAppCanvas = new Canvas(HikeAppKarte);
        // Draws the numbers picture stretched over the map picture's full size; alpha 255 draws it
        // fully opaque.
        HikeAppCanvas.drawBitmap(HikeAppZahlen, null, new RectF(0, 0, HikeAppKarte.getWidth(), HikeAppKarte.getHeight()), overPainter);

        // Only this first row has gruppeAnzeigen true, so the group heading appears once, above
        // the list.
        ListContent.put(contentholderKey, new ContentHolder("HikeApp_CH", true,
                        R.string.sz_Zusatzebenen,
                        HikeAppKarte,
                        R.string.sz_Wanderwege_Schweiz, szDetail));
        // The key counter gives rows 0, 1, 2 and so on, matching the positions the adapter asks
        // for.
        contentholderKey++;



        // MtbApp_CH:
        // ==========
            KachelDb MtbApp_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "MtbApp_CH", 1);
            anzahlKacheln = MtbApp_CH_Db.GetAnzahlKacheln();
            // The update index follows each overlay, not the row key: SkiApp below uses 4 and
            // Steep uses 3.
            anzahlVeralteteKacheln = MtbApp_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(1));
            prozentVeralteteKacheln = Constants.tryGetProzent(anzahlVeralteteKacheln, anzahlKacheln);
            dbFileSize = MtbApp_CH_Db.GetDbFileSizeBytes();

            // String ausgeben:
            szDetail = String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet), anzahlKacheln, (double) dbFileSize / 1048576, prozentVeralteteKacheln);

            // Build image:
        overPainter.setAlpha(255);
        MtbAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_mtbapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        MtbAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_mtbapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
        MtbAppCanvas = new Canvas(MtbAppKarte);
        MtbAppCanvas.drawBitmap(MtbAppZahlen, null, new RectF(0, 0, MtbAppKarte.getWidth(), MtbAppKarte.getHeight()), overPainter);

        ListContent.put(contentholderKey, new ContentHolder("MtbApp_CH", false,
                        R.string.sz_Zusatzebenen,
                        MtbAppKarte,
                        R.string.sz_Mtb_Schweiz, szDetail));
        contentholderKey++;



        // VeloApp_CH:
        // ===========
            KachelDb VeloApp_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(),
                    "VeloApp_CH", 1);
            anzahlKacheln = VeloApp_CH_Db.GetAnzahlKacheln();
            anzahlVeralteteKacheln = VeloApp_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(2));
            prozentVeralteteKacheln = Constants.tryGetProzent(anzahlVeralteteKacheln, anzahlKacheln);
            dbFileSize = VeloApp_CH_Db.GetDbFileSizeBytes();

            // String ausgeben:
            szDetail = String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet), anzahlKacheln, (double) dbFileSize / 1048576, prozentVeralteteKacheln);

            // Build image:
        overPainter.setAlpha(255);
        VeloAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_veloapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        VeloAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_veloapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
        VeloAppCanvas = new Canvas(VeloAppKarte);
        VeloAppCanvas.drawBitmap(VeloAppZahlen, null, new RectF(0, 0, VeloAppKarte.getWidth(), VeloAppKarte.getHeight()), overPainter);

        ListContent.put(contentholderKey, new ContentHolder("VeloApp_CH", false,
                        R.string.sz_Zusatzebenen,
                        VeloAppKarte,
                        R.string.sz_Radwege_Schweiz, szDetail));
        contentholderKey++;



        // SkiApp_CH:
        // ==========
            KachelDb SkiApp_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "SkiApp_CH", 1);
            anzahlKacheln = SkiApp_CH_Db.GetAnzahlKacheln();
            // Index 4 here although this is row 3; Steep below, which is row 4, uses 3.
            anzahlVeralteteKacheln = SkiApp_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(4));
            prozentVeralteteKacheln = Constants.tryGetProzent(anzahlVeralteteKacheln, anzahlKacheln);
            dbFileSize = SkiApp_CH_Db.GetDbFileSizeBytes();

            // String ausgeben:
            szDetail = String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet), anzahlKacheln, (double) dbFileSize / 1048576, prozentVeralteteKacheln);

            // Build image:
        overPainter.setAlpha(255);
        SkiAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_skiapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        SkiAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_skiapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
        SkiAppCanvas = new Canvas(SkiAppKarte);
        SkiAppCanvas.drawBitmap(SkiAppZahlen, null, new RectF(0, 0, SkiAppKarte.getWidth(), SkiAppKarte.getHeight()), overPainter);

        ListContent.put(contentholderKey, new ContentHolder("SkiApp_CH", false,
                        R.string.sz_Zusatzebenen,
                        SkiAppKarte,
                        R.string.sz_Skitouren_Schweiz, szDetail));
        contentholderKey++;



        // Steep_CH:
        // =========
            KachelDb Steep_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "Steep_CH", 1);
            anzahlKacheln = Steep_CH_Db.GetAnzahlKacheln();
            anzahlVeralteteKacheln = Steep_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(3));
            prozentVeralteteKacheln = Constants.tryGetProzent(anzahlVeralteteKacheln, anzahlKacheln);
            dbFileSize = Steep_CH_Db.GetDbFileSizeBytes();

            // String ausgeben:
            szDetail = String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet), anzahlKacheln, (double) dbFileSize / 1048576, prozentVeralteteKacheln);

            // Build image:
        overPainter.setAlpha(128);
        // Alpha was set to 128 just before, so on this row only the numbers picture is drawn at
        // about half opacity.
        steepKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_steep_karte).copy(Bitmap.Config.ARGB_8888, true);
        steepZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_steep_zahlen).copy(Bitmap.Config.ARGB_8888, true);
        steepCanvas = new Canvas(steepKarte);
        steepCanvas.drawBitmap(steepZahlen, null, new RectF(0, 0, steepKarte.getWidth(), steepKarte.getHeight()), overPainter);

        ListContent.put(contentholderKey, new ContentHolder("Steep_CH", false,
                        R.string.sz_Zusatzebenen,
                        steepKarte,
                        R.string.sz_Hangneigung_Schweiz, szDetail));
        contentholderKey++;



        // WildApp_CH:
        // ===========
            KachelDb WildApp_CH_Db = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), "WildApp_CH", 1);
            anzahlKacheln = WildApp_CH_Db.GetAnzahlKacheln();
            // Index 5 for the last overlay, row 5.
            anzahlVeralteteKacheln = WildApp_CH_Db.GetAnzahlVeralteteKacheln(Constants.extractOverlayLastUpdate(5));
            prozentVeralteteKacheln = Constants.tryGetProzent(anzahlVeralteteKacheln, anzahlKacheln);
            dbFileSize = WildApp_CH_Db.GetDbFileSizeBytes();

            // String ausgeben:
            szDetail = String.format(globalRef.getString(R.string.sz_Pd_Kacheln_ca_P01f_MB_Kacheln_veraltet), anzahlKacheln, (double) dbFileSize / 1048576, prozentVeralteteKacheln);

            // Build image:
        overPainter.setAlpha(255);
        WildAppKarte = BitmapFactory.decodeResource(myResources, R.drawable.menu2_wildapp_karte).copy(Bitmap.Config.ARGB_8888, true);
        WildAppZahlen = BitmapFactory.decodeResource(myResources, R.drawable.menu2_wildapp_zahlen).copy(Bitmap.Config.ARGB_8888, true);
        WildAppCanvas = new Canvas(WildAppKarte);
        WildAppCanvas.drawBitmap(WildAppZahlen, null, new RectF(0, 0, WildAppKarte.getWidth(), WildAppKarte.getHeight()), overPainter);

        ListContent.put(contentholderKey, new ContentHolder("WildApp_CH", false,
                        R.string.sz_Zusatzebenen,
                        WildAppKarte,
                        R.string.sz_Wildruhezonen_Schweiz, szDetail));




        // Startet Messager für refresh SuchenMenuAdapter;
        // -----------------------------------------------
        contentholderKey++;
        // Hands the finished list to the main thread; the 100 ms delay only postpones case 19,
        // which attaches the adapter and stops the wait message.
        Message message = new Message();
        message.arg1 = 19;
        handler.sendMessageDelayed(message, 100L);
    }

    /**
     * Data for one list row: the database key, whether to show the group heading, the resolved
     * texts, the picture, and the UI state flags that getView and the check box listener change.
     */
    class ContentHolder
    {
        public String gruppenText;
        public boolean gruppeAnzeigen;
        public Bitmap bild;
        public String textTitel;
        public String textDetail;
        /**
         * Name of the tile database; loescheKartenGo opens the database again by this name to
         * delete its table.
         */
        public String keyText;
        /**
         * Whether a row view was inflated for this entry; getView reinflates while it is false,
         * and refreshViewData resets it.
         */
        public boolean viewHolderGeneriert = false;
        /**
         * Tick state of the row, read when building the confirmation and when deleting.
         */
        public boolean checkBox1 = false;

        public ContentHolder(String KeyText, boolean GruppeAnzeigen,
                int GruppenText, Bitmap Bild, int TextTitel, String TextDetail)
        {
            keyText = KeyText;
            gruppeAnzeigen = GruppeAnzeigen;
            // A resource id of -1 means no text and gives an empty string; any other id is
            // resolved through the activity's getString.
            if(GruppenText==-1)
            {
                gruppenText = "";
            }
            else
            {
                gruppenText = getString(GruppenText);
            }
            bild = Bild;
            if(TextTitel==-1)
            {
                textTitel = "";
            }
            else
            {
                textTitel = getString(TextTitel);
            }
            textDetail = TextDetail;
        }
    }

    /**
     * Feeds ListContent to the list, one row per key, binding the picture, texts, heading and tick
     * box.
     */
    public class SuchenMenuAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public SuchenMenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return ListContent.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Looks up by key, which equals the position because the keys are 0 to size-1.
            return ListContent.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // A recycled view is reused only when the entry at this position already had one
            // inflated. Otherwise, including after refreshViewData, a new row view is inflated and
            // its holder is stored as the tag.
            if (convertView == null || !(ListContent.get(position).viewHolderGeneriert)) {
                convertView = mInflater.inflate(R.layout.cell_image_title_subtitle_check, null);
                holder = new ViewHolder();

                holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
                holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
                holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
                holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);
                holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.CheckBox1);
                ListContent.get(position).viewHolderGeneriert = true;
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The tag carries the position to the listener, which is replaced on every bind so it
            // always updates the entry now shown in this view.
            holder.checkBox1.setTag(position);
            // setChecked fires no click listener, so restoring the state here leaves the counter
            // unchanged.
            holder.checkBox1.setChecked(ListContent.get(position).checkBox1);
            holder.checkBox1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CheckBox cb = (CheckBox) v;
                    Integer posi = (Integer) cb.getTag();

                    if (cb.isChecked())
                    {
                        ListContent.get(posi).checkBox1 = true;
                        // Counter example: ticking two rows gives 2; unticking one leaves 1 and
                        // the button visible; unticking the other gives 0 and hides it.
                        AnzahlLoeschKartenGesamt++;
                        if (AnzahlLoeschKartenGesamt > 0)
                        {
                            Button backButton = (Button) findViewById(R.id.TopBarForwardButton);
                            backButton.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        ListContent.get(posi).checkBox1 = false;
                        AnzahlLoeschKartenGesamt--;
                        if (AnzahlLoeschKartenGesamt < 1)
                        {
                            Button backButton = (Button) findViewById(R.id.TopBarForwardButton);
                            backButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            if (ListContent.get(position).gruppeAnzeigen)
            {
                holder.gruppenText.setVisibility(View.VISIBLE);
                holder.gruppenText.setText(ListContent.get(position).gruppenText);
            }
            else
            {
                // GONE rather than INVISIBLE, so rows without a heading take no space for it.
                holder.gruppenText.setVisibility(View.GONE);
                holder.gruppenText.setText("");
            }
            holder.imageView.setImageBitmap(ListContent.get(position).bild);
            holder.textTitel.setText(ListContent.get(position).textTitel);
            holder.textDetail.setText(ListContent.get(position).textDetail);
            return convertView;
        }

        /**
         * Caches the row's child views in the tag so rebinding skips findViewById.
         */
        class ViewHolder {
            TextView gruppenText;
            ImageView imageView;
            TextView textTitel;
            TextView textDetail;
            CheckBox checkBox1;
        }
    }

    /**
     * Shows a wait message, then posts 30 with a 100 ms delay. The deletion runs in case 30 on
     * this same main thread, so the delay lets the main loop draw the message before the work
     * blocks it.
     */
    void loescheKarten()
    {
        String meldung = globalRef.getString(R.string.sz_Daten_werden_im_iPhone_geloescht_) + "\n\n";
        meldung += globalRef.getString(R.string.sz_Vorgang_kann_abhaengig_der_Anzahl_Karten_einige_Mi);

        bitteWarten = new BitteWarten(self,
                R.string.sz_Bitte_warten_,
                R.string.sz_Daten_werden_im_iPhone_geloescht_,
                -1);

        bitteWarten.zeigeMeldungMitAlpha1("", meldung);

        Message message = new Message();
        message.arg1 = 30;
        handler.sendMessageDelayed(message, 100L);

    }

    /**
     * Deletes the table of each ticked overlay by reopening its database through keyText, leaving
     * unticked rows alone. It then posts 21, which stops the wait message and shows the done
     * alert.
     */
    void loescheKartenGo()
    {
        // Gewählte Zusatzebenen löschen
        for (Map.Entry<Integer, ContentHolder> entry : ListContent.entrySet())
        {
            ContentHolder value = entry.getValue();
            if (value.checkBox1) 
            {
                KachelDb kachelDb  = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), value.keyText, 1);
                kachelDb.DeleteTabelle();
            }
        }
        Message message = new Message();
        message.arg1 = 21;
        handler.sendMessageDelayed(message, 1L);

    }
}
