package Helpers;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Kachel;
import com.CyvaTra.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers used all over the app: parsing, time, files, network, messages, passwords.
 * None of them throws, except readBytes and copyToFile (IOException).
 */
public class Constants {

	// ***************
	// * Log
	// ***************
	public static void AppendLog(String wo, String was) {
		Log.d("CyvaTra", wo + ": " + was);
	}

	// ***************
	// * Zahlen
	// ***************
	/**
	 * 0 for null or text that is not an int.
	 */
	public static int tryParseInt(String s) {
		return tryParseInt(s, 0);
	}
	public static int tryParseInt(String s, int vorgabe) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return vorgabe;
		}
	}
	public static double tryParseDouble(String s, double vorgabe) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return vorgabe;
		}
	}
	public static long tryParseLong(String s, long vorgabe) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return vorgabe;
		}
	}
	/**
	 * "1", "-1" (VB True) and "true" in any case give true, everything else false.
	 */
	public static boolean StringToBoolean(String s) {
		if (s == null) return false;
		String t = s.trim();
		return t.equals("1") || t.equals("-1") || t.equalsIgnoreCase("true");
	}
	/**
	 * Whole percent of teil in total, 0 when total is 0.
	 */
	public static long tryGetProzent(long teil, long total) {
		if (total == 0) return 0;
		return teil * 100 / total;
	}

	// ***************
	// * Zeit
	// ***************
	public static long secSeit1970() {
		return System.currentTimeMillis() / 1000;
	}
	public static long milliSecSeit1970() {
		return System.currentTimeMillis();
	}
	/**
	 * Months since January 2015 (January 2015 = 0), the unit of the overlay tile stamps and of
	 * the OVERLAY_LASTUPDATE values (101 = June 2023).
	 */
	public static int monateSeit2015() {
		Calendar jetzt = Calendar.getInstance();
		return (jetzt.get(Calendar.YEAR) - 2015) * 12 + jetzt.get(Calendar.MONTH);
	}
	/**
	 * The current local time in the given SimpleDateFormat pattern, e.g. "yyyy-MM-dd".
	 */
	public static String zeitJetzt(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
	/**
	 * Decimal hours rounded to the quarter hour, written as hours and a fraction: 2.5 gives "2½",
	 * 0.25 gives "¼", 0 gives "0".
	 */
	public static String DezimalZeitInHHBruch(double stunden) {
		long viertel = Math.round(stunden * 4);
		long ganz = viertel / 4;
		int rest = (int) (viertel % 4);
		String[] bruch = {"", "\u00BC", "\u00BD", "\u00BE"};
		if (ganz == 0 && rest > 0) return bruch[rest];
		return ganz + bruch[rest];
	}
	/**
	 * Decimal hours as "H:MM:SS", e.g. 1.5 gives "1:30:00".
	 */
	public static String DezimalZeitInHHMMSS(double stunden) {
		long sekunden = Math.round(stunden * 3600);
		return String.format(Locale.US, "%d:%02d:%02d", sekunden / 3600, (sekunden / 60) % 60, sekunden % 60);
	}
	/**
	 * Compass point (8 sectors of 45°) for a direction in degrees; values outside 0..359 are
	 * wrapped. NE, E and SE are localised (German NO, O, SO), the others are the same in all
	 * languages.
	 */
	public static String RichtungZuWinkel(int grad) {
		int winkel = ((grad % 360) + 360) % 360;
		int sektor = ((winkel * 2 + 45) / 90) % 8;
		switch (sektor) {
		case 1:		return CyvaTra.getInstance().getString(R.string.sz_NE_);
		case 2:		return CyvaTra.getInstance().getString(R.string.sz_E_);
		case 3:		return CyvaTra.getInstance().getString(R.string.sz_SE_);
		case 4:		return "S";
		case 5:		return "SW";
		case 6:		return "W";
		case 7:		return "NW";
		}
		return "N";
	}

	// ***************
	// * Texte
	// ***************
	/**
	 * A coordinate with "." and six decimals (about 0.1 m), never in E notation and without
	 * grouping, for the "," and ";" separated track data.
	 */
	public static String koToCleanString(double ko) {
		return String.format(Locale.US, "%.6f", ko);
	}
	/**
	 * TAB and VT separate fields and records in the server answers, so both become a space.
	 */
	public static String vbTabFilter(String s) {
		if (s == null) return "";
		return s.replace('\t', ' ').replace('\u000B', ' ');
	}
	public static String stringEncodeUtf8(String s) {
		if (s == null) return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Makes a typed tour name usable as TrackId: it becomes the file name "Track_" + TrackId
	 * (openFileOutput, no "/") and goes unencoded into a POST body (no "&", "=", "+", "%", "#"),
	 * and "@", ";", ",", "|", TAB and VT are separators elsewhere. Spaces, "-" and ":" stay, as in
	 * the app's own names "Tour_yyyy-MM-dd HH:mm:ss".
	 */
	public static String cleanString(String s) {
		if (s == null) return "";
		return s.replaceAll("[/\\\\&=+%#@;,|?*\"'<>\\t\\u000B\\r\\n]", "").trim();
	}
	/**
	 * The last part of url after sep, without what follows the last extSep: the logo URL
	 * "http://host/Werbung/Logo.png" gives "Logo".
	 */
	public static String getLastPathComponent(String url, String sep, String extSep) {
		if (url == null) return "";
		String name = url;
		int p = name.lastIndexOf(sep);
		if (p >= 0) name = name.substring(p + sep.length());
		int e = name.lastIndexOf(extSep);
		if (e > 0) name = name.substring(0, e);
		return name;
	}

	// ***************
	// * Passwort
	// ***************
	/**
	 * KuPW for the server: lower-case hex of SHA-256 over the UTF-8 bytes of kuId + ":" + passwort.
	 */
	public static String PwVerschluesselnFuerAspx(String kuId, String passwort) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest(((kuId == null ? "" : kuId) + ":" + (passwort == null ? "" : passwort)).getBytes("UTF-8"));
			return bytesToHex(hash);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Password as stored in the prefs: lower-case hex of the UTF-8 bytes, byte i XOR-ed with
	 * ((key * 7 + i * 13 + 0x5A) & 0xFF).
	 */
	public static String Verschluesseln(String klartext, int key) {
		if (klartext == null) return "";
		try {
			byte[] b = klartext.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (b[i] ^ ((key * 7 + i * 13 + 0x5A) & 0xFF));
			}
			return bytesToHex(b);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Reverses Verschluesseln; "" for empty or bad hex.
	 */
	public static String Entschluesseln(String gespeichert, int key) {
		if (gespeichert == null || gespeichert.length() % 2 != 0) return "";
		try {
			byte[] b = new byte[gespeichert.length() / 2];
			for (int i = 0; i < b.length; i++) {
				int hi = Character.digit(gespeichert.charAt(i * 2), 16);
				int lo = Character.digit(gespeichert.charAt(i * 2 + 1), 16);
				if (hi < 0 || lo < 0) return "";
				b[i] = (byte) (((hi << 4) | lo) ^ ((key * 7 + i * 13 + 0x5A) & 0xFF));
			}
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	private static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xFF));
		}
		return sb.toString();
	}

	// ***************
	// * Dateien
	// ***************
	/**
	 * The whole file as UTF-8 text, "" if it is missing or unreadable.
	 */
	public static String readTextFile(String pfad) {
		try {
			FileInputStream fis = new FileInputStream(pfad);
			try {
				return new String(readBytes(fis), "UTF-8");
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Writes (overwrites) the file as UTF-8; a failure is only logged.
	 */
	public static void writeTextFile(String pfad, String inhalt) {
		try {
			FileOutputStream fos = new FileOutputStream(pfad);
			try {
				fos.write(inhalt.getBytes("UTF-8"));
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			AppendLog("writeTextFile " + pfad, e.getMessage());
		}
	}
	/**
	 * Makes sure the directory of the file exists; false if it cannot be created.
	 */
	public static boolean checkDirectory(String dateiPfad) {
		File dir = new File(dateiPfad).getParentFile();
		if (dir == null || dir.isDirectory()) return true;
		return dir.mkdirs() || dir.isDirectory();
	}
	/**
	 * Deletes the file or the directory with everything in it.
	 */
	public static void deleteFiles(String pfad) {
		deleteFile(new File(pfad));
	}
	private static void deleteFile(File f) {
		File[] kinder = f.listFiles();
		if (kinder != null) {
			for (File kind : kinder) deleteFile(kind);
		}
		f.delete();
	}
	/**
	 * Copies the stream into the file and closes both.
	 */
	public static void copyToFile(InputStream in, File ziel) throws IOException {
		OutputStream out = new FileOutputStream(ziel);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}
	public static byte[] readBytes(InputStream in) throws IOException {
		return Kachel.readBytes(in);
	}
	public static long getFileSizeBytes(String pfad) {
		return new File(pfad).length();
	}
	/**
	 * Free MB on the file system of pfad, 0 if the path does not exist.
	 */
	public static long getMegaAvailable(String pfad) {
		return new File(pfad).getUsableSpace() / (1024 * 1024);
	}
	/**
	 * Java heap use for the About text.
	 */
	public static String getMemoryInfo() {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		return String.format(Locale.US, "%d/%d MB (max %d MB)", (rt.totalMemory() - rt.freeMemory()) / mb, rt.totalMemory() / mb, rt.maxMemory() / mb);
	}

	// ***************
	// * System
	// ***************
	/**
	 * Uri.getQueryParameterNames, empty for a Uri without query part.
	 */
	public static Set<String> getQueryParameterNames(Uri uri) {
		if (uri == null || uri.isOpaque()) return new LinkedHashSet<String>();
		return uri.getQueryParameterNames();
	}
	/**
	 * Android 3.0 (API 11) or newer: there is an action bar.
	 */
	public static boolean isSdkAb3() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	public static boolean isWifiConnection() {
		ConnectivityManager cm = (ConnectivityManager) CyvaTra.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
	/**
	 * Wakes the data connection with a "cmd=GetNothing" request when go (online mode) is set.
	 * href2 must end with "&".
	 */
	public static void internetConnectionBoxingGo(boolean go, String href2, float timeout) {
		if (go) new InternetConnectionBoxer().start(href2, timeout);
	}
	/**
	 * Blocking GET, "" on failure or after about 60 s. Not on the UI thread.
	 */
	public static String synchronReadFromUrl(String url) {
		return new SynchReader().startRead(url);
	}
	/**
	 * Asks for landscape or portrait. Returns true only when the current orientation is the
	 * other one: the activity is then recreated and the caller builds nothing. Otherwise
	 * (also for an undefined orientation) false, so the caller builds its screen.
	 */
	public static boolean ifThenSetLandscape(Activity activity, boolean landscape) {
		activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		int aktuell = activity.getResources().getConfiguration().orientation;
		if (landscape) return aktuell == Configuration.ORIENTATION_PORTRAIT;
		return aktuell == Configuration.ORIENTATION_LANDSCAPE;
	}
	public static void setAppSettings(SharedPreferences appSettings, String key, int wert) {
		appSettings.edit().putInt(key, wert).commit();
	}
	public static void setAppSettings(SharedPreferences appSettings, String key, String wert) {
		appSettings.edit().putString(key, wert).commit();
	}

	// ***************
	// * Messages
	// ***************
	/**
	 * Message with arg1 after delay ms; a null handler is ignored.
	 */
	public static void sendMessage(Handler handler, int arg1, int delay) {
		sendMessage(handler, arg1, 0, delay);
	}
	public static void sendMessage(Handler handler, int arg1, int arg2, int delay) {
		if (handler == null) return;
		Message message = new Message();
		message.arg1 = arg1;
		message.arg2 = arg2;
		handler.sendMessageDelayed(message, delay);
	}
	/**
	 * Message for the DownloadManager handler: Bundle with int "MsgKey" and Strings "MsgVal1"
	 * (Id), "MsgVal2" (Art), "MsgVal3" (URL); arg1 is msgKey too.
	 */
	public static void sendStringMessage(Handler handler, int msgKey, String msgVal1, String msgVal2, String msgVal3) {
		if (handler == null) return;
		Bundle b = new Bundle();
		b.putInt("MsgKey", msgKey);
		b.putString("MsgVal1", msgVal1);
		b.putString("MsgVal2", msgVal2);
		b.putString("MsgVal3", msgVal3);
		Message message = new Message();
		message.arg1 = msgKey;
		message.setData(b);
		handler.sendMessage(message);
	}

	// ***************
	// * Karten
	// ***************
	/**
	 * The overlayIndex-th "@" field of OverlayLastUpdate (0 Hike, 1 Mtb, 2 Velo, 3 Steep, 4 Ski,
	 * 5 Wild), 0 if missing.
	 */
	public static int extractOverlayLastUpdate(int overlayIndex) {
		String werte = CyvaTra.getInstance().globalRef.OverlayLastUpdate;
		if (werte == null) return 0;
		String[] felder = werte.split("@");
		if (overlayIndex < 0 || overlayIndex >= felder.length) return 0;
		return tryParseInt(felder[overlayIndex]);
	}
	/**
	 * Date for the map prefix from KartenAblaufDaten ("Prefix;Datum@..."), "" if none.
	 */
	public static String getKartenAblaufDatum(GlobalRef globalRef, String prefix) {
		if (globalRef.KartenAblaufDaten == null || prefix == null) return "";
		for (String eintrag : globalRef.KartenAblaufDaten.split("@")) {
			String[] teile = eintrag.split(";");
			if (teile.length >= 2 && teile[0].equals(prefix)) return teile[1];
		}
		return "";
	}
	/**
	 * Label for the tour type of a Maph map (id.txt field 7). The codes are the tour ArtNr codes
	 * (EigeneTourSpeichernHandy): 1/31 bike, 4/20 MTB, 6/7/21 winter, 9/12 Nordic,
	 * 8/11/13 alpine (Outdoor), 30 pilgrimage (Reise), anything else hiking.
	 */
	public static String getMaphTourenArtText(GlobalRef globalRef, String tourenArt) {
		String art = tourenArt == null ? "" : tourenArt.trim();
		int text = R.string.sz_Wander_Karte;
		if (art.equals("1") || art.equals("31")) text = R.string.sz_Fahrrad_Karte;
		if (art.equals("4") || art.equals("20")) text = R.string.sz_MTB_Karte;
		if (art.equals("6") || art.equals("7") || art.equals("21")) text = R.string.sz_Winter_Karte;
		if (art.equals("9") || art.equals("12")) text = R.string.sz_Nordic_Karte;
		if (art.equals("8") || art.equals("11") || art.equals("13")) text = R.string.sz_Outdoor_Karte;
		if (art.equals("30")) text = R.string.sz_Reise_Karte;
		return globalRef.getString(text);
	}
	/**
	 * Drawable name without its last digit (the caller appends 0..9) for the same codes as
	 * getMaphTourenArtText.
	 */
	public static String getMaphTourenArtBild(String tourenArt) {
		String art = tourenArt == null ? "" : tourenArt.trim();
		String bild = "tour_wandern0";
		if (art.equals("1") || art.equals("31")) bild = "tour_fahrrad0";
		if (art.equals("4") || art.equals("20")) bild = "tour_mtb0";
		if (art.equals("6")) bild = "tour_skitouren0";
		if (art.equals("7")) bild = "tour_schneeschuh0";
		if (art.equals("21")) bild = "tour_winterwandern0";
		if (art.equals("9") || art.equals("12")) bild = "tour_nordicwalking0";
		if (art.equals("8") || art.equals("11") || art.equals("13")) bild = "tour_alpin0";
		if (art.equals("30")) bild = "tour_reisen0";
		return bild;
	}
	/**
	 * A copy of the bitmap drawn with the given alpha (0..255).
	 */
	public static Bitmap AddAlpha(Bitmap quelle, int alpha) {
		if (quelle == null) return null;
		Bitmap ziel = Bitmap.createBitmap(quelle.getWidth(), quelle.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ziel);
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		canvas.drawBitmap(quelle, 0, 0, paint);
		return ziel;
	}
}
