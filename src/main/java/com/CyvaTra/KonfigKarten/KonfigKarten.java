/*
 * Shows a list of map sources and map tools, builds its rows from shared global state, and either
 * hands a chosen map type back to the calling activity or opens a sub-screen for a further choice.
 * onCreate fills the ordered map of ContentHolder rows, and SuchenMenuAdapter renders each row by
 * position and attaches a click action chosen by the row's key. A map-type row finishes this
 * screen with a bundle result, while other rows start child activities for result, and any Intent
 * they return is passed straight up as this screen's result. onRestart and the handler rebuild the
 * rows so their detail texts follow the current map state.
 */
package com.CyvaTra.KonfigKarten;

import Helpers.Alerts;
import Helpers.Constants;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.util.TreeMap;

public class KonfigKarten extends ListActivity {
	/**
	 * Shared application state read by onCreate and fillListContent; it must hold a KuId and a
	 * current map type, otherwise onCreate finishes at once.
	 */
	GlobalRef globalRef ;
	Bundle intentGetParams;

	private SuchenMenuAdapter suchenMenuAdapter;
	/**
	 * Reference to this activity for use inside anonymous listeners and the handler, where this
	 * would mean the inner object.
	 */
	private KonfigKarten self;
	/**
	 * Rows keyed by their position, 0 to size-1 with no gaps, since fillListContent numbers them
	 * from zero in insertion order; the adapter and onActivityResult look rows up by position and
	 * rely on that.
	 */
	private TreeMap<Integer, ContentHolder> ListContent;
	/**
	 * Created only in establishMessageHandler, so it stays null when onCreate finishes early or
	 * skips setup after an orientation change.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;

		try {

			globalRef = CyvaTra.getInstance().globalRef;  
			intentGetParams = getIntent().getExtras();
			
			// When this returns true the whole setup below is skipped, leaving the rows, adapter
			// and handler unset in this instance.
			boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape); 
			
			if (globalRef.KuId==null  || globalRef.mapCanvas.mapView.KartenTyp==null  ) {
				finish();
			} 			

		// nachdem Orientation eventuell geändert wurde
			else if(orientationGeandert==false) { // nur machen, wenn Bildschirm danach nicht wiederhergestellt wird
				
				Constants.internetConnectionBoxingGo(globalRef.KartenVomServerLaden, globalRef.Href2, 0.1f);
				
				// Must exist before fillListContent, which clears and fills it, and before the
				// adapter, which reads its size.
				ListContent = new TreeMap<Integer, ContentHolder>();
	
				setContentView(R.layout.table_view);

				customizeTableView();
	
				fillListContent();
	
				suchenMenuAdapter = new SuchenMenuAdapter(this);
				setListAdapter(suchenMenuAdapter);
	
				// Set up last; onRestart posts to this handler and needs it to exist.
				establishMessageHandler();
			}
	    } 
		catch (Exception e) { 
			// Any failure during setup, including missing global references or a missing extras
			// bundle, ends the screen without a message.
			finish();
		}	
	}


	@Override
	public void onRestart() {
		super.onRestart();

		// Liste verzögert neu aufbauen
	    Message message = new Message();
		// Code 7 makes the handler refill the rows and refresh the list.
		message.arg1 = 7;
		// A delay of one millisecond runs the rebuild on a later pass of the message loop instead
		// of inside onRestart itself.
		handler.sendMessageDelayed(message,1);  
        
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
    	// The search key is consumed and does nothing here.
    	if (keyCode == KeyEvent.KEYCODE_SEARCH) { // Search
    		handled = true;
        }
        
    	else if (keyCode == KeyEvent.KEYCODE_BACK) { // Back
    		// Back goes through endActivity so the slide-out animation runs; no result is set on
    		// this path.
    		endActivity();
    		handled = true;
    	}
        
        else {
            handled = super.onKeyDown(keyCode, event);
        }
    	
    	return handled;
    }

	

	
	/**
	 * The request code is not checked, so all four child screens are handled alike.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) { 
			endActivity(data); // gibt Intent mit Infos weiter
			
		} else {   // zB. gehe in der Liste eins runter, Back-Button gedrückt
			// Marking every row as not generated makes getView inflate a fresh row view for each
			// position on the next redraw instead of reusing a recycled one.
			int arraySize = ListContent.size();
		    for (int i=0; i<arraySize;i++) {
		     	ListContent.get(i).viewHolderGeneriert = false; // späteres Update
		    }
			suchenMenuAdapter.notifyDataSetChanged();
		}
	}
	
	
	
	private void customizeTableView() {
		TextView tvTopBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		tvTopBarTitel.setText(R.string.sz_Karten_);

		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
	    // The caller passes a string resource id under this key; getInt yields 0 if the key is
	    // absent.
	    backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				endActivity();	
			}
		});

	};

	

	/**
	 * Passes the child's Intent on unchanged as the result for the calling activity.
	 */
	private void endActivity(Intent intent) { 
		setResult(RESULT_OK, intent); // an CyvaTra
		endActivity();
	}

	/**
	 * Wraps the bundle from a map-type row in a new Intent; it carries CallFunction and MapType
	 * for the caller.
	 */
	private void endActivity(Bundle bundle) { 
		Intent intent = new Intent();
		intent.putExtras(bundle); // an GpxTracks
		setResult(RESULT_OK, intent);
		endActivity();
	}

	private void endActivity() {

		finish();

		// Called after finish so this screen slides out to the right, the reverse of the slide
		// used when opening child screens.
		overridePendingTransition (
			android.R.anim.slide_in_left,
			android.R.anim.slide_out_right
		);
	}

	
	
	private void establishMessageHandler() {

		// 5: keine Verbindung melden, 6: beenden, 7: Liste neu aufbauen
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
					
				case 5:
					// The handler and code 6 go to Alerts before the alert is shown; case 6 below
					// is the branch that ends the screen.
					Alerts.callBackMessage(handler,6);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_ , R.string.sz_Daten_koennen_nicht_geladen_werden_, self);
					break;
				case 6: 
					endActivity();
					break;

				case 7: 
				    // Clearing and refilling creates new ContentHolder objects whose generated
				    // flag is false, so every row is inflated anew on refresh.
				    fillListContent();    
					suchenMenuAdapter.notifyDataSetChanged();         
					break;

				default: ;
				}

			}
		};
	};
	
	

// ==============================================================
	
	
	@SuppressWarnings("boxing")
	private void fillListContent() {
		
	// Row keys come from this counter; each put increments it, which keeps keys contiguous from
	// zero.
	int idTree = 0;
		
		ListContent.clear();
		
		// Only the row whose key matches the current map type shows the chosen scale. Example:
		// with type "DE" and a maps directory present, the rows are 0 ST, 1 HKF, 2 KPA, 3 DE with
		// the scale text, 4 AC, 5 SAVE and 6 DEL, seven in all; without the directory there are
		// six.
		if (globalRef.mapCanvas.mapView.KartenTyp.equals("ST")) { 									// Free, Topo Schweiz
			final String mstDetail = globalRef.getString(R.string.sz_Gewaehlter_Mst_) + " " + globalRef.mapCanvas.mapView.AktuelleKarte.Massstab;
			ListContent.put(idTree++, new ContentHolder("ST",true,R.string.sz_Karten_,R.drawable.menu_schweizer_wappen,R.string.sz_Topo_Schweiz_,mstDetail)); 
		}
		else ListContent.put(idTree++, new ContentHolder("ST",true,R.string.sz_Karten_,R.drawable.menu_schweizer_wappen,R.string.sz_Topo_Schweiz_,R.string.sz_Mst_125000___1200000_)); 
		
		// Rows without a group header pass -1 for the group text, which the constructor turns into
		// an empty string.
		ListContent.put(idTree++, new ContentHolder("HKF",false,-1,R.drawable.menu_hkf,R.string.sz_Hallwag_Kummerly_Frey_,R.string.sz_Smartphone_Karten_));
		ListContent.put(idTree++, new ContentHolder("KPA",false,-1,R.drawable.menu_karten_partner,R.string.sz_Kartenprodukte_Partnerverlage,R.string.sz_Smartphone_Karten_));
 		
		if (globalRef.mapCanvas.mapView.KartenTyp.equals("DE")) { 																	// Free, Topo Deutschland
			final String mstDetail = globalRef.getString(R.string.sz_Gewaehlter_Mst_) + " " + globalRef.mapCanvas.mapView.AktuelleKarte.Massstab;
			ListContent.put(idTree++,new ContentHolder("DE",false,-1,R.drawable.menu_bkg,R.string.sz_Topo_Deutschland_,mstDetail)); 
		}
		else ListContent.put(idTree++,new ContentHolder("DE",false,-1,R.drawable.menu_bkg,R.string.sz_Topo_Deutschland_,R.string.sz_Mst_125000___12000000_)); 

		if (globalRef.mapCanvas.mapView.KartenTyp.equals("AC")) { 				//Free, Topokarte Welt
			final String mstDetail = globalRef.getString(R.string.sz_Gewaehlter_Mst_) + " " + globalRef.mapCanvas.mapView.AktuelleKarte.Massstab;
			ListContent.put(idTree++, new ContentHolder("AC",false,-1,R.drawable.menu_otm,R.string.sz_Topokarte_Welt_,mstDetail)); 
		}
		else ListContent.put(idTree++, new ContentHolder("AC",false,-1,R.drawable.menu_otm,R.string.sz_Topokarte_Welt_,R.string.sz_Opencyclingmaps_)); 
		
		// Starts a second group, so its header text is shown above it.
		ListContent.put(idTree++,new ContentHolder("SAVE",true,R.string.sz_Karten_im_iPhone_,R.drawable.menu2_speichern_karte,R.string.sz_Karten_speichern_,R.string.sz_Karten_im_iPhone_speichern_));

		// The delete row is added last, so leaving it out never leaves a gap in the keys.
		if (globalRef.SdMapsDir!=null) { // SdKarten vorhanden
			ListContent.put(idTree++,new ContentHolder("DEL",false,-1,R.drawable.menu2_anzeigen_loeschen,R.string.sz_Karten_anzeigen_und_loeschen_,R.string.sz_Gespeicherte_Karten_loeschen_));
		}

	}
	

	
//=========================================================================================================


	public class SuchenMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SuchenMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Count and positions come straight from the row map, so the list changes only after the
		 * map is refilled and notifyDataSetChanged is called.
		 */
		public int getCount() {
			return ListContent.size();
		}

		public Object getItem(int position) {
			return ListContent.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the four child views of a row layout in the view's tag so reused views skip
		 * findViewById.
		 */
		class ViewHolder {

			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;

		}	
		
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A fresh view is inflated both when none is recycled and when the row's flag is
			// false; after inflating, the flag is set so later calls for this row may reuse the
			// recycled view.
			if ((convertView == null) || ListContent.get(position).viewHolderGeneriert == false) {
				convertView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
				holder = new ViewHolder();
				holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);	
				ListContent.get(position).viewHolderGeneriert = true;
				convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}
			
			// The listener is set on every call because a recycled view may come from another row;
			// each check compares the row key, and only a key matching one of these branches
			// attaches a listener.
			if (ListContent.get(position).keyText.equals("ST")) { 
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { 
						Bundle intentSetParams = new Bundle();
						intentSetParams.putString("CallFunction", "gotoKarteAndSetNewMapType"); // Bei Return, anrufen
						intentSetParams.putString("MapType", "ST");
						endActivity(intentSetParams); // an GpxTracks
					}
				});
			}

			// Opens a child screen whose result comes back through onActivityResult; the back
			// button title is passed the same way this screen receives its own.
			if (ListContent.get(position).keyText.equals("HKF")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {  

						Intent intent = new Intent(self,com.CyvaTra.KonfigKarten.KonfigKartenHkf.class);
						Bundle intentSetParams = new Bundle();
						intentSetParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intent.putExtras(intentSetParams);
						// The numbers 18, 33, 17 and 20 are the request codes of the four child
						// screens; onActivityResult does not tell them apart.
						startActivityForResult(intent, 18);
						self.overridePendingTransition (R.anim.slide_in_right,R.anim.slide_out_left);
					}
				});
			}
			
			if (ListContent.get(position).keyText.equals("KPA")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {  

						Intent intent = new Intent(self,com.CyvaTra.KonfigKarten.KonfigKartenKpa.class);
						Bundle intentSetParams = new Bundle();
						intentSetParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intent.putExtras(intentSetParams);
						startActivityForResult(intent, 33);
						self.overridePendingTransition (R.anim.slide_in_right,R.anim.slide_out_left);
					}
				});
			}

						
			
			if (ListContent.get(position).keyText.equals("DE")) { 
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { 
						Bundle intentSetParams = new Bundle();
						intentSetParams.putString("CallFunction", "gotoKarteAndSetNewMapType"); // Bei Return, anrufen
						intentSetParams.putString("MapType", "DE");
						endActivity(intentSetParams); // an GpxTracks
					}
				});
			}
			
			if (ListContent.get(position).keyText.equals("AT")) { 
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { 
						Bundle intentSetParams = new Bundle();
						intentSetParams.putString("CallFunction", "gotoKarteAndSetNewMapType"); // Bei Return, anrufen
						intentSetParams.putString("MapType", "AT");
						endActivity(intentSetParams); // an GpxTracks
					}
				});
			}
			
			
			if (ListContent.get(position).keyText.equals("AC")) { 
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { 
						Bundle intentSetParams = new Bundle();
						intentSetParams.putString("CallFunction", "gotoKarteAndSetNewMapType"); // Bei Return, anrufen
						intentSetParams.putString("MapType", "AC");
						endActivity(intentSetParams); // an GpxTracks
					}
				});
			}

			
			if (ListContent.get(position).keyText.equals("HF")) { 
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { 
						Bundle intentSetParams = new Bundle();
						intentSetParams.putString("CallFunction", "gotoKarteAndSetNewMapType"); // Bei Return, anrufen
						intentSetParams.putString("MapType", "HF");
						endActivity(intentSetParams); // an GpxTracks
					}
				});
			}
			
			if (ListContent.get(position).keyText.equals("SAVE")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {   

						Intent intent = new Intent(self,com.CyvaTra.KonfigKarten.KartenSpeichern.class);
						Bundle intentSetParams = new Bundle();
						intentSetParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intent.putExtras(intentSetParams);
						startActivityForResult(intent, 17);
						self.overridePendingTransition (R.anim.slide_in_right,R.anim.slide_out_left);
				    }
					
				});
			}

			
			if (ListContent.get(position).keyText.equals("DEL")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {   

						Intent intent = new Intent(self,com.CyvaTra.KonfigKarten.KartenLoeschen.class);
						Bundle intentSetParams = new Bundle();
						intentSetParams.putInt("BackButtonTitle", R.string.sz_Karten_);
						intent.putExtras(intentSetParams);
						startActivityForResult(intent, 20);
						self.overridePendingTransition (R.anim.slide_in_right,R.anim.slide_out_left);
				    }
					
				});
			}


			// Show group text if this row starts a group.
			if (ListContent.get(position).gruppeAnzeigen) {
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText);
			} else {
				// GONE removes the header's space, and the text is cleared so a reused view
				// carries no old header.
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}


			// Image and texts were fixed when the row was built, so binding only copies them into
			// the cached views.
			holder.imageView.setImageBitmap(ListContent.get(position).bild);
			holder.textTitel.setText(ListContent.get(position).textTitel);
			holder.textDetail.setText(ListContent.get(position).textDetail);

			return convertView;
		}

	}

// ===============================================================================

	public class ContentHolder {
        /**
         * Selects the click action in getView; it must equal one of the keys tested there for the
         * row to get a listener.
         */
        public String keyText;                  
		public boolean gruppeAnzeigen;
		public String gruppenText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;
		
		
		/**
		 * False on each new row so the first getView inflates a view for it; getView sets it true
		 * and onActivityResult resets it.
		 */
		public boolean viewHolderGeneriert = false;
		
		
		
		
		
		/**
		 * Each -1 argument means no resource: texts become empty strings and the image falls back
		 * to a default drawable; other values are resource ids. getString here is the enclosing
		 * activity's, since this is an inner class.
		 */
		@SuppressWarnings("boxing")
		public ContentHolder(String KeyText, boolean GruppeAnzeigen,int GruppenText, int Bild, int TextTitel, int TextDetail) {
			
			Resources myResources = CyvaTra.getInstance().getResources();

			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
            
			if (GruppenText==-1) {gruppenText = "";}
			else {gruppenText = getString(GruppenText);}
			
			if (Bild==-1) { Bitmap defaultBild = BitmapFactory.decodeResource(myResources,com.CyvaTra.R.drawable.trans90x60); bild = defaultBild; }
			else { Bitmap schild = BitmapFactory.decodeResource(myResources,Bild); bild = schild; }

			if (TextTitel==-1) {textTitel = "";}
			else {textTitel = getString(TextTitel);}

			if (TextDetail==-1) {textDetail = "";}
			else {textDetail = getString(TextDetail);}
			
		}
		
		
		/**
		 * Same as the constructor above except that the detail text is given ready-made, as
		 * fillListContent does for the row showing the chosen scale.
		 */
		@SuppressWarnings("boxing")
		public ContentHolder(String KeyText, boolean GruppeAnzeigen,int GruppenText, int Bild, int TextTitel, String TextDetail) {
			
			Resources myResources = CyvaTra.getInstance().getResources();

			keyText = KeyText; // Generisch
			gruppeAnzeigen = GruppeAnzeigen;
            
			if (GruppenText==-1) {gruppenText = "";}
			else {gruppenText = getString(GruppenText);}
			
			if (Bild==-1) { Bitmap defaultBild = BitmapFactory.decodeResource(myResources,com.CyvaTra.R.drawable.trans90x60); bild = defaultBild; }
			else { Bitmap schild = BitmapFactory.decodeResource(myResources,Bild); bild = schild; }

			if (TextTitel==-1) {textTitel = "";}
			else {textTitel = getString(TextTitel);}

			
			textDetail = TextDetail; // Speziell
			
		}
		
		
		/**
		 * Takes all texts as strings and only the image as a resource id, with -1 again selecting
		 * the default drawable.
		 */
		@SuppressWarnings("boxing")
		public ContentHolder(String KeyText, boolean GruppeAnzeigen,String GruppenText, int Bild, String TextTitel, String TextDetail) {
			
			Resources myResources = CyvaTra.getInstance().getResources();

			keyText = KeyText; // Generisch
			gruppeAnzeigen = GruppeAnzeigen;
            gruppenText = GruppenText;
			
			if (Bild==-1) { Bitmap defaultBild = BitmapFactory.decodeResource(myResources,com.CyvaTra.R.drawable.trans90x60); bild = defaultBild; }
			else { Bitmap schild = BitmapFactory.decodeResource(myResources,Bild); bild = schild; }

			textTitel = TextTitel; // Speziell
			textDetail = TextDetail; // Speziell
			
		}
		
		
		
		/**
		 * Uses an already decoded bitmap as given, with no resource lookup.
		 */
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel, String TextDetail) {
			

			keyText = KeyText; // Generisch
			gruppeAnzeigen = GruppeAnzeigen;
            gruppenText = GruppenText;
			
            bild = Bild;

			textTitel = TextTitel; // Speziell
			textDetail = TextDetail; // Speziell
			
		}

		
	}
	
	
}
