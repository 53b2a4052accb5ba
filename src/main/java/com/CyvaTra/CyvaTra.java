/*
 * Sets up process-wide state once at start: creates the shared GlobalRef, publishes the
 * application as a static singleton, and fills GlobalRef with device identity, the server request
 * base, storage folders and user settings. Other classes reach these values through getInstance,
 * so they are valid only after onCreate has run. Folders prefer external storage, a saved
 * SdMapsDir path can override the maps folder, and internal storage is the fallback. Each setting
 * uses its stored value when present, otherwise a default, and some defaults depend on the
 * locale's country.
 */
package com.CyvaTra;

import Helpers.Constants;

import Records.GlobalRef;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

// Zugriff über CyvaTra.getInstance().globalRef

public class CyvaTra extends Application {
    /**
     * Static handle assigned in onCreate; null before then.
     */
    private static CyvaTra singleton;     // für Zugriff auf user-globale Werte.
    /**
     * Created anew in onCreate and filled by initGlobalRef.
     */
    public GlobalRef globalRef;

    /**
     * Returns null if called before onCreate has run.
     */
    public static CyvaTra getInstance(){     // für Zugriff auf user-globale Werte.
        return singleton;
    }


    /**
     * globalRef and singleton must be set before initGlobalRef, because that method calls
     * getInstance().getApplicationContext() and writes into globalRef; in any other order it
     * throws NullPointerException.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        globalRef = new GlobalRef();
        singleton = this;
        initGlobalRef();
    }

    /**
     * Runs in a fixed order: identity first, because Href2 embeds Imei; then storage folders; then
     * preferences, where KuId is read before the password that depends on it.
     */
    private void initGlobalRef(){
        Context context = getInstance().getApplicationContext();
        // All stored settings come from this one private preference file, and every getX call
        // below supplies the default used on first start.
        SharedPreferences appSettings = getSharedPreferences("com.CyvaTra.prefs", Application.MODE_PRIVATE);

        // Imei ermitteln, versch. Androids
        TelephonyManager tm = (TelephonyManager) getSystemService(context.TELEPHONY_SERVICE);

        globalRef.Server = "http://www.tourdata-server.example/";

        // May be null, which the Imei step below handles by using the Android ID.
        globalRef.DeviceId = tm.getDeviceId();
        globalRef.isSdkAb3 = Constants.isSdkAb3();
        // Taken from a boolean resource, so resource qualifiers decide the value per device.
        if (getResources().getBoolean(R.bool.isTablet)) {
            globalRef.isTablet = true;
        } else {
            globalRef.isTablet = false;
        }


        String AndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Imei always starts with gA-; e.g. device id 123 gives gA-123, and with no device id,
        // Android ID abc gives gA-abc.
        if (globalRef.DeviceId != null) {
            globalRef.Imei = "gA-" + globalRef.DeviceId;
        } else {
            globalRef.Imei = "gA-" + AndroidId;
        }

        // Basis-Href für Serverabfragen
        globalRef.Href2 = globalRef.Server + "MobileApi01.aspx?Imei=" + globalRef.Imei + "&";
        globalRef.Href2 = globalRef.Href2 + "App=Gt&";

        globalRef.appContext = context;

        // The check is a substring test, and nothing here sets isEmulator back to false.
        if (globalRef.Imei.contains("gA-00000000")) globalRef.isEmulator = true;

        String state = Environment.getExternalStorageState();
        boolean ext = false;
        // Both the writable and the read-only mounted states count as available for maps.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ext = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            ext = true;
        }
        // The .nomedia marker is written only when the folder is newly created, which tells media
        // scanners to skip its files.
        if (ext) {  // MAPS auf sd
            File SdMapsDir = Environment.getExternalStorageDirectory();
            File MapsDir = new File(SdMapsDir.getAbsolutePath() + "/GPS-Tracks/Maps");
            if (!MapsDir.exists()) {
                MapsDir.mkdirs();
                Constants.writeTextFile(MapsDir.toString() + "/.nomedia", ".nomedia");
            }
            globalRef.SdMapsDir = MapsDir;
        }

        // A non-empty saved path overrides the external default whatever the storage state; an
        // empty string keeps the earlier choice.
        String sdMapsDirSetted = appSettings.getString("SdMapsDir", "");
        if (sdMapsDirSetted.length() > 0) {
            File f = new File(sdMapsDirSetted);
            if (!f.exists()) {
                f.mkdirs();
                Constants.writeTextFile(f.toString() + "/.nomedia", ".nomedia");
            }
            globalRef.SdMapsDir = f;
        }

        // Reached only when storage is neither mounted nor read-only and no path is saved; maps
        // then go under files/GPS-Tracks/Maps.
        if (globalRef.SdMapsDir == null) {
            File SdMapsDir = getFilesDir();
            File MapsDir = new File(SdMapsDir.getAbsolutePath() + "/GPS-Tracks/Maps");
            if (!MapsDir.exists()) {
                MapsDir.mkdirs();
                Constants.writeTextFile(MapsDir.toString() + "/.nomedia", ".nomedia");
            }
            globalRef.SdMapsDir = MapsDir;
        }

        // Media uses the same two mounted states as maps but has no preference override.
        if (Environment.MEDIA_MOUNTED.equals(state)) {  // MEDIA auf sd
            File SdMediaDir = Environment.getExternalStorageDirectory();
            File MediaDir = new File(SdMediaDir.getAbsolutePath() + "/GPS-Tracks/Media");
            if (!MediaDir.exists()) {
                MediaDir.mkdirs();
                Constants.writeTextFile(MediaDir.toString() + "/.nomedia", ".nomedia");
            }
            globalRef.SdMediaDir = MediaDir;

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File SdMediaDir = Environment.getExternalStorageDirectory();
            File MediaDir = new File(SdMediaDir.getAbsolutePath() + "/GPS-Tracks/Media");
            if (!MediaDir.exists()) {
                MediaDir.mkdirs();
                Constants.writeTextFile(MediaDir.toString() + "/.nomedia", ".nomedia");
            }
            globalRef.SdMediaDir = MediaDir;
        }

        // Internal fallback, so SdMediaDir, like SdMapsDir, is never null after this point.
        if (globalRef.SdMediaDir == null) {
            File SdMediaDir = getFilesDir();
            File MediaDir = new File(SdMediaDir.getAbsolutePath() + "/GPS-Tracks/Media");
            if (!MediaDir.exists()) {
                MediaDir.mkdirs();
                Constants.writeTextFile(MediaDir.toString() + "/.nomedia", ".nomedia");
            }
            globalRef.SdMediaDir = MediaDir;
        }

        // The locale's country code, uppercased, picks the defaults below; e.g. locale country ch
        // becomes CH.
        String land = context.getResources().getConfiguration().locale.getCountry().toUpperCase();
        float ixy1 = (float) 9.654235;
        float ixy2 = (float) 47.426807;
        int ixy3 = 12;          // LastZoomLevel
        String ixy4 = "ST";     // LastMapType
        // These are only fallbacks: once LastPosiX, LastPosiY, LastZoomLevel and LastMapType are
        // stored, the locale no longer matters. Other countries keep zoom 12 and type ST, while CH
        // gives zoom 14 and DE switches the type to DE.
        if (land.equals("CH")) {
            ixy1 = (float) 8.232083;
            ixy2 = (float) 46.79809;
            ixy3 = 14;
            ixy4 = "ST";
        }
        if (land.equals("LI")) {
            ixy1 = (float) 9.521446;        //=irgendwo in Liechtenstein
            ixy2 = (float) 47.141040;
            ixy3 = 13;
            ixy4 = "ST";
        }
        if (land.equals("DE")) {
            ixy1 = (float) 9.459340;
            ixy2 = (float) 47.670914;
            ixy3 = 12;
            ixy4 = "DE";
        }

        globalRef.LastMapType = appSettings.getString("LastMapType", ixy4);
        globalRef.LastZoomLevel = appSettings.getInt("LastZoomLevel", ixy3);
        // Read as floats, so stored positions keep only float precision.
        globalRef.LastPosi.X = appSettings.getFloat("LastPosiX", ixy1);
        globalRef.LastPosi.Y = appSettings.getFloat("LastPosiY", ixy2);
        globalRef.KuId = appSettings.getString("KuId", "");
        globalRef.Benutzername = appSettings.getString("Benutzername", "");
        // KuId has already been read because it is passed through Constants.tryParseInt to
        // Constants.Entschluesseln together with the stored Passwort string.
        globalRef.Passwort = Constants.Entschluesseln(appSettings.getString("Passwort", ""), Constants.tryParseInt(globalRef.KuId));
        globalRef.Sprache = appSettings.getString("Sprache", "d");
        globalRef.TourenWptsLaden = appSettings.getString("TourenWptsLaden", "");
        globalRef.LastServerLogin = appSettings.getString("LastServerLogin", "2001-03-24");
        globalRef.FreigeschalteneKarten = appSettings.getString("FreigeschalteneKarten", "INIT");
        globalRef.KartenVomServerLaden = appSettings.getBoolean("KartenVomServerLaden", true);
        globalRef.OrientationLandscape = appSettings.getBoolean("OrientationLandscape", false);
        // A stored landscape setting is kept only on a tablet where isSdkAb3 holds; otherwise it
        // is forced to false here without changing the preference.
        if (!globalRef.isTablet || !globalRef.isSdkAb3) globalRef.OrientationLandscape = false;
        globalRef.KarteBewegungsrichtung = appSettings.getBoolean("KarteBewegungsrichtung", true);
        globalRef.ZoomInStufen = appSettings.getBoolean("ZoomInStufen", false);
        globalRef.PinchZoomWechseltMstNicht = appSettings.getBoolean("PinchZoomWechseltMstNicht", false);
        globalRef.KarteSkalieren2 = appSettings.getBoolean("KarteSkalieren2", true);
        globalRef.MassstabAnzeigen = appSettings.getBoolean("MassstabAnzeigen", true);
        globalRef.MapZentrumAnzeigen = appSettings.getBoolean("MapZentrumAnzeigen", true);
        globalRef.MagnetischerKompass = appSettings.getBoolean("MagnetischerKompass", false);
        globalRef.TrackLinienDicke = appSettings.getInt("TrackLinienDicke", 4);
        globalRef.TrackTransparenz = appSettings.getInt("TrackTransparenz", 153);
        globalRef.TrackColorHauptroute = appSettings.getInt("TrackColorHauptroute", 5);
        globalRef.TrackColorVariante = appSettings.getInt("TrackColorVariante", 3);
        globalRef.TrackColorActiveLog = appSettings.getInt("TrackColorActiveLog", 1);
        globalRef.PartnerWahlAutomatisch = appSettings.getBoolean("PartnerWahlAutomatisch", true);
        globalRef.Partner = appSettings.getString("Partner", "");
        globalRef.WerbeLogoNamen = appSettings.getString("WerbeLogoNamen", "");
        globalRef.WerbeSpruch = appSettings.getString("WerbeSpruch", "");
        globalRef.PartnerSelected = appSettings.getString("PartnerSelected", "");
        globalRef.PartnerTouren = appSettings.getString("PartnerTouren", "");
        globalRef.PartnerPois = appSettings.getString("PartnerPois", "");
        globalRef.KoordinatenSystem = appSettings.getInt("KoordinatenSystem", 1);
        globalRef.GpsMaxUngenauigkeit = appSettings.getInt("GpsMaxUngenauigkeit", 100);
        globalRef.AktuellsterRelease = appSettings.getString("AktuellsterRelease", "?.??");
        globalRef.AufzeichnungAktiv = appSettings.getBoolean("AufzeichnungAktiv", false);
        globalRef.KachelCachingEinV2 = appSettings.getBoolean("KachelCachingEinV2", true);
        globalRef.KachelnAvailable = appSettings.getInt("KachelnAvailable", 200);
        globalRef.gANullFixDone = appSettings.getBoolean("gANullFixDone", false);
        globalRef.AnzahlDownloadVersuche = appSettings.getInt("AnzahlDownloadVersuche", 1);
        globalRef.OverlayLastUpdate = appSettings.getString("OverlayLastUpdate", "101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@101@");       // 18 Stück
        globalRef.Geoid = appSettings.getInt("Geoid", -48);
        globalRef.AgbTourenAkzeptiert = appSettings.getBoolean("AgbTourenAkzeptiert", false);
        globalRef.OpenstreetmapTileServer = appSettings.getString("OpenstreetmapTileServer",
                "https://w0.outdooractive.com/map/");
        globalRef.OpenstreetmapTileKey = appSettings.getString("OpenstreetmapTileKey",
                "?key=YOUR_TILE_KEY");
        globalRef.OpentopomapTileServer = appSettings.getString("OpentopomapTileServer",
                "https://w0.outdooractive.com/map/");
        globalRef.OpentopomapTileKey = appSettings.getString("OpentopomapTileKey",
                "?key=YOUR_TILE_KEY");
        globalRef.KartenAblaufDaten = appSettings.getString("KartenAblaufDaten", "");
        globalRef.SynchTourenIntervalH = appSettings.getInt("SynchTourenIntervalH", 24);
        globalRef.SynchTourenMode = appSettings.getInt("SynchTourenMode", 1);
        globalRef.SynchTourenLastTime = appSettings.getLong("SynchTourenLastTime", 0);
        globalRef.LetzterTourenOrdner = appSettings.getString("LetzterTourenOrdner", "");
        globalRef.LetzteTourenKategorie = appSettings.getString("LetzteTourenKategorie", "");
        globalRef.LetzterPoiOrdner = appSettings.getString("LetzterPoiOrdner", "");
        globalRef.LetztePoiKategorie = appSettings.getInt("LetztePoiKategorie", 491);
        globalRef.EditorialToursOrdnername = appSettings.getString("EditorialToursOrdnername", globalRef.getString(R.string.sz_Redaktionelle_Touren));
        globalRef.DatenFelderAnzahl = appSettings.getInt("DatenFelderAnzahl", 4);
        globalRef.Datenfeld1 = appSettings.getInt("Datenfeld1", 0);
        globalRef.Datenfeld2 = appSettings.getInt("Datenfeld2", 2);
        globalRef.Datenfeld3 = appSettings.getInt("Datenfeld3", 16);
        globalRef.Datenfeld4 = appSettings.getInt("Datenfeld4", 8);
        globalRef.HikeAppCh = appSettings.getInt("HikeAppCh", 0);
        globalRef.MtbAppCh = appSettings.getInt("MtbAppCh", 0);
        globalRef.VeloAppCh = appSettings.getInt("VeloAppCh", 0);
        globalRef.SkiAppCh = appSettings.getInt("SkiAppCh", 0);
        globalRef.SteepCh = appSettings.getInt("SteepCh", 0);
        globalRef.WildAppCh = appSettings.getInt("WildAppCh", 0);

        // Testuser-Freischaltungen für KuId 1 bis 5
        if (globalRef.KuId.equals("1") || globalRef.KuId.equals("2") || globalRef.KuId.equals("3") || globalRef.KuId.equals("4") || globalRef.KuId.equals("5"))
            globalRef.isChrigel = true;
    }

}
