/*
 * Lists the sub maps stored for one map and returns the chosen one to the calling activity.
 * onCreate reads the map type and top-bar texts from the intent extras. RefreshContent parses the
 * map's id.txt into AlleKarten, fillListContent turns each record into a ContentHolder row keyed
 * by its index, and SuchenMenuAdapter draws those rows. Tapping a row finishes with RESULT_OK and
 * a bundle naming the sub map and its start coordinates. Missing logos are fetched by background
 * download threads, and their internetFinish callback stores each image as a private file that
 * later list builds read.
 */
package com.CyvaTra.KonfigKarten;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AlleKartenLoeschenRecord;
import Records.GlobalRef;
import Records.MaphField35;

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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class KonfigKartenSub extends ListActivity implements DownloadInternetDataThreadInterface{
   
   /**
    * Map type from the "MapType" intent extra, set in customizeTableView; it must be set before
    * RefreshContent builds the id.txt path from it.
    */
   private String MapType;
   
   /**
    * Display rows keyed by 0-based index. They are built in the same loop order as AlleKarten, so
    * a row's key doubles as the index into that list.
    */
   private TreeMap <Integer, ContentHolder> ListContent;
   private SuchenMenuAdapter suchenMenuAdapter;
   private ArrayList<AlleKartenLoeschenRecord> AlleKarten = new ArrayList<AlleKartenLoeschenRecord>();
   
   GlobalRef globalRef;
   Bundle intentGetParams;
   
   /**
    * Number of sub map records read by the last RefreshContent.
    */
   int anzahlKartenImPhone = 0;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.globalRef = CyvaTra.getInstance().globalRef;
      this.intentGetParams = this.getIntent().getExtras();
      
      // When ifThenSetLandscape reports that it changed the orientation, no view is built here. A
      // null KuId ends the activity at once.
      boolean orientationGeandert=Constants.ifThenSetLandscape(this,globalRef.OrientationLandscape);
      if (globalRef.KuId != null){
         if (!orientationGeandert){
            this.ListContent = new TreeMap <Integer, ContentHolder>();
            this.setContentView(R.layout.table_view);
            this.customizeTableView();
            this.fillListContent();
            this.suchenMenuAdapter = new SuchenMenuAdapter(this);
            this.setListAdapter(this.suchenMenuAdapter);
         }
      }
      else{
         this.finish();
      }
   }
   
   /**
    * The search key is consumed with no action. Back finishes without setting a result, the same
    * as the top-bar back button.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean ret;
      switch (keyCode) {
      case KeyEvent.KEYCODE_SEARCH:
         ret = true;
         break;
      case KeyEvent.KEYCODE_BACK:
         endActivity();
         ret = true;
         break;
      default:
         ret = super.onKeyDown(keyCode, event);
         break;
      }
      return ret; 
   }
   
   /**
    * A child activity that returns data ends this one too, handing that data back unchanged with
    * RESULT_OK. Otherwise the records are reread from id.txt before the rows are rebuilt, and the
    * adapter is told to redraw.
    */
   public void onActivityResult( int requestCode, int resultCode, Intent data ) {
      super.onActivityResult(requestCode, resultCode, data);
      if (data!=null){
         endActivity(data);
      }
      else{
         RefreshContent();
         fillListContent();
         this.suchenMenuAdapter.notifyDataSetChanged();
      }
   }

   /**
    * Reads MapType, TopBarTitel and BackButtonTitle from the intent extras and places the title to
    * the right of the back button. It loads the records last, so that fillListContent in onCreate
    * has data.
    */
   private void customizeTableView() {
      this.MapType = this.intentGetParams.getString("MapType");
      
      TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
      topBarTitel.setTextSize(16);
      topBarTitel.setGravity(Gravity.CENTER);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
      topBarTitel.setLayoutParams(lp);
      topBarTitel.setText(this.intentGetParams.getString("TopBarTitel"));

      final Button backButton = (Button) findViewById (R.id.TopBarBackButton);
      backButton.setVisibility(View.VISIBLE);
      backButton.setText(this.intentGetParams.getString("BackButtonTitle"));
      backButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            endActivity();	 
         }
      });
      
      this.RefreshContent();
   }
   
   /**
    * Returns the given intent unchanged with RESULT_OK.
    */
   private void endActivity(Intent result){
      setResult(RESULT_OK, result);
      endActivity();
   }
   
   /**
    * Wraps the bundle in a new intent so the caller receives its keys as extras.
    */
   private void endActivity(Bundle bundle){
      Intent result = new Intent();
      result.putExtras(bundle);
      setResult(RESULT_OK, result);
      endActivity();
   }
   
   /**
    * Every exit path ends here with finish plus a slide animation, so any result must be set
    * before this call.
    */
   private void endActivity(){
      this.finish();
      this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
   }
   
   /**
    * Rebuilds ListContent from AlleKarten, one row per record, with row key i equal to the
    * record's index.
    */
   private void fillListContent() {
      this.ListContent.clear();
      
      Resources myResources = CyvaTra.getInstance().getResources();
      
      AlleKartenLoeschenRecord record;
      boolean gruppeAnzeigen = false;
      int i=0;
      String kartenArtText;
      String bild;
      Bitmap logo;
      
      for (Iterator<AlleKartenLoeschenRecord> iterator = AlleKarten.iterator(); iterator.hasNext();) {
         if (i>1)
            gruppeAnzeigen=false;
         record = iterator.next();
         kartenArtText = Constants.getMaphTourenArtText(this.globalRef,record.TourenArt);
         bild=Constants.getMaphTourenArtBild(record.TourenArt);
         // The default icon is the tour-type drawable name with i%10 appended, so row 12 appends
         // 2. The name is resolved by identifier in the drawable resources.
         bild += i%10;
         
         // Only logo names longer than five characters are looked up in the private file
         // werbelogo_<Logo> or downloaded. Shorter ones always use the default drawable.
         if (record.Logo.length()>5){
            String iconMapLogoFilePath = globalRef.appContext.getFilesDir() + "/werbelogo_"+record.Logo;
            File file = new File (iconMapLogoFilePath);
            if (file.exists()){
               logo = BitmapFactory.decodeFile(iconMapLogoFilePath);
            }
            else{
               logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.CyvaTra"));   
               if (this.globalRef.KartenVomServerLaden){
                  String szQuery=this.globalRef.Server;
                  szQuery+="Produkte/Maps/";
                  szQuery+=record.Logo;
                  // The key "MapLogo"+Logo lets internetFinish recover the logo name. This row
                  // keeps the default drawable, so the fetched logo only appears on a later
                  // rebuild.
                  DownloadInternetDataThread downloadInternetDataThread=new DownloadInternetDataThread(this, "MapLogo"+record.Logo, szQuery);
                  downloadInternetDataThread.start();
               }
            }
         }   
         else
            logo = BitmapFactory.decodeResource(myResources, myResources.getIdentifier(bild, "drawable", "com.CyvaTra"));
         
         // A non-empty expiry date for the record's prefix becomes the detail text. Otherwise the
         // detail text is the tour type text followed by the scale string formatted from Massstab.
         String ablaufDatum = Constants.getKartenAblaufDatum(this.globalRef,record.Prefix);
         String Mst;
         if (ablaufDatum.length()>0){
            Mst = this.globalRef.getString(R.string.sz_Nutzbar_bis) + ": " + ablaufDatum;
         }
         else{
            Mst = kartenArtText+" " + String.format(this.globalRef.getString(R.string.sz_Mst_P_), record.Massstab);
         }
         
         // The key text is the index as a string, which the click handler parses back to find the
         // record in AlleKarten.
         this.ListContent.put(i,
               new ContentHolder("" + i,
                     gruppeAnzeigen,
                     this.globalRef.getString(R.string.sz_Karten_im_iPhone_),
                     logo,
                     record.Titel,
                     Mst
                     ));
         i++;
      }
   }

   /**
    * Reads SdMapsDir/<MapType with "Maph" turned into "Maph/">/id.txt, splits it on '@', and makes
    * one record per sub map in field 35. For example, MapType Maph123 gives .../Maph/123/id.txt. A
    * file with fewer than 56 fields or an empty field 35 leaves AlleKarten empty.
    */
   void RefreshContent() {
      this.AlleKarten.clear();
      
      String path = this.globalRef.SdMapsDir + "/";
      path += this.MapType.replace("Maph", "Maph/");
      String val=Constants.readTextFile(path+"/id.txt");
      String[] field=TextUtils.split(val, "@");
      // field 35 of id.txt holds the sub maps of this map
      if (field.length>=56&& field[35].length()>0){
         MaphField35[] mapsField35 = MaphField35.getMaphField35Array(field[35]);
         for (int i=0; i<mapsField35.length; i++){
            MaphField35 subMap=mapsField35[i];
            AlleKartenLoeschenRecord record = new AlleKartenLoeschenRecord();
            record.newTitel=false;
            record.Titel = subMap.Titel;
            record.Massstab = subMap.Untertitel;
            // All sub maps share the parent's tour type from field 7.
            record.TourenArt=field[7];
            // Prefix joins field 3 and the sub map id, so field 3 ABC and id 4 give ABC-4. It is
            // sent back as the new MapType when the row is picked.
            record.Prefix=field[3]+"-"+subMap.Id;
            // Start coordinates are stored as "x;y" and split again in the row click handler.
            record.PathBisZoom = Double.toString(subMap.StartX) + ";" + Double.toString(subMap.StartY);
            record.Layer=0;
            record.AnzahlKacheln=0;
            record.Logo=subMap.Logo;
            this.AlleKarten.add(record);
         }
      }
      this.anzahlKartenImPhone=this.AlleKarten.size();
    }   
   
   /**
    * Serves rows straight from ListContent. Every item id is 0.
    */
   public class SuchenMenuAdapter extends BaseAdapter {
      private LayoutInflater mInflater;

      public SuchenMenuAdapter(Context context) {
         mInflater = LayoutInflater.from(context);
      }

      public int getCount() {
         return KonfigKartenSub.this.ListContent.size();
      }

      public Object getItem(int position) {
         return KonfigKartenSub.this.ListContent.get(position);
      }

      public long getItemId(int position) {
         return 0;
      }
      
      public View getView(final int position, View convertView, ViewGroup parent) {
         ViewHolder holder;
         View rowView = convertView;
         // A recycled row is reused only when the ContentHolder at this position already has a
         // view. Otherwise a new cell is inflated and the flag is set.
         if (rowView != null && KonfigKartenSub.this.ListContent.get(position).viewHolderGeneriert) {
            holder = (ViewHolder) rowView.getTag();
         }
         else {
            rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
            holder = new ViewHolder();
            holder.gruppenText = (TextView) rowView.findViewById(R.id.GruppenText);
            holder.imageView = (ImageView) rowView.findViewById(R.id.ImageView);
            holder.textTitel = (TextView) rowView.findViewById(R.id.TextTitel);
            holder.textDetail = (TextView) rowView.findViewById(R.id.TextDetail);
            
            KonfigKartenSub.this.ListContent.get(position).viewHolderGeneriert = true;
            rowView.setTag(holder);
         }
         
         // The listener is set on every call because a recycled view may have shown another
         // position.
         rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Return the selected sub map and its start position to the caller
               int x = Constants.tryParseInt(KonfigKartenSub.this.ListContent.get(position).keyText);
               AlleKartenLoeschenRecord record = KonfigKartenSub.this.AlleKarten.get(x);
               
               Bundle bundle = new Bundle();
               bundle.putString("CallFunction", "gotoKarteAndSetNewMapTypeWithPosition");
               bundle.putString("MapType", record.Prefix);
               String[] koo = TextUtils.split(record.PathBisZoom, ";");
               // RefreshContent writes PathBisZoom as two doubles joined by ';', so both parts
               // exist here.
               if (koo.length>0){
                  bundle.putDouble("X", Double.parseDouble(koo[0]));
                  bundle.putDouble("Y", Double.parseDouble(koo[1]));
                  
                  endActivity(bundle);
               }
            }
         });
         
         if (KonfigKartenSub.this.ListContent.get(position).gruppeAnzeigen) {
            holder.gruppenText.setVisibility(View.VISIBLE);
            holder.gruppenText.setText(KonfigKartenSub.this.ListContent.get(position).gruppenText);
         }
         else {
            holder.gruppenText.setVisibility(View.GONE);
            holder.gruppenText.setText("");
         }
         
         holder.imageView.setImageBitmap(KonfigKartenSub.this.ListContent.get(position).bild);
         holder.textTitel.setText(KonfigKartenSub.this.ListContent.get(position).textTitel);
         holder.textDetail.setText(KonfigKartenSub.this.ListContent.get(position).textDetail);
        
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
    * Data for one list row. In the int constructor, -1 means empty text or the transparent
    * placeholder image; any other value is resolved as a resource id. getView sets
    * viewHolderGeneriert once the row's view exists.
    */
   class ContentHolder {
      public ContentHolder(
            String KeyText,
            boolean GruppeAnzeigen,
            int GruppenText,
            int Bild,
            int TextTitel,
            int TextDetail
      )
      {
         Resources myResources = CyvaTra.getInstance().getResources();
         
         this.keyText = KeyText;
         this.gruppeAnzeigen = GruppeAnzeigen;
         if (GruppenText== -1)
            this.gruppenText = "";
         else
            this.gruppenText = getString(GruppenText);
         if (Bild==-1)
            this.bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
         else
            this.bild = BitmapFactory.decodeResource(myResources, Bild);
         if (TextTitel== -1)
            this.textTitel = "";
         else
            this.textTitel = getString(TextTitel);
         if (TextDetail== -1)
            this.textDetail = "";
         else
            this.textDetail = getString(TextDetail);
      }
      
      /**
       * Stores ready values as fillListContent builds them.
       */
      public ContentHolder(
            String KeyText,
            boolean GruppeAnzeigen,
            String GruppenText,
            Bitmap Bild,
            String TextTitel,
            String TextDetail
      )
      {
         this.keyText = KeyText;
         this.gruppeAnzeigen = GruppeAnzeigen;
         this.gruppenText = GruppenText;
         this.bild = Bild;
         this.textTitel = TextTitel;
         this.textDetail = TextDetail;
      }
      
      public boolean viewHolderGeneriert = false;
      public String keyText;
      public boolean gruppeAnzeigen;
      public String gruppenText;
      public Bitmap bild;
      public String textTitel;
      public String textDetail;
   }

   /**
    * Handles a finished logo download. It strips "MapLogo" from the key to get the logo name and
    * writes the image as PNG to the private file werbelogo_<name>, which is the file
    * fillListContent looks for. Any exception while writing is ignored.
    */
   public void internetFinish(String key, InputStream returnStream) {
      String szFile;
      if (key.contains("MapLogo")){
         szFile = key.replace("MapLogo", "");
         String logoFilePath = "werbelogo_"+szFile;
         Bitmap Image = BitmapFactory.decodeStream(returnStream);
         try {
           Image.compress(Bitmap.CompressFormat.PNG, 100, this.openFileOutput(logoFilePath, Context.MODE_PRIVATE));
         } 
         catch (Exception e) {}
      }
   }
   
   /**
    * A failed download has no effect, so the row keeps its default drawable.
    */
   public void internetFail(String key) {
      if (key.contains("MapLogo")){}
   }  

}
