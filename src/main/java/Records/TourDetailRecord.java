/*
 * Holds one tour's texts, media paths, map settings, track points and attached POI records, and
 * reloads a saved tour from the app files directory through Java serialization. The thumbnail is
 * transient, so after reading, the loader restores it from a saved PNG or from
 * AlleTourenRecord.setDefaultThumbNail, keyed by TrackId and ArtNr.
 */
package Records;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TourDetailRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public String TrackId = "";
    public String Titel = "";
    public String Text = "";
    public String Beschrieb = "";
    public String Zustandsberichte = "";
    /**
     * Null after deserialization until loadTourFromHandy sets it. The PoiDetailRecord entries in
     * TourPois also come back without thumbnails, and this loader does not refill them.
     */
    public transient Bitmap thumbNail = null;
    public Boolean profilVorhanden = false;
    public Boolean fotosVorhanden = false;
    public String fotoPfade = "";
    public String fotoLegenden = "";
    public String Art = "";
    public String ArtNr = "";
    public String audioPfad = "";
    public String videoPfad = "";
    public String startMap = "";
    public String startMapMst = "";
    public Boolean privateTrack = false;
    public Boolean multimediaTour = false;
    public ArrayList<Ko> TourTrack = new ArrayList<>();
    /**
     * Entries are written and read together with the tour, so PoiDetailRecord's serialVersionUID
     * also governs whether a saved tour loads.
     */
    public ArrayList<PoiDetailRecord> TourPois = new ArrayList<>();
    public String Adds = "";

    /**
     * Reads Track_<TrackId> and returns null if the file is missing or unreadable, or if the
     * stream holds another class or an incompatible version. The thumbnail path uses the TrackId
     * stored in the record; e.g. a record with TrackId 42 looks for TourenFotos_Thumb_42_1.png.
     */
    public static TourDetailRecord loadTourFromHandy(String TrackId) {
        Context context = CyvaTra.getInstance().getApplicationContext();
        TourDetailRecord TourDetailRecord = null;
        try {
            File fileName = new File(context.getFilesDir() + "/Track_" + TrackId);
            FileInputStream istream = new FileInputStream(fileName);
            ObjectInputStream ois = new ObjectInputStream(istream);
            TourDetailRecord = (TourDetailRecord) ois.readObject();
            ois.close();

           // Thumbnail laden oder im Fehlerfall ArtIcon
            String szThumbFile = context.getFilesDir() + "/TourenFotos_Thumb_" + TourDetailRecord.TrackId + "_1.png";
            File FotoFile = new File(szThumbFile);
            if (FotoFile.exists()) {
                TourDetailRecord.thumbNail = BitmapFactory.decodeFile(szThumbFile);
            } else {
                TourDetailRecord.thumbNail = AlleTourenRecord.setDefaultThumbNail(TourDetailRecord.TrackId, TourDetailRecord.ArtNr);
            }

            String test = TourDetailRecord.startMapMst;
            test = test + TourDetailRecord.Art;


        } catch (ClassCastException | InvalidClassException ex) {
        } catch (IOException | NullPointerException | ClassNotFoundException  ex) {
        }

        return TourDetailRecord;

    }

}
