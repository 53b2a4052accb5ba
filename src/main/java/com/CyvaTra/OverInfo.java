/*
 * Serves the tiles of one overlay layer on top of the current map. The constructor fixes the
 * overlay's path, zoom range and tile bounds from its type string. RecalcOverlaySichtbar decides
 * whether the overlay shows on the current map and scales the bounds to the current layer.
 * loadKachelBitmap answers each tile request first from the in-memory cache, then from the local
 * tile database, and finally by starting a background download, returning the map's empty tile in
 * the meantime. internetFinish and internetFail are the download callbacks: they store the result,
 * put it in the cache and repaint through the view that loadKachelBitmap last received. They share
 * KachelArray, KachelArrayFiFo, KachelnAmLaden and GefragteKacheln, and synchronized keeps the
 * request path and the callbacks from interleaving.
 */
package com.CyvaTra;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;
import Helpers.KachelDb;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.CyvaTra.MapCanvas.MapCanvasMapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Registers itself with each DownloadInternetDataThread as the receiver of internetFinish or
 * internetFail for the key it was started with.
 */
public class OverInfo implements DownloadInternetDataThreadInterface
{
	/**
	 * File extension appended to the tile key when the download URL is built.
	 */
	public String DateiFormat;
	public String ShortInfo;

	public int Opacity = 0;

	public Boolean MitAktuellerKarteSichtbar = false;


	public String Path;
	public String MapKompatibel;
	public String OType = "";
	/**
	 * Inclusive layer range in which the overlay is shown.
	 */
	public int MinZoom;
	public int MaxZoom;
	/**
	 * Tile bounds given at MaxZoom; RecalcOverlaySichtbar halves them once per layer below it.
	 */
	public int MinKachelX;
	public int MaxKachelX;
	public int MinKachelY;
	public int MaxKachelY;
	public String szCopyright;

	private MapInfo AktuelleKarte; // wird bei loadKachelBitmap(MapInfo) gesetzt.

	/**
	 * Makes sure the low-memory alert is shown only once per instance.
	 */
	private boolean zuwenigSpeicherGemeldet = false;

	private TreeMap<String, Bitmap> KachelArray; // enthält die Kacheln
	private TreeMap<String, DownloadInternetDataThread> KachelnAmLaden; // enthält
                                                                        // die
                                                                        // gerade
                                                                        // geladenen
                                                                        // Kachel-Keys
	private ArrayList<String> KachelArrayFiFo; // dient dem löschen der FiFo
												// Kacheln.
	
	private int MinKachelXMst = 0;						//Werte zur Mastab-Takierung
	/**
	 * Written only by RecalcOverlaySichtbar; while they are still 0, only tile 0/0 passes the
	 * range check in loadKachelBitmap.
	 */
	private int MinKachelYMst = 0;
	private int MaxKachelXMst = 0;
	private int MaxKachelYMst = 0;

	
	/**
	 * Each request appends "key;", and addImageToKachelArray resets it to ";" once no download is
	 * pending; tiles whose key is listed here are spared from eviction where possible.
	 */
	private String GefragteKacheln = ";"; // speichert die Namen der zuletzt
											// gefragten
											// Kacheln.

	private int maxKacheln;
	private MapCanvasMapView mapCanvasMapView = null; // Referenz, um Repaint
														// der
														// Karte zu erzwingen.

	private String FailKacheln = ""; // Liste der fehlgeschlagenen Kacheln,
										// durch ';' getrennt

	
	private GlobalRef globalRef = null;
		

	/**
	 * Six type strings are recognised; any other value leaves the layout fields at their defaults
	 * (OType "", Path and MapKompatibel null).
	 */
	public OverInfo(String _OType) // initOverlayFactory
	{
		KachelArray = new TreeMap<String, Bitmap>();
		KachelnAmLaden = new TreeMap<String, DownloadInternetDataThread>();
		KachelArrayFiFo = new ArrayList<String>();

		// CyvaTra.getInstance() must already hold globalRef, because every load and callback
		// reads settings from it.
		globalRef = CyvaTra.getInstance().globalRef;

		// All six overlays share the same bounds (x 0..734, y 0..455 at layer 15) and compatible
		// type; they differ only in path, label and, for Steep_CH, minimum layer.
		if (_OType.equals("HikeApp_CH"))
		{
			CheckInSingleOverlay("HikeApp_CH",
					"Over/HikeApp/CH/",
					"@ST@",
					11,
					15,
					0,
					734,
					0,
					455,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"Hiking-Swiss");
		}		
		if (_OType.equals("MtbApp_CH"))
		{
			CheckInSingleOverlay("MtbApp_CH",
					"Over/MtbApp/CH/",
					"@ST@",
					11,
					15,
					0,
					734,
					0,
					455,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"MTB-Swiss");
		}		
		if (_OType.equals("VeloApp_CH"))
		{
			CheckInSingleOverlay("VeloApp_CH",
					"Over/VeloApp/CH/",
					"@ST@",
					11,
					15,
					0,
					734,
					0,
					455,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"Cycling-Swiss");
		}		
		if (_OType.equals("SkiApp_CH"))
		{
			CheckInSingleOverlay("SkiApp_CH",
					"Over/SkiApp/CH/",
					"@ST@",
					11,
					15,
					0,
					734,
					0,
					455,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"Skitouring-Swiss");
		}		
		if (_OType.equals("Steep_CH"))
		{
			// Unlike the others, the slope overlay starts at layer 14 rather than 11.
			CheckInSingleOverlay("Steep_CH",
					"Over/Steep/CH/",
					"@ST@",
					14,
					15,
					0,
					734,
					0,
					455,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"SlopeClasses-Swiss");
		}		
		if (_OType.equals("WildApp_CH"))
		{
			CheckInSingleOverlay("WildApp_CH",
					"Over/WildWeb/CH/",
					"@ST@",
					11,
					15,
					0,
					734,
					0,
					455,
					"PK100©swisstopo(DV053917.1)",
					".png",
					"Wildlifezones-Swiss");
		}		
	}

	/**
	 * Copies the layout of one overlay type into the public fields.
	 */
	private void CheckInSingleOverlay(String OType,
			String Path,
			String MapKompatibel,
			int MinZoom,
			int MaxZoom,
			int MinKachelX,
			int MaxKachelX,
			int MinKachelY,
			int MaxKachelY,
			String CopyRight,
			String DateiFormat,
			String ShortInfo)
	{
		this.OType = OType;
		this.Path = Path;
		this.MapKompatibel = MapKompatibel;
		this.MinZoom = MinZoom;
		this.MaxZoom = MaxZoom;
		this.MinKachelX = MinKachelX;
		this.MaxKachelX = MaxKachelX;
		this.MinKachelY = MinKachelY;
		this.MaxKachelY = MaxKachelY;
		this.szCopyright = CopyRight;
		this.DateiFormat = DateiFormat;
		this.ShortInfo = ShortInfo;
	}

	public String GetFirstKompatibelMapType()
	{
		String AktuelleKarteOType = "";
		String[] sz2d = TextUtils.split(MapKompatibel, "@");
		// Slot[0] ist immer leer

		AktuelleKarteOType = sz2d[1];

		return AktuelleKarteOType;

	}

	/**
	 * Resets visibility on every call and recomputes the scaled bounds only when the overlay is
	 * visible, so after a hidden call the previous bounds remain.
	 */
	public void RecalcOverlaySichtbar(MapInfo AktuelleKarte, int opacity)
	{
		MitAktuellerKarteSichtbar = false;
		Opacity = opacity;

		// An opacity of 0 or less keeps the overlay hidden, whatever the map.
		if (Opacity > 0)
		{
			if (MapKompatibel.contains("@" + AktuelleKarte.MType + "@"))
			{
				if (AktuelleKarte.Layer >= MinZoom && AktuelleKarte.Layer <= MaxZoom)
				{
					MitAktuellerKarteSichtbar = true;
					int diff = MaxZoom - AktuelleKarte.Layer;

					MaxKachelXMst = MaxKachelX;
					MaxKachelYMst = MaxKachelY;
					MinKachelXMst = MinKachelX;
					MinKachelYMst = MinKachelY;

					// Integer division already truncates before Math.round, so each step rounds
					// down; with MaxZoom 15 and layer 13, diff is 2 and MaxKachelX goes 734 → 367
					// → 183, MaxKachelY 455 → 227 → 113.
					for (int i = 0; i < diff; i++)
					{
						MaxKachelXMst = Math.round(MaxKachelXMst / 2);
						MaxKachelYMst = Math.round(MaxKachelYMst / 2);
						MinKachelXMst = Math.round(MinKachelXMst / 2);
						MinKachelYMst = Math.round(MinKachelYMst / 2);						
					}
					
					
				}
			}
		}
	}

	/**
	 * Returns a real bitmap only on a cache or database hit; out-of-range tiles, tiles being
	 * downloaded, misses and any exception all yield AktuelleKarte.LeereKachel, and a later
	 * repaint fetches the downloaded tile.
	 */
	public synchronized Bitmap loadKachelBitmap(double X, double Y, MapInfo _AktuelleKarte, MapCanvasMapView _mapCanvasMapView)
	{
		AktuelleKarte = _AktuelleKarte;

		// Globale Variable ins Lokale ziehen, da diese sich im Hintergrund
		// ändern können
		maxKacheln = globalRef.MaxKacheln;

		mapCanvasMapView = _mapCanvasMapView;

		Bitmap tempKachel = null;

		// Both bounds are inclusive: x equal to MaxKachelXMst is still loaded.
		if (X < this.MinKachelXMst || Y < this.MinKachelYMst)
		{
			tempKachel = AktuelleKarte.LeereKachel; // außerhalb
		}
		else
		{
			if (X > this.MaxKachelXMst || Y > this.MaxKachelYMst)
			{
				tempKachel = AktuelleKarte.LeereKachel; // außerhalb
			}
			else
			{
				try
				{
					// Key of the form "layer/x/y", also used as the database key and the cache
					// key.
					String ZuLadendeKachel = KachelNummerToOverlayKey(X, Y, AktuelleKarte);
					boolean LeereKachelLaden = true;

					if (ZuLadendeKachel == null)
					{
						tempKachel = AktuelleKarte.LeereKachel;
					}
					else
					{
						// Kachel soeben wieder mal nachgefordert
						GefragteKacheln = GefragteKacheln + ZuLadendeKachel + ";";

						boolean zpAmLaden = true;
						// A pending download skips every lookup below and leads straight to the
						// empty tile.
						if (KachelnAmLaden.containsKey(ZuLadendeKachel) == false)
						{
							zpAmLaden = false;
						}

						if (zpAmLaden == false)
						{
							// Leere Kachel soll geladen, und eine neue soll
							// eventuell im Hintergrund geladen werden. Beim
							// Kachelknoten ist das identisch, weil entweder
							// lokal oder im Netz.
							LeereKachelLaden = true;
							if (tempKachel == null)
							{
								tempKachel = KachelArray.get(ZuLadendeKachel);
								if (tempKachel != null)
								{
									// Kachel dann doch schon im Cache vorhanden
									LeereKachelLaden = false;
								}
							}
						}
						if (zpAmLaden == false && tempKachel == null)
						{
							if (globalRef.SdMapsDir != null)
							{
								// A miss opens the overlay's tile database in the SD maps
								// directory, keyed by OType.
								KachelDb kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), OType, 1);
								if (kachelDb.ExistKey(ZuLadendeKachel))
								{
									// Kachel dann doch schon in der Datenbank
									tempKachel = kachelDb.GetKachel(ZuLadendeKachel);
									if (tempKachel != null)
									{
										LeereKachelLaden = false;
										int alphaPct = 0;

										// The percentage comes from the per-overlay setting in
										// globalRef rather than from Opacity, and the tile is
										// cached with setAlpha false so that Constants.AddAlpha is
										// not applied twice.
										if (OType.equals("HikeApp_CH")) alphaPct = globalRef.HikeAppCh;
										if (OType.equals("MtbApp_CH")) alphaPct = globalRef.MtbAppCh;
										if (OType.equals("VeloApp_CH")) alphaPct = globalRef.VeloAppCh;
										if (OType.equals("SkiApp_CH")) alphaPct = globalRef.SkiAppCh;
										if (OType.equals("Steep_CH")) alphaPct = globalRef.SteepCh;
										if (OType.equals("WildApp_CH")) alphaPct = globalRef.WildAppCh;
										tempKachel = Constants.AddAlpha(tempKachel, alphaPct);

										// Kachel aus der Datenbank in den Cache
										// rein.
										addImageToKachelArray(tempKachel, ZuLadendeKachel, false, false);
									}
								}
							}
						}

						if (zpAmLaden == false && tempKachel == null)
						{
							if (globalRef.KartenVomServerLaden)
							{
								// At most 20 downloads run at once; past that the request just
								// returns the empty tile and is tried again on the next request.
								if (KachelnAmLaden.size() < 20)
								{
									String InternetFile = KachelNummerToOverlayFile(X, Y, globalRef.Server, AktuelleKarte, this);
									InternetFile = InternetFile.replace("www.", "ms5.");
									DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, ZuLadendeKachel, InternetFile);

									// im ram in der liste KachelnAmLaden
									// eintragen
									
									KachelnAmLaden.put(ZuLadendeKachel, downloadInternetDataThread);
									downloadInternetDataThread.timeoutTime = 60;
									downloadInternetDataThread.start();
								}
							}
						}

						// A started download leaves tempKachel null, so the caller gets the empty
						// tile for now.
						if (LeereKachelLaden == true || tempKachel == null)
						{
							// dann muss der Return eine leere Kachel sein
							tempKachel = AktuelleKarte.LeereKachel;
						}
					}
				}
				catch (Exception e)
				{
					tempKachel = AktuelleKarte.LeereKachel;

				}
			}
		}
		return tempKachel;
	}

	/**
	 * Removes the key from the pending list first, even when the bitmap is null, so failed decodes
	 * free their download slot. With more than maxKacheln entries it evicts one tile per insert,
	 * so the cache holds at most maxKacheln + 1 tiles.
	 */
	private void addImageToKachelArray(Bitmap bitmap, String key, boolean mapRefresh, boolean setAlpha)
	{
		try
		{
			//Kachel weg aus der Liste der Anfordrten Kacheln
			KachelnAmLaden.remove(key);
		}
		catch (NullPointerException e)
		{
		}
		catch (Exception e)
		{
		}

		if (key != null && bitmap != null)
		{
			if (setAlpha)
			{
				KachelArray.put(key, Constants.AddAlpha(bitmap, Opacity));
			}
			else
			{
				KachelArray.put(key, bitmap);
			}

			if (KachelArrayFiFo.size() > maxKacheln)
			{
				// Kachel jetzt im Array. Wenn jetzt dieses schon zu groß ist, dann
				// muss weg resp. recyclebar gemacht werden. Dabei zuerst die
				// ältesten, allerdings nicht wenn die Kacheln aktuell noch
				// angefordert werden.

				// am wenigsten sinnliche Variante ist der FiFoSpeicher
				// KachelArrayFiFo
				String LoeschKachelKandidat;
				String LoeschKachel = "";

				int i = 0;

				int max = KachelArrayFiFo.size();

				// Finds the oldest tile whose key is not in GefragteKacheln; with FIFO [a, b, c]
				// and only a and b requested, c is chosen.
				for (i = 0; i < max; i++)
				{
					LoeschKachelKandidat = KachelArrayFiFo.get(i);
					if (GefragteKacheln.contains(LoeschKachelKandidat) == false)
					{
						break;
					}
				}
				// If every cached tile was requested, the oldest one goes.
				if (i >= KachelArrayFiFo.size())
				{
					// Wenn alle Kacheln bei der letzten Anforderungsliste waren
					// einfach die eeste
					i = 0;
				}

				LoeschKachel = KachelArrayFiFo.get(i);
				KachelArrayFiFo.remove(i);
				Bitmap tmp = KachelArray.get(LoeschKachel);
				// The shared empty tile is also cached by internetFail, so it must never be
				// recycled.
				if (tmp != null && tmp != AktuelleKarte.LeereKachel)
				{
					tmp.recycle();
				}

				KachelArray.remove(LoeschKachel);
			}
			KachelArrayFiFo.add(key);
		}

		// alles fertig geladen?
		if (KachelnAmLaden.size() == 0)
		{
			// dann die älteste identifier-liste löschen
			this.GefragteKacheln = ";";
		}

		// Uses the view saved by the last loadKachelBitmap call.
		if (mapRefresh)
			mapCanvasMapView.mapRefresh(true); // invalidate

	}

	/**
	 * Pending threads are only forgotten here, not stopped, so their callbacks can still fill the
	 * cache afterwards.
	 */
	public synchronized void loescheAlleKachelnImKachelArray()
	{
		for (String key : KachelArray.keySet())
		{
			Bitmap bmp = KachelArray.get(key);
			if (bmp != null && bmp != AktuelleKarte.LeereKachel)
			{
				bmp.recycle();
			}
		}
		KachelArray.clear();
		KachelnAmLaden.clear();
		KachelArrayFiFo.clear();

		GefragteKacheln = ";";

		System.gc();
	}
	
	
	
	// beim Laden der Kacheln vom Internet interessiert mich, ob alles ok
	// war... sonmst soll die Kachel für beim nächsten Mal sofort neu geladen werden.
	@Override
	public synchronized void internetFinish(String key, InputStream returnStream)
	{
		// Writes the downloaded stream into the tile database, reads it back and caches it with
		// Opacity applied; the stream is decoded directly only if the database step throws before
		// the write completes.
		boolean streamAufDiscGespeichert = false;
		try
		{
			// Kachel im Hintergrundthread aufs Gerät abspeichern
			
			KachelDb kachelDb = new KachelDb(globalRef.appContext, globalRef.SdMapsDir.toString(), OType, 1);
			kachelDb.InsertOrUpdateKachel(key, returnStream);
			streamAufDiscGespeichert = true;
			
			if (kachelDb.ExistKey(key))
			{
				addImageToKachelArray(kachelDb.GetKachel(key), key, true, true);
			}
		}
		catch (OutOfMemoryError e)
		{
			Constants.AppendLog("OverlayKachelFactory internetFinish SaveOnDisk", "OutOfMemoryError");
			// The flag limits the alert to the first out-of-memory case, whichever branch hits it.
			if (!this.zuwenigSpeicherGemeldet)
			{
				this.zuwenigSpeicherGemeldet = true;
				globalRef.mapCanvas.zeigeAlertMitArg2(R.string.sz_Zuwenig_Speicher_);
			}
		}
		catch (Exception e)
		{
			Constants.AppendLog("KachelFactory internetFinish SaveOnDisk", "Unbekannter Fehler");
		}
			
		
		// Fallback path that decodes via a temporary file instead of the database.
		if (streamAufDiscGespeichert == false)
		{		
			try
			{
				addImageToKachelArray(ReadStreamViaFile(returnStream), key, true, true);
			}
			catch (OutOfMemoryError e)
			{
				Constants.AppendLog("KachelFactory internetFinish Kachel", "OutOfMemoryError");
				if (!this.zuwenigSpeicherGemeldet)
				{
					this.zuwenigSpeicherGemeldet = true;
					globalRef.mapCanvas.zeigeAlertMitArg2(R.string.sz_Zuwenig_Speicher_Internet_);
				}
			}
			catch (Exception e)
			{
				Constants.AppendLog("KachelFactory internetFinish Kachel", "Unbekannter Fehler");
			}
		}
		
		// Glätte in den Keys, in den Kacheln, welche Jetzt gladen aber immer
		// noch im Fail-Status sind.
		try
		{
			// Each successful download drops every tile cached as failed, so the next request for
			// it starts a new load instead of returning the cached empty tile.
			if (this.FailKacheln.length() > 0)
			{
				String[] singleFailKachel = TextUtils.split(this.FailKacheln, ";");
				this.FailKacheln = "";
				for (int i = 0; i < singleFailKachel.length; i++)
				{
					if (singleFailKachel[i].length() > 0)
					{
						KachelArray.remove(singleFailKachel[i]);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Constants.AppendLog("KachelFactory internetFinish Fail-Kachel", "Unbekannter Fehler");
		}
		
	}

	/**
	 * Caches the empty tile under the key, which stops further downloads of it until a later
	 * successful download purges the fail list.
	 */
	@Override
	public synchronized void internetFail(String key)
	{
		try
		{
			Constants.AppendLog("KachelFactory Fail", key);
			addImageToKachelArray(AktuelleKarte.LeereKachel, key, true, false);

			// Past 2000 characters the list is cut to its first 11 entries, which are the newest
			// because new keys are put in front.
			if (this.FailKacheln.length() > 2000)
			{
				// Failkacheln-String wird wirklich sehr gross --> Anzahl der
				// Einträge reduzieren
				String[] singleFailKachel = TextUtils.split(this.FailKacheln, ";");
				this.FailKacheln = "";
				for (int i = 0; i < singleFailKachel.length; i++)
				{
					if (i >= 11)
						break;
					if (singleFailKachel[i].length() > 0)
					{
						FailKacheln = FailKacheln + singleFailKachel[i] + ";";
					}
				}
			}
			if (this.FailKacheln.contains(key+";") == false)
			{
				this.FailKacheln = key+";" + FailKacheln;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes a tile into the same per-overlay database that loadKachelBitmap reads.
	 */
	public static void SaveOverlayOnDb(Context appContext, OverInfo overInfo, String SdMapsDir, String key, InputStream returnStream)
	{
		KachelDb kachelDb = new KachelDb(appContext, SdMapsDir, overInfo.OType, 1);
		kachelDb.InsertOrUpdateKachel(key, returnStream);
	}
	
	/**
	 * OSM maps get no server prefix; others get Server + Path + key + extension, so layer 13, x
	 * 183, y 113 for the hiking overlay ends in "Over/HikeApp/CH/13/183/113.png". An exception
	 * returns whatever was built so far, at worst "".
	 */
	public static String KachelNummerToOverlayFile(double X, double Y, String Server, MapInfo AktuelleKarte, OverInfo overlayInfo)
	{
		String url = "";
		try
		{
			if (AktuelleKarte.CalcSys.equals("OSM"))
			{
				url = overlayInfo.Path + KachelNummerToOverlayKey(X, Y, AktuelleKarte);
				url = url + overlayInfo.DateiFormat;
			}
			else
			{
				url = Server + overlayInfo.Path + KachelNummerToOverlayKey(X, Y, AktuelleKarte);
				url = url + overlayInfo.DateiFormat;
			}
		}
		catch (Exception ex)
		{
		}

		return url;
	}

	/**
	 * OSM and "Lok" maps use plain numbers; any other system pads x and y to three digits, so
	 * layer 13, x 5, y 7 gives "13/005/007". The casts cut off fractional parts.
	 */
	public static String KachelNummerToOverlayKey(double X, double Y, MapInfo AktuelleKarte)
	{

		String s = "";

		if (AktuelleKarte.CalcSys.equals("OSM"))
		{
			s = String.format("%d/%d/%d", AktuelleKarte.Layer, (int) X, (int) Y);
		}
		else if (AktuelleKarte.CalcSys.equals("Lok"))
		{
			s = String.format("%d/%d/%d", AktuelleKarte.Layer, (int) X, (int) Y);
		}
		else
		{
			s = String.format("%d/%03d/%03d", AktuelleKarte.Layer, (int) X, (int) Y);
		}
		return s;
	}

	/**
	 * Writes the bytes to a temporary file named after the map type, reads the file back and
	 * decodes it; synchronized because each call with the same map type uses the same file. Input
	 * of 0 or 1 bytes gives null.
	 */
	synchronized Bitmap ReadStreamViaFile(InputStream kachelInputStream) 
	{
		Bitmap kachelBitmap = null;
		byte[] kachelBytes = null;
		String filePath = globalRef.appContext.getFilesDir() + "/tmp_" + AktuelleKarte.MType + "_overlay.png";

		try
		{
			kachelBytes = Kachel.readBytes(kachelInputStream);
		}
		catch (IOException e)
		{
		}

		// Kachel gespeichert --> abspeichern in Ordner, neu einlesen
		if (kachelBytes != null && kachelBytes.length > 1)
		{
			try
			{
				// Erst Dateiausschliessllich speichern
				FileOutputStream outStream = new FileOutputStream(filePath);
				outStream.write(kachelBytes);
				outStream.close();
				outStream = null;
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
			}

			// Datei wieder einlesen
			try
			{
				File file = new File(filePath);
				InputStream in = new FileInputStream(file);
				long length = file.length();

				// Creat byte array to hold the File content
				kachelBytes = new byte[(int) length];
				int offset = 0;
				int numRead = 0;
				try
				{
					// Repeats until the array is full or read returns -1 at end of file.
					while (offset < kachelBytes.length && (numRead = in.read(kachelBytes, offset, kachelBytes.length - offset)) >= 0)
					{
						offset += numRead;
					}
				}
				catch (IOException e)
				{
					kachelBytes = null;
				}
				finally
				{
					// InputStream aufräumen
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						kachelBytes = null;
					}
				}

				// A short read means the file was incomplete, so no bitmap is decoded.
				if (offset < kachelBytes.length)
				{
					kachelBytes = null;
				}
				else
				{
					// Alles ok,
				}
			}
			catch (FileNotFoundException e)
			{
				kachelBytes = null;
			}
			if (kachelBytes != null)

			{
				// byte array bitmap nun einlesen.
				BitmapFactory.Options options = null;

				try
				{
					options = new BitmapFactory.Options();
					options.inDither = false; // disable dithering
					options.inPurgeable = true;
					options.inInputShareable = true;
					// 128 KiB scratch buffer for the decoder.
					options.inTempStorage = new byte[128 * 1024];
					kachelBitmap = BitmapFactory.decodeByteArray(kachelBytes, 0, kachelBytes.length, options);
				}
				catch (Exception ex)
				{
				}
			}
		}
		return kachelBitmap;
	}

}
