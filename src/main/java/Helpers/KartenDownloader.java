package Helpers;

import Records.GlobalRef;
import Records.KachelZumDownloadenRecord;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Kachel;
import com.CyvaTra.Ko;
import com.CyvaTra.MapInfo;
import com.CyvaTra.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class KartenDownloader implements DownloadInternetDataThreadInterface, BitteWartenAbbrechenInterface {

    Handler mainThreadHandler = new Handler();
    Handler parentMessageHandler;
    KartenDownloader self;
    BitteWarten bitteWarten;
    private ArrayList<KachelZumDownloadenRecord> zuLadendeKarten;
    boolean stoppCallDownloadMapsTrigger = false;

    private TreeMap<String, KachelZumDownloadenRecord> KachelnAmLaden = new TreeMap<>();
    String produkt = "";
    String Freischaltcode = "";
    boolean freischaltcodeUpdateErfolgt = false;
    long startZeit = 0;
    long abbruchZeit = 0;
    int AnzahlAufServerAbzubuchendeKarten = 0;
    int AnzahlKachelnLadenAbgebrochen = 0;

    int anzahlKartenAmLaden = 0;
    int anzahlErfolgreichGeladeneKacheln = 1;
    boolean downloadVorgangAbbrechenAnforderung = false;

    int LokalDownload = 0;
    boolean ProzessBusy = false;
    boolean FreischaltProduktBerechnungAbgeschlossen = false;
    int FreischaltProduktLesenBis = 0;
    int FreischaltProduktAnzahlGelesen = 0;
    int FreischaltProduktBereitsImPhone = 0;
    int FreischaltProduktHundertProzent = 0;
    int FreischaltProduktKachelStart = 0;
    int FreischaltProduktKachelIndex = 0;
    int FreischaltProduktLesenStep = 200;
    boolean KarteAufServerAbgebucht = false;

    private GlobalRef globalRef = CyvaTra.getInstance().globalRef;

    public void startDownload(Handler ParentMessageHandler, BitteWarten _bitteWarten, ArrayList<KachelZumDownloadenRecord> ZuLadendeKarten, String _produkt, String _freischaltcode, int AnzahlKacheln) {
        //AnzahlKacheln: Wenn > 0 wird dieser Wert als Maximum des Progress Balkens gesetzt, sonst die Anzahl der zu ladenden Karten

        self = this;
        parentMessageHandler = ParentMessageHandler;
        bitteWarten = _bitteWarten;
        zuLadendeKarten = ZuLadendeKarten;
        produkt = _produkt;
        Freischaltcode = _freischaltcode;
        //------------------
        Date jetzt = new Date();
        startZeit = jetzt.getTime();
        if (AnzahlKacheln > 0) {
            bitteWarten.zeigeManuellProgress(AnzahlKacheln);
        } else {
            bitteWarten.zeigeManuellProgress(zuLadendeKarten.size());
        }
        bitteWarten.abbrechen(this);
        //----------
        mainThreadHandler.removeCallbacks(downloadMapsTrigger);
        mainThreadHandler.postDelayed(downloadMapsTrigger, 500);
    }

    // loop ---------------------------------------------------------------------------------------
    private Runnable downloadMapsTrigger = new Runnable() {
        @Override
        public void run() {
          synchronized (KartenDownloader.this) {
            if (!ProzessBusy || zuLadendeKarten.size() > 100 || downloadVorgangAbbrechenAnforderung) {

                //------------ Neue Kacheln für den Download bestimmen wenn nur noch wenige zum Laden sind
                if (produkt.length() > 0 && !FreischaltProduktBerechnungAbgeschlossen && !ProzessBusy && zuLadendeKarten.size() < FreischaltProduktLesenStep && !downloadVorgangAbbrechenAnforderung) {
                    ProzessBusy = true;
                    SaveMapsZuFreischaltcode();
                    ProzessBusy = false;
                }

                //------------ Zu ladende Karten downloaden
                if (!downloadVorgangAbbrechenAnforderung && anzahlKartenAmLaden < 12 && zuLadendeKarten.size() > 0) {
                    anzahlKartenAmLaden++;
                    KachelZumDownloadenRecord kachel = zuLadendeKarten.get(0);
                    //----------------- Fortschrittsbalken darstellen
                    if (kachel != null) {
                        LokalDownload = kachel.LokalDownload;
                        //--------- Progrsss darstellen
                        Date jetzt = new Date();

                        int prozentGeladeneKacheln = anzahlErfolgreichGeladeneKacheln * 100 / bitteWarten.hundertProzent;
                        //restZeit
                        int benotigteSekunden = (int)((jetzt.getTime()-startZeit)/1000);
                        int sekundenForecast = (bitteWarten.hundertProzent - anzahlErfolgreichGeladeneKacheln) * benotigteSekunden / anzahlErfolgreichGeladeneKacheln;
                        int hh = Math.abs(sekundenForecast / 3600); sekundenForecast=sekundenForecast-hh*3600;
                        int mm = Math.abs(sekundenForecast / 60);   sekundenForecast=sekundenForecast-mm*60;

                        String restzeitText = String.format(globalRef.getString(R.string.sz_PdPP_geladen_Restzeit_P02dP02dP02d_), prozentGeladeneKacheln, hh,mm,sekundenForecast);
                        bitteWarten.zeigeMeldungMitAlpha1(restzeitText,"");
                        bitteWarten.zeigeProgress(anzahlErfolgreichGeladeneKacheln);

                        //----------------- Downloaden
                        if (kachel != null) {
                            try {
                                KachelnAmLaden.put(kachel.HandyKachelName, kachel);
                                DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(self, kachel.HandyKachelName, kachel.ServerKachelName);
                                downloadInternetDataThread.start();
                            } catch (Exception ex) {
                            }
                        }
                        //----------------- Freischaltungen buchen
                        if (Freischaltcode.length() > 0) {
                            if (!freischaltcodeUpdateErfolgt)
                                freischaltcodeUpdateErfolgt = CheckFreischaltcode();
                        } else {
                            if(!KarteAufServerAbgebucht ){
                                if(kachel.Prefix.startsWith("DA") || kachel.Prefix.startsWith("DE") || kachel.Prefix.startsWith("AT")) {
                                    KarteAufServerAbgebucht = MapLogUpdate("dlo", kachel.Prefix);
                                }else {
                                    KarteAufServerAbgebucht = true;
                                }
                            }

                        }
                    }
                    //----------------- Karte aus der Liste löschen
                    zuLadendeKarten.remove(0);
                }
                //---------- Wenn keine weitere Karte zu den Produkten gefunden wurde und keine Karte mehr läuf, dann Stopp
                //=============== Vorgang stoppen wenn alles angekommen ist oder ein Abbruch initiiert wurde
                if (!ProzessBusy && zuLadendeKarten.size() == 0 || downloadVorgangAbbrechenAnforderung) {
                    if (abbruchZeit == 0) {
                        Date jetzt = new Date();
                        abbruchZeit = jetzt.getTime();
                    }
                } else {
                    abbruchZeit = 0;
                }
                //--------------
                if (!ProzessBusy && abbruchZeit > 0) {
                    Date jetzt = new Date();
                    if (jetzt.getTime() > abbruchZeit + 30000) {
                        anzahlKartenAmLaden = 0;
                    }
                }
                //--------------
                if (!ProzessBusy && zuLadendeKarten.size() == 0 && anzahlKartenAmLaden <= 0) {
                    stoppCallDownloadMapsTrigger = true;
                    //-------------------Handler aufrufen als Fertigmeldung
                    Message message = new Message();
                    message.arg1 = 18;
                    parentMessageHandler.sendMessageDelayed(message, 1);
                        return;

                } else if (downloadVorgangAbbrechenAnforderung && anzahlKartenAmLaden <= 0) {
                    stoppCallDownloadMapsTrigger = true;
                    //-------------------Handler aufrufen als Fertigmeldung
                    Message message = new Message();
                    message.arg1 = 18;
                    parentMessageHandler.sendMessageDelayed(message, 1);
                        return;
                }
            }

            // wenn nicht cancled wird
            if (stoppCallDownloadMapsTrigger) {
                mainThreadHandler.removeCallbacks(this);
            } else {
                // HANDLER : diesen Runnable nach 100 Millisekunden erneut aufrufen
                mainThreadHandler.postDelayed(this, 100);
            }
            //------------------
          }
        }

    };

    boolean MapLogUpdate(String szArt, String Prefix) {
        //--- Bucht eine Karte die sich in einem bestimmten Gebiet befindet die das Gerät lokal lädt
        boolean statusErfolgreich = true;
        if (globalRef.KuId.length() > 0) {
            statusErfolgreich=false;
            String szQuery = globalRef.Href2;
            szQuery += "cmd=MapLogUpdate";
            szQuery += "&LangDialog=" + globalRef.Sprache;
            szQuery += "&KuId=" + globalRef.KuId;
            szQuery += "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
            szQuery += "&MapPrefix=" + Prefix;
            szQuery += "&Art=" + szArt;
            String szRecords = Constants.synchronReadFromUrl(szQuery);
            if (szRecords.contains("\u000B") && szRecords.contains("\t")) {
                String[] records = TextUtils.split(szRecords, "\u000B");
                for (int i = 0; i < records.length; i++) {
                    if (records[i].contains("\t")) {
                        String[] felder = TextUtils.split(records[i], "\t");
                        if ((felder[0].equals("STATU"))) {
                            if ((felder[1].equals("IO"))) {
                                statusErfolgreich = true;
                            }
                        }
                    }
                }
            }
        }
        return statusErfolgreich;
    }

    boolean CheckFreischaltcode() {
        //--- Bucht den Freischaltcode
        String szQuery = globalRef.Href2;
        szQuery += "cmd=CheckFreischaltcode";
        szQuery += "&LangDialog=" + globalRef.Sprache;
        szQuery += "&KuId=" + globalRef.KuId;
        szQuery += "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
        szQuery += "&Freischaltcode=" + Freischaltcode;
        boolean statusErfolgreich = false;
        String szAntwort = Constants.synchronReadFromUrl(szQuery);

        if (szAntwort.equals("9") || szAntwort.length() > 112) {
            statusErfolgreich = true;
        }
        //------------------------- Wenn der Code fehlgeschlagen ist, den Download abbrechen
        if (!statusErfolgreich) {
            bitteWartenVorgangAbbrechen();
        } else {
        //--- Die richtige Karte in der Berchtigungstabelle eintragen, damit diese automatisch hochgeladen werden kann
            //--------kontrolle ob die bereits lokal existierenden Dateien nachträglich freigescahltet wurden
            if (produkt.contains("MapsKA") || produkt.contains("MapsK0")) {
                MapInfo.CheckInGekaufteKarte("Maps/KA025/", false, false);
                MapInfo.CheckInGekaufteKarte("Maps/KA050/", false, false);
                MapInfo.CheckInGekaufteKarte("Maps/KA100/", false, false);
                MapInfo.CheckInGekaufteKarte("Maps/KA200/", false, false);
                MapInfo.CheckInGekaufteKarte("Maps/K0500/", false, false);
            }
        }
        if (!statusErfolgreich) {
            Alerts.Ok(R.string.sz_Mitteilung_, R.string.sz_Die_automatische_Registrierung_der_Karte_auf_dem_I, globalRef.appContext);
        }
        return statusErfolgreich;
    }

    int GenerateKachelnInRechteck(double LlXMin, double LlXMax,double LlYMin, double LlYMax,MapInfo importKarte) {
        //--- generiert Kachel-Objekte für den Download
        int anzahlKacheln = 0;
        Ko CanvasPixMin = new Ko();
        Ko CanvasPixMax = new Ko();

        CanvasPixMin.CalcLlToPix(LlXMin, LlYMin, importKarte);
        CanvasPixMax.CalcLlToPix(LlXMax, LlYMax, importKarte);
        if (CanvasPixMin.X < 0) {
            CanvasPixMin.X = 0;
        }
        if (CanvasPixMax.Y < 0) {
            CanvasPixMax.Y = 0;
        }

        for (double iX = CanvasPixMin.X; iX <=CanvasPixMax.X + importKarte.KachelBreite; iX += importKarte.KachelBreite) {
            for (double iY = CanvasPixMax.Y; iY <= CanvasPixMin.Y + importKarte.KachelBreite; iY += importKarte.KachelBreite) {
                FreischaltProduktHundertProzent++;
                if (FreischaltProduktAnzahlGelesen < FreischaltProduktLesenBis) {
                    FreischaltProduktKachelIndex++;
                    if (FreischaltProduktKachelIndex > FreischaltProduktKachelStart) {
                        //------ Neues Object instanzieren + Daten füllen
                        KachelZumDownloadenRecord KachelNr = new KachelZumDownloadenRecord();
                        KachelNr.CalcKachelNamen((int) iX, (int) iY, importKarte, 0);
                        anzahlKacheln++;

                        //Wenn schon lokal vorhandesn dann taucht es nicht mehr in der Downloadliste auf
                        File file = new File(KachelNr.HandyKachelName);
                        if (!file.exists()) {
                            FreischaltProduktAnzahlGelesen++;
                            zuLadendeKarten.add(KachelNr);
                        }else {
                            FreischaltProduktBereitsImPhone++;
                        }
                    }
                }
            }
        }

        return anzahlKacheln;
    }
    //---------------------------------------------------------------------------------------------

    //==========================================================================
    // Download abgeschlossen Implementing the interface which allows the callback to get input from future instance.
    //==========================================================================
    @Override
    public synchronized void internetFinish(String key, InputStream returnStream) {

        if (key != null) {
            anzahlKartenAmLaden--;
            //================= Verschlüssel speichern
            String mobileZuSpeichernderKachelName = key;
            if (returnStream != null) {
                String secondKeyNum = mobileZuSpeichernderKachelName.substring(mobileZuSpeichernderKachelName.length() - 7, mobileZuSpeichernderKachelName.length() - 4);
                Kachel.Verschluesseln(mobileZuSpeichernderKachelName, returnStream, LokalDownload, Kachel.GetOtpKey(secondKeyNum));
            }
            //------- Nochmals Laden
            File file = new File(key);
            if (file.exists()) {
                anzahlErfolgreichGeladeneKacheln++;
            } else {
                kachelNochmalsLaden(key);
            }
            //-------
            try {
                KachelnAmLaden.remove(key);
            } catch (Exception ex) {
                Constants.AppendLog("KartenDownloader internetFinish Exception", "Unbekannter Fehler:");
            }
        }
    }

    @Override
    public synchronized void internetFail(String key) {

        if (key != null) {
            anzahlKartenAmLaden--;
            kachelNochmalsLaden(key);
            try {
                KachelnAmLaden.remove(key);
            } catch (Exception ex) {
                Constants.AppendLog("KartenDownloader internetFail Exception", "Unbekannter Fehler");
            }
        }
    }
    //=========================================================

    void kachelNochmalsLaden(String key) {
        //-------- Die Kachel ist nicht in das Verzeichnis geschrieben worden
        //--- Wenn Versuch < MaxDownloadVersuche dann nochmals in die zuladende Liste eintragen
        boolean kachelNochmalsLaden = false;
        KachelZumDownloadenRecord kachel = KachelnAmLaden.get(key);
        if (kachel != null) {
            kachel.anzahlDownloadVersuche++;
            if (kachel.anzahlDownloadVersuche < globalRef.AnzahlDownloadVersuche) {
                zuLadendeKarten.add(kachel);
                kachelNochmalsLaden = true;
            }
        }
        if(!kachelNochmalsLaden){
            AnzahlKachelnLadenAbgebrochen++;
            //---------------- Fortschrittsbalken ebenfalls erhöhen
            anzahlErfolgreichGeladeneKacheln++;
        }

    }

    @Override
    public void bitteWartenVorgangAbbrechen() {
        downloadVorgangAbbrechenAnforderung = true;
        ProzessBusy = false;
    }

    int SaveMapsZuFreischaltcode() {
        //--- Bestimmt die nächsten Kacheln die für den Download in Frage kommen könnten
        int anzahlKacheln = 0;
        FreischaltProduktLesenBis = FreischaltProduktLesenBis + FreischaltProduktLesenStep;
        if(FreischaltProduktLesenStep<1500)
            FreischaltProduktLesenStep=FreischaltProduktLesenStep+100;
        FreischaltProduktHundertProzent = 0;
        FreischaltProduktKachelIndex = 0;
        MapInfo importKarte = new MapInfo();


        if (produkt.equals("MapsKAWest")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(5.85 , 7.48 , 45.81, 47.0 , importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(5.85 , 7.48 , 45.81, 47.0 , importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(5.85 , 7.48 , 45.81, 47.0 , importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(5.85 , 7.48 , 45.81, 47.0 , importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(5.85 , 7.48 , 45.81, 47.0 , importKarte);

        }
        if (produkt.equals("MapsKAJura")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(6.32 , 8.16 , 46.79, 47.66 , importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(6.32 , 8.16 , 46.79, 47.66 , importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(6.32 , 8.16 , 46.79, 47.66 , importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(6.32 , 8.16 , 46.79, 47.66 , importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(6.32 , 8.16 , 46.79, 47.66 , importKarte);

        }
        if (produkt.equals("MapsKABern")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(7 , 8.62 , 46.25, 47.23 , importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(7 , 8.62 , 46.25, 47.23 , importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(7 , 8.62 , 46.25, 47.23 , importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(7 , 8.62 , 46.25, 47.23 , importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(7 , 8.62 , 46.25, 47.23 , importKarte);
        }
        //----------
        if (produkt.equals("MapsKAWallis")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(6.75 , 8.62 , 45.81, 46.68 , importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(6.75 , 8.62 , 45.81, 46.68 , importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(6.75 , 8.62 , 45.81, 46.68 , importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(6.75 , 8.62 , 45.81, 46.68 , importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(6.75 , 8.62 , 45.81, 46.68 , importKarte);
        }
        //----------
        if (produkt.equals("MapsKAZentral")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(7.7, 9.07, 46.46, 47.54, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(7.7, 9.07, 46.46, 47.54, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(7.7, 9.07, 46.46, 47.54, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(7.7, 9.07, 46.46, 47.54, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(7.7, 9.07, 46.46, 47.54, importKarte);
        }
        //----------
        if (produkt.equals("MapsKAOst")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(8.15, 9.78, 46.77, 47.87, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(8.15, 9.78, 46.77, 47.87, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(8.15, 9.78, 46.77, 47.87, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(8.15, 9.78, 46.77, 47.87, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(8.15, 9.78, 46.77, 47.87, importKarte);
        }
        //----------
        if (produkt.equals("MapsKATicino")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(8.36, 9.52, 45.77, 46.78, importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(8.36, 9.52, 45.77, 46.78, importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(8.36, 9.52, 45.77, 46.78, importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(8.36, 9.52, 45.77, 46.78, importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(8.36, 9.52, 45.77, 46.78, importKarte);
        }
        //----------
        if (produkt.equals("MapsKAGraubunden")) {
            importKarte.GetMapInfo("ST", 15);
            anzahlKacheln += GenerateKachelnInRechteck(8.61 , 10.69 , 46.11, 47.08 , importKarte);
            importKarte.GetMapInfo("ST", 14);
            anzahlKacheln += GenerateKachelnInRechteck(8.61 , 10.69 , 46.11, 47.08 , importKarte);
            importKarte.GetMapInfo("ST", 13);
            anzahlKacheln += GenerateKachelnInRechteck(8.61 , 10.69 , 46.11, 47.08 , importKarte);
            importKarte.GetMapInfo("ST", 12);
            anzahlKacheln += GenerateKachelnInRechteck(8.61 , 10.69 , 46.11, 47.08 , importKarte);
            importKarte.GetMapInfo("ST", 11);
            anzahlKacheln += GenerateKachelnInRechteck(8.61 , 10.69 , 46.11, 47.08 , importKarte);
        }

        FreischaltProduktKachelStart = FreischaltProduktKachelIndex;//Im nächsten Zyklus wird nach den bereits durchgearbeiteten Kacheln weitergemacht
        bitteWarten.hundertProzent= FreischaltProduktHundertProzent-FreischaltProduktBereitsImPhone;
        if (anzahlKacheln==0)
            FreischaltProduktBerechnungAbgeschlossen =true;
        return anzahlKacheln;
    }


}
