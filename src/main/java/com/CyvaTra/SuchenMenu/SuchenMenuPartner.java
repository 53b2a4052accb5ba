package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AllePartnerContentRecord;
import Records.AllePoisRecord;
import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.PoiKats;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.PoiBeschrieb.PoiBeschrieb;
import com.CyvaTra.R;
import com.CyvaTra.TourBeschrieb.TourBeschrieb;
import com.CyvaTra.TourBeschrieb.ViewForUrl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class SuchenMenuPartner extends ListActivity implements DownloadInternetDataThreadInterface
{

	Bundle intentGetParams ;
	private Timer iconDownloader;
	private Context context;
	private GlobalRef globalRef;
	private Handler handler;
	private BitteWarten bitteWarten;
	private SuchenMenuPartner self;
	private TreeMap<String, DownloadInternetDataThread> ConnectionArray = new TreeMap<String, DownloadInternetDataThread>();
	private SuchenMenuAdapter suchenMenuAdapter;
	private ListView listView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		globalRef = CyvaTra.getInstance().globalRef;
		context = this;

		intentGetParams = getIntent().getExtras();
		// Orientation gewechselt ??
		boolean orientationGeandert = Constants.ifThenSetLandscape(self, globalRef.OrientationLandscape);

		if (globalRef.KuId != null) {
			if (!orientationGeandert) {
				setContentView(R.layout.table_view);
				customizeTableView();
				suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);

				establishMessageHandler();
				listView = getListView();
				iconDownloader = new Timer("iconDownloader");

				if(globalRef.AllePartnerContent.isEmpty() == true)
				{
					if (Constants.checkInternetConnection(globalRef.appContext)) {
						bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_,
								R.string.sz_Daten_werden_vom_Internet_geladen_, 0);

						String szQuery = globalRef.Href2;
						szQuery += "cmd=GetPartnerContent";
						szQuery += "&LangDialog=" + globalRef.Sprache;
						szQuery += "&Partner=" + globalRef.Partner;
						DownloadInternetDataThread aktConnection_ =  new DownloadInternetDataThread(
								this, "GetPartnerContent", szQuery);
						aktConnection_.start();
					}
					else
					{
						Message message = new Message();
						message.arg1 = 5;
						handler.sendMessageDelayed(message, 10);
					}
				}
				else
				{
					refreshTable();
				}

				iconDownloader.scheduleAtFixedRate(new TimerTask()
				{
					public void run() {
						suchenMenuAdapter.checkIconsToDownload();

					}
				}, 1000, 1000); // alle  1000 Millisekunden = 1 Sekunde prüfen ob Thumbs zu laden sind
			}
		}
		else {
			finish();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rueckgabe = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			rueckgabe = super.onKeyDown(keyCode, event);
			break;
		}
		return rueckgabe;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null){
			endActivity(data);
		}
	}

	/**
	 * In dieser Activity gibt es zwei Threads, den UI-Thread (Hauptthread) und einen Nebenthread der Downloads vom Server
	 * durchführt. Ergebnisse werden dann mit Hilfe von Handler-Messages auf dem Bildschirm dargestellt.
	 * siehe "Handler"
	 */
	private void establishMessageHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 3:
					suchenMenuAdapter.notifyDataSetChanged();
					break;
				case 4:
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Leider_nichts_gefunden_,
							R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
					break;
				case 5:
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_,
							R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
				case 6:
					endActivity();
					break;
				}
			}
		};
	}


	private void customizeTableView()
	{
		// Titel:
		TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		topBarTitel.setText(globalRef.PartnerSelected);
		topBarTitel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		topBarTitel.setLayoutParams(lp);
		// BackButton:
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
	}


	private void refreshTable() {
		Message message = new Message();
		message.arg1 = 3;
		handler.sendMessageDelayed(message, 200);
	}


	private void cancelPendingThumbDownloads()
	{
		try
		{
			Iterator<String> keyIterator = ConnectionArray.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String key = keyIterator.next();
				if (ConnectionArray.get(key) != null)
				{
					if ( key.contains("GetThumbNail"))
					{
						ConnectionArray.get(key).stoppThread();
						String szIndex = key.replace("GetThumbNail", "");
						int iIndex = Constants.tryParseInt(szIndex);
						globalRef.AllePartnerContent.get(iIndex).thumbGeladen = false;
						globalRef.AllePartnerContent.get(iIndex).thumbAmLaden = false;

						keyIterator.remove();
					}
				}
			} // while
		} // try
		catch (Exception e)
		{
		}
	}


	/* Called when a started activity returns data, to leave this activity as well */
	private void endActivity(Intent data) {
		setResult(RESULT_OK, data);
		endActivity();
	}


	private void endActivity() {
		iconDownloader.cancel();
		cancelPendingThumbDownloads();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		if (iconDownloader != null)
			iconDownloader.cancel();
		super.onDestroy();
	}


	Bitmap getWerbeLogo()
	{
		Bitmap werbeLogo = null;
		File FotoFile;

		// (Werbelogo auch schon geladen ?)
		String WerbeLogoFilePath = getFilesDir()+"/werbelogo_"+globalRef.WerbeLogoNamen+".png";
		FotoFile = new File(WerbeLogoFilePath);
		if (FotoFile.exists())
		{
			try {werbeLogo = BitmapFactory.decodeFile(WerbeLogoFilePath);}
			catch (Exception e) {}
			finally {/*NOP*/}
		}

		return werbeLogo;
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		if (key.equals("GetPartnerContent")) // Alle Touren vom Server & Kats abgerufen ?
		{
			String szAlleTouren = "";
			try
			{szAlleTouren = DownloadInternetDataThread.convertStreamToString(returnStream);}
			catch (IOException e1) {}
			if ((szAlleTouren.contains("\u000b")) &&
					(szAlleTouren.contains("\t")))
			{
				globalRef.AllePartnerContent.clear();

				// Parse KATS:
				ArrayList<PoiKats> PoiKategorien = new ArrayList<PoiKats>(); // Neue, Temp-Liste !
				// Parse ALLE TOUREN:
				String[] Kats;
				String AltePartnerContentArt= ""; // Um in der
														// listView
														// Überschriften
														// einzufügen

				String[] tmpAlleTouren = TextUtils.split(szAlleTouren,
						"\u000b");
				for (int i = 0; i < tmpAlleTouren.length; i++) {
					if (tmpAlleTouren[i].contains("\t")) {
						String[] partnerContentFields = TextUtils
								.split(tmpAlleTouren[i], "\t");

						if (partnerContentFields[0].equals("TOUR") ||
							partnerContentFields[0].equals("POI") ||
							partnerContentFields[0].equals("WEB"))
						{
							AllePartnerContentRecord record = new AllePartnerContentRecord();

							if (AltePartnerContentArt.equals(partnerContentFields[0]) == false)
							{
								AltePartnerContentArt = partnerContentFields[0];
								record.newTitel = true;
								record.ContentTitel = "Unknow";
								if (AltePartnerContentArt.equals("TOUR")) record.ContentTitel = globalRef.getString(R.string.sz_Touren_);
								if (AltePartnerContentArt.equals("POI")) record.ContentTitel = globalRef.getString(R.string.sz_Pois_);
								if (AltePartnerContentArt.equals("WEB")) record.ContentTitel = globalRef.getString(R.string.sz_Web_Selected_);
							}

							if (AltePartnerContentArt.equals("TOUR"))
							{
								record.ContentArt = partnerContentFields[0];
								record.Art = partnerContentFields[1];
								record.Sortierung = partnerContentFields[2]; //Sortierungswert
								record.Id = (partnerContentFields[3]).toUpperCase();
								record.Titel = partnerContentFields[4];
								record.Zusatz= partnerContentFields[5].replace("(","").replace(")", "");

								// Thumb bereits auf Dem Server vorhanden ?
								if (partnerContentFields[6].equals("1")) record.thumbVorhanden = true;
								else { // nicht vorhanden...
									record.thumbGeladen = true; // Fertig
									record.thumbNail = AlleTourenRecord.setDefaultThumbNail(record.Id, partnerContentFields[7]);
								}
							}

							if (AltePartnerContentArt.equals("POI"))
							{
								record.ContentArt = partnerContentFields[0];
								record.Art = partnerContentFields[1];
								record.Posi.X = Double.valueOf(partnerContentFields[1]);
								record.Posi.Y = Double.valueOf(partnerContentFields[2]);
								record.ArtNr = Integer.valueOf(partnerContentFields[3]); // KatNr, wird unten über die Kats nachgeschlagen
								record.Id = partnerContentFields[7];
								record.Titel = partnerContentFields[8];
								// Thumb bereits auf Dem Server vorhanden ?
								if (partnerContentFields[9].equals("1")) record.thumbVorhanden = true;
								else { // nicht vorhanden...
									record.thumbVorhanden = false;
									record.thumbGeladen = true; // Fertig
								}
							}

							if (AltePartnerContentArt.equals("WEB"))
							{
								record.ContentArt = partnerContentFields[0];
								record.Titel = partnerContentFields[1];
								record.Zusatz = partnerContentFields[2];
								record.Sortierung = partnerContentFields[3];
								record.thumbNail = getWerbeLogo();
								record.thumbVorhanden = false;
								record.thumbGeladen= true;
							}

							globalRef.AllePartnerContent.add(record);
						}


						if (partnerContentFields[0].equals("KATS"))
						{
							for (String katZeile : partnerContentFields)
							{
								if (katZeile.contains("@"))
								{
									Kats = TextUtils.split(katZeile, "@");
									if (Kats.length >= 4) {
										PoiKats poiKat = new PoiKats();
										poiKat.KatNr = Integer.valueOf(Kats[0]);
										poiKat.KatText = Kats[1];
										poiKat.OberkatNr = Integer.valueOf(Kats[2]);
										poiKat.OberkatText = Kats[3];
										PoiKategorien.add(poiKat);
									}
								}
							}
						}
					}
				}

				// Nun noch nachschlagen, zu welcher Obergruppe die POI gehören
				for(AllePartnerContentRecord poi:globalRef.AllePartnerContent)
				{
					if (poi.ContentArt.equals("POI"))
					{
						int arrayIndex = PoiKats.getOberkatIndexArray(poi.ArtNr, PoiKategorien);
						poi.Art = PoiKategorien.get(arrayIndex).KatText;
						poi.OberkatNr = PoiKategorien.get(arrayIndex).OberkatNr;
						poi.Oberkat = PoiKategorien.get(arrayIndex).OberkatText;
						
						// Default Icon ? 
						poi.thumbNail = PoiDetailRecord2.setDefaultThumbNail(poi.thumbVorhanden, poi.Id, poi.OberkatNr);
					}
				}

			} // if Daten in Ordnung

			bitteWarten.stoppMeldung();

			if (globalRef.AllePartnerContent.isEmpty())
			{
				Message message = new Message();
				message.arg1 = 4;
				handler.sendMessageDelayed(message, 10);
			}
			else
			{
				refreshTable();
			}
		}
	}


	@Override
	public void internetFail(String key) {
		if (key.equals("GetPartnerContent")) // Alle Touren vom Server & Kats abgerufen ?
		{
			bitteWarten.stoppMeldung();
			Message message = new Message();
			message.arg1 = 5;
			handler.sendMessageDelayed(message, 10);
		}
	}

	private int oldFirstVisiblePosition = 0;
	private boolean viewGeandert = false;

	public class SuchenMenuAdapter extends BaseAdapter implements DownloadInternetDataThreadInterface {
		private LayoutInflater mInflater;

		class ViewHolder {
			TextView textTitel;
			TextView textDetail;
			ImageView imageView;
			TextView gruppenText;
		}

		public SuchenMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);


		}

		/**
		 * The number of items in the list is determined by the number of partner
		 * content entries.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return globalRef.AllePartnerContent.size();
		}

		/**
		 * Returns the partner content record at this position.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return globalRef.AllePartnerContent.get(position);

		}

		/**
		 * Item ids are not used, always 0.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary
			// calls
			// to findViewById() on each row.
			final int tourenArrayIndex = position;
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no
			// need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater
						.inflate(
								R.layout.cell_image_title_subtitle,
								null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.gruppenText = (TextView) convertView
						.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) convertView
						.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) convertView
						.findViewById(R.id.TextDetail);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			if (globalRef.AllePartnerContent.get(tourenArrayIndex).ContentArt.equals("WEB"))
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, ViewForUrl.class);
						Bundle intentParams = new Bundle();

						intentParams.putString("BackButtonTitle", globalRef.PartnerSelected);
						intentParams.putString("Titel", globalRef.AllePartnerContent.get(tourenArrayIndex).Titel);
						intentParams.putString("Url", globalRef.AllePartnerContent.get(tourenArrayIndex).Sortierung);

						intent.putExtras(intentParams);
						startActivityForResult(intent, 4);
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});

			if (globalRef.AllePartnerContent.get(tourenArrayIndex).ContentArt.equals("TOUR"))
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(self, TourBeschrieb.class);
						Bundle intentParams = new Bundle();

						intentParams.putInt("BackButtonTitle", R.string.sz_Touren_);
						intentParams.putString("TrackId", globalRef.AllePartnerContent.get(tourenArrayIndex).Id);
						intentParams.putString("ArtNr", "2"); // Andere
						intentParams.putBoolean("privateWwwTour", false);
						intentParams.putInt("DatabaseForIndex", 2);
						intentParams.putInt("AlleTourenArrayIndex", tourenArrayIndex);

						intent.putExtras(intentParams);
						startActivityForResult(intent, 3);
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});


			if (globalRef.AllePartnerContent.get(tourenArrayIndex).ContentArt.equals("POI"))
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int poiArrayIndex = AllePoisRecord.getPoiIndex(globalRef.AllePartnerContent.get(tourenArrayIndex).Id,
															 globalRef.AllePois);
						if (poiArrayIndex == -1)
						{
							 AllePoisRecord poiGrob = new AllePoisRecord();
							 poiGrob.PoiId = globalRef.AllePartnerContent.get(tourenArrayIndex).Id;
							 poiGrob.Titel = globalRef.AllePartnerContent.get(tourenArrayIndex).Titel;
							 poiGrob.Kat = globalRef.AllePartnerContent.get(tourenArrayIndex).Art;
							 poiGrob.KatNr = globalRef.AllePartnerContent.get(tourenArrayIndex).ArtNr;
							 poiGrob.Oberkat = globalRef.AllePartnerContent.get(tourenArrayIndex).Oberkat;
							 poiGrob.OberkatNr = globalRef.AllePartnerContent.get(tourenArrayIndex).OberkatNr;
							 poiGrob.thumbNail = globalRef.AllePartnerContent.get(tourenArrayIndex).thumbNail;
							 poiGrob.thumbGeladen = globalRef.AllePartnerContent.get(tourenArrayIndex).thumbGeladen;
							 poiGrob.thumbVorhanden = globalRef.AllePartnerContent.get(tourenArrayIndex).thumbVorhanden;
							 poiGrob.thumbAmLaden = false;
							 globalRef.AllePois.add(poiGrob);
						}

						Intent intent = new Intent(self, PoiBeschrieb.class);
						Bundle intentParams = new Bundle();

						intentParams.putInt("BackButtonTitle", R.string.sz_Touren_);
						intentParams.putString("PoiId", globalRef.AllePartnerContent.get(tourenArrayIndex).Id);

						intent.putExtras(intentParams);
						startActivityForResult(intent, 7);
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});


			if (globalRef.AllePartnerContent.get(tourenArrayIndex).newTitel)
			{
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(globalRef.AllePartnerContent.get(tourenArrayIndex).ContentTitel);
			}
			else
			{
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}

			holder.imageView.setImageBitmap(globalRef.AllePartnerContent.get(tourenArrayIndex).thumbNail);
			holder.textTitel.setText(globalRef.AllePartnerContent.get(tourenArrayIndex).Titel);
			if (globalRef.AllePartnerContent.get(tourenArrayIndex).ContentArt.equals("POI"))
			{
				Ko poiKoordinate  = new Ko(globalRef.AllePartnerContent.get(tourenArrayIndex).Posi.X, globalRef.AllePartnerContent.get(tourenArrayIndex).Posi.Y);
				double distanz = poiKoordinate.DistanceTo(globalRef.LastPosi);

				if  (distanz >= 1000.0)
					holder.textDetail.setText(String.format(globalRef.getString(R.string.sz_P1f_km_entfernt_),distanz/1000));
				else
					holder.textDetail.setText(String.format(globalRef.getString(R.string.sz_P0f_Meter_entfernt_), distanz));
			}
			else
				holder.textDetail.setText(globalRef.AllePartnerContent.get(tourenArrayIndex).Zusatz);

			viewGeandert = true;
			return convertView;
		}


		/**
		 * Die Position der ersten Zeile, die auf dem Bildschirm angezeigt wird,
		 * feststellen
		 */
		private void checkIconsToDownload() {
			// Die Position der ersten Zeile des Bildschirms ermitteln:
			int aktuellFirstVisiblePosition = listView.getFirstVisiblePosition();

			// Haben sich die Bildschirm-Daten geändert ?
			if (aktuellFirstVisiblePosition == oldFirstVisiblePosition && viewGeandert == true) {
				viewGeandert = false;

				// Ab dieser Position können die Thumbnails nun nachgeladen werden:
				int lastVisiblePosition = listView.getLastVisiblePosition();

				for (int x = aktuellFirstVisiblePosition; x <= lastVisiblePosition; x++) {
					final int tourenArrayIndex = x;
					if (tourenArrayIndex < globalRef.AllePartnerContent.size())
					{
						if (globalRef.AllePartnerContent.get(tourenArrayIndex).thumbGeladen == true) continue;
						if (globalRef.AllePartnerContent.get(tourenArrayIndex).thumbAmLaden == true) continue;

						startIconDownload(tourenArrayIndex);
					}
				} // for
			}
			oldFirstVisiblePosition = aktuellFirstVisiblePosition;
		}


		/**
		 * Thumb vom Server abrufen
		 */
		private void startIconDownload(int position) {
			// Als erstes Prüfen, ob die Datei schon auf dem Handy als Datei gespeichert ist:
			String szThumbFile = getFilesDir()+"/TourenFotos_Thumb_" + globalRef.AllePartnerContent.get(position).Id + "_1.png";
			File FotoFile = new File(szThumbFile);
			Bitmap Image = null;
			if (FotoFile.exists())
				Image = BitmapFactory.decodeFile(szThumbFile);
			if (Image != null)
			{
				// In diesem Fall noch schnell in Global speichern:
				globalRef.AllePartnerContent.get(position).thumbNail = BitmapFactory.decodeFile(szThumbFile);
				globalRef.AllePartnerContent.get(position).thumbGeladen = true;
				globalRef.AllePartnerContent.get(position).thumbAmLaden = false;
				refreshTable();
			}
			else
			{
				// nicht gespeichert !
				if (FotoFile.exists()) FotoFile.delete();
				// Bild vom Server abrufen
				String szQuery = globalRef.Server;

				if (globalRef.AllePartnerContent.get(position).ContentArt.equals("POI"))
					szQuery +=  "Fotos/PoiThumbs/";
				else
					szQuery +=  "Fotos/ThumbNails/";

				szQuery +=  globalRef.AllePartnerContent.get(position).Id;
				szQuery += "_1.png";
				globalRef.AllePartnerContent.get(position).thumbAmLaden = true;
				DownloadInternetDataThread aktConnection_ =  new DownloadInternetDataThread(
						this, "GetThumbNail"+position, szQuery);
				aktConnection_.timeoutTime=60;
				aktConnection_.start();
				ConnectionArray.put(aktConnection_.key, aktConnection_);
			}
		}


		@Override
		public synchronized void internetFinish(String key, InputStream returnStream)
		{
			if ( key.contains("GetThumbNail"))
			{
				ConnectionArray.remove(key);
				String szIndex = key.replace("GetThumbNail", "");
				int iIndex = Constants.tryParseInt(szIndex);

				if (iIndex < globalRef.AllePartnerContent.size()) {
					globalRef.AllePartnerContent.get(iIndex).thumbNail = BitmapFactory.decodeStream(returnStream);
					globalRef.AllePartnerContent.get(iIndex).thumbGeladen = true;
					globalRef.AllePartnerContent.get(iIndex).thumbAmLaden = false;
					refreshTable();

					try {
						globalRef.AllePartnerContent.get(iIndex).thumbNail.compress(Bitmap.CompressFormat.PNG, 100,
								openFileOutput("TourenFotos_Thumb_" + globalRef.AllePartnerContent.get(iIndex).Id + "_1.png", 0));
					} catch (Exception e) {/* nichts*/}
				}

			}
		}


		@Override
		public synchronized void internetFail(String key) {
			if ( key.contains("GetThumbNail"))
			{
				ConnectionArray.remove(key);
				String szIndex = key.replace("GetThumbNail", "");
				int iIndex = Constants.tryParseInt(szIndex);

				if (iIndex < globalRef.AllePartnerContent.size()) {
					globalRef.AllePartnerContent.get(iIndex).thumbGeladen = true;
					globalRef.AllePartnerContent.get(iIndex).thumbAmLaden = false;
				}
			}
		}
	}

}
