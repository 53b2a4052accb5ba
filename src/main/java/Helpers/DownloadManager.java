/*
 * Runs a queue of server jobs one at a time: tour, POI, photo, audio and thumbnail loads, uploads
 * of private tours and POIs, and map and overlay tile downloads, with a wait dialog showing
 * progress. Callers fill the queue with addDownloadObject or addDownloadTourMitKarte and then call
 * startDownloadManager. That call posts a Runnable that picks the next unstarted job, hands it to
 * a record loader together with downloadManagerHandler, and re-posts itself every 300 ms. The
 * loader's reply message marks the job done, clears the busy flag, and may queue more tiles
 * through SaveMapsZuTour. When nothing is left, or the run is cancelled or aborted, the chain
 * stops and message 49 goes to the parent handler.
 */
package Helpers;

import Records.DownloadManagerDownloadObject;
import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Kachel;
import com.CyvaTra.Ko;
import com.CyvaTra.MapInfo;
import com.CyvaTra.OverInfo;
import com.CyvaTra.R;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements BitteWartenAbbrechenInterface so that the wait dialog it creates can call
 * bitteWartenVorgangAbbrechen when the user cancels.
 */
public class DownloadManager implements BitteWartenAbbrechenInterface
{


    /**
     * Reply target passed to every record loader; it is created in establishMessageHandler, which
     * startDownloadManager calls before the first trigger runs.
     */
    Handler downloadManagerHandler;
    /**
     * A no-argument Android Handler binds to the Looper of the thread that constructs this object,
     * so the trigger Runnable always runs on that thread.
     */
    Handler mainThreadHandler = new Handler();
    /**
     * Once set, the next trigger run stops the chain, hides the wait message and notifies the
     * parent; it is set on completion, on abort and on user cancel.
     */
    boolean stoppCallDownloadManagerTrigger = false;
    BitteWarten bitteWarten = null;
    DownloadManager self;
    Context bitteWartenZeigenContext;
    Handler parentMessageHandler;
    /**
     * True while one job is out with a loader and its reply has not arrived, which keeps at most
     * one request in flight at a time.
     */
    boolean ProzessBusy = false;
    /**
     * Keyed "Id@Art", so the same Id can be queued once per kind of job. A TreeMap iterates in key
     * order, so jobs start in sorted key order, not in the order they were added. Nothing in this
     * class removes entries, so finished jobs stay in the map.
     */
    private TreeMap<String, DownloadManagerDownloadObject> downloadObjects = new TreeMap<>();

    /**
     * Counts every reply the handler acts on, failures and tile retries included, and is shown as
     * the dialog's progress value.
     */
    int erledigteObjects = 0;
    /**
     * Maximum attempts per tile; the handler re-queues a failed tile only while its error count is
     * still below this value.
     */
    int anzahlKartenDownloadVersuche = 1; // 1 = Nur ein Versuch

    /**
     * Grows by one for each map or overlay tile that SaveMapsZuTour queues, and is only used in
     * the "done / total" text.
     */
    int anzahlKartenZumDownloadenTotal = 0;

    /**
     * Goes up once per tile reply; a retried failure is decremented first, so it adds zero net.
     */
    int anzahlKartenErledigt = 0;


    /**
     * Field initializers, including globalRef further down, run before this body, so globalRef is
     * already set when the attempt count is read from it.
     */
    public DownloadManager()
    {
        anzahlKartenDownloadVersuche = globalRef.AnzahlDownloadVersuche;
    }

    /**
     * Pass bitteWartenDirekt to reuse an existing dialog; otherwise a dialog is built only when a
     * context is given, and with neither, the queue runs without any visible progress.
     */
    public void startDownloadManager(final Handler ParentMessageHandler, final Context BitteWartenZeigenContext, final BitteWarten bitteWartenDirekt)
    {
        self = this;
        // Resetting both flags lets a manager whose chain stopped earlier be started again with
        // more queued jobs.
        ProzessBusy = false;
        stoppCallDownloadManagerTrigger = false;

        bitteWartenZeigenContext = BitteWartenZeigenContext;
        parentMessageHandler = ParentMessageHandler; // My Parents

        // Must come before the first trigger run, because each loader call passes
        // downloadManagerHandler as its reply target.
        establishMessageHandler();

        if (bitteWartenDirekt != null)
        {
            bitteWarten = bitteWartenDirekt;

        } else
             {
                 if (bitteWartenZeigenContext != null)
                 {
                     bitteWarten = new BitteWarten(bitteWartenZeigenContext, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, -1);
                     // Passes the current queue size to the dialog; the queue can grow later, so
                     // the same call is repeated after jobs are added.
                     bitteWarten.zeigeManuellProgress(downloadObjects.size());
                     // Registers this object as the dialog's cancel listener, which ends in
                     // bitteWartenVorgangAbbrechen.
                     bitteWarten.abbrechen(this);
                 }
             }

        // Removes any pending trigger first, so a second start does not leave two
        // self-rescheduling chains running at once.
        mainThreadHandler.removeCallbacks(DownloadManagerTrigger);
        mainThreadHandler.postDelayed(DownloadManagerTrigger, 500);

    }


    // Startet jeweils das nächste offene Objekt und plant sich selbst neu ein, bis alles erledigt ist
    private Runnable DownloadManagerTrigger = new Runnable()
    {
        // Each run starts at most one job, then reschedules itself or, once the stop flag is set,
        // ends the chain. While a job is busy, the run only reschedules.
        @Override
        public void run()
        {
            // Skips job selection while a reply is pending, but still falls through to the
            // reschedule at the bottom.
            if (!ProzessBusy && !stoppCallDownloadManagerTrigger)
            {
                ProzessBusy = true;

                // **** Objekte suchen die noch im Download sind
                boolean EtwasNichtErledigt = false;
                // Scans in key order and breaks at the first job that is neither started nor done.
                // If no such job exists, the scan reaches the end and has checked every entry for
                // completion.
                for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet())
                {
                    // A job that gets started below is also unfinished, so this flag is true
                    // whenever the loop breaks. It can stay false only after a full scan in which
                    // every entry was done. An empty queue stops at once.
                    if (!(entry.getValue().Erledigt)) // <- Wird gesetzt wenn im Messagehandler Erledigt ankommt
                    {
                        EtwasNichtErledigt = true;
                    }

                    if (!entry.getValue().InArbeit && !entry.getValue().Erledigt)
                    {
                        // Starts as true, so an Art that matches no branch, or a tile job without
                        // a record, is marked done without any request and the queue moves on.
                        boolean  Erledigt = true;
                        String Id = entry.getValue().Id;
                        String Art = entry.getValue().Art;
                        String DownloadUrl = entry.getValue().DownloadUrl;

                        // Runs synchronously: it expands one tour Id into a load job and/or tile
                        // jobs and needs no reply message.
                        if (Art.equals("CalcTourAndMapFromServer"))
                        {
                            if (bitteWartenZeigenContext != null)
                            {
                                String berechneMeldung = bitteWartenZeigenContext.getResources().getString(R.string.sz_Berechne_Anzahl_Karten);
                                zeigeMeldung(berechneMeldung + " " + Id);
                            }
                            // Picks the load kind from the Id. "12" becomes LoadTourFromServer,
                            // "ab-12" becomes LoadPrivateTourFromServer, and any Id containing
                            // "NETZWERK:" becomes LoadNetzwerkFromServer, because that test comes
                            // last and overrides the others.
                            String id_art = "LoadTourFromServer";
                            if (Id.contains("-"))
                                id_art = "LoadPrivateTourFromServer";
                            if (Id.contains("NETZWERK:"))
                                id_art = "LoadNetzwerkFromServer";

                            // Forces the download even if the tour is already on the device.
                            // Entries added here go into the map being iterated, and the break
                            // below stops the loop before its iterator is advanced again.
                            addDownloadTourMitKarte(Id, id_art, entry.getValue().MitKarte, entry.getValue().KarteStartMst, entry.getValue().KarteEndMst, true);
                            Erledigt = true;

                            if (bitteWartenZeigenContext != null)
                                bitteWarten.zeigeManuellProgress(downloadObjects.size());
                            Constants.AppendLog("CalcTourAndMapFromServer", Id);
                        }

                        // Each asynchronous branch leaves Erledigt false, so ProzessBusy stays
                        // true until the loader's reply reaches the handler.
                        if (Art.equals("LoadTourFromServer"))
                        {
                            TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
                            tourDetailRecord2.LoadTourFromServer(downloadManagerHandler, Id);
                            zeigeMeldung("Track " + Id);
                            Erledigt = false;
                            Constants.AppendLog("LoadTourFromServer", Id);
                        }

                        if (Art.equals("LoadPrivateTourFromServer"))
                        {
                            TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
                            tourDetailRecord2.LoadPrivateTourFromServer(downloadManagerHandler, Id);
                            zeigeMeldung("MyTrack " + Id + " laden von Cloud");
                            Erledigt = false;
                            Constants.AppendLog("LoadPrivateTourFromServer", Id);
                        }

                        if (Art.equals("SendPrivateTourToServer"))
                        {
                            TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
                            tourDetailRecord2.SendPrivateTourToServer(downloadManagerHandler, Id);
                            zeigeMeldung("MyTrack " + Id + " senden zur Cloud");
                            Erledigt = false;
                            Constants.AppendLog("SendPrivateTourToServer", Id);
                        }

                        if (Art.equals("LoadNetzwerkFromServer"))
                        {
                            TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
                            tourDetailRecord2.LoadNetzwerkFromServer(downloadManagerHandler, Id);

                            if (bitteWartenZeigenContext != null)
                            {
                                String wegnetzLadenMeldung = bitteWartenZeigenContext.getResources().getString(R.string.sz_Wegnetz);
                                zeigeMeldung(wegnetzLadenMeldung);
                            } else
                                    zeigeMeldung("Network");
                            Erledigt = false;
                            Constants.AppendLog("LoadNetzwerkFromServer", Id);
                        }

                        if (Art.equals("LoadTourenThumb"))
                        {
                            TourDetailRecord2 tourDetailRecord2 = new TourDetailRecord2();
                            tourDetailRecord2.LoadTourenThumb(downloadManagerHandler, Id);
                            zeigeMeldung("Track Thumb " + Id);
                            Erledigt = false;
                            Constants.AppendLog("LoadTourenThumb", Id);
                        }

                        if (Art.equals("LoadPoiFromServer"))
                        {
                            PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
                            poiDetailRecord2.LoadPoiFromServer(downloadManagerHandler, Id);
                            zeigeMeldung("POI " + Id);
                            Erledigt = false;
                            Constants.AppendLog("LoadPoiFromServer", Id);
                        }

                        if (Art.equals("LoadPoiThumb"))
                        {
                            PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
                            poiDetailRecord2.LoadPoiThumb(downloadManagerHandler, Id);
                            zeigeMeldung("POI Thumb " + Id);
                            Erledigt = false;
                            Constants.AppendLog("LoadPoiThumb", Id);
                        }

                        if (Art.equals("LoadPoiFoto"))
                        {
                            PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
                            // Unlike the tour and POI loaders, the photo and audio loaders get the
                            // full "Id@Art" key, and the handler cases that read msgVal1 as a
                            // complete key match that form.
                            poiDetailRecord2.LoadPoiFoto(downloadManagerHandler, Id + "@LoadPoiFoto", DownloadUrl);
                            zeigeMeldung("Photo " + Id);
                            Erledigt = false;
                            Constants.AppendLog("LoadPoiFoto", Id);
                        }

                        if (Art.equals("LoadPoiTon"))
                        {
                            PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
                            poiDetailRecord2.LoadPoiTon(downloadManagerHandler, Id + "@LoadPoiTon", DownloadUrl);
                            zeigeMeldung("Audio " + Id);
                            Erledigt = false;
                            Constants.AppendLog("LoadPoiTon", Id);
                        }


                        if (Art.equals("LoadPrivatePoiFromServer"))
                        {
                            PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
                            poiDetailRecord2.LoadPrivatePoiFromServer(downloadManagerHandler, Id);
                            zeigeMeldung("MyPoi " + Id + " laden von Cloud");
                            Erledigt = false;
                            Constants.AppendLog("LoadPrivatePoiFromServer", Id);
                        }

                        if (Art.equals("SendPrivatePoiToServer"))
                        {
                            PoiDetailRecord2 poiDetailRecord2 = new PoiDetailRecord2();
                            poiDetailRecord2.SendPrivatePoiToServer(downloadManagerHandler, Id);
                            zeigeMeldung("MyPoi " + Id + " senden zur Cloud");
                            Erledigt = false;
                            Constants.AppendLog("SendPrivatePoiToServer", Id);
                        }

                        // A tile job without a record sends no request, so Erledigt stays true and
                        // the job counts as finished right away.
                        if (Art.equals("KachelDownload"))
                        {
                            if (entry.getValue().kachelZumDownloadenRecord != null)
                            {
                                KachelZumDownloadenRecord kachelZumDownloadenRecord = new KachelZumDownloadenRecord();
                                kachelZumDownloadenRecord.KachelDownload(downloadManagerHandler, entry.getValue().kachelZumDownloadenRecord);
                                if (bitteWartenZeigenContext != null)
                                {
                                    String karte = entry.getValue().kachelZumDownloadenRecord.MapShortInfo;
                                    // Produces text such as "name 3 / 20", from the tiles counted
                                    // done so far and all tiles queued.
                                    zeigeMeldung(karte + " " + String.valueOf(anzahlKartenErledigt) + " / " + String.valueOf(anzahlKartenZumDownloadenTotal));
                                }
                                Erledigt = false;
                            }
                            Constants.AppendLog("KachelDownload", Id);
                        }

                        // Overlay tiles use the same tile downloader as map tiles; only the Art,
                        // and with it the reply codes (75/76 instead of 66/65), differ.
                        if (Art.equals("OverlayDownload"))
                        {
                            if (entry.getValue().kachelZumDownloadenRecord != null)
                            {
                                KachelZumDownloadenRecord kachelZumDownloadenRecord = new KachelZumDownloadenRecord();
                                kachelZumDownloadenRecord.KachelDownload(downloadManagerHandler, entry.getValue().kachelZumDownloadenRecord);

                                if (bitteWartenZeigenContext != null)
                                {
                                    String karte = entry.getValue().kachelZumDownloadenRecord.MapShortInfo;
                                    zeigeMeldung(karte + ": " + String.valueOf(anzahlKartenErledigt) + " / " + String.valueOf(anzahlKartenZumDownloadenTotal));

                                }
                                Erledigt = false;
                            }
                            Constants.AppendLog("OverlayDownload", Id);
                        }

                        // InArbeit keeps the job from being started twice. For a synchronous job
                        // Erledigt is already true here; for an asynchronous one it is set later
                        // by the handler.
                        entry.getValue().InArbeit = true;
                        entry.getValue().Erledigt = Erledigt;

                        // Only a synchronous job frees the busy flag here, so the next job can
                        // start on the next tick, 300 ms later.
                        if (Erledigt)
                            ProzessBusy = false;

                        break; // *** FOR ***
                    }

                }

                // The full scan found nothing unfinished, so the chain ends on this same run.
                if (!EtwasNichtErledigt)
                {
                    stoppCallDownloadManagerTrigger = true;
                    ProzessBusy = false;
                }
            }

            // Reached on normal completion, on user cancel and after an abort. An in-flight
            // request is not stopped; its reply still updates the map.
            if (stoppCallDownloadManagerTrigger)
            {
                if (bitteWarten != null)
                    bitteWarten.stoppMeldung();

                // Tells the parent the queue run has ended. After an abort, the parent has already
                // received message 5 from wegenLoadFailerAllesAbbrechen.
                Constants.sendMessage(parentMessageHandler, 49, 10);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mainThreadHandler.removeCallbacks(this);
                    }
                }, 200);

            } else
                {
                    // Re-posts this Runnable on every run that did not stop, whether a job was
                    // started or a reply is still pending.
                    mainThreadHandler.postDelayed(this, 300);
                }

        }
    };

    /**
     * Shared application state: the download attempt count, the loaded tour details, the map view
     * and the map directories.
     */
    GlobalRef globalRef = CyvaTra.getInstance().globalRef;


    // Verbindung zum Thread ( Android Event Handling)
    private void establishMessageHandler()
    {
        // Each error case falls through into its matching success case. The object is then marked
        // Erledigt unless a tile was queued again, and ProzessBusy is cleared either way. Without
        // that, the trigger would wait forever.
        downloadManagerHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Loaders reply with an int code under "MsgKey" and up to three strings. msgVal1
                // carries the job Id, or the full map key for codes 51 to 54.
                Bundle b = msg.getData();
                int msgKey = b.getInt("MsgKey"); // auspacken der Argumente
                String msgVal1 = b.getString("MsgVal1");
                String msgVal2 = b.getString("MsgVal2");
                String msgVal3 = b.getString("MsgVal3");

                // Set by some error cases before they fall into the success case. It suppresses
                // map saving after a failed tour load, and keeps a re-queued tile from being
                // marked done.
                boolean Fehler = false;

                // Fehler-Meldungen fallen jeweils in die zugehörige Erledigt-Meldung durch
                switch (msgKey)
                {
                    // A failed tour load counts the error and aborts the whole queue when a dialog
                    // is shown. Fehler then keeps the fall-through below from queuing map tiles
                    // for a tour that did not load.
                    case 48: // Tour vom Server: Fehler
                        if (downloadObjects.containsKey(msgVal1 + "@LoadTourFromServer"))
                            downloadObjects.get(msgVal1 + "@LoadTourFromServer").AnzahlFehler++;
                        wegenLoadFailerAllesAbbrechen();
                        Fehler = true;

                    case 47: // Tour vom Server: geladen
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@LoadTourFromServer").Erledigt = true;

                        // Tiles are queued only after the tour has arrived, because SaveMapsZuTour
                        // reads the tour's track points from globalRef.TourenDetails.
                        if (!Fehler)  // Nur wenn kein Fehler
                            if (downloadObjects.get(msgVal1 + "@LoadTourFromServer").MitKarte)
                            {
                                SaveMapsZuTour(msgVal1, downloadObjects.get(msgVal1 + "@LoadTourFromServer").KarteStartMst, downloadObjects.get(msgVal1 + "@LoadTourFromServer").KarteEndMst);
                                if (bitteWartenZeigenContext != null)
                                    bitteWarten.zeigeManuellProgress(downloadObjects.size());
                            }

                        ProzessBusy = false;
                        break;

                    // Lets a loader push a follow-up job into the queue through its reply handler,
                    // with msgVal1 as Id, msgVal2 as Art and msgVal3 as download URL.
                    case 50: // Neues Download-Objekt hinzufügen
                        addDownloadObject(msgVal1, msgVal2, msgVal3, false, 0, 0, null);
                        if (bitteWartenZeigenContext != null)
                            bitteWarten.zeigeManuellProgress(downloadObjects.size());
                        break;

                    // Codes 51 to 54 read msgVal1 as the complete "Id@Art" key. Their failures are
                    // counted but do not abort the queue.
                    case 52:
                        if (downloadObjects.containsKey(msgVal1))
                            downloadObjects.get(msgVal1).AnzahlFehler++;

                    case 51:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1).Erledigt = true;
                        ProzessBusy = false;
                        break;

                    case 54:
                        if (downloadObjects.containsKey(msgVal1))
                            downloadObjects.get(msgVal1).AnzahlFehler++;

                    case 53:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1).Erledigt = true;
                        ProzessBusy = false;
                        break;

                    // Failures of private tour loads, network loads, thumbnails, uploads and
                    // private POI loads call the abort; POI loads, POI thumbnails and codes 52 and
                    // 54 only count the error.
                    case 56:
                        if (downloadObjects.containsKey(msgVal1 + "@LoadPrivateTourFromServer"))
                            downloadObjects.get(msgVal1 + "@LoadPrivateTourFromServer").AnzahlFehler++;
                        wegenLoadFailerAllesAbbrechen();

                    case 55:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@LoadPrivateTourFromServer").Erledigt = true;
                        ProzessBusy = false;
                        break;

                    // Same pattern as a tour load: on error, no tiles are queued for the network,
                    // even when MitKarte was requested.
                    case 58:
                        if (downloadObjects.containsKey(msgVal1 + "@LoadNetzwerkFromServer"))
                            downloadObjects.get(msgVal1 + "@LoadNetzwerkFromServer").AnzahlFehler++;
                        wegenLoadFailerAllesAbbrechen();
                        Fehler = true;

                    case 57:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@LoadNetzwerkFromServer").Erledigt = true;
                        ProzessBusy = false;

                        if (!Fehler) // Nur wenn kein Fehler
                            if (downloadObjects.get(msgVal1 + "@LoadNetzwerkFromServer").MitKarte)
                            {
                                SaveMapsZuTour(msgVal1, downloadObjects.get(msgVal1 + "@LoadNetzwerkFromServer").KarteStartMst, downloadObjects.get(msgVal1 + "@LoadNetzwerkFromServer").KarteEndMst);
                                if (bitteWartenZeigenContext != null)
                                    bitteWarten.zeigeManuellProgress(downloadObjects.size());
                            }
                        ProzessBusy = false;
                        break;

                    // A failed POI load is counted and then treated as done, so the rest of the
                    // queue keeps running.
                    case 60:
                        if (downloadObjects.containsKey(msgVal1 + "@LoadPoiFromServer"))
                            downloadObjects.get(msgVal1 + "@LoadPoiFromServer").AnzahlFehler++;

                    case 59:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@LoadPoiFromServer").Erledigt = true;
                        ProzessBusy = false;
                        break;

                    case 62:
                        if (downloadObjects.containsKey(msgVal1 + "@LoadTourenThumb"))
                            downloadObjects.get(msgVal1 + "@LoadTourenThumb").AnzahlFehler++;
                        wegenLoadFailerAllesAbbrechen();

                    case 61:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@LoadTourenThumb").Erledigt = true;
                        ProzessBusy = false;
                        break;

                    case 64:
                        if (downloadObjects.containsKey(msgVal1 + "@LoadPoiThumb"))
                            downloadObjects.get(msgVal1 + "@LoadPoiThumb").AnzahlFehler++;

                    case 63:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@LoadPoiThumb").Erledigt = true;
                        ProzessBusy = false;
                        break;

                    // Tile failure with retry. With 3 attempts, errors 1 and 2 re-queue the tile
                    // and error 3 falls through as final. With the default of 1, the first error
                    // is already final, because 1 < 1 is false.
                    case 66:
                        DownloadManagerDownloadObject dmObject = downloadObjects.get(msgVal1 + "@KachelDownload");
                        dmObject.AnzahlFehler++;
                        if (dmObject.AnzahlFehler < anzahlKartenDownloadVersuche)
                        {
                            // *** Download erneut hinzufügen
                            anzahlKartenErledigt--;
                            // Adds a new object under the same "Id@KachelDownload" key, replacing
                            // the failed entry, so the trigger sees an unstarted job again. The
                            // earlier decrement cancels the increment in case 65.
                            addDownloadObject(dmObject.Id, dmObject.Art, "", false, 0, 0, dmObject.kachelZumDownloadenRecord);
                            // Carries the error count over to the replacement object, so the retry
                            // limit applies across attempts.
                            downloadObjects.get(dmObject.Id + "@" + dmObject.Art).AnzahlFehler = dmObject.AnzahlFehler;
                            Fehler = true;
                        }


                    // Reached on success and after every tile failure. When the tile was
                    // re-queued, Fehler is true and the new entry is not marked done.
                    case 65:
                        erledigteObjects++;
                        if (!Fehler)
                            downloadObjects.get(msgVal1 + "@KachelDownload").Erledigt = true;
                        ProzessBusy = false;
                        anzahlKartenErledigt++;
                        break;


                    // A failed upload of a private tour counts the error and aborts the whole
                    // queue when a wait dialog is shown.
                    case 68:
                        if (downloadObjects.containsKey(msgVal1 + "@SendPrivateTourToServer"))
                            downloadObjects.get(msgVal1 + "@SendPrivateTourToServer").AnzahlFehler++;
                        wegenLoadFailerAllesAbbrechen();

                    case 67:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@SendPrivateTourToServer").Erledigt = true;
                        ProzessBusy = false;
                        break;

                    case 70:
                        if (downloadObjects.containsKey(msgVal1 + "@SendPrivatePoiToServer"))
                            downloadObjects.get(msgVal1 + "@SendPrivatePoiToServer").AnzahlFehler++;
                        wegenLoadFailerAllesAbbrechen();

                    case 69:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@SendPrivatePoiToServer").Erledigt = true;
                        ProzessBusy = false;
                        break;

                    case 72:
                        if (downloadObjects.containsKey(msgVal1 + "@LoadPrivatePoiFromServer"))
                            downloadObjects.get(msgVal1 + "@LoadPrivatePoiFromServer").AnzahlFehler++;
                        wegenLoadFailerAllesAbbrechen();

                    case 71:
                        erledigteObjects++;
                        downloadObjects.get(msgVal1 + "@LoadPrivatePoiFromServer").Erledigt = true;
                        ProzessBusy = false;
                        break;

                    // Overlay tiles retry the same way as map tiles, except that here the error
                    // code 75 sits before the success code 76.
                    case 75:
                        DownloadManagerDownloadObject dmObjectOverlay = downloadObjects.get(msgVal1 + "@OverlayDownload");
                        dmObjectOverlay.AnzahlFehler++;
                        if (dmObjectOverlay.AnzahlFehler < anzahlKartenDownloadVersuche)
                        {
                            // *** Download erneut hinzufügen
                            anzahlKartenErledigt--;
                            addDownloadObject(dmObjectOverlay.Id, dmObjectOverlay.Art, "", false, 0, 0, dmObjectOverlay.kachelZumDownloadenRecord);
                            downloadObjects.get(dmObjectOverlay.Id + "@" + dmObjectOverlay.Art).AnzahlFehler = dmObjectOverlay.AnzahlFehler;
                            Fehler = true;
                        }

                    case 76:
                        erledigteObjects++;
                        if (!Fehler)
                            downloadObjects.get(msgVal1 + "@OverlayDownload").Erledigt = true;
                        ProzessBusy = false;
                        anzahlKartenErledigt++;
                        break;


                    default:
                        break;

                }

                // Runs after every message, including code 50, which does not change the count.
                if (bitteWarten != null)
                    bitteWarten.zeigeProgress(erledigteObjects);
            }
        };

    }

    /**
     * Returns the number of new map tiles queued, or -1 when no tiles were counted. That happens
     * when the tour must be loaded first, when it is already on the device and not forced, or when
     * MitKarte is false.
     */
    public int addDownloadTourMitKarte(String TrackId, String Art, boolean MitKarte, int KarteStartMst, int KarteEndMst, boolean auchDownloadenWennAufDisc)
    {

        int anzahlKacheln = -1;

        // The on-device check runs only when the download is not forced; with
        // auchDownloadenWennAufDisc true, the tour is always processed.
        boolean isTourOnHandy = false;
        if (!auchDownloadenWennAufDisc)
            isTourOnHandy = TourDetailRecord2.isTourOnHandy(TrackId);

        if (!isTourOnHandy || auchDownloadenWennAufDisc)
        {
            // A tour that is not in memory is queued as a load job. Its reply (47 or 57) then runs
            // SaveMapsZuTour using the MitKarte flag and layer range stored on the job.
            TourDetailRecord2 tour = globalRef.TourenDetails.get(TrackId);
            if (tour == null)
            {
                // **** Track vom Server laden und dann Kacheln downloaden
                addDownloadObject(TrackId, Art, "", MitKarte, KarteStartMst, KarteEndMst, null);

            } else if (MitKarte)
                anzahlKacheln = SaveMapsZuTour(TrackId, KarteStartMst, KarteEndMst); // **** Track auf Handy  ****
        }
        return anzahlKacheln;
    }

    /**
     * A job with the same Id and Art replaces the existing entry instead of being added twice.
     * Tile retries rely on this.
     */
    public void addDownloadObject(String Id, String Art, String DownloadUrl, boolean MitKarte, int KarteStartMst, int KarteEndMst, KachelZumDownloadenRecord kachelZumDownloadenRecord)
    {
        DownloadManagerDownloadObject dmObject = new DownloadManagerDownloadObject();
        dmObject.Id = Id;
        dmObject.Art = Art;
        dmObject.DownloadUrl = DownloadUrl;
        dmObject.MitKarte = MitKarte;
        dmObject.KarteStartMst = KarteStartMst;
        dmObject.KarteEndMst = KarteEndMst;
        dmObject.kachelZumDownloadenRecord = kachelZumDownloadenRecord;

        // Together with the handler cases, this "Id@Art" format is the contract: replies must be
        // able to rebuild the same key from msgVal1.
        downloadObjects.put(Id + "@" + Art, dmObject);
    }


    /**
     * Has an effect only when a wait dialog exists. Without one, a failure is counted and the
     * queue keeps running.
     */
    public void wegenLoadFailerAllesAbbrechen()
    {
        if (bitteWarten != null)
        {
            Constants.sendMessage(parentMessageHandler, 5, 1);
            stoppCallDownloadManagerTrigger = true;
        }
    }

    /**
     * Only sets the flag; the next trigger run performs the shutdown and notifies the parent.
     */
    @Override
    public void bitteWartenVorgangAbbrechen()
    {
        stoppCallDownloadManagerTrigger = true;
    }

    /**
     * With a context, the text gets the localized prefix from R.string.sz_Lade; without a dialog,
     * nothing is shown.
     */
    private void zeigeMeldung(String Titel)
    {

        String meldung = "";

        if (bitteWartenZeigenContext != null)
            meldung = bitteWartenZeigenContext.getResources().getString(R.string.sz_Lade) + " ";

        if (bitteWarten != null)
        {
            meldung = meldung + Titel;
            bitteWarten.zeigeMeldungMitAlpha1(meldung, "");
        }
    }


    // ***** Karten zur Tour downloadenn ****
    int SaveMapsZuTour(String TrackId, int iMstStart, int iMstEnde)
    {
        // Queues every missing tile around the tour's track for each layer, from iMstStart down to
        // iMstEnde, plus matching overlay tiles for some tour kinds. It returns only the count of
        // new map tiles. If iMstStart is below iMstEnde, the loop never runs and the result is 0.
        Ko punkt = new Ko();

        // Samples every 2nd track point, or every 5th for a network. Since each point also queues
        // its neighbouring tiles, skipping points still covers the track's surroundings.
        int trackPointStep = 2;

        // Counts only map tiles that were actually queued; overlay tiles go into
        // anzahlKartenZumDownloadenTotal alone.
        int iUmkreisAnzahlNeueKacheln = 0;

        MapInfo importKarte = new MapInfo();

        TourDetailRecord2 tour = globalRef.TourenDetails.get(TrackId);

        Ko ko = new Ko();

        boolean hikeApp_ch_download = false;
        boolean mtbApp_ch_download = false;
        boolean veloApp_ch_download = false;
        boolean steep_ch_download = false;

        OverInfo overInfo = null;
        KachelDb kachelDb = null;

          // Overlays are used only when the map type is "ST". The four ArtNr sets do not overlap,
          // so at most one flag is set, and overInfo and kachelDb belong to that overlay. When no
          // flag is set, both stay null and are never used.
          if (globalRef.mapCanvas.mapView.KartenTyp.equals("ST") && (tour.ArtNr.equals("2") || tour.ArtNr.equals("3") || tour.ArtNr.equals("8")
                || tour.ArtNr.equals("9") || tour.ArtNr.equals("11") || tour.ArtNr.equals("12") || tour.ArtNr.equals("13")
                || tour.ArtNr.equals("19") ||tour.ArtNr.equals("26") ||tour.ArtNr.equals("28")) )
        {
            hikeApp_ch_download = true;

            overInfo = new OverInfo("HikeApp_CH");
            kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), overInfo.OType, 1);
        }

        if (globalRef.mapCanvas.mapView.KartenTyp.equals("ST") && (tour.ArtNr.equals("4") || tour.ArtNr.equals("20")) )
        {
            mtbApp_ch_download = true;

            overInfo = new OverInfo("MtbApp_CH");
            kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), overInfo.OType, 1);
        }

        if (globalRef.mapCanvas.mapView.KartenTyp.equals("ST") && (tour.ArtNr.equals("1") || tour.ArtNr.equals("31")) )
        {
            veloApp_ch_download = true;

            overInfo = new OverInfo("VeloApp_CH");

            kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), overInfo.OType, 1);
        }


        if (globalRef.mapCanvas.mapView.KartenTyp.equals("ST") && (tour.ArtNr.equals("6") || tour.ArtNr.equals("7")))
        {
            steep_ch_download = true;

            overInfo = new OverInfo("Steep_CH");

            kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), overInfo.OType, 1);
        }

        // The test is for "NETZWERK" without the colon, the marker that the trigger also checks
        // when it routes Ids.
        if (TrackId.contains("NETZWERK"))
            trackPointStep = 5;

        // Counts down from the higher layer number to the lower one; both ends are inclusive.
        for (int iMstZahler = iMstStart; iMstZahler >= iMstEnde; iMstZahler--)
        {
            importKarte.GetMapInfo(globalRef.mapCanvas.mapView.KartenTyp, iMstZahler);

            // Only layers that map to themselves at scale 1.0 are downloaded. Layers shown by
            // scaling another layer's tiles are skipped.
            if (iMstZahler == importKarte.Layer && importKarte.KachelSkalierung == 1.0F) // == KeineSkalierung
            {
                // Returning here ends the whole method, so the remaining lower layers are not
                // processed either.
                if (importKarte.KachelnAbDiscLaden == false) // == nur Online verfügbar
                {
                    Constants.AppendLog("Karte zum laden Leserechte nicht da", globalRef.mapCanvas.mapView.KartenTyp + " " + String.valueOf(iMstZahler));
                    return iUmkreisAnzahlNeueKacheln; // * Methode zu ende

                } else
                {
                    //* == Kacheln sollen zum HD resp. in den DIR (resp. Submstreihe) geladen werden und dort soll auch die verbindung bestehen
                    //* == sonst nur online angezeigt wird und nicht zum HD geladen wird
                    if (globalRef.KartenVomServerLaden == false)
                        return iUmkreisAnzahlNeueKacheln; // * Methode zu ende
                }

                //*** Track laufen
                for (int trackPoint = 0; trackPoint < tour.TourTrack.size(); trackPoint = trackPoint + trackPointStep)
                {
                    //* == Im Download wird nur jeder 2. (beim Wegnetz jeder 5.) Trackpunkt betrachtet
                    ko = tour.TourTrack.get(trackPoint);

                    //* == Koordinaten in Dpi umrechnen je nach Layer
                    punkt.CalcLlToPix(ko.X, ko.Y, importKarte);

                    // Visits a 3x3 block of tiles around the point. With KachelBreite 256 and
                    // punkt.X 600, X takes the values 344, 600 and 856, giving tile columns 1, 2
                    // and 3; Y works the same way.
                    for (int X = (int) punkt.X - importKarte.KachelBreite; X <= (int) punkt.X + importKarte.KachelBreite; X += importKarte.KachelBreite)
                    {

                        // Both operands are ints, so the division already truncates; for the
                        // non-negative X values used below, this matches floor.
                        int KachelX = (int) (Math.floor(X / importKarte.KachelBreite));

                        for (int Y = (int) punkt.Y - importKarte.KachelBreite; Y <= (int) punkt.Y + importKarte.KachelBreite; Y += importKarte.KachelBreite)
                        {
                            // Neighbours that fall off the left or top edge are skipped. For
                            // example, with punkt.Y 100 and width 256, the Y value -156 is
                            // dropped.
                            if (X >= 0 && Y >= 0)
                            {
                                int KachelY = (int) (Math.floor(Y / importKarte.KachelBreite));

                                boolean kachelGefunden = false;

                                // Keeps a tile queued by an earlier point from being queued again.
                                // The check goes by tile X, Y and file name, across all queued
                                // KachelDownload entries.
                                for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet())
                                {
                                    if (entry.getValue().Art.equals("KachelDownload"))
                                    {
                                        KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                        // Finished and pending entries both stay in the map, so a
                                        // tile queued by an earlier point or layer is found here
                                        // whatever its state.
                                        if (vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY && vergleichsKachel.HandyKachelName.equals(Kachel.KachelNummerToMobileFile(KachelX, KachelY, importKarte, globalRef.SdMapsDir)))
                                        {
                                            kachelGefunden = true;
                                            break;  // *** FOR
                                        }
                                    }
                                }


                                if (!kachelGefunden)
                                {
                                    //**** Neue Kachel oder dann genauer
                                    KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                    // The tile's file path comes from the pixel position and the
                                    // layer info; the file's presence on disk decides whether the
                                    // tile is needed.
                                    KachelNr.CalcKachelNamen(X, Y, importKarte, 99999);
                                    File file = new File(KachelNr.HandyKachelName);

                                    // A tile already on the device is neither queued nor counted.
                                    if (!file.exists())
                                    {
                                        iUmkreisAnzahlNeueKacheln = iUmkreisAnzahlNeueKacheln + 1;

                                        anzahlKartenZumDownloadenTotal++;

                                        addDownloadObject(KachelNr.HandyKachelName, "KachelDownload", "", false, 0, 0, KachelNr);
                                    }
                                }

                                //***** Hike_CH Overlay *****

                                if (hikeApp_ch_download && iMstZahler >= overInfo.MinZoom && iMstZahler <= overInfo.MaxZoom)
                                {
                                    // Overlay tiles use the same 3x3 positions, but only within
                                    // the overlay's MinZoom to MaxZoom range. They are checked
                                    // against queued OverlayDownload entries and the overlay tile
                                    // database instead of files.
                                    kachelGefunden = false;

                                    for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet())
                                        if (entry.getValue().Art.equals("OverlayDownload"))
                                        {
                                            KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                            // Overlay entries are matched by their overlay key,
                                            // not by a file path.
                                            if (vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY && vergleichsKachel.KachelName.equals(OverInfo.KachelNummerToOverlayKey(KachelX, KachelY, importKarte)))
                                            {
                                                kachelGefunden = true;
                                                break;  // *** FOR
                                            }
                                        }


                                    if (!kachelGefunden)
                                    {
                                        //**** Neue Kachel oder dann genauer
                                        KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                        KachelNr.CalcOverlayNamen(X, Y, importKarte, overInfo);

                                        // An overlay tile already stored in the overlay database
                                        // is skipped.
                                        if (!kachelDb.ExistKey(KachelNr.KachelName))
                                        {
                                            anzahlKartenZumDownloadenTotal++;
                                            addDownloadObject(KachelNr.KachelName, "OverlayDownload", "", false, 0, 0, KachelNr);
                                        }
                                    }
                                }

                                //***** Mountain Bike_CH Overlay *****

                                if (mtbApp_ch_download && iMstZahler >= overInfo.MinZoom && iMstZahler <= overInfo.MaxZoom)
                                {
                                    // The same overlay logic as above, for the mountain-bike
                                    // overlay; because only one flag can be set, at most one of
                                    // these four blocks runs for a tile.
                                    kachelGefunden = false;

                                    for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet())
                                        if (entry.getValue().Art.equals("OverlayDownload"))
                                        {
                                            KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                            if (vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY && vergleichsKachel.KachelName.equals(OverInfo.KachelNummerToOverlayKey(KachelX, KachelY, importKarte)))
                                            {
                                                kachelGefunden = true;
                                                break;  // *** FOR
                                            }
                                        }


                                    if (!kachelGefunden)
                                    {
                                        //**** Neue Kachel oder dann genauer
                                        KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                        KachelNr.CalcOverlayNamen(X, Y, importKarte, overInfo);

                                        if (!kachelDb.ExistKey(KachelNr.KachelName))
                                        {
                                            anzahlKartenZumDownloadenTotal++;
                                            addDownloadObject(KachelNr.KachelName, "OverlayDownload", "", false, 0, 0, KachelNr);
                                        }
                                    }
                                }

                                //***** Velo_CH Overlay *****

                                if (veloApp_ch_download && iMstZahler >= overInfo.MinZoom && iMstZahler <= overInfo.MaxZoom)
                                {
                                    // The same overlay logic again, for the bicycle overlay
                                    // selected by ArtNr 1 or 31.
                                    kachelGefunden = false;

                                    for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet())
                                        if (entry.getValue().Art.equals("OverlayDownload"))
                                        {
                                            KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                            if (vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY && vergleichsKachel.KachelName.equals(OverInfo.KachelNummerToOverlayKey(KachelX, KachelY, importKarte)))
                                            {
                                                kachelGefunden = true;
                                                break;  // *** FOR
                                            }
                                        }


                                    if (!kachelGefunden)
                                    {
                                        //**** Neue Kachel oder dann genauer
                                        KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                        KachelNr.CalcOverlayNamen(X, Y, importKarte, overInfo);

                                        if (!kachelDb.ExistKey(KachelNr.KachelName))
                                        {
                                            anzahlKartenZumDownloadenTotal++;
                                            addDownloadObject(KachelNr.KachelName, "OverlayDownload", "", false, 0, 0, KachelNr);
                                        }
                                    }
                                }

                                //***** Steep_CH Overlay *****

                                if (steep_ch_download && iMstZahler >= overInfo.MinZoom && iMstZahler <= overInfo.MaxZoom)
                                {
                                    // The same overlay logic again, for the overlay selected by
                                    // ArtNr 6 or 7.
                                    kachelGefunden = false;

                                    for (Map.Entry<String, DownloadManagerDownloadObject> entry : downloadObjects.entrySet())
                                        if (entry.getValue().Art.equals("OverlayDownload"))
                                        {
                                            KachelZumDownloadenRecord vergleichsKachel = entry.getValue().kachelZumDownloadenRecord;
                                            if (vergleichsKachel.X == KachelX && vergleichsKachel.Y == KachelY && vergleichsKachel.KachelName.equals(OverInfo.KachelNummerToOverlayKey(KachelX, KachelY, importKarte)))
                                            {
                                                kachelGefunden = true;
                                                break;  // *** FOR
                                            }
                                        }


                                    if (!kachelGefunden)
                                    {
                                        //**** Neue Kachel oder dann genauer
                                        KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                                        KachelNr.CalcOverlayNamen(X, Y, importKarte, overInfo);

                                        if (!kachelDb.ExistKey(KachelNr.KachelName))
                                        {
                                            anzahlKartenZumDownloadenTotal++;
                                            addDownloadObject(KachelNr.KachelName, "OverlayDownload", "", false, 0, 0, KachelNr);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        // Returned after all layers are done; the early returns above give the count from the
        // layers processed before them.
        return iUmkreisAnzahlNeueKacheln;
    }


}
