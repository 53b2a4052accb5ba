/*
 * Holds one point of interest's texts, categories, media paths, position and flags. It can copy
 * itself, and it can reload a saved copy from the app's private files directory through Java
 * serialization. Only the thumbnail bitmap is transient, so after reading, the loader fills it
 * from a saved PNG or from PoiDetailRecord2.setDefaultThumbNail.
 */
package Records;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.CyvaTra.CyvaTra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class PoiDetailRecord implements Serializable {
    /**
     * Kept at 1 so saved Poi_ files stay readable. If a stream's version does not match, reading
     * raises InvalidClassException, and loadPoiFromHandy then returns null.
     */
    private static final long serialVersionUID = 1L;

    public String PoiId = "";
    public String Titel = "";
    public String Beschrieb = "";
    /**
     * A Bitmap is not serializable, so this field is null after readObject until loadPoiFromHandy
     * assigns it.
     */
    public transient Bitmap thumbNail = null;
    public Boolean fotosVorhanden = false;
    public String fotoPfade = "";
    public String fotoLegenden = "";
    public String Kat = "";
    public int KatNr = 0;
    public String Oberkat = "";
    public int OberkatNr = 0;
    public String audioPfad = "";
    public long audioAlterSeit2001 = 0;
    public int autoplayRange = 0;
    public Boolean autoplayPoi = false;
    public String videoPfad = "";
    public Boolean privatePoi = false;
    public double PosiX = 0;
    public double PosiY = 0;
    public String jumpLink = "";
    public Boolean inKarteEingezeichnet = false;

    /**
     * Builds a new record field by field. Strings and Boolean wrappers are immutable, so sharing
     * them is enough. The thumbnail is copied into a separate immutable bitmap, so recycling one
     * leaves the other intact. A new field must be added here too, or the copy keeps its default.
     */
    public PoiDetailRecord initWithContentOf() {
        PoiDetailRecord PoiDetailRecord = new PoiDetailRecord();
        PoiDetailRecord.PoiId = this.PoiId;
        PoiDetailRecord.Titel = this.Titel;
        PoiDetailRecord.Beschrieb = this.Beschrieb;
        if (this.thumbNail!=null)  PoiDetailRecord.thumbNail = this.thumbNail.copy(this.thumbNail.getConfig(), false);
        PoiDetailRecord.fotosVorhanden = this.fotosVorhanden;
        PoiDetailRecord.fotoPfade = this.fotoPfade;
        PoiDetailRecord.fotoLegenden = this.fotoLegenden;
        PoiDetailRecord.Kat = this.Kat;
        PoiDetailRecord.KatNr = this.KatNr;
        PoiDetailRecord.Oberkat = this.Oberkat;
        PoiDetailRecord.OberkatNr = this.OberkatNr;
        PoiDetailRecord.audioPfad = this.audioPfad;
        PoiDetailRecord.audioAlterSeit2001 = this.audioAlterSeit2001;
        PoiDetailRecord.autoplayRange = this.autoplayRange;
        PoiDetailRecord.autoplayPoi = this.autoplayPoi;
        PoiDetailRecord.videoPfad = this.videoPfad;
        PoiDetailRecord.privatePoi = this.privatePoi;
        PoiDetailRecord.PosiX = this.PosiX;
        PoiDetailRecord.PosiY = this.PosiY;
        PoiDetailRecord.jumpLink = this.jumpLink;
        PoiDetailRecord.inKarteEingezeichnet = this.inKarteEingezeichnet;
        return PoiDetailRecord;
    }


    /**
     * Reads Poi_<PoiId> from the files directory. Returns null when the file is missing or
     * unreadable, or when it holds another class or an incompatible version, because those
     * exceptions are caught and not rethrown. Example: PoiId 17 reads files/Poi_17 and looks for
     * files/TourenFotos_Thumb_17_1.png.
     */
    public static PoiDetailRecord loadPoiFromHandy(String PoiId) {
        PoiDetailRecord PoiDetailRecord = null;
        // Relies on the application singleton set in its onCreate; this call sits outside the try,
        // so a failure here is not caught below.
        Context context = CyvaTra.getInstance().getApplicationContext();
        try {
            File fileName = new File(context.getFilesDir() + "/Poi_" + PoiId);
            FileInputStream istream = new FileInputStream(fileName);
            ObjectInputStream ois = new ObjectInputStream(istream);
            PoiDetailRecord = (PoiDetailRecord) ois.readObject();
            ois.close();

            // Thumbnail laden oder im Fehlerfall OberkategorieIcon
            String szThumbFile = context.getFilesDir() + "/TourenFotos_Thumb_" + PoiId + "_1.png";
            File FotoFile = new File(szThumbFile);
            if (FotoFile.exists()) {
                // The file name is built from the PoiId argument, not the stored field. It uses
                // the first photo's thumbnail (suffix _1) and the same TourenFotos_Thumb_ prefix
                // as tour thumbnails.
                PoiDetailRecord.thumbNail = BitmapFactory.decodeFile(szThumbFile);
            } else {
                // Fallback when no thumbnail file exists: passes false, the id and the record's
                // OberkatNr to PoiDetailRecord2.setDefaultThumbNail.
                PoiDetailRecord.thumbNail = PoiDetailRecord2.setDefaultThumbNail(false, PoiId, PoiDetailRecord.OberkatNr);
            }


            String test = PoiDetailRecord.Kat;
            test = test + PoiDetailRecord.Oberkat;


        } catch (ClassCastException | InvalidClassException ex) {
        } catch (IOException | NullPointerException | ClassNotFoundException  ex) {
        }

        // Null unless readObject succeeded and the cast held, so callers must check before use.
        return PoiDetailRecord;
    }


}
