package Records;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.Ko2;
import com.CyvaTra.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TourDetailRecord2 implements Serializable, DownloadInternetDataThreadInterface
{
	private static final long serialVersionUID = 2L;
	
	public String			TrackId = "";
    public String			Titel = "";
    public String			Text = "";
    public String			Beschrieb = "";
    public String       	Zustandsberichte = "";
    public transient Bitmap thumbNail = null;
    public Boolean       	profilVorhanden = false;
    public Boolean       	fotosVorhanden = false;
    public String    		fotoPfade = "";
    public String    		fotoLegenden = "";
    public String        	Art = "";
    public String        	ArtNr = "";
    public String			audioPfad = "";
    public String			videoPfad = "";
    public String			startMap = "";
    public String			startMapMst = "";
    public Boolean			privateTrack = false;
    public Boolean			multimediaTour = false;
    public String			Adds = "";
    
    public ArrayList<Ko2>		TourTrack = new ArrayList<Ko2>();
    public ArrayList<PoiDetailRecord2>  TourPois = new ArrayList<PoiDetailRecord2>();

    public int PrStatus = 1; //0=ausgeblendet; 1=aktiv
    public int PrSchoen = 0;
    public int PrSchwer = 0;
    public int PrHart = 0;
    public double PrLang = 0;
    public int PrHoch = 0;
    public int PrAbstieg = 0;
    public double PrZeit = 0;
	public int PrHoPu = 0;
    public String PrAchtung="";
    public String PrSieheAuch="";
    public String PrRastpunkte="";
    public String PrRoutenOrte="";
    public String PrZustiege="";
    public String PrGipfel="";
    public String PrVerbindungen="";
    public String PrEtappen="";
    public String PrVarianten="";
    public String YouTubeId1="";
    public String VimeoId1="";
    public String PrStartpunkt = "";
    public String PrBabusch = "";
    public int PrBbsHodi = 0;
    public long PrModify = 0;
    public double PrNote = 0f;
    public double PrPopularitat = 0f;
    public int PrTourenberichte= 0;
    public String Ordner = "";
    public long OrdnerModify = 0;
    public boolean PrGeoffnet = true;
    public String PrGeoffnetText = "";
    public double PrSingletrailKm = 0f;
    public double PrWaldstrasseKm = 0f;
    public double PrTeerstrasseKm = 0f;
    public double PrUnbekanntKm = 0f;
    public double PrZeitGegenrichtung = 0f;

	private transient GlobalRef globalRef = CyvaTra.getInstance().globalRef;
	private transient Handler downloadManagerHandler;
	
	
	// *****************************
    // * Tour vom Server runterladen
    // *****************************
    public void LoadTourFromServer(Handler DownloadManagerHandler, String trackId)
    {
    	this.downloadManagerHandler = DownloadManagerHandler;

    	//Tour laden
		String szQuery = globalRef.Href2;										
		TrackId = trackId;
		szQuery += "cmd=LoadTourFromServer";
		szQuery += "&LangDialog=" + globalRef.Sprache;
		szQuery += "&VersionInfo=" + globalRef.Version;
		szQuery += "&KuId=" + globalRef.KuId;
		szQuery += "&TrackId=" + TrackId;
		szQuery += "&Wpts=" + globalRef.TourenWptsLaden;

		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadTourFromServer", szQuery);
		downloadInternetDataThread.start();
    }

    // ********************************************
    // * Private Tour vom Server runterladen (v2)
    // ********************************************
    public void LoadPrivateTourFromServer(Handler DownloadManagerHandler, String trackId)
    {
    	this.downloadManagerHandler = DownloadManagerHandler;
    	
		//Privater Track laden
		String szQuery = globalRef.Href2;
        			
		TrackId = trackId;
		szQuery += "cmd=LoadPrivateTourFromServer";
		szQuery += "&LangDialog=" + globalRef.Sprache;
		szQuery += "&KuId=" + globalRef.KuId;
		szQuery += "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
		szQuery += "&TrackId=" + trackId;
		
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadPrivateTourFromServer", szQuery);
        downloadInternetDataThread.start();
    }
	
    // *********************************
    // * Netzwerk vom Server runterladen
    // *********************************
    public void LoadNetzwerkFromServer(Handler DownloadManagerHandler, String trackId)
    {
    	this.downloadManagerHandler = DownloadManagerHandler;
    	
		//Track laden
		String szQuery = globalRef.Href2;
		
		TrackId = trackId;
		String Art = TrackId.replace("NETZWERK:", "").substring(0, 3);
		szQuery += "cmd=LoadNetzwerkFromServer";
		szQuery += "&LangDialog=" + globalRef.Sprache;
		szQuery += "&XKo=" + globalRef.LastPosi.X;
		szQuery += "&YKo=" + globalRef.LastPosi.Y;
		szQuery += "&Art=" + Art;
		
		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadNetzwerkFromServer", szQuery);
        downloadInternetDataThread.start();
    }
    
    
    // **************************************
    // * TourenThumbNail vom Server runterladen
    // **************************************
    public void LoadTourenThumb(Handler DownloadManagerHandler, String trackId)
    {
    	this.TrackId = trackId;
    	String szQuery = globalRef.Server + "Fotos/ThumbNails/" + trackId + "_1.png";
       	this.downloadManagerHandler = DownloadManagerHandler; 
    	
    	DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadTourenThumb", szQuery);
	   	downloadInternetDataThread.start();
    }    

    // **************************************
    // * private Tour auf den Server laden
    // **************************************
    public void SendPrivateTourToServer(Handler DownloadManagerHandler, String trackId)
    {
    	this.downloadManagerHandler = DownloadManagerHandler;
    	TourDetailRecord2 TourDetail = loadTourFromHandy(trackId);
    	
	   	//Tour laden
	   	if (TourDetail != null)
	   	{
	   		String szQuery = globalRef.Href2;
		   	String postData = "cmd=SendPrivateTourToServer";
		   	postData += "&KuId=" + globalRef.KuId;
		   	postData += "&KuPW=" + Constants.PwVerschluesselnFuerAspx(globalRef.KuId, globalRef.Passwort);
		   	postData += "&TrackId=" + Constants.cleanString(TourDetail.TrackId);
		   	postData += "&PrTitel=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(TourDetail.Titel));
		   	postData += "&PrRoute=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(TourDetail.Beschrieb));
		   	postData += "&PrOrdner=" + Constants.stringEncodeUtf8(Constants.vbTabFilter(TourDetail.Ordner));
		   	postData += "&PrStatus=" + String.valueOf(TourDetail.PrStatus);
		   	postData += "&PrArt=" + TourDetail.ArtNr;
		   	postData += "&PrLang=" + String.valueOf(TourDetail.PrLang);
		   	postData += "&PrZeit=" + String.valueOf(TourDetail.PrZeit);
		   	postData += "&PrHoch=" + String.valueOf(TourDetail.PrHoch);
		   	postData += "&PrAbstieg=" + String.valueOf(TourDetail.PrAbstieg);
		   	postData += "&PrHoPu=" + String.valueOf(TourDetail.PrHoPu);
		   	postData += "&PrModify=" + String.valueOf(TourDetail.PrModify);
		   	
		   	String tt = "";
		   	for (Ko2 tp: TourDetail.TourTrack)
		   	{
		   		tt = tt + Constants.koToCleanString(tp.X) + ",";
		   		tt = tt + Constants.koToCleanString(tp.Y) + ",";
		   		tt = tt + String.format("%d", tp.Z).replace(",", "") + ",";
		   		tt = tt + String.format("%d", tp.Hohe).replace(",", "") + ",";
		   		tt = tt + String.format("%d", tp.Zeit).replace(",", "") + ";";
		   	}
		   	postData += "&TrackData=" + tt;
		   	
		   	String wt = "";
		   	for (PoiDetailRecord2 pd: TourDetail.TourPois)
		   	{
		   		wt = wt + Constants.koToCleanString(pd.PosiX) + "|";
		   		wt = wt + Constants.koToCleanString(pd.PosiY) + "|";
		   		wt = wt + Constants.stringEncodeUtf8(Constants.vbTabFilter(pd.Titel.replace("@", ""))) + "@";
		   	}
		   	postData += "&WaypointData=" + wt;
		  
 	   		DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "SendPrivateTourToServer" + trackId, szQuery, postData);
		   	downloadInternetDataThread.start();
	   	}
	   	else
	   	{
		   	Constants.sendStringMessage(downloadManagerHandler, 68, trackId, "", ""); 
	   	}
    }    
   
    
	//***********************
	//* Info mit Daten füllen
	//***********************
	@Override
	public void internetFinish(String key, InputStream returnStream)
	{
		int Segment = -1;   //wird pro TRK-Block hochgezählt
		int PointNr = 0;

		if (key.equals("LoadTourFromServer"))
		{
			String szRecords = "";
			try
			{
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			}
			catch (IOException e)
			{
				internetFail(key);
				return;
			}
			
        	//Tour laden
			if (szRecords.contains("\u000b") && szRecords.contains("\t"))
			{
				String[] TourRecords = TextUtils.split(szRecords, "\u000b");
        	
				for (int i = 0; i < TourRecords.length ; i++)
		        {
					if (TourRecords[i].contains("\t"))
		    		{	
						String[] TourFelder = TextUtils.split(TourRecords[i], "\t");
              
						if (TourFelder[0].equals("HEAD"))
						{
							this.Titel = TourFelder[1];
							this.Beschrieb = TourFelder[2].replace(" (0)", " ");
							this.Beschrieb = this.Beschrieb.replace("\r", "");
							this.Zustandsberichte = TourFelder[3].replace("\r", "");
							this.Ordner = TourFelder[4];
							this.OrdnerModify = Constants.tryParseLong(TourFelder[5], 0);
							this.ArtNr = TourFelder[6];
							this.Art = TourFelder[7];
						}                    
                    
						if (TourFelder[0].equals("PROPS"))
						{
							this.PrStatus = Constants.tryParseInt(TourFelder[1]);
							this.PrSchoen = Constants.tryParseInt(TourFelder[2]);
							this.PrSchwer = Constants.tryParseInt(TourFelder[3]);
							this.PrHart = Constants.tryParseInt(TourFelder[4]);    

							this.PrLang = Constants.tryParseDouble(TourFelder[5], 0);
							this.PrHoch = Constants.tryParseInt(TourFelder[6]);    
							this.PrAbstieg = Constants.tryParseInt(TourFelder[7]);    
							this.PrZeit = Constants.tryParseDouble(TourFelder[8], 0);    
							this.PrHoPu = Constants.tryParseInt(TourFelder[9]);
							this.PrBbsHodi = Constants.tryParseInt(TourFelder[10]);
							this.PrNote = Constants.tryParseDouble(TourFelder[11], 0);    
							this.PrPopularitat = Constants.tryParseDouble(TourFelder[12], 0);
							this.PrTourenberichte = Constants.tryParseInt(TourFelder[13]);    
							this.PrModify = Constants.tryParseLong(TourFelder[14], 0);    
						}  
              
						if (TourFelder[0].equals("MEDIEN"))
						{
							if (TourFelder[1].equals("1")) this.fotosVorhanden = true;    
							if (TourFelder[2].equals("1")) this.profilVorhanden = true;    
							
                     		this.fotoPfade = TourFelder[3];
                     		this.fotoLegenden = TourFelder[4];
                    }
              
					if (TourFelder[0].equals("STARTMAP"))
					{
						this.startMap = TourFelder[1];    
						this.startMapMst = TourFelder[2];
					}
              
					if (TourFelder[0].equals("TRK"))
					{
                     Segment++;
                     if (Segment<100)
                     {
                    		  if (!"0123456789".contains(TourFelder[1])) Segment = 100;
                     }
                    
                     for (String TrkPoint: TourFelder)
                     {
                    	 if (TrkPoint.length()>=8)
	                     {
	                          Ko2 PointKo = new Ko2(0f, 0f, Segment);

	                         	PointKo.UncompressKoordinate(TrkPoint);                        
	                         	this.TourTrack.add(PointKo);                                        
	                     }
                     }
					}
              
					if (TourFelder[0].equals("WPT"))
					{
                     for (String TrkPoint: TourFelder)
                     {
                    	 if (TrkPoint.contains("@"))
	                     {
	                         PointNr++;
	                         String[] PointKo = TextUtils.split(TrkPoint, "@");
                        
	                         PoiDetailRecord2 poiDetailRecord = new PoiDetailRecord2();
	                         poiDetailRecord.KatNr = -1;                        
	                         if (PointKo[3].equals("11") || PointKo[3].equals("13")) 
	                         {
	                        	 poiDetailRecord.Kat = globalRef.getString(R.string.sz_Verpflegungspunkt_);
	                        	 poiDetailRecord.KatNr = 455;
	                         }
	                         if (PointKo[3].equals("16392") || PointKo[3].equals("8235") || PointKo[3].equals("151"))
	                         {
	                        	 poiDetailRecord.Kat = globalRef.getString(R.string.sz_Besonders_schoener_Punkt_);
	                        	 poiDetailRecord.KatNr = 109;
	                         }
	                         if (PointKo[3].equals("158") || PointKo[3].equals("12") || PointKo[3].equals("10")) 
	                         {
	                        	 poiDetailRecord.Kat = globalRef.getString(R.string.sz_Startpunkt_);
	                        	 poiDetailRecord.KatNr = 492;
	                         }
	                         if (PointKo[3].equals("8238") ) 
	                         {
	                        	 poiDetailRecord.Kat = globalRef.getString(R.string.sz_Pass_);
	                        	 poiDetailRecord.KatNr = 410;
	                         }
	                         if (poiDetailRecord.KatNr == -1)
	                         {
	                             poiDetailRecord.Kat = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
	                             poiDetailRecord.KatNr = 463;
	                         }
                         
	                         poiDetailRecord.Titel = PointKo[2];
	                         poiDetailRecord.PoiId = this.TrackId + "-" + PointNr;
	                         poiDetailRecord.PosiX = Float.parseFloat(PointKo[0]);
	                         poiDetailRecord.PosiY = Float.parseFloat(PointKo[1]);
	                         poiDetailRecord.Beschrieb = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_) + " " + this.Titel;
	                         poiDetailRecord.Oberkat = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
	                         poiDetailRecord.OberkatNr = 20;

	                         this.TourPois.add(poiDetailRecord);
	                     }                        
                     }
					}
              
					if (TourFelder[0].equals("MMPOI"))
					{
						this.multimediaTour = true;
                    
						PoiDetailRecord2 poiDetailRecord = new PoiDetailRecord2();
						poiDetailRecord.PoiId = TourFelder[1];
						poiDetailRecord.PosiX = Float.parseFloat(TourFelder[2]);
						poiDetailRecord.PosiY = Float.parseFloat(TourFelder[3]);
						poiDetailRecord.Titel = TourFelder[4];
						poiDetailRecord.Beschrieb = TourFelder[5];
						poiDetailRecord.KatNr = Constants.tryParseInt(TourFelder[6]);
						poiDetailRecord.Kat = TourFelder[7];
						poiDetailRecord.OberkatNr = Constants.tryParseInt(TourFelder[8]);
						poiDetailRecord.Oberkat = TourFelder[9];
						poiDetailRecord.fotoPfade = TourFelder[10];
						poiDetailRecord.fotoLegenden = TourFelder[11];
						poiDetailRecord.audioPfad = TourFelder[12].replace(".wav", ".mp3");
						poiDetailRecord.audioAlterSeit2001 = Constants.tryParseLong(TourFelder[13], 0);
						poiDetailRecord.jumpLink = TourFelder[14];
						poiDetailRecord.autoplayRange = Constants.tryParseInt(TourFelder[15], 0);
						poiDetailRecord.autoplayPoi = true;
						poiDetailRecord.videoPfad = "";
						
						if (poiDetailRecord.fotoPfade.length()>10) poiDetailRecord.fotosVorhanden = true;
	                         
						this.TourPois.add(poiDetailRecord);
					}
		    	}	                	
		   }               

		   //Tour-Text erstellen
		   this.Text = AlleTourenRecord.GetTourText(this, this.PrLang, this.PrHoch, this.PrAbstieg, this.PrZeit, this.PrHoPu, globalRef.getString(R.string.sz_mum), false);
		   
		   //Thumb-NAIL-FOTO holen
		   int TourenArrayIndex = globalRef.getAlleTourenIndex(this.TrackId);
		   if (TourenArrayIndex>-1) 
		   {
			   try
			   {
				   this.thumbNail = globalRef.AlleTouren.get(TourenArrayIndex).thumbNail.copy(globalRef.AlleTouren.get(TourenArrayIndex).thumbNail.getConfig(), true);
			   }
			   catch (Exception e) 
			   {
				   this.thumbNail = AlleTourenRecord.setDefaultThumbNail(this.TrackId, globalRef.AlleTouren.get(TourenArrayIndex).ArtNr);
			   }
		   }
		   else
		   { 
			   TourenArrayIndex = globalRef.getAlleStichworteArrayIndex(this.TrackId);
			   if (TourenArrayIndex>-1) 
			   {
				   if (globalRef.AlleStichworte.get(TourenArrayIndex).thumbNail!=null) this.thumbNail = globalRef.AlleStichworte.get(TourenArrayIndex).thumbNail.copy(globalRef.AlleStichworte.get(TourenArrayIndex).thumbNail.getConfig(), true);
			   }
			   else
			   { 
				   TourenArrayIndex = globalRef.getAllePartnerContentIndex(this.TrackId);
				   if (TourenArrayIndex>-1) 
				   {
					   if (globalRef.AllePartnerContent.get(TourenArrayIndex).thumbNail!=null) this.thumbNail = globalRef.AllePartnerContent.get(TourenArrayIndex).thumbNail.copy(globalRef.AllePartnerContent.get(TourenArrayIndex).thumbNail.getConfig(), true);
				   }
				   else
				   {
					   //Fotos laden para Anzeige!
					   if (this.fotosVorhanden)
					   {
						   Constants.sendStringMessage(downloadManagerHandler, 50, TrackId, "LoadTourenThumb", "");
					   }
					   else 
					   {
						   this.thumbNail = AlleTourenRecord.setDefaultThumbNail(this.TrackId, this.ArtNr);
						   try
						   {
							   this.thumbNail.compress(Bitmap.CompressFormat.PNG, 100, globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + this.TrackId + "_1.png", Context.MODE_PRIVATE));
						   }
						   catch (Exception e) {}
					   }
				   }
			   }
		   }

		   //TourDetail speichern
		   globalRef.TourenDetails.put(this.TrackId, this);
		   this.saveTourOnHandy(true);
			}
				 
		   //Multimedia
		   if (multimediaTour) loadMultimediaContent();
				
		   Constants.sendStringMessage(downloadManagerHandler, 47, TrackId, "", "");
		}

		if (key.equals("LoadPrivateTourFromServer"))
		{
			String szRecords = "";
			try
			{
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			}
			catch (IOException e)
			{
				internetFail(key);
				return;
			}
			
			if (szRecords.contains("\u000b") && szRecords.contains("\t"))
			{
				String[] TourRecords = TextUtils.split(szRecords, "\u000b");
			        
				for (int i = 0; i < TourRecords.length ; i++)
				{
					if (TourRecords[i].contains("\t"))
					{
	                  String[] TourFelder= TextUtils.split(TourRecords[i], "\t");
	                  
	                  if (TourFelder[0].equals("HEAD"))
	                  {   
	                	  this.Titel = TourFelder[1];
	                	  this.Beschrieb = TourFelder[2].replace(" (0)", " ");
	                	  this.Beschrieb = this.Beschrieb.replace("\r", "");
	                      this.Ordner = TourFelder[3];
	                      this.OrdnerModify = Constants.tryParseLong(TourFelder[4], 0);
	                      this.ArtNr = TourFelder[5];
	                      this.Art = TourFelder[6]; 	                      
	                      this.privateTrack = true;
	                  }                    
	                    
	                  if (TourFelder[0].equals("PROPS"))
	                  {
	                      this.PrStatus = Constants.tryParseInt(TourFelder[1]);
	                      this.PrSchoen = Constants.tryParseInt(TourFelder[2]);
	                      this.PrSchwer = Constants.tryParseInt(TourFelder[3]);
	                      this.PrHart = Constants.tryParseInt(TourFelder[4]);    
	                      this.PrLang = Constants.tryParseDouble(TourFelder[5], 0);
	                      this.PrHoch = Constants.tryParseInt(TourFelder[6]);    
	                      this.PrAbstieg = Constants.tryParseInt(TourFelder[7]);    
	                      this.PrZeit = Constants.tryParseDouble(TourFelder[8], 0);    
	                      this.PrHoPu = Constants.tryParseInt(TourFelder[9]);                          
	                      this.PrBbsHodi = Constants.tryParseInt(TourFelder[10]);                          
	                      this.PrNote = Constants.tryParseDouble(TourFelder[11], 0);    
	                      this.PrPopularitat = Constants.tryParseDouble(TourFelder[12], 0);                          
	                      this.PrTourenberichte = Constants.tryParseInt(TourFelder[13]);    
	                      this.PrModify = Constants.tryParseLong(TourFelder[14], 0);    
	                  }                    
	                                   
	                  if (TourFelder[0].equals("TRK"))
	                  {
	                      Segment++;
	                      if (Segment<100)
	                      {
                    		  if (!"0123456789".contains(TourFelder[1])) Segment = 100;
	                      }
                    
	                      for (String TrkPoint: TourFelder)
	                      {
	                    	  if (TrkPoint.length()>=8)
	                          {
	                    		  Ko2 PointKo = new Ko2(0f, 0f, Segment);

	                              PointKo.UncompressKoordinate(TrkPoint);                        
	                              this.TourTrack.add(PointKo);                                        
	                          }
	                      }
	                  }
                    
	                  if (TourFelder[0].equals("WPT"))
	                  {
	                      for (String TrkPoint: TourFelder)
	                      {
	                    	  if (TrkPoint.contains("@"))
	                          {
	                              PointNr++;
	                              String[] PointKo = TextUtils.split(TrkPoint, "@");
                        
	                              PoiDetailRecord2 poiDetailRecord = new PoiDetailRecord2();
	                              poiDetailRecord.KatNr = -1;                        
	                              if (PointKo[3].equals("11") || PointKo[3].equals("13")) 
	                              {
	                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Verpflegungspunkt_);
	                            	  poiDetailRecord.KatNr = 455;
	                              }
	                              if (PointKo[3].equals("16392") || PointKo[3].equals("8235") || PointKo[3].equals("151"))
	                              {
	                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Besonders_schoener_Punkt_);
	                            	  poiDetailRecord.KatNr = 109;
	                              }
	                              if (PointKo[3].equals("158") || PointKo[3].equals("12") || PointKo[3].equals("10")) 
	                              {
	                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Startpunkt_);
	                            	  poiDetailRecord.KatNr = 492;
	                              }
	                              if (PointKo[3].equals("8238") ) 
	                              {
	                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Pass_);
	                            	  poiDetailRecord.KatNr = 410;
	                              }
	                              if (poiDetailRecord.KatNr == -1)
	                              {
	                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
	                            	  poiDetailRecord.KatNr = 463;
	                              }
                         
	                              poiDetailRecord.Titel = PointKo[2];
	                              poiDetailRecord.PoiId = this.TrackId + "-" + PointNr;
	                              poiDetailRecord.PosiX = Float.parseFloat(PointKo[0]);
	                              poiDetailRecord.PosiY = Float.parseFloat(PointKo[1]);
	                              poiDetailRecord.Beschrieb = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_) + " " + this.Titel;
	                              poiDetailRecord.Oberkat = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
	                              poiDetailRecord.OberkatNr = 20;
	                              this.TourPois.add(poiDetailRecord);
	                          }                        
	                      }
	                  }
				  }
				}               

		   		globalRef.TourenDetails.put(this.TrackId, this);
		   		this.saveTourOnHandy(true);
		   }				
				
		   Constants.sendStringMessage(downloadManagerHandler, 55, TrackId, "", "");
		}         
		    
		if (key.equals("LoadNetzwerkFromServer"))
		{
			String szRecords = "";
			try
			{
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			}
			catch (IOException e)
			{
				internetFail(key);
				return;
			}
			
			if (szRecords.contains("\u000b") && szRecords.contains("\t"))
			{
			 	String[] TourRecords = TextUtils.split(szRecords, "\u000b");
			        
				for (int i = 0; i < TourRecords.length ; i++)
				{
					if (TourRecords[i].contains("\t"))
					{
                  String[] TourFelder = TextUtils.split(TourRecords[i], "\t");
                  
                  if (TourFelder[0].equals("HEAD"))
                  {
                      this.Titel = TourFelder[1];
                      this.Beschrieb = TourFelder[2];
                      this.Text = TourFelder[3];
                      this.thumbNail = AlleTourenRecord.setDefaultThumbNail(this.TrackId, TourFelder[4]);
                      this.ArtNr = TourFelder[4];
                      this.Art = TourFelder[5];
                      this.Zustandsberichte = "";
                      this.fotosVorhanden = false;
                      this.profilVorhanden = false;
                      this.fotoPfade = "";
                      this.fotoLegenden = "";
                  }
                    
                  if (TourFelder[0].equals("TRK"))
                  {
                      Segment++;
                      if (Segment<100)
                      {
                    	  if (!"0123456789".contains(TourFelder[1])) Segment = 100;
                      }
                    
                      //erste Ziffer des Attributs verschiebt die Segmentnummer um Hunderttausender
                      int AttributVerschiebung = 0;
                      if (TourFelder.length > 0)
                      {
                          String Attribut = TourFelder[1];
                          
                          if (Attribut.length()>0)
                          {
                        	  String quest1 = Attribut.substring(0, 1);
                              if (!quest1.equals("A"))
                              {
	                              if (quest1.equals("1")) AttributVerschiebung += 100000;
	                              if (quest1.equals("2")) AttributVerschiebung += 200000;
	                              if (quest1.equals("3")) AttributVerschiebung += 300000;
	                              if (quest1.equals("4")) AttributVerschiebung += 400000;
	                              if (quest1.equals("5")) AttributVerschiebung += 500000;
	                              if (quest1.equals("6")) AttributVerschiebung += 600000;
	                              if (quest1.equals("7")) AttributVerschiebung += 700000;
	                              if (quest1.equals("8")) AttributVerschiebung += 800000;
	                              if (quest1.equals("9")) AttributVerschiebung += 900000;
                              }
                          }
                      }

                      for (String TrkPoint: TourFelder)
                      {
                    	  if (TrkPoint.length()>=8)
                          {
                    		  Ko2 PointKo = new Ko2(0f, 0f, Segment + AttributVerschiebung);
                              PointKo.UncompressKoordinate(TrkPoint);                        
                              this.TourTrack.add(PointKo);                                        
                          }
                      }
                  }
                    
                  if (TourFelder[0].equals("WPT"))
                  {
                      for (String TrkPoint: TourFelder)
                      {
                    	  if (TrkPoint.contains("@"))
                          {
                              PointNr++;
                              String[] PointKo = TextUtils.split(TrkPoint, "@");
                        
                              PoiDetailRecord2 poiDetailRecord = new PoiDetailRecord2();
                              poiDetailRecord.KatNr = -1;                        
                              if (PointKo[3].equals("11") || PointKo[3].equals("13")) 
                              {
                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Verpflegungspunkt_);
                            	  poiDetailRecord.KatNr = 455;
                              }
                              if (PointKo[3].equals("16392") || PointKo[3].equals("8235") || PointKo[3].equals("151"))
                              {
                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Besonders_schoener_Punkt_);
                            	  poiDetailRecord.KatNr = 109;
                              }
                              if (PointKo[3].equals("158") || PointKo[3].equals("12") || PointKo[3].equals("10")) 
                              {
                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Startpunkt_);
                            	  poiDetailRecord.KatNr = 492;
                              }
                              if (PointKo[3].equals("8238") ) 
                              {
                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Pass_);
                            	  poiDetailRecord.KatNr = 410;
                              }
                              if (poiDetailRecord.KatNr == -1)
                              {
                            	  poiDetailRecord.Kat = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
                            	  poiDetailRecord.KatNr = 463;
                              }
                         
                              poiDetailRecord.Titel = PointKo[2];
                              poiDetailRecord.PoiId = this.TrackId + "-" + PointNr;
                              poiDetailRecord.PosiX = Float.parseFloat(PointKo[0]);
                              poiDetailRecord.PosiY = Float.parseFloat(PointKo[1]);
                              poiDetailRecord.Beschrieb = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_) + " " + this.Titel;
                              poiDetailRecord.Oberkat = globalRef.getString(R.string.sz_Wegpunkt_zu_Tour_);
                              poiDetailRecord.OberkatNr = 20;
                              this.TourPois.add(poiDetailRecord);
                          }                        
                      }
                  }
				}
			  }

			    globalRef.TourenDetails.put(this.TrackId, this);
			}
		    Constants.sendStringMessage(downloadManagerHandler, 57, TrackId, "", "");
		}        
		    
		if (key.contains("LoadTourenThumb"))
		{
			 if (globalRef.TourenDetails.get(TrackId) != null)
			 {
				 globalRef.TourenDetails.get(TrackId).thumbNail = BitmapFactory.decodeStream(returnStream);
	
				 try
				 {
					 globalRef.TourenDetails.get(TrackId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + TrackId + "_1.png", Context.MODE_PRIVATE));
				 }
				 catch (Exception e) {}
			 }
			 Constants.sendStringMessage(downloadManagerHandler, 61, TrackId, "", "");
		}
		    
		if (key.contains("SendPrivateTourToServer"))
		{
			String OrigTrackId = key.replace("SendPrivateTourToServer", "");
			String szRecords = "";
			
			try
			{
				szRecords = DownloadInternetDataThread.convertStreamToString(returnStream);
			}
			catch (IOException e)
			{
			}

			if (szRecords.contains("NEF"))
			{
				Constants.sendStringMessage(downloadManagerHandler, 68, OrigTrackId, "", "");
			}
			else
			{
				String[] TourDatenfelder = TextUtils.split(szRecords, "@");
				if (TourDatenfelder.length>10)
				{
					TrackId = TourDatenfelder[0];
					if (!OrigTrackId.equals(TrackId))
					{
						//falls es eine neue TrackId gibt, muss die alte Tour erstellt und gelöscht werden sonst Doppeltes Gespeichert!
                  		TourDetailRecord2 tr = loadTourFromHandy(OrigTrackId);
                  		tr.TrackId = TrackId;
			            tr.saveTourOnHandy(true);
			            deleteTourOnHandy(OrigTrackId);
					}
					
					TourDetailRecord2 hToureninfo = loadTourFromHandy(TrackId);
					hToureninfo.PrHoch = Constants.tryParseInt(TourDatenfelder[1], hToureninfo.PrHoch);
                    hToureninfo.PrAbstieg = Constants.tryParseInt(TourDatenfelder[2], hToureninfo.PrAbstieg);
                    hToureninfo.PrHoPu= Constants.tryParseInt(TourDatenfelder[3], hToureninfo.PrHoPu);
                    hToureninfo.PrZeit = Constants.tryParseDouble(TourDatenfelder[4], hToureninfo.PrZeit);
                    hToureninfo.PrLang = Constants.tryParseDouble(TourDatenfelder[5], hToureninfo.PrLang);
					hToureninfo.saveTourOnHandy(true);

					Constants.sendStringMessage(downloadManagerHandler, 67, OrigTrackId, "", "");
				}     
				else
				{
					Constants.sendStringMessage(downloadManagerHandler, 68, OrigTrackId, "", "");
				}
			}
		}
	}
		
	//**************************
	//* Fehler-Behandlung im Web
	//**************************
	@Override
	public void internetFail(String key)
	{
		if (key.equals("LoadTourFromServer"))
		{
			Constants.sendStringMessage(downloadManagerHandler, 48, TrackId, "", ""); 
		}

		if (key.equals("LoadPrivateTourFromServer"))
		{
			Constants.sendStringMessage(downloadManagerHandler, 56, TrackId, "", ""); 
		}

		if (key.equals("LoadNetzwerkFromServer"))
		{
			Constants.sendStringMessage(downloadManagerHandler, 58, TrackId, "", ""); 
		}

		if (key.equals("LoadTourenThumb"))
		{
		   if (globalRef.TourenDetails.get(TrackId)!=null)
		   {
			   globalRef.TourenDetails.get(TrackId).thumbNail = AlleTourenRecord.setDefaultThumbNail(TrackId, globalRef.TourenDetails.get(TrackId).ArtNr);
			   try
			   {
				   globalRef.TourenDetails.get(TrackId).thumbNail.compress(Bitmap.CompressFormat.PNG, 100, globalRef.appContext.openFileOutput("TourenFotos_Thumb_" + TrackId + "_1.png", Context.MODE_PRIVATE));
			   }
			   catch (Exception e) {}
		   }
			 
		   Constants.sendStringMessage(downloadManagerHandler, 62, TrackId, "", "");
		}
		    
		if (key.contains("SendPrivateTourToServer"))
		{
			Constants.sendStringMessage(downloadManagerHandler, 68, key.replace("SendPrivateTourToServer", ""), "", ""); 
		}
	}
	
	private void loadMultimediaContent()
	{
		for (PoiDetailRecord2 poiDetailRecord: TourPois)
		{
			if (poiDetailRecord.autoplayPoi)
			{
				int j = 0;
				String[] fotoArr = poiDetailRecord.fotoPfade.split("@");
				for (String image: fotoArr)
				{
					image = image.trim().replace(" ", "%20");
					if (image.length()>4)
					{
						j = j + 1;
				        String fotokey = poiDetailRecord.PoiId + "_" + String.valueOf(j);
				        Constants.sendStringMessage(downloadManagerHandler, 50, fotokey, "LoadPoiFoto", image);
					}
				}

				if (poiDetailRecord.audioPfad.length()>5)
				{
				   String audioUrl = poiDetailRecord.audioPfad.trim().replace(" ", "%20");
				   String audiokey = poiDetailRecord.PoiId;
				   Constants.sendStringMessage(downloadManagerHandler, 50, audiokey, "LoadPoiTon", audioUrl);
				}
			}
		}
	}
	
	public boolean isTourOnHandy()
	{
		return isTourOnHandy(TrackId);
	}
	
    public static boolean isTourOnHandy(String TrackId)
    {
    	boolean vorhanden = false;
    	Context context = CyvaTra.getInstance().getApplicationContext();
    	String szFile = context.getFilesDir() + "/Track_" + TrackId;
        File f = new File(szFile);
        
        if (f.exists())
        {
            TourDetailRecord2 tourDetailRecord = loadTourFromHandy(TrackId);
            if (tourDetailRecord != null && tourDetailRecord.PrStatus>0) vorhanden = true;
        }
    	return vorhanden;
    }
	
	public void deleteTourOnHandy()
	{
		deleteTourOnHandy(TrackId);
	}
	
    public static void deleteTourOnHandy(String Id)
    {
    	Context context = CyvaTra.getInstance().getApplicationContext();
    	String    szFile = context.getFilesDir() + "/Track_" + Id;
        File f = new File(szFile);
        
        if (f.exists())
        {
	        f.delete();
	        //AlleOnHandyTouren aktualisieren
	        AlleTourenRecord.AllePhoneTourenRemoveId(Id);
        }
        else
        { 
        	//falls mit kleingeschriebener Track-Id gespeichert
        	szFile = context.getFilesDir()  + "/Track_" + Id.toLowerCase();
            File f1 = new File(szFile);
            if (f1.exists())
            {
    	        f1.delete();
    	        //AlleOnHandyTouren aktualisieren
    	        AlleTourenRecord.AllePhoneTourenRemoveId(Id);
            }
        }
    }   
  
	public void disableTourOnHandy()
	{
		disableTourOnHandy(TrackId);
	}
    public static void disableTourOnHandy(String Id)
    {
    	TourDetailRecord2 TourDetail = null; 
    	TourDetail = loadTourFromHandy(Id);
        if (TourDetail!=null)
        {
            TourDetail.PrStatus = 0; //ausgeblendet
           	if (TourDetail.privateTrack)
        	{
           		TourDetail.PrModify = Constants.secSeit1970();
            }
        	else
        	{
                TourDetail.OrdnerModify = Constants.secSeit1970();
            }

            //AlleOnHandyTouren aktualisieren
            AlleTourenRecord.AllePhoneTourenRemoveId(Id);
            
            TourDetail.saveTourOnHandy(false);    
        }
    }   
	
	public void enableTourOnHandy()
	{
		enableTourOnHandy(TrackId);
	}
    public static void enableTourOnHandy(String Id)
    {
    	TourDetailRecord2 TourDetail = null; 
    	TourDetail = loadTourFromHandy(Id);
        if (TourDetail!=null)
        {
            TourDetail.PrStatus = 1; //aktiv
           	if (TourDetail.privateTrack)
        	{
           		TourDetail.PrModify = Constants.secSeit1970();
            }
        	else
        	{
                TourDetail.OrdnerModify = Constants.secSeit1970();
            }

            TourDetail.saveTourOnHandy(true);    
        }
    }   

	public boolean saveTourOnHandy(boolean allePhoneTourenClear)
	{
		return saveTourOnHandy(this.TrackId, allePhoneTourenClear);
	}

    public boolean saveTourOnHandy(String Id, boolean allePhoneTourenClear)
    {
    	boolean erfolgreich = true;
    	
    	if (allePhoneTourenClear) AlleTourenRecord.AllePhoneTourenInsertId(this);		//AlleOnHandyTouren aktualisieren
    	
    	Context context = CyvaTra.getInstance().getApplicationContext();
    	try
    	{
	        FileOutputStream fos = context.openFileOutput("Track_" + Id, Context.MODE_PRIVATE);
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject(this);
	        fos.close();
    	}
        catch (IOException e)
        {
        	erfolgreich = false;
        }

	    return erfolgreich;
    }  

    public static TourDetailRecord2 loadTourFromHandy(String id)
    {
    	boolean lesbarV2 = false;
    	Context context = CyvaTra.getInstance().getApplicationContext();
    	TourDetailRecord2 ti = null;
    	
    	try
    	{
            //zuerst V2 versuchen zu lesen
	        FileInputStream istream = new FileInputStream(new File(context.getFilesDir() + "/Track_" + id));

	        ObjectInputStream ois = new ObjectInputStream(istream);
	        ti = (TourDetailRecord2) ois.readObject();
	        ois.close();
            
	        String test;
	        test = ti.startMapMst+ti.Art;   //nur zur Kontrolle ob valide
	        lesbarV2 = true;
        }
		catch (IOException e) //kein Datenfile vorhanden
		{}
		catch (NullPointerException e) //inkompatibles Datenfile vorhanden
		{}	
		catch (ClassCastException e) //kein Tourenfile vorhanden
		{}	
		catch (ClassNotFoundException e) //inkompatibles Datenfile vorhanden
		{}	
		
		if (!lesbarV2)
		{
			//jetzt V1 versuchen zu lesen
			TourDetailRecord tourDetailRecord = TourDetailRecord.loadTourFromHandy(id);
			if (tourDetailRecord!=null) ti = convertV1ToV2(tourDetailRecord);
		}
    	
	    if (ti!=null)
	    {
	    	//Thumb-NAIL-FOTO holen
	    	String szThumbFile = context.getFilesDir() + "/TourenFotos_Thumb_" + ti.TrackId + "_1.png";
	    	File FotoFile = new File(szThumbFile);
	    	if (FotoFile.exists())		
	    	{
	    		ti.thumbNail = BitmapFactory.decodeFile(szThumbFile);		 		
	    	}
			else
			{
				ti.thumbNail = AlleTourenRecord.setDefaultThumbNail(ti.TrackId, ti.ArtNr);		 		
			}
	    }
	    return ti;
    } 

    public static TourDetailRecord2 convertV1ToV2(TourDetailRecord tourDetailRecord)
    {
    	//convert to V2
    	TourDetailRecord2 ti = new TourDetailRecord2();
    	ti.TrackId = tourDetailRecord.TrackId;
    	ti.Titel = tourDetailRecord.Titel;
    	ti.Text = tourDetailRecord.Text;
    	ti.Beschrieb = tourDetailRecord.Beschrieb;
    	ti.Zustandsberichte = tourDetailRecord.Zustandsberichte;
    	ti.profilVorhanden = tourDetailRecord.profilVorhanden;
    	ti.fotosVorhanden = tourDetailRecord.fotosVorhanden;
    	ti.fotoPfade = tourDetailRecord.fotoPfade;
    	ti.fotoLegenden = tourDetailRecord.fotoLegenden;
    	ti.Art = tourDetailRecord.Art;
    	ti.ArtNr = tourDetailRecord.ArtNr;
    	ti.audioPfad = tourDetailRecord.audioPfad;
    	ti.videoPfad = tourDetailRecord.videoPfad;
    	ti.startMap = tourDetailRecord.startMap;
    	ti.startMapMst = tourDetailRecord.startMapMst;
    	ti.privateTrack = tourDetailRecord.privateTrack;
    	ti.multimediaTour = tourDetailRecord.multimediaTour;
    	ti.Adds = tourDetailRecord.Adds;

    	ti.PrModify = 1;
    	if (ti.privateTrack)
    	{
    		ti.Ordner = "V1-Tracks";
    		ti.OrdnerModify = Constants.secSeit1970();
    	}

    	for (Ko k: tourDetailRecord.TourTrack)
    	{
    		ti.TourTrack.add(new Ko2(k));
    	}

    	for (PoiDetailRecord poiDet: tourDetailRecord.TourPois)
    	{
    		ti.TourPois.add(PoiDetailRecord2.convertV1ToV2(poiDet));
    	}
	   
    	return ti;
    }

//  ****************
//  * jetzt folgen die Klassen-übergreifenden Statics Prozeduren/Funktionen
//  ****************
	public static String GetSchwerShortLabel(String ArtNr, int tSchwer)
	{
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		
		String schwerLabel = "";
		int nArtNr = Constants.tryParseInt(ArtNr, 0);
		switch (nArtNr)
		{
		    case 2:
		    case 30:
		        switch (tSchwer)
		        {
		        	case 1:
		        		schwerLabel = "T1";
		        		break;
		        	case 2:
		        		schwerLabel = "T2";
		        		break;
		        	case 3:
		        		schwerLabel = "T3";
		        		break;
		        	case 4:
		        		schwerLabel = "T4";
		        		break;
		        	case 5:
		        		schwerLabel = "T5";
		        		break;
		        }
		        break;
		    case 4:
		    case 20:
		    case 27:
		        switch (tSchwer)
		        {
		        	case 1:
		        		schwerLabel = "S0";
		        		break;
		        	case 2:
		        		schwerLabel = "S0";
		        		break;
		        	case 3:
		        		schwerLabel = "S1";
		        		break;
		        	case 4:
		        		schwerLabel = "S2";
		        		break;
		        	case 5:
		        		schwerLabel = "S3";
		        		break;
		        }
		        break;
		    case 6:
		    case 8: 
		        switch (tSchwer)
		        {
		        	case 1:
		        		schwerLabel = globalRef.getString(R.string.sz_1_L); 
		        		break;
		        	case 2:
		        		schwerLabel = globalRef.getString(R.string.sz_2_WS); 
		        		break;
		        	case 3:
		        		schwerLabel = globalRef.getString(R.string.sz_3_ZS); 
		        		break;
		        	case 4:
		        		schwerLabel = globalRef.getString(R.string.sz_4_S); 
		        		break;
		        	case 5:
		        		schwerLabel = globalRef.getString(R.string.sz_5_SS); 
		        		break;
		        }
		        break;
		    case 7:
		        switch (tSchwer)
		        {
		        	case 1:
		        		schwerLabel = "WT1";
		        		break;
		        	case 2:
		        		schwerLabel = "WT2";
		        		break;
		        	case 3:
		        		schwerLabel = "WT3";
		        		break;
		        	case 4:
		        		schwerLabel = "WT4";
		        		break;
		        	case 5:
		        		schwerLabel = "Wt5";
		        		break;
		        }
		        break;
		    case 13:
		        switch (tSchwer)
		        {
		        	case 1:
		        		schwerLabel = "K1";
		        		break;
		        	case 2:
		        		schwerLabel = "K2";
		        		break;
		        	case 3:
		        		schwerLabel = "K3";
		        		break;
		        	case 4:
		        		schwerLabel = "K4";
		        		break;
		        	case 5:
		        		schwerLabel = "K5";
		        		break;
		        }
		        break;
	    }

		return schwerLabel;
	}	
}
