/*
 * Supplies map tile bitmaps for a map view, trying an in-memory cache first, then an encrypted
 * file cache on storage, and finally a background download. loadKachelBitmap always returns at
 * once, using the map's empty tile while a download is pending. DownloadInternetDataThread reports
 * back through internetFinish or internetFail, which store the result, update the tile count and
 * ask the view to redraw. The caches, the in-flight table and the request and failure lists are
 * shared state, so every public entry point is synchronized on the factory.
 */
package com.CyvaTra.MapCanvas;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.GlobalRef;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Kachel;
import com.CyvaTra.MapInfo;
import com.CyvaTra.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Holt die Kacheln aus dem Speicher, aus dem Disc-Cache oder vom Server.
 */

public class KachelFactory implements DownloadInternetDataThreadInterface {
	/**
	 * Keeps the low-memory alert to a single showing for the lifetime of this factory, whichever
	 * of the three places detects it.
	 */
	private boolean zuwenigSpeicherGemeldet = false;

	private MapInfo AktuelleKarte;
	private int maxKacheln;
	/**
	 * Tile name to decoded bitmap. KachelArrayFiFo holds the same keys in insertion order so the
	 * oldest can be evicted.
	 */
	private TreeMap<String, Bitmap> KachelArray = new TreeMap<String, Bitmap>();
	/**
	 * Tiles whose download thread has started and not yet reported back, keyed by tile name. Its
	 * size is capped at 20 and shown to the user.
	 */
	private TreeMap<String, DownloadInternetDataThread> KachelnAmLaden = new TreeMap<String, DownloadInternetDataThread>();
	private ArrayList<String> KachelArrayFiFo = new ArrayList<String>();
	/**
	 * Semicolon-delimited list of tile names requested since the last moment no download was
	 * pending. Eviction spares names found in it.
	 */
	private String GefragteKacheln = ";";
	private MapCanvasMapView mapCanvasMapView = null;
	/**
	 * Semicolon-delimited names of failed tiles, newest first. Their empty-tile cache entries are
	 * dropped after the next successful download.
	 */
	private String FailKacheln = "";
	private GlobalRef globalRef = CyvaTra.getInstance().globalRef;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// loads kachel into memory
	public synchronized Bitmap loadKachelBitmap(double X, double Y, MapInfo _AktuelleKarte, MapCanvasMapView _mapCanvasMapView) {
		// Map, view and cache limit are refreshed on every call, so callbacks and eviction use
		// whatever map was last requested.
		Bitmap KachelThisDisplay = null;
		AktuelleKarte = _AktuelleKarte;
		maxKacheln = globalRef.MaxKacheln;
		mapCanvasMapView = _mapCanvasMapView;

		// Negative tile coordinates lie outside the map and get the empty tile without touching
		// any cache.
		if (X < 0.0 || Y < 0.0) {
			return AktuelleKarte.LeereKachel;
		}

		try {
			String ZuLadendeKachel = Kachel.KachelNummerToName(X, Y, AktuelleKarte);
			if (ZuLadendeKachel == null) {
				KachelThisDisplay = AktuelleKarte.LeereKachel;
			} else {
				boolean leereKachelLaden = true;
				// Appended on every call, duplicates included, and cleared only in
				// addImageToKachelArray when no download is pending.
				GefragteKacheln = GefragteKacheln + ZuLadendeKachel + ";";

				//wenn kachel bereits am laden
				boolean isKachelAmLaden = true;
				// A tile that is still downloading is not looked up anywhere else. The caller gets
				// the empty tile until the callback stores the result.
				if (!KachelnAmLaden.containsKey(ZuLadendeKachel)) {
					isKachelAmLaden = false;
				}

				//wenn kachel bereits im speicher ist
				if (!isKachelAmLaden) {
					KachelThisDisplay = KachelArray.get(ZuLadendeKachel);
					if (KachelThisDisplay != null) {
						leereKachelLaden = false;
					}
				}

				if (!isKachelAmLaden && KachelThisDisplay == null && AktuelleKarte.KachelnAbDiscLaden && globalRef.SdMapsDir != null) {

					////////////////////////////////////////////////////////////////////////////
					// wenn kachel im cache ist
					String mobileZuLadenderKachelName = Kachel.KachelNummerToMobileFile(X, Y, AktuelleKarte, globalRef.SdMapsDir);
					File file = new File(mobileZuLadenderKachelName);

					if (file.exists()) {
						//get the second file key
						String szFile = file.toString();
						// Takes the three characters before the last four. For example, a path
						// ending in "123.ext" yields "123", which selects the key used to decrypt
						// the file.
						String secondKeyNum = szFile.substring(szFile.length() - 7, szFile.length() - 4);

						//load file from disc
						KachelThisDisplay = Kachel.Entschluesseln(file, AktuelleKarte.LokalDownload, Kachel.GetOtpKey(secondKeyNum));
						if (KachelThisDisplay != null) {
							addImageToKachelArray(KachelThisDisplay, ZuLadendeKachel, false);
							leereKachelLaden = false;
						} else {
							// A cached file that exists but decodes to null is reported as low
							// memory.
							if (!zuwenigSpeicherGemeldet) {
								zuwenigSpeicherGemeldet = true;
								globalRef.mapCanvas.zeigeAlertMitArg2(R.string.sz_Zuwenig_Speicher_);
							}
						}
					}
				}

				if (!isKachelAmLaden && KachelThisDisplay == null) {
					if (globalRef.KartenVomServerLaden) {
						//////////////////////////////////////////////////////////////////////////
						//Wenn Kachel vom Server geladen werden darf und wenn so nicht schon zuviele Kacheln am laden sind
						if (AktuelleKarte.KachelnAbInternetLaden && KachelnAmLaden.size() < 20) {
							String url = Kachel.KachelNummerToFile(X, Y, globalRef.Server, AktuelleKarte);
							url = url.replace("www.", "ms5.");
							DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, ZuLadendeKachel, url);
							KachelnAmLaden.put(ZuLadendeKachel, downloadInternetDataThread);
							downloadInternetDataThread.timeoutTime = 60F;
							downloadInternetDataThread.start();
							// The pending count is shown only once more than three downloads are
							// running. addImageToKachelArray updates it again when each one ends.
							if (KachelnAmLaden.size() > 3) {
								mapCanvasMapView.messageAnzahlKachel(KachelnAmLaden.size());
							}
						}
					} else {
						globalRef.mapCanvas.messageKartenAbServerDeaktiviert();
					}
				}

				// Any path that found no bitmap, including a started download, ends with the empty
				// tile.
				if (leereKachelLaden || KachelThisDisplay == null) {
					KachelThisDisplay = AktuelleKarte.LeereKachel;
				}
			}
		} catch (Exception e1) {
			///////////////////////////////////////////////////////////////
			//Kachel ist momentan nicht am disc, evtl am Internet laden
			KachelThisDisplay = AktuelleKarte.LeereKachel;
		}

		return KachelThisDisplay;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//Kachel(bitmap) in Kachelarray einfügen, und KachelArrayFiFo pflegen
	private void addImageToKachelArray(Bitmap bitmap, String key, boolean mapRefresh) {
		// Clearing the in-flight entry first lets the next loadKachelBitmap find the tile in
		// KachelArray instead of returning the empty tile.
		try { //KachelnAmLaden entfernen
			KachelnAmLaden.remove(key);
		} catch (NullPointerException ignored) {
		} catch (Exception ignored) {
		}

		if ((key != null) && (bitmap != null)) {
			//Kachel in KachelArray einsetzen
			KachelArray.put(key, bitmap);

			//Kachel in FiFo einsetzen
			if (KachelArrayFiFo.size() > maxKacheln) {
				// Runs only when the FIFO already holds more than maxKacheln names, so after the
				// add it stays at maxKacheln + 1. With maxKacheln 2 and FIFO [a,b,c] where only a
				// was requested, b is evicted and d is appended, giving [a,c,d].
				int arraySize = KachelArrayFiFo.size();
				int i;
				String LoeschKachelKandidat;
				for (i = 0; i < arraySize; i++) {
					LoeschKachelKandidat = KachelArrayFiFo.get(i);
					if (!GefragteKacheln.contains(LoeschKachelKandidat)) {
						break;
					}
				}

				if (i >= KachelArrayFiFo.size()) {
					// If every cached tile was requested recently, the loop ends with i equal to
					// the size, and the oldest entry is evicted instead.
					i = 0; //im grenzfall, einfach die erste nehmen... sonst exception
				}

				String LoeschKachel = KachelArrayFiFo.get(i);
				KachelArrayFiFo.remove(i);
				Bitmap kachel = KachelArray.get(LoeschKachel);
				// The empty tile is shared by all failed and missing entries, so recycling it
				// would break every place that draws it.
				if (kachel != null && kachel != AktuelleKarte.LeereKachel) {
					kachel.recycle();
				}
				KachelArray.remove(LoeschKachel);
			}

			KachelArrayFiFo.add(key);
		}

		// With no downloads left, the request list starts over, so eviction protects only tiles
		// asked for since then.
		if (KachelnAmLaden.size() == 0) {
			GefragteKacheln = ";";
		}
		mapCanvasMapView.messageAnzahlKachel(KachelnAmLaden.size());
		if (mapRefresh) {
			mapCanvasMapView.mapRefresh(true);
		}
	}

	//////////////////////////
	//alle geladene Kacheln wieder löschen
	public synchronized void loescheAlleKachelnImKachelArray() {
		// Recycles each bitmap except the shared empty tile, then clears the cache and all
		// tracking lists. Downloads still running will call back later and refill the cache.
		for (String key : KachelArray.keySet()) {
			final Bitmap kachel = KachelArray.get(key);
			if (kachel != null && kachel != AktuelleKarte.LeereKachel) {
				kachel.recycle();
			}
		}
		KachelArray.clear();
		KachelnAmLaden.clear();
		KachelArrayFiFo.clear();
		GefragteKacheln = ";";

		try {
			if ((mapCanvasMapView != null) && (KachelnAmLaden != null)) {
				mapCanvasMapView.messageAnzahlKachel(KachelnAmLaden.size());
			}
		} catch (Exception ignored) {}

		System.gc();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void internetFinish(String key, InputStream returnStream) {
		//////////////////////////////////////
		//kachel am disc speichern
		boolean streamAufDiscGespeichert = false;
		try {
			// The download is written to the file cache only for maps that are not marked as local
			// downloads, allow both internet and disk loading, and only when caching is switched
			// on.
			if (AktuelleKarte.LokalDownload < 1 && AktuelleKarte.KachelnAbInternetLaden && AktuelleKarte.KachelnAbDiscLaden && globalRef.KachelCachingEinV2) {
				boolean darf = true;
				// Tiles from paths containing "Mapd/K" are not cached unless a KuId is set.
				if (AktuelleKarte.Path.contains("Mapd/K") && globalRef.KuId.length() == 0) {
					darf = false;
				}

				if (darf) {
					//Kachel lokal speichern
					String mobileZuSpeichernderKachelName = Kachel.KachelNameToMobileFile(key, AktuelleKarte, globalRef.SdMapsDir);
					String secondKeyNum = mobileZuSpeichernderKachelName.substring(mobileZuSpeichernderKachelName.length() - 7, mobileZuSpeichernderKachelName.length() - 4);
					Kachel.Verschluesseln(mobileZuSpeichernderKachelName, returnStream, AktuelleKarte.LokalDownload, Kachel.GetOtpKey(secondKeyNum));
					// Once Verschluesseln returns, the stream is treated as consumed, so the
					// stream fallback below is skipped even if reloading the file fails.
					streamAufDiscGespeichert = true;

					//Kachel lokal nachladen
					File file = new File(mobileZuSpeichernderKachelName);
					if (file.exists()) {
						// The tile is decoded back from the encrypted file rather than from the
						// stream, then stored with a redraw request.
						addImageToKachelArray(Kachel.Entschluesseln(file, AktuelleKarte.LokalDownload, Kachel.GetOtpKey(secondKeyNum)), key, true);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Constants.AppendLog("KachelFactory internetFinish SaveOnDisk", "OutOfMemoryError");
			if (!zuwenigSpeicherGemeldet) {
				zuwenigSpeicherGemeldet = true;
				globalRef.mapCanvas.zeigeAlertMitArg2(R.string.sz_Zuwenig_Speicher_);
			}
		} catch (Exception keineAhnung) {
			Constants.AppendLog("KachelFactory internetFinish SaveOnDisk", "Unbekannter Fehler");
		}
		if (streamAufDiscGespeichert) {
			KachelnAmLaden.remove(key);
		}

		//////////////////////////////////////
		//internet stream für die map nutzen
		if (!streamAufDiscGespeichert) {    //Wenn nicht schon am disc gespeichert
			try {
				addImageToKachelArray(ReadStreamViaFile(returnStream), key, true);
			} catch (OutOfMemoryError e) {
				Constants.AppendLog("KachelFactory internetFinish Kachel", "OutOfMemoryError");
				if (!zuwenigSpeicherGemeldet) {
					zuwenigSpeicherGemeldet = true;
					globalRef.mapCanvas.zeigeAlertMitArg2(R.string.sz_Zuwenig_Speicher_Internet_);
				}
			} catch (Exception keineAhnung) {
				Constants.AppendLog("KachelFactory internetFinish Kachel", "Unbekannter Fehler");
			}
		}

		/////////////////////////////////////
		//kachel fails löschen
		try {
			// Drops the empty-tile entries of earlier failures, so loadKachelBitmap misses the
			// cache and tries those tiles again.
			if (FailKacheln.length() > 0) {
				final String[] singleFailKachel = TextUtils.split(FailKacheln, ";");
				FailKacheln = ""; //Liste leeren
				for (int i = 0; i < singleFailKachel.length; i++) {
					if (singleFailKachel[i].length() > 0) {
						KachelArray.remove(singleFailKachel[i]);
					}
				}
			}
		} catch (Exception keineAhnung) {
			Constants.AppendLog("KachelFactory internetFinish Fail-Kachel", "Unbekannter Fehler");
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void internetFail(String key) {
		try {
			Constants.AppendLog("KachelFactory Fail", key);

			//leere kachel eintragen
			addImageToKachelArray(AktuelleKarte.LeereKachel, key, true);

			//Liste der fail Kacheln kürzen...
			if (FailKacheln.length() > 2000) {
				String[] singleFailKachel = TextUtils.split(FailKacheln, ";");
				FailKacheln = ""; //Liste leeren und neu aufbauen
				for (int i = 0; i < singleFailKachel.length && i < 11; i++) {
					if (singleFailKachel[i].length() > 0) {
						FailKacheln = FailKacheln + singleFailKachel[i] + ";";
					}
				}
			}

			//fail kachel vormerken zum kachelarray löschen (das nächste mal)
			if (!FailKacheln.contains(key + ";")) {
				FailKacheln = key + ";" + FailKacheln;
			}

		} catch (Exception ignored) {}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//Stream über file einlesen
	synchronized Bitmap ReadStreamViaFile(InputStream input) {
		long length;
		Bitmap rc = null;
		byte[] bytes = null;
		// One fixed temporary file is overwritten on every call, which depends on the method being
		// synchronized.
		String fileName = globalRef.appContext.getFilesDir() + "/tmp_kachel_file.png";

		try {
			bytes = Kachel.readBytes(input);
		} catch (IOException ignored) {}

		// Streams yielding fewer than two bytes are not decoded and give null.
		if (bytes != null && bytes.length > 1) {
			try {
				FileOutputStream fos = new FileOutputStream(fileName);
				fos.write(bytes);
				fos.close();
			} catch (FileNotFoundException ignored) {
			} catch (IOException ignored) {}

			try {
				File inputFile = new File(fileName);
				InputStream is = new FileInputStream(inputFile);
				length = inputFile.length();
				bytes = new byte[(int) length];
				int offset = 0;
				int numRead;
				try {
					// A single read may return fewer bytes than asked for, so reading repeats
					// until the buffer is full or the stream ends.
					while (offset < bytes.length) {
						numRead = is.read(bytes, offset, bytes.length - offset);
						if (numRead < 0) {
							break;
						}
						offset += numRead;
					}
				} catch (IOException e) {
					bytes = null;
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						bytes = null;
					}
				}

				// A file shorter than its reported length counts as unreadable rather than
				// decoding partial data.
				if (bytes != null && offset < bytes.length) {
					bytes = null;
				}
			} catch (FileNotFoundException ignored) {
				bytes = null;
			}

			if (bytes != null) {
				try {
					// The purgeable and shareable flags let older Android versions free the
					// decoded pixels under memory pressure. They have no effect on newer versions.
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither = false;
					opts.inPurgeable = true;
					opts.inInputShareable = true;
					opts.inTempStorage = new byte[128 * 1024];
					rc = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
				} catch (Exception ignored) {}
			}
		}

		// Null on any read, write or decode failure. addImageToKachelArray then caches nothing but
		// still clears the in-flight entry.
		return rc;
	}

}
