/*
 * Lists the offline maps stored on the device under a fixed first row that opens a screen for
 * saving maps. Tapping a map row either returns its map type and coordinates to the caller or
 * opens a sub-list for layered maps. RefreshContent scans the map folders into AlleKarten,
 * fillListContent turns those records into ContentHolder rows, and SuchenMenuAdapter renders the
 * rows. Missing logos are fetched on background threads, and internetFinish writes each one to a
 * private file that fillListContent looks for the next time it builds the rows.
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
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class KonfigKartenHkf extends ListActivity implements DownloadInternetDataThreadInterface
{	
    /**
     * Outer-instance reference used as the Context for intents and transitions inside the
     * anonymous click listeners.
     */
    private KonfigKartenHkf self;
	GlobalRef globalRef;
	Bundle intentGetParams;
	/**
	 * Keyed by row position: key 0 is the fixed save row, and keys 1..n are the maps, where key k
	 * shows AlleKarten element k-1.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Filled by RefreshContent in the order dir.list returns the folders; row keys index into this
	 * list, so it must not change between fillListContent and a click.
	 */
	private ArrayList<AlleKartenLoeschenRecord> AlleKarten = new ArrayList<AlleKartenLoeschenRecord>();
	int anzahlKartenImPhone = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		self = this;
		globalRef = CyvaTra.getInstance().globalRef;
		intentGetParams = getIntent().getExtras();		

		// When this reports a change, all list setup below is skipped in this instance.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
        // Without a KuId the screen closes at once.
        if (globalRef.KuId == null)	{
        	finish();
        } else {
			if (!orientationGeandert) {
		        // customizeTableView calls RefreshContent, so AlleKarten is filled before
		        // fillListContent reads it.
		        ListContent = new TreeMap<Integer, ContentHolder>();
		        setContentView(R.layout.table_view);
		        customizeTableView();
		        fillListContent();
		        
		        suchenMenuAdapter = new SuchenMenuAdapter(this); 
		        this.setListAdapter(suchenMenuAdapter); 
	    	}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;
		switch (keyCode)
		{
             // The search key is consumed and does nothing.
             case KeyEvent.KEYCODE_SEARCH:
                 break;
             case KeyEvent.KEYCODE_BACK:
            	 endActivity();
                 break;
             default:
                 res = super.onKeyDown(keyCode, event);
                 break;
		}
		return res;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result data from a child is passed on as this screen's result and the screen closes;
		// without data the folders are rescanned and the rows rebuilt so the list shows the
		// current maps.
		if (data != null) {
			endActivity(data);
		} else {
	        RefreshContent();
	        fillListContent();
	        suchenMenuAdapter.notifyDataSetChanged();
		}
	}
	
	private void customizeTableView()
	{
		TextView TextView = (TextView) findViewById(R.id.TopBarTitel);
		TextView.setTextSize(16);
		TextView.setGravity(Gravity.CENTER);
        // Places the title to the right of the back button.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
        TextView.setLayoutParams(lp);
		TextView.setText("Hallwag Kümmerly+Frey");
        Button BackButtonButton = (Button) findViewById(R.id.TopBarBackButton);
		BackButtonButton.setVisibility(View.VISIBLE);
		// BackButtonTitle is read as an int string resource id, not as text.
		BackButtonButton.setText(intentGetParams.getInt("BackButtonTitle"));
		BackButtonButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			endActivity();
            }
		});

		// Counts the stored maps so the hint alert appears only when there are none.
		RefreshContent();
		if (anzahlKartenImPhone == 0) {
			Alerts.Ok("Hallwag Kümmerly + Frey Karten-Download", R.string.sz_An_dieser_Stelle_koennen_Sie_Karten_von_Hallwag_Ku, this);
		}
	}
	
	/**
	 * Each endActivity overload sets a result where needed and then calls the no-argument version,
	 * which closes with the slide animation.
	 */
	private void endActivity(Intent result)
	{
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}
	
	private void endActivity(Bundle bundle)
	{
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(Activity.RESULT_OK, result);
		endActivity();
	}
	
	private void endActivity()
	{
		finish();
	    // Called after finish so the closing uses the slide-out animation.
	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

    private void fillListContent()
    {
        ListContent.clear();
        Resources myResources = CyvaTra.getInstance().getResources();

	        // The fixed entry uses the resource-id constructor; its key "0" tells getView to open
	        // the save screen.
	        ListContent.put(0, new ContentHolder("0", true, R.string.sz_Karten_im_iPhone_speichern_, R.drawable.menu_hkf, R.string.sz_Freischaltcode_, R.string.sz_eingeben_Karte_beziehen_));
        // Only the first map row (i == 1) shows the group header, so all maps appear under one
        // heading.
        boolean gruppeAnzeigen = true;
        int i = 1;
        for (AlleKartenLoeschenRecord record : AlleKarten) {
			if (i > 1) gruppeAnzeigen = false;
        	String kartenArtText = Constants.getMaphTourenArtText(globalRef, record.TourenArt);
        	String bild = Constants.getMaphTourenArtBild(record.TourenArt);
        	// The last digit of the row number picks one of ten drawable variants: the 12th map
        	// gets the base name plus "2".
        	bild += i%10;
        	Bitmap logo;
        	// Logo names of five characters or fewer fall back to the bundled drawable.
        	if (record.Logo.length() > 5) {
		        String iconMapLogoFilePath = globalRef.appContext.getFilesDir() + "/werbelogo_" + record.Logo;
		        File file = new File(iconMapLogoFilePath);
		        if (file.exists()) {
		        	logo = BitmapFactory.decodeFile(iconMapLogoFilePath);
				} else {
		        	// The bundled drawable serves as a placeholder; a downloaded logo only appears
		        	// on a later rebuild, because internetFinish does not refresh the rows.
		        	logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.CyvaTra"));
		    		if (globalRef.KartenVomServerLaden) {
						String szQuery = globalRef.Server;
						szQuery += "Produkte/Maps/";
						szQuery += record.Logo;
						// The "MapLogo" prefix in the key lets internetFinish recognise the
						// download and recover the file name.
						DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "MapLogo"+ record.Logo, szQuery);
						downloadInternetDataThread.start();
		    		}
				}
        	} else {
	        	logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.CyvaTra"));
        	}
			String ablaufDatum = Constants.getKartenAblaufDatum(globalRef, record.Prefix);
			String Mst;
			// An expiry date, when one exists, replaces the map-type and scale line.
			if (ablaufDatum.length() > 0) {
				Mst = globalRef.getString(R.string.sz_Nutzbar_bis) + ": " + ablaufDatum;
			} else {
				Mst = kartenArtText + " " + String.format(globalRef.getString(R.string.sz_Mst_P_), record.Massstab);
			}
	        // The key is the row number as text; the click handler parses it back to find the
	        // record.
	        ListContent.put(i, new ContentHolder("" + i, gruppeAnzeigen, globalRef.getString(R.string.sz_Karten_im_iPhone_), logo, record.Titel, Mst));
	        i++;
        }
    }
    
    void RefreshContent()
    {
    	AlleKarten.clear();
    	// Each subfolder of Maph is one map, described by an id.txt of '@'-separated fields.
    	String path = globalRef.SdMapsDir + "/Maph/";
    	File dir = new File(path);
    	String[] chMaph = dir.list();
    	// dir.list returns null when the folder is missing, which leaves the list empty.
    	if(chMaph != null) {
    		for (int i = 0; i < chMaph.length; i++) {
        		String chMaphx_id = path + chMaph[i] + "/id.txt";
        		String[] mc = TextUtils.split(Constants.readTextFile(chMaphx_id), "@");
        		// Files with fewer than 56 fields are skipped, because the fields are read by
        		// fixed index.
        		if (mc.length >= 56) {			
	    			AlleKartenLoeschenRecord record = new AlleKartenLoeschenRecord();
	    			record.newTitel = false;
	    			record.Titel = mc[6];
	    			record.Massstab = mc[21];
	    			record.TourenArt = mc[7];
	    			record.Prefix = mc[3];
					record.PathBisZoom = mc[28] + ";" + mc[29];
					// A non-empty field 35 marks a layered map, which opens KonfigKartenSub
					// instead of returning coordinates.
					if (mc[35].length() > 0) {
						record.Layer = 1;
					} else {
						record.Layer = 0;
					}
	    			record.AnzahlKacheln = 0;
	    			record.Logo = mc[34];
					// Only records whose field 33 is empty are listed.
					if (mc[33].length() == 0) AlleKarten.add(record);
        		}
        	}
    	}
    	anzahlKartenImPhone = AlleKarten.size();
    }
    
	@Override
	public void internetFinish(String key, InputStream returnStream) {
		// Downloads with other keys are ignored.
		if (key.contains("MapLogo")) {
			// For example, key "MapLogologo.png" is saved as "werbelogo_logo.png", the name
			// fillListContent checks for.
			String szFile = key.replace("MapLogo", "");
	        String logoFilePath = "werbelogo_" + szFile;
			Bitmap Image = BitmapFactory.decodeStream(returnStream);
			// Any failure is swallowed; the placeholder stays in use.
			try {
				FileOutputStream out = openFileOutput(logoFilePath, Context.MODE_PRIVATE);
				Image.compress(Bitmap.CompressFormat.PNG, 100, out);
			 } catch (Exception e) {
			 }
		}
	}

	@Override
	public void internetFail(String key) {
		// Failed logo downloads are ignored, so the placeholder image remains.
		if (key.contains("MapLogo")) {			
		}
	}
	  
    public class SuchenMenuAdapter extends BaseAdapter 
    {
		
    	private LayoutInflater mInflater;
    	
    	public SuchenMenuAdapter(Context context) 
		{
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount()
		{
			// Includes the fixed row, so n maps give n+1 rows.
			return ListContent.size();
		}
		
		public Object getItem(int position) 
        { 
                return ListContent.get(position); 
        } 

        public long getItemId(int position) 
        { 
                // All rows report id 0.
                return 0; 
        }
		
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			View rowView = convertView;

			// If view is null or viewHolderGeneriert is false inflate view.
			if (rowView == null || ListContent.get(position).viewHolderGeneriert == false) {
				rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
                // Setup holder pattern
				holder = new ViewHolder();
				holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);

				ListContent.get(position).viewHolderGeneriert = true;
				
				// Mark view
				rowView.setTag(holder);
			} else {
				// Use tagged view and extract its holder
				holder = (ViewHolder) rowView.getTag();
			}
		    
			// The listener is set on every call because a recycled view may carry the listener of
			// another position.
			if (ListContent.get(position).keyText.equals("0")) {
				rowView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				        Intent intent = new Intent(self, HkfKarteSpeichern.class);
						Bundle intentParams = new Bundle();
						intentParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intentParams.putBoolean("IsHkf", true);
						intent.putExtras(intentParams);
						// Request code 19; the result arrives in onActivityResult.
						startActivityForResult(intent, 19);
						self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
			} else {
				rowView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Row key minus one gives the AlleKarten index: key "3" opens AlleKarten
						// element 2.
						int i = Constants.tryParseInt(ListContent.get(position).keyText) - 1;
						AlleKartenLoeschenRecord record = AlleKarten.get(i);
						if (record.Layer == 0) {
							Bundle bundle = new Bundle();
							bundle.putString("CallFunction", "gotoKarteAndSetNewMapTypeWithPosition");
							bundle.putString("MapType", record.Prefix);
					        // PathBisZoom holds fields 28 and 29 as "x;y", parsed here into X and
					        // Y; an empty path splits into no parts, so nothing is returned and
					        // the screen stays open.
					        String[] koo = TextUtils.split(record.PathBisZoom, ";");
					        if (koo.length > 0) {
					        	bundle.putDouble("X", Double.parseDouble(koo[0]));
					        	bundle.putDouble("Y", Double.parseDouble(koo[1]));

					        	endActivity(bundle);
							}
						} else {
					        Intent intent = new Intent(self, KonfigKartenSub.class);
							Bundle intentParams = new Bundle();
							intentParams.putString("MapType", record.Prefix);
							intentParams.putString("TopBarTitel", record.Titel);
							// The sub screen's back button shows this screen's title.
							intentParams.putString("BackButtonTitle", (String)((TextView) findViewById(R.id.TopBarTitel)).getText());
							intent.putExtras(intentParams);
					        startActivityForResult(intent, 34);
							self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					}
				});
			}

		    // Hidden headers also have their text cleared so a recycled view shows nothing stale.
		    if (ListContent.get(position).gruppeAnzeigen == true) {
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
			
		class ViewHolder {
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
		}

	}    
    
	/**
	 * Display data for one row, plus the flag getView uses to decide whether to inflate a fresh
	 * view.
	 */
	class ContentHolder
    {
		public boolean viewHolderGeneriert = false;
		public String keyText;
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;
		
		/**
		 * A value of -1 for any resource argument gives empty text or the transparent placeholder
		 * image.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail)
		{
            Resources myResources = CyvaTra.getInstance().getResources();
	        keyText = KeyText;
	        gruppeAnzeigen = GruppeAnzeigen;
	        if (GruppenText == -1) {
	    		gruppenText = "";
	        } else {
	    		// getString is resolved through the enclosing activity.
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
		 * Takes values that are already resolved, as built for the map rows, and stores them as
		 * given.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail)
		{
	        keyText = KeyText;
	        gruppeAnzeigen = GruppeAnzeigen;
	        gruppenText = GruppenText;
	        bild = Bild;
	        textTitel = TextTitel;
	        textDetail = TextDetail;
		}

    }

}
