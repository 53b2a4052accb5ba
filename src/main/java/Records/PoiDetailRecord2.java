/*
 * Holds the detail data of one point of interest, fills it from server replies, and stores it on
 * the phone by Java serialization in a private file named Poi_<PoiId>. The Load and Send methods
 * store the caller's Handler, build a query and start a DownloadInternetDataThread with a string
 * key. The thread answers through internetFinish or internetFail, which choose their branch from
 * that key and report outcomes as numbered messages to the stored Handler. A parsed detail reply
 * can request more photo, audio and thumbnail downloads by message, registers the record in
 * globalRef.PoisDetails and saves it. The thumbnail is kept in a separate PNG file and reattached
 * by loadPoiFromHandy, which also converts files written by the older PoiDetailRecord class.
 */
package Records;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.CyvaTra.CyvaTra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@SuppressWarnings( "unused")
public class PoiDetailRecord2 implements Serializable, DownloadInternetDataThreadInterface {

    /**
     * Files written under a different serialVersionUID fail to deserialize with an IOException.
     * loadPoiFromHandy catches that and falls back to the V1 reader.
     */
    private static final long serialVersionUID = 2L;
    /**
     * Set again by every Load and Send method, and read by the callbacks to report results. A
     * later call on the same instance replaces the Handler for any download still running. It is
     * transient, so a record read from disk has no Handler until one of those methods runs.
     */
    private transient Handler downloadManagerHandler;

    public String PoiId = "";
    public String Titel = "";
    public String Beschrieb = "";
    /**
     * Bitmap is not Serializable, so it must stay transient. It is written to
     * TourenFotos_Thumb_<PoiId>_1.png and read back in loadPoiFromHandy.
     */
    public transient Bitmap thumbNail = null;    // wird separat gespeichert
    public Boolean fotosVorhanden = false;
    public String fotoPfade = "";
    /**
     * Parallel to fotoPfade with the same "@" layout. An empty legend is replaced by the title, so
     * both lists always hold the same number of entries.
     */
    public String fotoLegenden = "";         	// kurzer Info-Text des Fotos
    public String Kat = "";
    public int KatNr = 0;
    public String Oberkat = "";               	// 1 =Service 2 =Freizeit 3 =Touren 4 =Gesundheit 5 =Verkehr 6 =Hotel/Restaurant 7=Shopping 8=Infrastruktur
    /**
     * Selects the default thumbnail drawable in setDefaultThumbNail. 21 and 22 are handled there
     * besides the values listed above.
     */
    public int OberkatNr = 0;
    public String audioPfad = "";
    public long audioAlterSeit2001 = 0;         // in Sec ab 1.1.2001; von WebServer-Timestamp
    public int autoplayRange = 0;
    public Boolean autoplayPoi = false;
    public String videoPfad = "";
    public Boolean privatePoi = false;
    public double PosiX = 0;
    public double PosiY = 0;
    public String jumpLink = "";
    public Boolean inKarteEingezeichnet = false;
    public int Status = 1;                    // 0 = deaktiviert, 1 = aktiv
    /**
     * Seconds from Constants.secSeit1970(), or the value from the server's HEAD record. It is sent
     * back to the server by SendPrivatePoiToServer.
     */
    public long LastUpdate = 0;
    public String Ordner = "";
    public String Telefon = "";
    public String Mobile = "";
    public String Email = "";
    public String Web = "";
    public String YouTubeId1 = "";
    public String VimeoId1 = "";

    /**
     * Zeit is stamped with the current time at construction and again in initWithContentOf. Puls
     * and Temperatur are copied unchanged.
     */
    long Zeit = 0;
    int Puls = 0;
    int Temperatur = 0;

    /**
     * Deserialization does not run this class's constructor, so this stays null on records
     * returned by loadPoiFromHandy. internetFinish therefore reads the singleton into a local
     * variable instead.
     */
    private transient GlobalRef globalRef = null;

    public PoiDetailRecord2() {
        this.LastUpdate = Constants.secSeit1970();
        this.Zeit = Constants.secSeit1970();
        // Load, Send and internetFail read server addresses, language, credentials and the context
        // through this reference.
        this.globalRef = CyvaTra.getInstance().globalRef;
    }

    // -----------------------------------------------------------------------------------------------

    public PoiDetailRecord2 initWithContentOf() {     // Jede Eigenschaft muß übertragen werden
        // The copy gets its own pixel buffer for the thumbnail, so recycling one bitmap does not
        // affect the other. Status is forced to 1 and both timestamps are reset to now rather than
        // copied. The Handler is not copied, and any new field must be added here by hand.
        PoiDetailRecord2 pdr = new PoiDetailRecord2();
        pdr.PoiId = this.PoiId;
        pdr.Titel = this.Titel;
        pdr.Beschrieb = this.Beschrieb;
        if (this.thumbNail != null) {
            pdr.thumbNail = this.thumbNail.copy(this.thumbNail.getConfig(), false);
        }
        pdr.fotosVorhanden = this.fotosVorhanden;
        pdr.fotoPfade = this.fotoPfade;
        pdr.fotoLegenden = this.fotoLegenden;
        pdr.Kat = this.Kat;
        pdr.KatNr = this.KatNr;
        pdr.Oberkat = this.Oberkat;
        pdr.OberkatNr = this.OberkatNr;
        pdr.audioPfad = this.audioPfad;
        pdr.audioAlterSeit2001 = this.audioAlterSeit2001;
        pdr.autoplayRange = this.autoplayRange;
        pdr.autoplayPoi = this.autoplayPoi;
        pdr.videoPfad = this.videoPfad;
        pdr.privatePoi = this.privatePoi;
        pdr.PosiX = this.PosiX;
        pdr.PosiY = this.PosiY;
        pdr.jumpLink = this.jumpLink;
        pdr.inKarteEingezeichnet = this.inKarteEingezeichnet;
        pdr.Status = 1;
        pdr.LastUpdate = Constants.secSeit1970();
        pdr.Ordner = this.Ordner;
        pdr.Telefon = this.Telefon;
        pdr.Mobile = this.Mobile;
        pdr.Email = this.Email;
        pdr.Web = this.Web;
        pdr.YouTubeId1 = this.YouTubeId1;
        pdr.VimeoId1 = this.VimeoId1;
        pdr.Zeit = Constants.secSeit1970();
        pdr.Puls = this.Puls;
        pdr.Temperatur = this.Temperatur;
        return pdr;
    }


    // -----------------------------------------------------------------------------------------------
    // Loads
    // -----------------------------------------------------------------------------------------------

    public void LoadPoiFromServer(Handler DownloadManagerHandler, String oMyPoiId) {
        // The key "LoadPoiFromServer" routes the reply to the matching internetFinish branch.
        // PoiId is set before the thread starts because that branch uses it for messages, file
        // names and the PoisDetails entry.
        this.downloadManagerHandler = DownloadManagerHandler;
        String szQuery = this.globalRef.Href2;
        this.PoiId = oMyPoiId;
        szQuery = szQuery + "cmd=LoadPoiFromServer";
        szQuery = szQuery + "&LangDialog=" + this.globalRef.Sprache;
        szQuery = szQuery + "&PoiId=" + this.PoiId;

        DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadPoiFromServer", szQuery);
        downloadInternetDataThread.start();
    }

    /**
     * Same as LoadPoiFromServer, plus the customer id and a password passed through
     * Constants.PwVerschluesselnFuerAspx. The reply is parsed with a different HEAD layout and
     * ends in message 71, or 72 on failure.
     */
    public void LoadPrivatePoiFromServer(Handler DownloadManagerHandler, String oMyPoiId) {
        this.downloadManagerHandler = DownloadManagerHandler;
        String szQuery = this.globalRef.Href2;
        this.PoiId = oMyPoiId;
        szQuery = szQuery + "cmd=LoadPrivatePoiFromServer";
        szQuery = szQuery + "&LangDialog=" + this.globalRef.Sprache;
        szQuery = szQuery + "&PoiId=" + this.PoiId;
        szQuery = szQuery + "&KuId=" + this.globalRef.KuId;
        szQuery = szQuery + "&KuPW=" + Constants.PwVerschluesselnFuerAspx(this.globalRef.KuId, this.globalRef.Passwort);

        DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadPrivatePoiFromServer", szQuery);
        downloadInternetDataThread.start();
    }

    /**
     * The URL is built directly from the id, for example id "123" gives Server +
     * "Fotos/PoiThumbs/123_1.png". A success is matched by contains("LoadPoiThumb") and a failure
     * by equals, so this exact key reaches both.
     */
    public void LoadPoiThumb(Handler DownloadManagerHandler, String oMyPoiId) {
        this.PoiId = oMyPoiId;
        String szQuery = this.globalRef.Server + "Fotos/PoiThumbs/" + oMyPoiId + "_1.png";
        this.downloadManagerHandler = DownloadManagerHandler;
        DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadPoiThumb", szQuery);
        downloadInternetDataThread.start();
    }

    public void LoadPoiFoto(Handler DownloadManagerHandler, String oMyPoiId, String szQuery) {
        this.downloadManagerHandler = DownloadManagerHandler;

        DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, oMyPoiId, szQuery);
        downloadInternetDataThread.timeoutTime = 180;
        downloadInternetDataThread.start();
    }

    public void LoadPoiTon(Handler DownloadManagerHandler, String oMyPoiId, String szQuery) {
        this.downloadManagerHandler = DownloadManagerHandler;

        DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, oMyPoiId, szQuery.replace(".wav", ".mp3"));
        downloadInternetDataThread.timeoutTime = 180;
        downloadInternetDataThread.start();
    }

    // -----------------------------------------------------------------------------------------------
    // Senden Pois zum Server
    // -----------------------------------------------------------------------------------------------

    public void SendPrivatePoiToServer(Handler DownloadManagerHandler, String oMyPoiId) {
        // Sends the copy stored on the phone, not this instance's fields, so unsaved edits are not
        // transmitted.
        this.downloadManagerHandler = DownloadManagerHandler;
        PoiDetailRecord2 oMyPoi = loadPoiFromHandy(oMyPoiId);
        if (oMyPoi != null) {
            String szQuery = globalRef.Href2;
            // Free-text fields pass through vbTabFilter before UTF-8 encoding. KatNr travels as
            // "Art" and the coordinates as "KoX"/"KoY".
            String args = "cmd=SendPrivatePoiToServer";
            args += "&KuId=" + globalRef.KuId;
            args += "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
            args += "&PoiId=" + oMyPoi.PoiId;
            args += "&Titel=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(oMyPoi.Titel));
            args += "&Text=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(oMyPoi.Beschrieb));
            args += "&Ordner=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(oMyPoi.Ordner));
            args += "&Status=" + String.valueOf(oMyPoi.Status);
            args += "&Art=" + String.valueOf(oMyPoi.KatNr);
            args += "&KoX=" + String.valueOf(oMyPoi.PosiX);
            args += "&KoY=" + String.valueOf(oMyPoi.PosiY);
            args += "&LastUpdate=" + String.valueOf(oMyPoi.LastUpdate);

            // The old id is appended to the key so the callback can still find the stored file if
            // the server assigns a new id.
            DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "SendPrivatePoiToServer" + oMyPoi.PoiId, szQuery, args);
            downloadInternetDataThread.start();
        } else {
            // With no stored record nothing is sent, and the caller gets the same message 70 as
            // for a server "NEF" reply or a failed send.
            Constants.sendStringMessage(downloadManagerHandler, 70, oMyPoiId, "", "");
        }
    }


    @Override
    public void internetFinish(String DownloadKey, InputStream returnStream) {
        // A local copy from the singleton, because the transient field may be null on deserialized
        // records.
        GlobalRef globalRef = CyvaTra.getInstance().globalRef;
        String szRecords;

        // ------------------------------------------------
        if (DownloadKey.equals("LoadPoiFromServer")) {
            // A failed read is routed to internetFail, which sends message 60 for this key, and
            // the method then returns without parsing.
            szRecords = "";
            try {
                szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
            } catch (IOException ex) {
                internetFail(DownloadKey);
                return;
            }

            // A reply counts as data only if it holds both separators: "\13" (octal, vertical tab)
            // between records and "\11" (tab) between fields. Anything else skips parsing, but
            // message 59 is still sent.
            if (szRecords.contains("\13") && szRecords.contains("\11")) {
                // These collect the "@"-joined lists for photos and legends. Fotos counts only the
                // photos actually requested, to number their keys.
                String fotoPfadeHerab = "";
                String fotoBezeichnungen = "";
                int Fotos = 0;
                String[] PoiRecords = TextUtils.split(szRecords, "\13");
                for (int i = 0; i < PoiRecords.length; i++) {
                    if (PoiRecords[i].contains("\11")) {
                        String[] PoiFelder = TextUtils.split(PoiRecords[i], "\11");
                        // In a public HEAD record, fields 1 to 8 are title, description with "\r"
                        // removed, KatNr, Kat, OberkatNr, Oberkat, LastUpdate and autoplayRange.
                        // The private branch uses a different order.
                        if (PoiFelder[0].equals("HEAD")) { // Head

                            this.Titel = PoiFelder[1];
                            this.Beschrieb = PoiFelder[2].replace("\r", "");
                            this.Kat = PoiFelder[4];
                            this.KatNr = Constants.tryParseInt(PoiFelder[3]);
                            this.Oberkat = PoiFelder[6];
                            this.OberkatNr = Constants.tryParseInt(PoiFelder[5]);
                            this.LastUpdate = Constants.tryParseLong(PoiFelder[7], 0);
                            this.autoplayRange = Constants.tryParseInt(PoiFelder[8]);
                        }
                        if (PoiFelder[0].equals("KOO")) { // Koordinaten
                            // Parsed as float and widened to double, so coordinates carry only
                            // float precision.
                            this.PosiX = Float.parseFloat(PoiFelder[1]);
                            this.PosiY = Float.parseFloat(PoiFelder[2]);
                        }
                        if (PoiFelder[0].equals("FOTO")) { // Foto

                            this.fotosVorhanden = true;
                            // The raw path is always recorded. A download is requested only when
                            // the trimmed path is longer than 4 characters, with spaces encoded as
                            // %20.
                            fotoPfadeHerab += PoiFelder[1] + "@";
                            String fotoPfad = PoiFelder[1].trim().replace(" ", "%20");
                            if (fotoPfad.length() > 4) {
                                Fotos++;
                                // The key is reused as the photo key, for example PoiId "77" and
                                // the second requested photo give "77_2". The later branch tests
                                // in this call see this reassigned value.
                                DownloadKey = this.PoiId + "_" + String.valueOf(Fotos);
                                Constants.sendStringMessage(downloadManagerHandler, 50, DownloadKey, "LoadPoiFoto", fotoPfad);
                            }
                            String foLegende = PoiFelder[2];
                            // An empty legend falls back to the title, so the legend list stays
                            // aligned with fotoPfade.
                            if (foLegende.length() < 1) {
                                foLegende = this.Titel;
                                fotoBezeichnungen += foLegende + "@";
                            } else {
                                fotoBezeichnungen += PoiFelder[2] + "@";
                            }
                        }
                        if (PoiFelder[0].equals("TON")) { // Text zum Sprechen
                            this.audioPfad = PoiFelder[1];
                            this.audioAlterSeit2001 = Constants.tryParseLong(PoiFelder[2], 0);

                            // Audio is requested only for a path longer than 5 characters. Its key
                            // is the bare PoiId, so one audio file exists per POI, and a later TON
                            // record overrides the fields.
                            if (this.audioPfad.length() > 5) {
                                String audioPfad = this.audioPfad.trim().replace(" ", "%20");
                                DownloadKey = this.PoiId;
                                Constants.sendStringMessage(downloadManagerHandler, 50, DownloadKey, "LoadPoiTon", audioPfad);
                            }
                        }
                        if (PoiFelder[0].equals("JUMP")) { // Link
                            this.jumpLink = PoiFelder[1];
                        }
                    }
                }
                this.fotoPfade = fotoPfadeHerab; // Fotodateipfade wurden schon beim Einlesen angefordert
                this.fotoLegenden = fotoBezeichnungen;
                // Thumbnails are chosen in this order: reuse the one already loaded with the
                // AllePois list; otherwise request it from the server if photos exist; otherwise
                // render the default drawable and write it to the file that loadPoiFromHandy
                // reads.
                int nThumbListeId = globalRef.getAllePoisArrayIndex(this.PoiId);
                if (nThumbListeId > -1) { // Thumbnail wurde schon beim Download von AllePois geladen
                    AllePoisRecord r2 = globalRef.AllePois.get(nThumbListeId);
                    this.thumbNail = r2.thumbNail;
                } else if (this.fotosVorhanden) { // Thumbnail vom Server holen
                    Constants.sendStringMessage(downloadManagerHandler, 50, this.PoiId, "LoadPoiThumb", "");
                } else { // Kein Foto und kein Thumbnail vorhanden
                    this.thumbNail = setDefaultThumbNail(false, this.PoiId, this.OberkatNr);
                    try {
                        FileOutputStream fos = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + this.PoiId + "_1.png", Context.MODE_PRIVATE);
                        this.thumbNail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Exception e) {
                    }
                }
                // The LoadPoiThumb callback updates the record it finds here under PoiId. If no
                // record is registered, a downloaded thumbnail is not stored.
                globalRef.PoisDetails.put(this.PoiId, this);
                // Alle Details sind da: Speichern
                savePoiOnHandy(true);
            }
            // Sent after every successful read, whether or not the reply passed the separator
            // check.
            Constants.sendStringMessage(downloadManagerHandler, 59, this.PoiId, "", "");
        }

        // ------------------------------------------------
        if (DownloadKey.equals("LoadPrivatePoiFromServer")) {
            szRecords = "";
            try {
                szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
            } catch (IOException ex) {
                internetFail(DownloadKey);
                return;
            }

            // Private replies are parsed the same way, but no photo or audio downloads are
            // requested; only their paths and legends are recorded.
            if (szRecords.contains("\13") && szRecords.contains("\11")) {
                String fotoPfadeHerab = "";
                String fotoBezeichnungen = "";
                String[] PoiRecords = TextUtils.split(szRecords, "\13");
                for (int i = 0; i < PoiRecords.length; i++) {
                    if (PoiRecords[i].contains("\11")) {
                        String[] PoiFelder = TextUtils.split(PoiRecords[i], "\11");
                        // In a private HEAD record, fields 1 to 7 are title, description, KatNr,
                        // Kat, LastUpdate, Status and folder. A Status that cannot be parsed
                        // becomes 0, and the record is marked private. OberkatNr is not set from
                        // this reply.
                        if (PoiFelder[0].equals("HEAD")) { // Head

                            this.Titel = PoiFelder[1];
                            this.Beschrieb = PoiFelder[2].replace("\r", "");
                            this.KatNr = Constants.tryParseInt(PoiFelder[3]);
                            this.Kat = PoiFelder[4];
                            this.LastUpdate = Constants.tryParseLong(PoiFelder[5], 0);
                            this.Status = Constants.tryParseInt(PoiFelder[6], 0);
                            this.Ordner = PoiFelder[7].replace("\r", "");
                            this.privatePoi = true;
                        }
                        if (PoiFelder[0].equals("KOO")) { // Koordinaten
                            this.PosiX = Float.parseFloat(PoiFelder[1]);
                            this.PosiY = Float.parseFloat(PoiFelder[2]);
                        }
                        if (PoiFelder[0].equals("FOTO")) { // Foto

                            this.fotosVorhanden = true;
                            fotoPfadeHerab += PoiFelder[1] + "@";
                            String foLegende = PoiFelder[2];
                            if (foLegende.length() < 1) {
                                foLegende = this.Titel;
                                fotoBezeichnungen += foLegende + "@";
                            } else {
                                fotoBezeichnungen += PoiFelder[2] + "@";
                            }
                        }
                        if (PoiFelder[0].equals("TON")) { // Text zum Sprechen
                            this.audioPfad = PoiFelder[1];
                            this.audioAlterSeit2001 = Constants.tryParseLong(PoiFelder[2], 0);
                        }
                        if (PoiFelder[0].equals("JUMP")) { // Link
                            this.jumpLink = PoiFelder[1];
                        }
                    }
                }
                this.fotoPfade = fotoPfadeHerab;
                this.fotoLegenden = fotoBezeichnungen;
                int nThumbListeId = globalRef.getAllePoisArrayIndex(this.PoiId);
                if (nThumbListeId > -1) { // Thumbnail wurde schon beim Download von AllePois geladen
                    AllePoisRecord r2 = globalRef.AllePois.get(nThumbListeId);
                    this.thumbNail = r2.thumbNail;
                } else if (this.fotosVorhanden) { // Thumbnail vom Server holen
                    Constants.sendStringMessage(downloadManagerHandler, 50, this.PoiId, "LoadPoiThumb", "");
                } else { // Kein Foto und kein Thumbnail vorhanden
                    // OberkatNr was not filled by this reply, so the default thumbnail uses the
                    // current value; on a fresh record that is 0, which falls to the default case.
                    this.thumbNail = setDefaultThumbNail(false, this.PoiId, this.OberkatNr);
                    try {
                        FileOutputStream fos = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + this.PoiId + "_1.png", Context.MODE_PRIVATE);
                        this.thumbNail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Exception e) {
                    }
                }
                globalRef.PoisDetails.put(this.PoiId, this);
                // Alle Details sind da: Speichern
                savePoiOnHandy(true);
            }
            Constants.sendStringMessage(downloadManagerHandler, 71, this.PoiId, "", "");
        }

        // -----------------------------------------------
        if (DownloadKey.contains("LoadPoiThumb")) {
            // The decoded image goes to the record registered in PoisDetails, which can be a
            // different instance from this one. Message 63 is sent even when no record is
            // registered.
            if (globalRef.PoisDetails.get(PoiId) != null) {
                globalRef.PoisDetails.get(PoiId).thumbNail = BitmapFactory.decodeStream(returnStream);
                try {
                    FileOutputStream fos = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + PoiId + "_1.png",
                            Context.MODE_PRIVATE);
                    globalRef.PoisDetails.get(PoiId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                }
            }
            Constants.sendStringMessage(downloadManagerHandler, 63, this.PoiId, "", "");
        }

        // -------------------------------------------------
        if (DownloadKey.contains("@LoadPoiFoto")) { // Foto
            // Several download threads can call back on one instance. Locking on it serializes the
            // file writes, and the messages are sent inside the lock.
            synchronized (this) {
                // For example, "77_2@LoadPoiFoto" gives "77_2" and the file "Multimedia_77_2.png".
                // Message 51 follows even if writing failed; the failure is only logged.
                String PoiFoto = DownloadKey.replace("@LoadPoiFoto", "");
                String FotoFile = "Multimedia_" + PoiFoto + ".png";
                Bitmap Image = BitmapFactory.decodeStream(returnStream);
                try {
                    FileOutputStream fos = globalRef.appContext.openFileOutput(FotoFile, Context.MODE_PRIVATE);
                    Image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    Constants.AppendLog("LoadPoiFoto **Exception Image.compress " + DownloadKey, e.getMessage());
                }
                // Fertig
                Constants.sendStringMessage(downloadManagerHandler, 51, DownloadKey, "", "");
            }
        }

        // -------------------------------------------------
        if (DownloadKey.contains("@LoadPoiTon")) { // Ton
            synchronized (this) {
                // For example, "77@LoadPoiTon" is written to SdMediaDir/77.mp3. Message 53 follows
                // even when copying failed.
                String PoiFoto = DownloadKey.replace("@LoadPoiTon", "");
                try {
                    File audioFile = new File(globalRef.SdMediaDir, PoiFoto + ".mp3");
                    Constants.copyToFile(returnStream, audioFile);
                } catch (Exception e) {
                    Constants.AppendLog("LoadPoiTon **" + DownloadKey, e.getMessage());
                }
                // Fertig
                Constants.sendStringMessage(downloadManagerHandler, 53, DownloadKey, "", "");
            }
        }

        // -------------------------------------------------
        if (DownloadKey.contains("SendPrivatePoiToServer")) {
            // The key suffix is the id that was sent. Reply "NEF" gives message 70. A reply ending
            // in "NEF" keeps the id. Any other reply becomes the new PoiId.
            String oldPoiId = DownloadKey.replace("SendPrivatePoiToServer", "");
            szRecords = "";
            try {
                szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
            } catch (IOException ex) {
                internetFail(DownloadKey);
                return;
            }
            if (szRecords.equals("NEF")) {
                Constants.sendStringMessage(downloadManagerHandler, 70, oldPoiId, "", "");
            } else {
                if (!szRecords.endsWith("NEF")) {
                    this.PoiId = szRecords;
                    // When the server assigns a new id, the stored record is saved under the new
                    // id before the old file is deleted. For example, key suffix "-5" and reply
                    // "812" move Poi_-5 to Poi_812.
                    if (!oldPoiId.equals(this.PoiId)) {
                        // Server hat PoiId verändert.
                        PoiDetailRecord2 oMyPoi = loadPoiFromHandy(oldPoiId);
                        oMyPoi.PoiId = this.PoiId;
                        oMyPoi.savePoiOnHandy(true);
                        deletePoiOnHandy(oldPoiId);
                    }
                }

                // Reports success with the old id, so the caller can match it to the request it
                // made.
                Constants.sendStringMessage(downloadManagerHandler, 69, oldPoiId, "", "");
            }
        }

    }

    @Override
    public void internetFail(String DownloadKey) {
        // Each download kind maps to its own failure message. For sends, the id is taken back out
        // of the key.
        if (DownloadKey.equals("LoadPoiFromServer")) {
            Constants.sendStringMessage(downloadManagerHandler, 60, this.PoiId, "", "");
        }
        if (DownloadKey.equals("LoadPrivatePoiFromServer")) {
            Constants.sendStringMessage(downloadManagerHandler, 72, this.PoiId, "", "");
        }
        if (DownloadKey.startsWith("SendPrivatePoiToServer")) {
            Constants.sendStringMessage(downloadManagerHandler, 70, DownloadKey.replace("SendPrivatePoiToServer", ""), "", "");
        }
        // A thumbnail that failed to download is replaced by the default drawable and written to
        // the thumbnail file, then message 64 is sent.
        if (DownloadKey.equals("LoadPoiThumb")) {
            if (globalRef.PoisDetails.get(PoiId) != null) {
                globalRef.PoisDetails.get(PoiId).thumbNail = setDefaultThumbNail(false, PoiId,
                        globalRef.PoisDetails.get(PoiId).OberkatNr);
                try {
                    FileOutputStream fos = globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + PoiId + "_1.png",
                            Context.MODE_PRIVATE);
                    // Compress the Image, and write it into the file
                    globalRef.PoisDetails.get(PoiId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                }
            }
            Constants.sendStringMessage(downloadManagerHandler, 64, this.PoiId, "", "");
        }
        if (DownloadKey.contains("@LoadPoiFoto")) { // Foto
            Constants.sendStringMessage(downloadManagerHandler, 52, DownloadKey, "", "");
        }
        if (DownloadKey.contains("@LoadPoiTon")) { // Ton
            Constants.sendStringMessage(downloadManagerHandler, 54, DownloadKey, "", "");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Speichern laden löschen ----------------------------------------------------------
    //////////////////////////////////////////////////////////////////////////////////////////


    public boolean isPoiOnHandy() {
        // Uses this instance's current PoiId.
        return isPoiOnHandy(PoiId);
    }

    /**
     * Reads the whole stored record just to check Status. The path getFilesDir()/Poi_<id> is the
     * same file that openFileOutput("Poi_" + id) writes in savePoiOnHandy.
     */
    public static boolean isPoiOnHandy(String PoiId) {
        Context context = CyvaTra.getInstance().getApplicationContext();
        boolean erfolgreich = false;
        String szFile = context.getFilesDir() + "/Poi_" + PoiId;
        File file = new File(szFile);
        if (file.exists()) {
            PoiDetailRecord2 record = loadPoiFromHandy(PoiId);
            // A file that exists but holds a disabled record (Status 0) counts as not on the
            // phone. A file that cannot be read makes record null and also counts as not on the phone.
            if (record != null && record.Status > 0) {
                erfolgreich = true;
            }
        }
        return erfolgreich;
    }

    public void deletePoiOnHandy() {
        deletePoiOnHandy(this.PoiId);
    }

    /**
     * The phone POI list is updated only when the file existed. Deleting an absent id changes
     * nothing.
     */
    public static void deletePoiOnHandy(String globPoiId) {
        Context context = CyvaTra.getInstance().getApplicationContext();
        String szFile = context.getFilesDir() + "/Poi_" + globPoiId;
        File file = new File(szFile);
        if (file.exists()) {
            file.delete();
            AllePoisRecord.AllePhonePoisRemoveId(globPoiId);
        }
    }

    public void disablePoiOnHandy() {
        disablePoiOnHandy(this.PoiId);
    }

    /**
     * The file is kept with Status 0 and a fresh LastUpdate. The id leaves the phone list, and the
     * record is saved with false so it is not inserted again. If no record can be read, nothing
     * happens.
     */
    public static void disablePoiOnHandy(String globPoiId) {
        PoiDetailRecord2 record = loadPoiFromHandy(globPoiId);
        if (record != null) {
            record.Status = 0;
            record.LastUpdate = Constants.secSeit1970();
            AllePoisRecord.AllePhonePoisRemoveId(globPoiId);
            record.savePoiOnHandy(false);
        }
    }

    public void enablePoiOnHandy() {
        enablePoiOnHandy(this.PoiId);
    }

    /**
     * The reverse of disablePoiOnHandy: Status 1, new timestamp, and a save with true so the id
     * returns to the phone list.
     */
    public static void enablePoiOnHandy(String globPoiId) {
        PoiDetailRecord2 record = loadPoiFromHandy(globPoiId);
        if (record != null) {
            record.Status = 1;
            record.LastUpdate = Constants.secSeit1970();
            record.savePoiOnHandy(true);
        }
    }

    /**
     * Overwrites Poi_<PoiId> with this object. The Handler, thumbnail and globalRef are transient
     * and not written. The phone list is updated only after a successful write and only when
     * asked. Returns false on IOException.
     */
    public boolean savePoiOnHandy(boolean updateAllePhonePois) {
        Context context = CyvaTra.getInstance().getApplicationContext();
        boolean erfolgreich = true;

        try {
            FileOutputStream fos = context.openFileOutput("Poi_" + PoiId, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this);
            fos.close();
            if (updateAllePhonePois) {
                AllePoisRecord.AllePhonePoisInsertId(this);
            }
        } catch (IOException e) {
            erfolgreich = false;
        }
        return erfolgreich;
    }


    /**
     * Tries the current format first. If the object cannot be read or cast, it falls back to the
     * V1 reader and converts the result. Returns null when neither works, otherwise the record
     * with its thumbnail attached.
     */
    public static PoiDetailRecord2 loadPoiFromHandy(String PoiId) {
        Context context = CyvaTra.getInstance().getApplicationContext();
        PoiDetailRecord2 record = null;
        boolean isV2Readable = false;

        // 1. Versuch V2 zu lesen
        try {
            File file = new File(context.getFilesDir() + "/Poi_" + PoiId);
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            record = (PoiDetailRecord2) ois.readObject();
            ois.close();
            // Zugriff auf V2-Felder prüft, ob der Datensatz vollständig lesbar ist
            String test = record.Kat + record.Oberkat;
            isV2Readable = true;
        } catch (IOException | NullPointerException | ClassCastException | ClassNotFoundException e) {
        }

        // 2. Versuch V1 lesen und in V2 konvertieren
        if (!isV2Readable) {
            PoiDetailRecord poiV1 = PoiDetailRecord.loadPoiFromHandy(PoiId);
            if (poiV1 != null) {
                record = convertV1ToV2(poiV1);
            }
        }
        if (record == null) {
            return null;
        }

        // ----------------------- THUMBNAIL
        String szThumbFile = context.getFilesDir() + "/TourenFotos_Thumb_" + PoiId + "_1.png";
        File FotoFile = new File(szThumbFile);
        if (FotoFile.exists()) {
            record.thumbNail = BitmapFactory.decodeFile(szThumbFile);
        } else {
            try {
                record.thumbNail = setDefaultThumbNail(false, PoiId, record.OberkatNr);
            } catch (Exception e) {
            }
        }
        return record;
    }

    /**
     * Only the fields both versions share are copied. Status keeps its default of 1, and
     * LastUpdate is set to 1 instead of the current time set by the constructor. Private V1 POIs
     * are placed in the folder "V1-Pois".
     */
    public static PoiDetailRecord2 convertV1ToV2(PoiDetailRecord poiRecord) {
        PoiDetailRecord2 poiRecord2 = new PoiDetailRecord2();

        poiRecord2.PoiId = poiRecord.PoiId;
        poiRecord2.Titel = poiRecord.Titel;
        poiRecord2.Beschrieb = poiRecord.Beschrieb;
        poiRecord2.fotosVorhanden = poiRecord.fotosVorhanden;

        poiRecord2.fotoPfade = poiRecord.fotoPfade;
        poiRecord2.fotoLegenden = poiRecord.fotoLegenden;

        poiRecord2.Kat = poiRecord.Kat;
        poiRecord2.KatNr = poiRecord.KatNr;
        poiRecord2.Oberkat = poiRecord.Oberkat;
        poiRecord2.OberkatNr = poiRecord.OberkatNr;

        poiRecord2.audioPfad = poiRecord.audioPfad;
        poiRecord2.audioAlterSeit2001 = poiRecord.audioAlterSeit2001;
        poiRecord2.autoplayRange = poiRecord.autoplayRange;
        poiRecord2.autoplayPoi = poiRecord.autoplayPoi;
        poiRecord2.videoPfad = poiRecord.videoPfad;
        poiRecord2.privatePoi = poiRecord.privatePoi;
        poiRecord2.PosiX = poiRecord.PosiX;
        poiRecord2.PosiY = poiRecord.PosiY;
        poiRecord2.jumpLink = poiRecord.jumpLink;
        poiRecord2.inKarteEingezeichnet = poiRecord.inKarteEingezeichnet;

        poiRecord2.LastUpdate = 1;
        if (poiRecord2.privatePoi) {
            poiRecord2.Ordner = "V1-Pois";
        }
        return poiRecord2;
    }


    /**
     * With localGeladen true this returns null. Otherwise the drawable name is a prefix chosen by
     * oberkatNr plus the last character of PoiId, or "9" if that character is not a digit or PoiId
     * is empty. For example, "A17" with 6 gives "poi_hotel_restaurant07", and "AB" with 3 gives
     * "poi_touren09".
     */
    public static Bitmap setDefaultThumbNail(boolean localGeladen, String PoiId, int oberkatNr) {
        // liefert ein Standard-Thumbnail aus den Ressourcen

        Bitmap thumb = null;
        String letztesZeichen = "9";
        if (!localGeladen) {
            // letzte Ziffer filtern
            if (PoiId.length() > 0) {
                letztesZeichen = PoiId.substring(PoiId.length() - 1);
            }
            // keine Ziffer: "9" verwenden
            try {
                // The decode serves only as a digit test: a last character such as "x" throws and
                // resets the suffix to "9".
                Integer iLetztesZeichen = Integer.decode(letztesZeichen);
                iLetztesZeichen++;
            } catch (NumberFormatException e) {
                letztesZeichen = "9";
            }
            String fileName;
            switch (oberkatNr) {
                case 1:
                    fileName = "poi_service0";
                    break;
                case 2:
                    fileName = "poi_freizeit0";
                    break;
                case 3:
                    fileName = "poi_touren0";
                    break;
                case 4:
                    fileName = "poi_gesundheit0";
                    break;
                case 5:
                    fileName = "poi_verkehr0";
                    break;
                case 6:
                    fileName = "poi_hotel_restaurant0";
                    break;
                case 7:
                    fileName = "poi_shopping0";
                    break;
                case 8:
                    fileName = "poi_infrastruktur0";
                    break;
                // Category 9 shares the leisure drawable with 2, and any value not listed here
                // uses the tours drawable.
                case 9:
                    fileName = "poi_freizeit0";
                    break;
                // For 21 and 22 the suffix completes the name instead of adding a digit, giving
                // "poi_kartenpunkt" and "poi_hausnummer".
                case 21:
                    fileName = "poi_kartenpunk";
                    letztesZeichen = "t";
                    break;
                case 22:
                    fileName = "poi_hausnumme";
                    letztesZeichen = "r";
                    break;
                default:
                    fileName = "poi_touren0";
                    break;
            }
            fileName += letztesZeichen;      /// z,B.: poi_verkehr02
            if (fileName.length() < 5) {
                fileName = "menu_suchen_pois";
            }
            Resources resources = CyvaTra.getInstance().getResources();
            // The drawable is looked up by name in the app's package at run time. getIdentifier
            // returns 0 for an unknown name, and decodeResource then yields no bitmap.
            thumb = BitmapFactory.decodeResource(resources, resources.getIdentifier(fileName,
                    "drawable", "com.CyvaTra"));
        }
        return thumb;
    }


}
