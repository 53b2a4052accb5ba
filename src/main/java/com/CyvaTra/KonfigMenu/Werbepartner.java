/*
 * Lists partner entries in a ListActivity. bestimmeWerbepartner fills AlleWerbepartner from active
 * campaigns in globalRef.adSense.Kampagnen whose logo file exists, then appends one fixed entry
 * with an empty link. SuchenMenuAdapter renders that list: tapping a row with a non-empty link
 * opens ViewForUrl for a result, and tapping one without a link posts handler code 2 to show an
 * info alert. The handler refreshes the adapter on code 3, which refreshTable posts after 200 ms,
 * and ends the activity on code 6. Results returned with data are passed back to the caller.
 */
package com.CyvaTra.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;

import Records.AdSenseRecord;
import Records.AllePartnerContentRecord;
import Records.GlobalRef;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.CyvaTra.TourBeschrieb.ViewForUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class Werbepartner extends ListActivity{
	
	private GlobalRef globalRef;
	private Handler handler;
	Bundle intentGetParams;
	/**
	 * Not read anywhere in this class.
	 */
	String szProblemTouren="";
	private Context context;
	private SuchenMenuAdapter suchenMenuAdapter;
	public ArrayList<AllePartnerContentRecord> AlleWerbepartner=new ArrayList<AllePartnerContentRecord>();

	
	/**
	 * Kept so the anonymous row listener can call overridePendingTransition on the activity.
	 */
	private Werbepartner self;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		self=this;
		
		globalRef=CyvaTra.getInstance().globalRef;
		context=this;
		intentGetParams=getIntent().getExtras();
		
		boolean orientationGeandert=Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		// KuId nicht belegt: Activity beenden
		if(globalRef.KuId!=null){
			
			// A true orientation result skips the list setup, leaving no adapter or handler in
			// this instance.
			if(!orientationGeandert){
			
				setContentView(R.layout.table_view);
			
				customizeTableView();
				// The handler must exist before refreshTable, which sends on it.
				establishMessageHandler();
				
				// Werbepartner
				bestimmeWerbepartner();
				
				// Adapter setzen
				suchenMenuAdapter= new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
				
				// The list is already filled, so this only posts a notifyDataSetChanged 200 ms
				// later.
				refreshTable();

			}
			
		}else{
			finish();
		}
		
	}
	
	

	public boolean onKeyDown(int keyCode, KeyEvent msg){
		
		switch (keyCode){
	        case KeyEvent.KEYCODE_SEARCH:
	            return true;
	        case KeyEvent.KEYCODE_BACK:
			endActivity();
			return true;
	    }
		return super.onKeyDown(keyCode, msg);
	}
	
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data!=null) endActivity(data);
	}
	
	
	
	private void establishMessageHandler(){
		
		handler=new Handler(){
			public void handleMessage(Message msg){
				
				switch (msg.arg1){
					
				// Activity beenden
				case 6:
					endActivity();
					break;		
					
				// Liste aktualisieren
				case 3:
					suchenMenuAdapter.notifyDataSetChanged();
					break;
					
				// keine Datenverbindung
				case 5:
					
					// Code 6 is registered with Alerts before the alert shows; in this handler
					// code 6 ends the activity.
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
					
				// Eintrag ohne Link angeklickt
				case 2:
					
					Alerts.Ok(R.string.sz_Ihr_Auftritt_in_dieser_App_, R.string.sz_Vielen_Dank_fuer_Ihr_Interesse_an_unseren_Produkte, context);
					break;
				}
			}
		};
	}	
	
	

	private void customizeTableView(){		
		
//		Top-Bar
		//TopBarTitel
		TextView topBarTitel=(TextView) findViewById(R.id.TopBarTitel);
		topBarTitel.setText(R.string.sz_Werbepartner_);
		topBarTitel.setGravity(Gravity.CENTER);
		// The title gets new wrap_content params placed right of the back button, replacing any
		// rules it had from the layout.
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		
		topBarTitel.setLayoutParams(lp);
		
		//Back-Button
		Button backButton=(Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				endActivity();
		}});
		
	}
	
	
	
	
	private void refreshTable() {
	    
	    Message message=new Message();
		message.arg1=3;
		// Delivered as case 3, which calls notifyDataSetChanged on the adapter.
		handler.sendMessageDelayed(message,200);
	}
	

	
	private void endActivity(Intent LokaleBundle){

		setResult(Activity.RESULT_OK,LokaleBundle);
		
		endActivity();
	}
	
	
	
	private void endActivity(){

		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	
	
	void bestimmeWerbepartner(){

		// Clearing first keeps repeated calls from duplicating entries.
		AlleWerbepartner.clear();
		
		// Entries appear in the iteration order of the Kampagnen map's key set.
		Set<String> tmpKeysSet=globalRef.adSense.Kampagnen.keySet();
		for(String tmpKey:tmpKeysSet){
			AdSenseRecord tmpRecord=globalRef.adSense.Kampagnen.get(tmpKey);
			
			// alle AdSenseKampagnen, welche aktiv sind und deren Logo-Datei vorhanden ist, in AlleWerbepartner speichern
			if(tmpRecord.kampagneAktiv==1&&tmpRecord.imageGeladen==1){
				
				AllePartnerContentRecord tmpAllePartnerContentRecord=new AllePartnerContentRecord();
				
				// Record fields are reused: Id holds the campaign Titel, which names the logo
				// file, and Sortierung holds the link the row listener opens as a URL.
				tmpAllePartnerContentRecord.Id=tmpRecord.Titel;
				tmpAllePartnerContentRecord.Titel=tmpRecord.Text;
				tmpAllePartnerContentRecord.Zusatz=tmpRecord.valueText;
				// Appends view count and seconds shown, only when the isChrigel flag is set.
				if(globalRef.isChrigel) tmpAllePartnerContentRecord.Zusatz+=" ("+tmpRecord.views+" views - "+tmpRecord.sekundenGezeigt+" sec)";
				
				tmpAllePartnerContentRecord.Sortierung=tmpRecord.link;
				
				String WerbeLogoFilePath=globalRef.appContext.getFilesDir() + "/AdSenseKampagneLogo_" + tmpAllePartnerContentRecord.Id + ".png";
				File tmpFile=new File(WerbeLogoFilePath);
				
				// A campaign whose logo file is missing is left out even though imageGeladen is 1.
				if(tmpFile.exists()){
					tmpAllePartnerContentRecord.thumbNail=BitmapFactory.decodeFile(WerbeLogoFilePath);
					AlleWerbepartner.add(tmpAllePartnerContentRecord);
				}
			}
		}
			
		// Werbepartner
		AllePartnerContentRecord tmpAllePartnerContentRecord=new AllePartnerContentRecord();
		
		// The empty Id and empty Sortierung make a tap on this row show the info alert. Because
		// this entry is always appended, the list is never empty.
		tmpAllePartnerContentRecord.Id="";
		tmpAllePartnerContentRecord.Titel=globalRef.getString(R.string.sz_Werbepartner_werden_);
		tmpAllePartnerContentRecord.Zusatz=globalRef.getString(R.string.sz_Mehr_Infos__);
		
		tmpAllePartnerContentRecord.Sortierung="";
		
		// menu2_werde_werbepartner
		Resources myResources=CyvaTra.getInstance().getResources(); 

		// The drawable is looked up by name in the given package at runtime.
		tmpAllePartnerContentRecord.thumbNail=BitmapFactory.decodeResource(myResources, myResources.getIdentifier("menu2_werde_werbepartner", "drawable", "com.CyvaTra"));
 
		AlleWerbepartner.add(tmpAllePartnerContentRecord);
	}	
	
	
	
	// Liste der Werbepartner
	public class SuchenMenuAdapter extends BaseAdapter{

	        private LayoutInflater mInflater;

	        public SuchenMenuAdapter(Context context) {
	        
	            mInflater = LayoutInflater.from(context);
	            
	        }
	        
	    
	        public int getCount() {
	            return AlleWerbepartner.size();
	        }

	        public Object getItem(int position) {
	            return AlleWerbepartner.get(position);
	        }

	        public long getItemId(int position) {
	            // Every row reports id 0, so nothing here relies on stable ids.
	            return 0;
	        }
	        
	        
	        class ViewHolder{
	            
				TextView gruppenText;
				ImageView imageView;
	            TextView textTitel;
	            TextView textDetail;
	        }
	        
	        
	        public View getView(int position, View convertView, ViewGroup parent) {

	        	View LokaleRow=convertView;
	        	// A final copy of position lets the click listener reach the entry.
	        	final int tourenArrayIndex=position;
	        	
	            final ViewHolder holder;
	            
	            // A recycled row already holds its ViewHolder in its tag, so inflating and
	            // findViewById are needed only for new rows.
	            if(LokaleRow==null){

		            LokaleRow=mInflater.inflate(R.layout.cell_image_title_subtitle, null);
		            
		            holder=new ViewHolder();
		            holder.gruppenText=(TextView) LokaleRow.findViewById(R.id.GruppenText);
		            holder.imageView=(ImageView) LokaleRow.findViewById(R.id.ImageView);
		            holder.textTitel=(TextView) LokaleRow.findViewById(R.id.TextTitel);
		            holder.textDetail = (TextView) LokaleRow.findViewById(R.id.TextDetail);
		            
		           	LokaleRow.setTag(holder);
		            
	            }else{

	            	holder=(ViewHolder) LokaleRow.getTag();

	            }
	            
	            // The listener is attached on every bind so it always points at the row's current
	            // position.
	            LokaleRow.setOnClickListener(new View.OnClickListener() {

	    			public void onClick(View v) {
	    				
	    				String szUrl=AlleWerbepartner.get(tourenArrayIndex).Sortierung;
	    				
	    				// An empty link posts code 2 after 1 ms instead of opening a page.
	    				if(szUrl.length()==0){

	    					// nichts machen, nur Hinweis, dass sich hier keine Werbung befindet, welche weiterführt

	    					Message message=new Message();
	    					message.arg1=2;
	    					handler.sendMessageDelayed(message, 1);
	    					
	    				}else{
	    					
		    				// UrlView-Class wird verwendet für die Anzeige
		        			Intent ringIntent=new Intent(context,ViewForUrl.class);
		            		
		        			// Parameter an den Intent hängen
		    				Bundle LokaleBundle=new Bundle();
		            		
		    				LokaleBundle.putString("BackButtonTitle", globalRef.getString(R.string.sz_Werbepartner_));
		    				LokaleBundle.putString("Titel", AlleWerbepartner.get(tourenArrayIndex).Titel);
		    				LokaleBundle.putString("Url", szUrl);

		    				ringIntent.putExtras(LokaleBundle);

		    				// Request code 4; if ViewForUrl returns data, onActivityResult closes
		    				// this screen with that data.
		    				startActivityForResult(ringIntent,4);
		    				self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	    				}
	    			}
	    		}); 
	            
	            
	            // A group header shows only for entries whose newTitel is set, with its text taken
	            // from Art.
	            if(AlleWerbepartner.get(tourenArrayIndex).newTitel){
	            	holder.gruppenText.setVisibility(View.VISIBLE);
	            	holder.gruppenText.setText(AlleWerbepartner.get(tourenArrayIndex).Art);
	            }else{
	            	holder.gruppenText.setVisibility(View.GONE);
	            	// Clearing the text keeps a recycled row from carrying an old header.
	            	holder.gruppenText.setText("");
	            }
	            
				holder.imageView.setImageBitmap(AlleWerbepartner.get(tourenArrayIndex).thumbNail);
				holder.textTitel.setText(AlleWerbepartner.get(tourenArrayIndex).Titel);
				holder.textDetail.setText(AlleWerbepartner.get(tourenArrayIndex).Zusatz);

				return LokaleRow;

	        }
	        
    }//Ende class
	
}
