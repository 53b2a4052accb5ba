/*
 * Lists the map products stored on the device: a fixed first row opens an unlock-code screen, and
 * one row follows for each map folder found on storage. RefreshContent scans the Maph subfolders
 * and parses each id.txt into records in AlleKarten. fillListContent turns those records into
 * ContentHolder rows keyed by position, and SuchenMenuAdapter draws them. Tapping a map row either
 * hands its map type and coordinates back to the caller or opens a sub-screen. Logos missing from
 * app storage are fetched by background threads, and internetFinish saves them to the file path
 * that later fills read.
 */
package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AlleKartenLoeschenRecord;
import Records.GlobalRef;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class KonfigKartenKpa extends ListActivity implements DownloadInternetDataThreadInterface {

	/**
	 * Keys are list positions 0..n with no gaps, because the adapter looks rows up directly by
	 * position.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
	private SuchenMenuAdapter suchenMenuAdapter;
	private KonfigKartenKpa self;
	GlobalRef globalRef;
	Bundle intentGetParams;

	/**
	 * Record k-1 backs list row k, since fillListContent walks this list in order starting at key
	 * 1.
	 */
	private ArrayList<AlleKartenLoeschenRecord> AlleKarten = new ArrayList<AlleKartenLoeschenRecord>();
	/**
	 * Set by RefreshContent; customizeTableView shows the hint alert when it is zero.
	 */
	int anzahlKartenImPhone = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		globalRef = CyvaTra.getInstance().globalRef;
		intentGetParams = getIntent().getExtras();
		// When this reports true, no layout or adapter is set up in this pass, so ListContent and
		// suchenMenuAdapter stay null.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		// Without a KuId the screen closes at once.
		if (globalRef.KuId != null) {
			if (!orientationGeandert) {
				ListContent = new TreeMap<Integer, ContentHolder>();
				setContentView(R.layout.table_view);
				// customizeTableView calls RefreshContent, which fills AlleKarten, so it has to
				// run before fillListContent reads the records.
				customizeTableView();
				fillListContent();
				suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyProcessed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// search key is consumed without action
			break;
		// Back goes through endActivity so the closing slide animation is applied.
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			keyProcessed = super.onKeyDown(keyCode, event);
		}
		return (keyProcessed);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-null result from a child screen is passed unchanged to this screen's caller, and
		// this screen closes; a null result means the user came back without choosing, so the list
		// is rebuilt.
		if (data != null) {
			this.endActivity(data);
		} else {
			// Rescan storage first so fillListContent works on current records, then tell the
			// adapter to redraw.
			RefreshContent();
			fillListContent();
			suchenMenuAdapter.notifyDataSetChanged();
		}
	}

	private void customizeTableView() {
		// Layout-Ergänzungen
		TextView topBarTitel = (TextView) this.findViewById(R.id.TopBarTitel);
		topBarTitel.setTextSize(16);
		topBarTitel.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		topBarTitel.setLayoutParams(lp);
		topBarTitel.setText(R.string.sz_Kartenprodukte_Partnerverlage);
		// Button Back
		final Button backButton = (Button) this.findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// Expects the caller to pass a string resource id under BackButtonTitle; intentGetParams
		// must not be null here.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
		// restlicher Inhalt
		RefreshContent();
		// Runs only during onCreate, so the hint appears when the screen opens with no maps on the
		// device.
		if (anzahlKartenImPhone == 0) {
			Alerts.Ok(R.string.sz_Kartenprodukte_Partnerverlage_download, R.string.sz_An_dieser_Stelle_koennen_Sie_Karten_von_Partnerverlage, this);
		}
	}

	private void endActivity(Intent result) {
		// The result must be set before finish, or the caller does not receive it.
		this.setResult(Activity.RESULT_OK, result);
		this.endActivity();
	}

	private void endActivity(Bundle bundle) {
		Intent result = new Intent();
		result.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, result);
		this.endActivity();
	}

	private void endActivity() {
		this.finish();
		// Slides the way opposite to how child screens are opened.
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void fillListContent() {
		// Called again after each return from a child, so old rows are dropped before rebuilding.
		ListContent.clear();
		Resources myResources = CyvaTra.getInstance().getResources();
		// Row 0 always exists; its keyText "0" is what getView checks to attach the unlock-code
		// click handler.
		ListContent.put(
				0,
				new ContentHolder("0", true, R.string.sz_Karten_im_iPhone_speichern_, R.drawable.menu_karten_partner, R.string.sz_Freischaltcode_,
						R.string.sz_eingeben_Karte_beziehen_));
		boolean gruppeAnzeigen = true;
		int i = 1;
		for (AlleKartenLoeschenRecord record : AlleKarten) {
			// Only the first map row shows the group header: i=1 keeps it true, and from i=2
			// onward it is false.
			if (i > 1) {
				gruppeAnzeigen = false;
			}
			String kartenArtText = Constants.getMaphTourenArtText(globalRef, record.TourenArt);
			String bild = Constants.getMaphTourenArtBild(record.TourenArt);
			// Appends the last digit of the row number, so i=12 asks for the type's drawable
			// ending in 2.
			bild += i % 10;
			Bitmap logo;
			// Logo values longer than five characters are treated as file names that can be
			// downloaded; shorter ones fall back to the bundled drawable.
			if (record.Logo.length() > 5) {
				String iconMapLogoFilePath = globalRef.appContext.getFilesDir() + "/werbelogo_" + record.Logo;
				File file = new File(iconMapLogoFilePath);
				// A file saved by an earlier download is used. Otherwise the row shows the
				// placeholder, and the fetched logo appears only after a later fill.
				if (file.exists()) {
					logo = BitmapFactory.decodeFile(iconMapLogoFilePath);
				} else {
					logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.CyvaTra"));
					if (globalRef.KartenVomServerLaden) {
						String szQuery = globalRef.Server;
						szQuery += "Produkte/Maps/";
						szQuery += record.Logo;
						// go online
						DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "MapLogo" + record.Logo, szQuery);
						downloadInternetDataThread.start();
					}
				}
			} else {
				logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.CyvaTra"));
			}
			String ablaufDatum = Constants.getKartenAblaufDatum(globalRef, record.Prefix);
			String Mst;
			// A known expiry date takes priority over the map type and scale text.
			if (ablaufDatum.length() > 0) {
				Mst = globalRef.getString(R.string.sz_Nutzbar_bis) + ": " + ablaufDatum;
			} else {
				Mst = kartenArtText + " " + String.format(globalRef.getString(R.string.sz_Mst_P_), record.Massstab);
			}
			// keyText holds the row number as a string, which the click handler parses back to
			// index AlleKarten.
			ListContent.put(i, new ContentHolder("" + i, gruppeAnzeigen, globalRef.getString(R.string.sz_Karten_im_iPhone_), logo, record.Titel, Mst));
			i++;
		}
	}

	void RefreshContent() {
		AlleKarten.clear();
		String path = globalRef.SdMapsDir + "/Maph/";
		File dir = new File(path);
		// list returns null when the directory is missing, which leaves zero maps.
		String[] chMaph = dir.list();
		if (chMaph != null) {
			for (int i = 0; i < chMaph.length; i++) {
				String chMaphx_id = path + chMaph[i] + "/id.txt";
				// Fields in id.txt are separated by "@"; files with fewer than 56 fields are
				// skipped.
				String[] mc = TextUtils.split(Constants.readTextFile(chMaphx_id), "@");
				if (mc.length >= 56) {
					AlleKartenLoeschenRecord record = new AlleKartenLoeschenRecord();
					record.newTitel = false;
					record.Titel = mc[6];
					record.Massstab = mc[21];
					record.TourenArt = mc[7];
					record.Prefix = mc[3];
					// Fields 28 and 29 are joined with ";" here and split back into X and Y by the
					// row click handler.
					record.PathBisZoom = mc[28] + ";" + mc[29];
					if (mc[35].length() > 0) {
						record.Layer = 1;
					} else {
						record.Layer = 0;
					}
					record.AnzahlKacheln = 0;
					record.Logo = mc[34];
					// Only records with a non-empty field 33 are listed and counted.
					if (mc[33].length() != 0) {
						AlleKarten.add(record);
					}
				}
			}
		}
		anzahlKartenImPhone = AlleKarten.size();
	}

	public class SuchenMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		/**
		 * The inflater comes from the activity context and is reused for every new row.
		 */
		public SuchenMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return ListContent.size();
		}

		public Object getItem(int position) {
			return ListContent.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView = convertView;
			// annahme: wenn wirklich das view-object schon vorhanden ist, dann ist auch der holder geladen
			if ((rowView != null) && (ListContent.get(position).viewHolderGeneriert)) {
				// get holder from view
				holder = (ViewHolder) rowView.getTag();
			} else {
				// new view needed
				rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
				// init holder
				holder = new ViewHolder();
				// Views are looked up once per inflated row and kept in the holder for reuse.
				holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);
				// store holder with view
				ListContent.get(position).viewHolderGeneriert = true;
				// The tag lets a recycled row get its holder back without searching the views
				// again.
				rowView.setTag(holder);
			}
			// Row 0 opens HkfKarteSpeichern with request code 19; whatever it returns is handled
			// in onActivityResult.
			if (ListContent.get(position).keyText.equals("0")) {
				rowView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent;
						intent = new Intent(self, HkfKarteSpeichern.class);
						Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intentParams.putBoolean("IsHkf", false);
						intent.putExtras(intentParams);
						startActivityForResult(intent, 19);
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			} else {
				rowView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Maps the row key to a record, for example key 3 gives AlleKarten.get(2).
						int i = Constants.tryParseInt(ListContent.get(position).keyText);
						AlleKartenLoeschenRecord record = AlleKarten.get(i - 1);
						// Records with Layer 0 go straight back to the caller with a map type and
						// coordinates. Any other record opens KonfigKartenSub with request code
						// 34.
						if (record.Layer == 0) {
							Bundle bundle = new Bundle();
							bundle.putString("CallFunction", "gotoKarteAndSetNewMapTypeWithPosition");
							bundle.putString("MapType", record.Prefix);
							String[] koo = TextUtils.split(record.PathBisZoom, ";");
							if (koo.length > 0) {
								bundle.putDouble("X", Double.parseDouble(koo[0]));
								bundle.putDouble("Y", Double.parseDouble(koo[1]));
								endActivity(bundle);
							}
						} else {
							Intent intent;
							intent = new Intent(self, KonfigKartenSub.class);
							Bundle intentParams = new Bundle();
							intentParams.putString("MapType", record.Prefix);
							intentParams.putString("TopBarTitel", record.Titel);
							// The current top bar title becomes the sub-screen's back button
							// label.
							intentParams.putString("BackButtonTitle", (String) ((TextView) findViewById(R.id.TopBarTitel)).getText());
							intent.putExtras(intentParams);
							startActivityForResult(intent, 34);
							self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					}
				});
			}
			// A hidden header also has its text cleared, so a recycled row shows no leftover
			// label.
			if (ListContent.get(position).gruppeAnzeigen) {
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText);
			} else {
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			holder.imageView.setImageBitmap(ListContent.get(position).bild);
			holder.textTitel.setText(ListContent.get(position).textTitel);
			holder.textDetail.setText(ListContent.get(position).textDetail);
			return rowView;
		}
	}

	/**
	 * Holds the display data for one list row, plus a flag noting that a view holder has been
	 * built for it.
	 */
	class ContentHolder {
		public boolean viewHolderGeneriert = false;
		public String keyText;
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;

		/**
		 * Takes resource ids: -1 gives empty text, or the transparent placeholder image when
		 * passed for the picture.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail) {
			Resources myResources = CyvaTra.getInstance().getResources();
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			if (GruppenText == -1) {
				gruppenText = "";
			} else {
				gruppenText = getString(GruppenText);
			}
			if (Bild == -1) {
				bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			} else {
				bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			if (TextTitel == -1) {
				textTitel = "";
			} else {
				textTitel = getString(TextTitel);
			}
			if (TextDetail == -1) {
				textDetail = "";
			} else {
				textDetail = getString(TextDetail);
			}
		}

		/**
		 * Takes ready values as they are, for map rows built from records.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail) {
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText = GruppenText;
			bild = Bild;
			textTitel = TextTitel;
			textDetail = TextDetail;
		}
	}

	/**
	 * Removes the MapLogo prefix to get the logo name, decodes the stream, and writes it as PNG
	 * under werbelogo_ in private app files. fillListContent checks this same path under
	 * getFilesDir. If writing fails, no file exists, so a later fill shows the placeholder and, if
	 * server loading is on, starts the download again.
	 */
	public void internetFinish(String key, InputStream returnStream) {
		if (key.contains("MapLogo")) {
			String szFile = key.replace("MapLogo", "");
			String logoFilePath = "werbelogo_" + szFile;
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
			try {
				Image.compress(CompressFormat.PNG, 100, self.openFileOutput(logoFilePath, Context.MODE_PRIVATE));
			} catch (Exception e) {
				// Something went wrong
			}
		}
	}

	public void internetFail(String key) {
		if (key.contains("MapLogo")) {
		}
	}

}
