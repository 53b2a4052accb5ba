/*
 * Downloads overlay tiles into a local tile database, driven by a Runnable that reposts itself
 * every 100 ms on a Handler. startDownload stores the work queue, the progress dialog and the
 * parent Handler, then schedules the first tick. Each tick may refill the queue for a product area
 * through SaveMapsZuFreischaltcode and GenerateKachelnInRechteck, starts at most one
 * DownloadInternetDataThread, and refreshes the progress text. The callbacks internetFinish and
 * internetFail store or requeue tiles, sharing the queue, the in-flight map and the counters with
 * the tick under the same object monitor. When nothing is left or a cancel was requested, a
 * message with arg1 18 goes to the parent Handler and the ticks stop.
 */
package Helpers;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;

import android.os.Handler;
import android.os.Message;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.MapInfo;
import com.CyvaTra.OverInfo;
import com.CyvaTra.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class OverlayDownloader implements DownloadInternetDataThreadInterface,BitteWartenAbbrechenInterface
{
    private GlobalRef globalRef;
    Handler parentMessageHandler;
    OverInfo overInfo;
    BitteWarten bitteWarten;
    KachelDb kachelDb;
    OverlayDownloader self;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs
     * this object; every tick of downloadMapsTrigger runs there.
     */
    Handler mainThreadHandler=new Handler();
    /**
     * Set once the finish message has been sent; after that the tick no longer reposts itself.
     */
    boolean stoppCallDownloadMapsTrigger=false;
    private ArrayList<KachelZumDownloadenRecord> zuLadendeKarten;
    /**
     * Tiles whose download thread was started, keyed by KachelName, so kachelNochmalsLaden can
     * find the record again to retry it.
     */
    private TreeMap<String, KachelZumDownloadenRecord> KachelnAmLaden= new TreeMap<>();
    String produkt="";
    boolean freischaltcodeUpdateErfolgt=false;
    /**
     * abbruchZeit holds the moment the queue was first seen empty or a cancel was first seen; it
     * is zero while work remains and drives the 30-second timeout in the tick.
     */
    long startZeit=0,abbruchZeit=0;
    int AnzahlAufServerAbzubuchendeKarten=0;
    /**
     * anzahlKartenAmLaden counts threads in flight (capped at 12 by the tick);
     * anzahlErfolgreichGeladeneKacheln starts at 1, so the first percent and remaining-time
     * divisions never divide by zero, and it also counts abandoned tiles.
     */
    int AnzahlKachelnLadenAbgebrochen=0, anzahlKartenAmLaden=0,anzahlErfolgreichGeladeneKacheln=1;
    boolean downloadVorgangAbbrechenAnforderung=false;
    int LokalDownload=0;
    boolean ProzessBusy=false;
    boolean FreischaltProduktBerechnungAbgeschlossen=false;
    /**
     * Paging state for SaveMapsZuFreischaltcode: LesenBis is the cumulative limit of new tiles to
     * queue, AnzahlGelesen and BereitsImPhone accumulate over all passes.
     */
    int FreischaltProduktLesenBis=0,FreischaltProduktAnzahlGelesen=0,FreischaltProduktBereitsImPhone=0;
    /**
     * LesenStep grows by 100 per pass up to 1500, e.g. limits 200, 500, 900; KachelStart and
     * KachelIndex let each pass skip cells already handled, HundertProzent counts every cell of
     * the area in the current pass.
     */
    int FreischaltProduktHundertProzent=0,FreischaltProduktKachelStart=0,FreischaltProduktKachelIndex=0,FreischaltProduktLesenStep=200;

    public OverlayDownloader()
    {
        globalRef=CyvaTra.getInstance().globalRef;
    }

    /**
     * The caller's list becomes the work queue itself and is changed in place: entries are removed
     * as threads start and retries are appended. A positive AnzahlKacheln sets the progress
     * maximum, otherwise the current queue size does.
     */
    public void startDownload(Handler ParentMessageHandler,BitteWarten _bitteWarten,ArrayList<KachelZumDownloadenRecord> ZuLadendeKarten,String oType, String _produkt,int AnzahlKacheln)
    {
        self=this;
        parentMessageHandler=ParentMessageHandler;
        bitteWarten=_bitteWarten;
        zuLadendeKarten=ZuLadendeKarten;
        produkt=_produkt;
        overInfo=new OverInfo(oType);
        kachelDb=new KachelDb(globalRef.appContext,globalRef.SdMapsDir.toString(),overInfo.OType,1);
        Date jetzt=new Date();
        startZeit=jetzt.getTime();

        if (AnzahlKacheln>0)
            bitteWarten.zeigeManuellProgress(AnzahlKacheln);
        else
            bitteWarten.zeigeManuellProgress(zuLadendeKarten.size());//Bisherige Anzahl Karten anzeigen
        bitteWarten.abbrechen(this);

        // Removing pending callbacks first keeps a repeated call from leaving two tick chains
        // running.
        mainThreadHandler.removeCallbacks(downloadMapsTrigger);
        mainThreadHandler.postDelayed(downloadMapsTrigger,500);
    }
    ///////////////////////////////////////////////////////////////

    private Runnable downloadMapsTrigger = new Runnable() {
    public void run() {
      // Same monitor as the synchronized callbacks, so worker threads cannot change the queue or
      // counters in the middle of a tick.
      synchronized (OverlayDownloader.this) {

       //zuLadendeKarten wird schrittweise (FreischaltProduktLesenStep) in SaveMapsZuFreischaltcode bereit gestellt
        if ((!ProzessBusy)||(zuLadendeKarten.size()>100)||(downloadVorgangAbbrechenAnforderung))
        {
            // Refill only for a named product whose calculation is not finished, and only once
            // fewer tiles are queued than the current step; e.g. after the first pass the step is
            // 300, so a refill happens when fewer than 300 remain.
            if ((produkt.length()>0)&&(!FreischaltProduktBerechnungAbgeschlossen)&&
                    (!ProzessBusy)&&(zuLadendeKarten.size()<FreischaltProduktLesenStep)&&
                    (!downloadVorgangAbbrechenAnforderung))
            {
                ProzessBusy=true;
                SaveMapsZuFreischaltcode();
                ProzessBusy=false;
            }

            // At most one thread starts per tick and at most 12 run at once; with 100 ms ticks
            // that is up to ten starts per second.
            if ((!downloadVorgangAbbrechenAnforderung)&&(anzahlKartenAmLaden <12)&&((zuLadendeKarten.size())>0))
            {
                anzahlKartenAmLaden++;
                //== start download--------------------------
                KachelZumDownloadenRecord kachel=zuLadendeKarten.get(0);
                if (kachel!=null)
                {
                    LokalDownload=kachel.LokalDownload;
                    Date jetzt=new Date();
                    // Example: hundertProzent 400, 101 counted tiles, 50 s elapsed gives 25
                    // percent; 299 tiles remain, 50*299/101 = 148 s, split below into 0 h, 2 min,
                    // 28 s.
                    int prozentGeladeneKacheln=(100*anzahlErfolgreichGeladeneKacheln)/bitteWarten.hundertProzent;
                    int benotigteSekunden=(int)((jetzt.getTime()-startZeit)/1000);
                    int sekundenForecast=bitteWarten.hundertProzent-anzahlErfolgreichGeladeneKacheln;//verbleibende
                    sekundenForecast=benotigteSekunden*sekundenForecast/anzahlErfolgreichGeladeneKacheln; //verbleibende Sekunden

                    int hh=Math.abs(sekundenForecast/3600);
                    sekundenForecast-=hh*3600;
                    int mm=Math.abs(sekundenForecast/60);
                    sekundenForecast-=mm*60;

                    String restzeitText=String.format(globalRef.getString(R.string.sz_PdPP_geladen_Restzeit_P02dP02dP02d_),prozentGeladeneKacheln,hh,mm,sekundenForecast);
                    bitteWarten.zeigeMeldungMitAlpha1(restzeitText,"");
                    bitteWarten.zeigeProgress(anzahlErfolgreichGeladeneKacheln);
                    if (kachel!=null)
                    {
                        try{
                            // Registered before the thread starts so the retry path can look the
                            // record up by name when the thread reports back.
                            KachelnAmLaden.put(kachel.KachelName,kachel);
                            DownloadInternetDataThread downloadInternetDataThread=new DownloadInternetDataThread(self,kachel.KachelName,kachel.ServerKachelName);
                            downloadInternetDataThread.start();
                        }catch (Exception e){}
                    }
                }
                // Removed whether or not a thread was started; a retry goes to the end of the
                // queue via kachelNochmalsLaden.
                zuLadendeKarten.remove(0);
            }

            // && binds tighter than ||, so this reads (not busy and queue empty) or cancel
            // requested; the time is stamped only once and cleared again when work is queued.
            if ((!ProzessBusy)&&(zuLadendeKarten.size()==0)||(downloadVorgangAbbrechenAnforderung))
            {
                if (abbruchZeit==0)
                {
                    Date jetzt=new Date();
                    abbruchZeit=jetzt.getTime();
                }
            }
            else
                abbruchZeit=0;
            // After 30 s with an empty queue or a cancel, the in-flight count is forced to zero so
            // the finish branches below run even if some threads never report back.
            if ((!ProzessBusy)&&(abbruchZeit>0))
            {
                Date jetzt=new Date();
                if (jetzt.getTime()>abbruchZeit+30000)
                    anzahlKartenAmLaden=0;
            }
            // Normal end: queue drained and nothing in flight; the return skips reposting the
            // tick.
            if ((!ProzessBusy)&&(zuLadendeKarten.size()==0)&&(anzahlKartenAmLaden<=0))
            {
                stoppCallDownloadMapsTrigger=true;
                Message message=new Message();
                message.arg1=18;
                parentMessageHandler.sendMessageDelayed(message,1);
                return; //kein messageHandler hochsetzen
                //================end download ==============================================
            }
            // Cancel end: tiles still in the queue are not started, only in-flight threads are
            // awaited.
            if ((downloadVorgangAbbrechenAnforderung)&&(anzahlKartenAmLaden<=0))
            {
                stoppCallDownloadMapsTrigger=true;
                Message message=new Message();
                message.arg1=18;
                parentMessageHandler.sendMessageDelayed(message,1);
                return; //kein messageHandler hochsetzen
                //================end download ==============================================
            }
        }
        if (stoppCallDownloadMapsTrigger)
            mainThreadHandler.removeCallbacks(this);    //Ignorieren, da mit messageHandler Handler arbeit.
        else
            mainThreadHandler.postDelayed(this,100); //Naechste akton.
      }
    }
};
// =========================================
    public synchronized void internetFinish(String key,InputStream returnStream)//implements DownloadInternetDataThreadInterface
    {
        // A null key is ignored and the in-flight count stays as is. Success is judged by whether
        // the key exists in the database after the insert; otherwise the tile goes through the
        // retry path, which must run before the key is removed from KachelnAmLaden because it
        // reads the record from there.
        if (key!=null)
        {
            anzahlKartenAmLaden--;
            kachelDb.InsertOrUpdateKachel(key,returnStream);

            if (kachelDb.ExistKey(key)==true)
                anzahlErfolgreichGeladeneKacheln++;
            else
                kachelNochmalsLaden(key);
            try{
                KachelnAmLaden.remove(key);
            } catch (Exception e){
                Constants.AppendLog("KartenDownloader internetFinish Exception","Unbekannter Fehler:");}
        }
    }
    ;
    /**
     * Same bookkeeping as a failed insert in internetFinish: one fewer in flight, then retry or
     * abandon before the record is dropped from the in-flight map.
     */
    public synchronized void internetFail(String key)
    {
        if (key!=null)
        {
            anzahlKartenAmLaden--;
            kachelNochmalsLaden(key);
            try{
                KachelnAmLaden.remove(key);
            } catch (Exception e){
                Constants.AppendLog("KartenDownloader internetFail Exception","Unbekannter Fehler");}
        }
    }


    /**
     * Each failure raises the tile's attempt count; it is requeued while the count stays below
     * globalRef.AnzahlDownloadVersuche, e.g. with a limit of 3 the first two failures requeue and
     * the third abandons. A key missing from KachelnAmLaden is abandoned at once.
     */
    void kachelNochmalsLaden(String key)
    {
        boolean kachelNochmalsLaden = false;
        KachelZumDownloadenRecord kachel=KachelnAmLaden.get(key);
        if (kachel!=null)
        {
            kachel.anzahlDownloadVersuche++;
            if (kachel.anzahlDownloadVersuche<globalRef.AnzahlDownloadVersuche)//Konstante in Globals
            {
                zuLadendeKarten.add(kachel);
                kachelNochmalsLaden=true;
            }
        }
        if (kachelNochmalsLaden==false)
        {
            AnzahlKachelnLadenAbgebrochen++;
            anzahlErfolgreichGeladeneKacheln++;//Zaehler trotzdem hochsetzen, sonst stimmt die anzeige nicht mehr.
        }
    }
    ///Abbruch durch den Benutzer im BitteWarten-Dialog
    @Override
    public void bitteWartenVorgangAbbrechen()
    {
        // Not synchronized; it only sets flags that the next tick reads to stop starting threads
        // and wait for the in-flight count to reach zero or for the 30-second timeout.
        downloadVorgangAbbrechenAnforderung=true;
        ProzessBusy=false;
    }
    //===========================================

    int GenerateKachelnInRechteck(double LlXMin, double LlXMax, double LlYMin, double LlYMax, MapInfo importKarte)
    {
        int anzahlKacheln=0;
        // Layers outside the overlay's zoom range contribute no tiles and return 0.
        if ((importKarte.Layer<overInfo.MinZoom)||(importKarte.Layer>overInfo.MaxZoom))
            return anzahlKacheln;

        Ko CanvasPixMin=new Ko();
        Ko CanvasPixMax=new Ko();
        CanvasPixMin.CalcLlToPix(LlXMin,LlYMin,importKarte);//untere linke Ecke
        CanvasPixMax.CalcLlToPix(LlXMax, LlYMax, importKarte);//obere rechte Ecke

        // Only the low X and the top Y are clamped at zero; the opposite corners are used as
        // computed.
        if (CanvasPixMin.X<0) CanvasPixMin.X=0.0;
        if (CanvasPixMax.Y<0) CanvasPixMax.Y=0.0;

        // Both loops step by one tile width and run one width past the far corner, so tiles
        // straddling the east and south edges are included; Y runs from the top down.
        for (double iX=CanvasPixMin.X; iX<=CanvasPixMax.X+(double)importKarte.KachelBreite; iX+=importKarte.KachelBreite)
            for (double iY=CanvasPixMax.Y; iY<=CanvasPixMin.Y+(double)importKarte.KachelBreite; iY+=importKarte.KachelBreite) //oben nach Unten
            {
                FreischaltProduktHundertProzent++;
                // Once the cumulative limit of new tiles is reached, later cells only raise the
                // total; the index stops growing, so it marks where this pass ended.
                if (FreischaltProduktAnzahlGelesen<FreischaltProduktLesenBis)
                {
                    FreischaltProduktKachelIndex++;
                    // Cells up to KachelStart were handled in an earlier pass and are skipped.
                    if (FreischaltProduktKachelIndex>FreischaltProduktKachelStart)
                    {
                        KachelZumDownloadenRecord KachelNr=new KachelZumDownloadenRecord();
                        KachelNr.CalcOverlayNamen((int)iX,(int)iY,importKarte,overInfo);
                        anzahlKacheln++;
                        // Tiles already stored are counted but not queued; the return value counts
                        // both, so a pass that reaches no cell beyond KachelStart returns 0.
                        if (!kachelDb.ExistKey(KachelNr.KachelName))// Kachel im Phone nicht vorhanden
                        {
                            FreischaltProduktAnzahlGelesen++;
                            zuLadendeKarten.add(KachelNr);
                        }
                        else
                        {
                            FreischaltProduktBereitsImPhone++;
                        }
                    }
                }
            }
        return anzahlKacheln;
    }

    /**
     * Raises the cumulative limit and the step, resets the per-pass counters, then walks layers 15
     * down to 11 over the product's rectangle, given as west, east, south, north. A product
     * matching none of the names adds nothing, returns 0 and so ends the calculation.
     */
    int SaveMapsZuFreischaltcode()
    {
        int anzahlKacheln=0;
        FreischaltProduktLesenBis+=FreischaltProduktLesenStep;
        if (FreischaltProduktLesenStep<1500) FreischaltProduktLesenStep+=100;
        FreischaltProduktHundertProzent=0;
        FreischaltProduktKachelIndex=0;

        // One MapInfo is reused; each GetMapInfo call loads the next layer before the rectangle is
        // walked.
        MapInfo importKarte= new MapInfo();

        if (produkt.equals("MapsKAWest")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(5.850000, 7.48000, 45.81000, 47.0000, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(5.850000, 7.48000, 45.81000, 47.0000, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(5.850000, 7.48000, 45.81000, 47.0000, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(5.850000, 7.48000, 45.81000, 47.0000, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(5.850000, 7.48000, 45.81000, 47.0000, importKarte);
        }
        if (produkt.equals("MapsKAJura")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(6.320000, 8.16000, 46.79000, 47.6600, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(6.320000, 8.16000, 46.79000, 47.6600, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(6.320000, 8.16000, 46.79000, 47.6600, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(6.320000, 8.16000, 46.79000, 47.6600, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(6.320000, 8.16000, 46.79000, 47.6600, importKarte);
        }
        if (produkt.equals("MapsKABern")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(7.000000, 8.62000, 46.25000, 47.2300, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(7.000000, 8.62000, 46.25000, 47.2300, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(7.000000, 8.62000, 46.25000, 47.2300, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(7.000000, 8.62000, 46.25000, 47.2300, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(7.000000, 8.62000, 46.25000, 47.2300, importKarte);
        }
        if (produkt.equals("MapsKAWallis")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(6.750000, 8.62000, 45.81000, 46.6800, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(6.750000, 8.62000, 45.81000, 46.6800, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(6.750000, 8.62000, 45.81000, 46.6800, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(6.750000, 8.62000, 45.81000, 46.6800, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(6.750000, 8.62000, 45.81000, 46.6800, importKarte);
        }
        if (produkt.equals("MapsKAZentral")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(7.700000, 9.07000, 46.46000, 47.5400, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(7.700000, 9.07000, 46.46000, 47.5400, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(7.700000, 9.07000, 46.46000, 47.5400, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(7.700000, 9.07000, 46.46000, 47.5400, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(7.700000, 9.07000, 46.46000, 47.5400, importKarte);
        }
        if (produkt.equals("MapsKAOst")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(8.150000, 9.78000, 46.77000, 47.8700, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(8.150000, 9.78000, 46.77000, 47.8700, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(8.150000, 9.78000, 46.77000, 47.8700, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(8.150000, 9.78000, 46.77000, 47.8700, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(8.150000, 9.78000, 46.77000, 47.8700, importKarte);
        }
        if (produkt.equals("MapsKATicino")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(8.360000, 9.52000, 45.77000, 46.7800, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(8.360000, 9.52000, 45.77000, 46.7800, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(8.360000, 9.52000, 45.77000, 46.7800, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(8.360000, 9.52000, 45.77000, 46.7800, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(8.360000, 9.52000, 45.77000, 46.7800, importKarte);
        }
        if (produkt.equals("MapsKAGraubunden")) //W,O,S,N
        {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln+= GenerateKachelnInRechteck(8.610000, 10.69000, 46.11000, 47.0800, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln+= GenerateKachelnInRechteck(8.610000, 10.69000, 46.11000, 47.0800, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln+= GenerateKachelnInRechteck(8.610000, 10.69000, 46.11000, 47.0800, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln+= GenerateKachelnInRechteck(8.610000, 10.69000, 46.11000, 47.0800, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln+= GenerateKachelnInRechteck(8.610000, 10.69000, 46.11000, 47.0800, importKarte);
        }
        // The next pass resumes after the last cell this pass examined.
        FreischaltProduktKachelStart=FreischaltProduktKachelIndex;


        // Progress maximum is the area's total cell count minus the stored tiles found so far,
        // e.g. 5000 cells with 300 found stored gives 4700; it can shrink as later passes find
        // more stored tiles.
        bitteWarten.hundertProzent=FreischaltProduktHundertProzent-FreischaltProduktBereitsImPhone;
        // A pass that examined no new cell marks the calculation done, so the tick stops calling
        // this method.
        if (anzahlKacheln==0)
            FreischaltProduktBerechnungAbgeschlossen=true;
        return anzahlKacheln;
    }
}
