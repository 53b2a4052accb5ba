package Records;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import android.os.Handler;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Kachel;
import com.CyvaTra.MapInfo;
import com.CyvaTra.OverInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// Eine Karten- oder Overlay-Kachel, die heruntergeladen werden soll.
// KachelDownload lädt sie für den DownloadManager und meldet: Karte 65 (ok) / 66 (Fehler) mit HandyKachelName,
// Overlay 76 (ok) / 75 (Fehler) mit KachelName.
public class KachelZumDownloadenRecord implements DownloadInternetDataThreadInterface {
	// Kachelnummern
	public int X;
	public int Y;
	public String HandyKachelName;		// Datei der Kachel auf dem Handy (Karte)
	public String ServerKachelName;		// Download-URL
	public String KachelName;			// Schlüssel in der KachelDb des Overlays
	public String Prefix;
	public int LokalDownload;
	public int anzahlDownloadVersuche;
	public String MapShortInfo;

	private OverInfo overInfo;			// nur bei Overlay-Kacheln gesetzt
	private Handler downloadManagerHandler;
	private KachelZumDownloadenRecord kachel;

	{
		X = 0;
		Y = 0;
		HandyKachelName = "";
		ServerKachelName = "";
		KachelName = "";
		Prefix = "";
		LokalDownload = 0;
		anzahlDownloadVersuche = 0;
		MapShortInfo = "";
		overInfo = null;
	}

	// Kachel der Karte am Pixel px/py. Das letzte Argument wird nicht gebraucht.
	public void CalcKachelNamen(int px, int py, MapInfo map, int unbenutzt) {
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		// Floor of a double division, so negative pixels land in tile -1 and not in tile 0 as int
		// division would give. With KachelBreite 256, px = 600 gives X = 2 and px = -10 gives X =
		// -1.
		X = (int) Math.floor((double) px / map.KachelBreite);
		Y = (int) Math.floor((double) py / map.KachelBreite);
		HandyKachelName = Kachel.KachelNummerToMobileFile(X, Y, map, globalRef.SdMapsDir);
		// Kacheln kommen vom Kachel-Server ms5 (wie in KachelFactory)
		ServerKachelName = Kachel.KachelNummerToFile(X, Y, globalRef.Server, map).replace("www.", "ms5.");
		Prefix = map.Prefix;
		LokalDownload = map.LokalDownload;
		MapShortInfo = map.GetMapShortInfo();
	}

	// Overlay-Kachel am Pixel px/py der Karte
	public void CalcOverlayNamen(int px, int py, MapInfo map, OverInfo overlay) {
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		X = (int) Math.floor((double) px / map.KachelBreite);
		Y = (int) Math.floor((double) py / map.KachelBreite);
		KachelName = OverInfo.KachelNummerToOverlayKey(X, Y, map);
		// wie in OverInfo.loadKachelBitmap
		ServerKachelName = OverInfo.KachelNummerToOverlayFile(X, Y, globalRef.Server, map, overlay).replace("www.", "ms5.");
		Prefix = map.Prefix;
		LokalDownload = map.LokalDownload;
		MapShortInfo = overlay.ShortInfo;
		// A non-null overInfo marks this record as an overlay tile. KachelDownload, internetFinish
		// and internetFail use it to choose the key and the message codes.
		overInfo = overlay;
	}

	// Lädt die Kachel im Hintergrund und meldet das Ergebnis an den Handler des DownloadManagers
	public void KachelDownload(Handler DownloadManagerHandler, KachelZumDownloadenRecord zuLadendeKachel) {
		downloadManagerHandler = DownloadManagerHandler;
		kachel = zuLadendeKachel;
		// The download key is the phone file for map tiles and the KachelDb key for overlays,
		// matching the name sent back in the messages.
		String key = kachel.overInfo == null ? kachel.HandyKachelName : kachel.KachelName;
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, key, kachel.ServerKachelName);
		downloadInternetDataThread.timeoutTime = 60;
		downloadInternetDataThread.start();
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		boolean gespeichert = false;
		try {
			if (kachel.overInfo == null) {
				// Karte: verschlüsselt speichern wie KartenDownloader
				String name = kachel.HandyKachelName;
				// Takes the three characters just before the last four of the file name. A name
				// ending "0815.ext" gives "815". A name shorter than 7 characters throws, and that
				// is caught below and reported as a failure.
				String secondKeyNum = name.substring(name.length() - 7, name.length() - 4);
				Kachel.Verschluesseln(name, returnStream, kachel.LokalDownload, Kachel.GetOtpKey(secondKeyNum));
				// Success is judged only by the file existing after Verschluesseln returns.
				gespeichert = new File(name).exists();
			} else {
				// Overlay: in die KachelDb des Overlays
				OverInfo.SaveOverlayOnDb(globalRef.appContext, kachel.overInfo, globalRef.SdMapsDir.toString(), kachel.KachelName, returnStream);
				// An overlay counts as saved when SaveOverlayOnDb returns without throwing.
				gespeichert = true;
			}
		} catch (Exception e) {
			Constants.AppendLog("KachelZumDownloadenRecord internetFinish", e.getMessage());
		}
		// The stream is closed on success and on failure. Errors while closing are ignored.
		try {
			returnStream.close();
		} catch (IOException e) {
		}
		if (gespeichert) {
			if (kachel.overInfo == null) {
				Constants.sendStringMessage(downloadManagerHandler, 65, kachel.HandyKachelName, "", "");
			} else {
				Constants.sendStringMessage(downloadManagerHandler, 76, kachel.KachelName, "", "");
			}
		} else {
			// A failed save is reported with the same codes as a failed download.
			internetFail(key);
		}
	}

	@Override
	public void internetFail(String key) {
		if (kachel.overInfo == null) {
			Constants.sendStringMessage(downloadManagerHandler, 66, kachel.HandyKachelName, "", "");
		} else {
			Constants.sendStringMessage(downloadManagerHandler, 75, kachel.KachelName, "", "");
		}
	}
}
