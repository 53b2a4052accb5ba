package com.CyvaTra.SuchenMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.AllePoisRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.PoiKats;
import Records.PoiOberkatsInfo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SuchenMenuPoisOberkats extends ListActivity implements DownloadInternetDataThreadInterface  {
	Bundle intentGetParams;
    private Handler handler;
    private Context context;
	private GlobalRef globalRef;
	private SuchenMenuAdapter suchenMenuAdapter;
	private BitteWarten bitteWarten;
	private SuchenMenuPoisOberkats self;
			
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
   		self = this;
   		globalRef = CyvaTra.getInstance().globalRef;
   		context = this;
		intentGetParams = getIntent().getExtras();
		
		// Landscape einstellen
		boolean OrientationGeandert=Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);
		
		if (globalRef.KuId!=null) {
			if (!OrientationGeandert) {
				setContentView(R.layout.table_view);
				customizeTableView();
		    	suchenMenuAdapter = new SuchenMenuAdapter(this);
		    	setListAdapter(suchenMenuAdapter);
		    	establishMessageHandler();
				if (globalRef.Oberkats.isEmpty()) {
					if (Constants.checkInternetConnection(globalRef.appContext)) {
						bitteWarten=new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_,0);
				        
						// POIs in der Umgebung laden
						String szQuery=globalRef.Href2;
						szQuery=szQuery+"cmd=GetPoisHeaderAmPunkt";
						szQuery=szQuery+"&LangDialog="+globalRef.Sprache;
						szQuery=szQuery+"&XKo="+globalRef.LastPosi.X;
						szQuery=szQuery+"&YKo="+globalRef.LastPosi.Y;
						szQuery=szQuery+"&Radius="+globalRef.PoisUmkreisMeter;
						DownloadInternetDataThread downloadInternetDataThread=new DownloadInternetDataThread(this, "GetPoisHeaderAmPunkt", szQuery);
						downloadInternetDataThread.start();					        
					}
					else {
						Message message=new Message();
						message.arg1=5;
						handler.sendMessageDelayed(message, 10);
					}
				}						
				else {
					// Tabelle auffrischen
					refreshTable();
				};					
			}
		}
		else {
			finish();
		}	
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			handled=true;
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			handled=true;
		}	
		if (handled) {
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}		
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
       	if (data!=null) {
       	    endActivity(data);
       	}
    }
 
 	private void establishMessageHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
				switch (msg.arg1) {
	    		case 3 :
	    			suchenMenuAdapter.notifyDataSetChanged();
	    			break;
	    		case 4 :
	    			Alerts.callBackMessage(handler,6);
	    			Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context);
	    			break;
	    		case 5 :
	    			Alerts.callBackMessage(handler,6);
	    			Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
	    			break;
	    		case 6 :
	    			endActivity();
	    			break;
				}
            }    
        };        	
	}
	
	private void customizeTableView() {
		TextView topBarTitel=(TextView)findViewById(R.id.TopBarTitel);
		topBarTitel.setGravity(Gravity.CENTER);
		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(android.widget.RelativeLayout.RIGHT_OF, R.id.TopBarBackButton);
		topBarTitel.setLayoutParams(lp);
		topBarTitel.setText(R.string.sz_Interessante_Punkte_);
		Button backButton=(Button)findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			endActivity();
			}
		});
	}
		
	private void refreshTable() {
		Message message=new Message();
		message.arg1=3;
		handler.sendMessageDelayed(message, 200);
	}	
	
	private void endActivity(Intent Result) {
		setResult(Activity.RESULT_OK, Result);
		endActivity();
	}
	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
	}
	
	class ViewHolder {
		TextView textTitel;
		TextView textDetail;
		ImageView imageView;
		TextView gruppenText;
	}	
    
	public class SuchenMenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public SuchenMenuAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
           	return globalRef.Oberkats.size();
        }
        
        @Override
        public Object getItem(int position) {
            return globalRef.Oberkats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	final int tourenArrayIndex;
        	tourenArrayIndex=position;
            
            View rowView = convertView;
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);
				
                holder=new ViewHolder();
				holder.gruppenText=(TextView)rowView.findViewById(R.id.GruppenText);
				holder.imageView=(ImageView)rowView.findViewById(R.id.ImageView);
				holder.textTitel=(TextView)rowView.findViewById(R.id.TextTitel);
				holder.textDetail=(TextView)rowView.findViewById(R.id.TextDetail);
				rowView.setTag(holder);
			}
			else {
				holder=(ViewHolder)rowView.getTag();
			}
			
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
    			public void onClick(View v) {
    				int itemNr=tourenArrayIndex;
    	    		Intent intent = new Intent(self, SuchenMenuPois.class);
    	    		Bundle params=new Bundle();
    	    		params.putInt("BackButtonTitle", R.string.sz_Pois_);
    	    		params.putInt("FilterOberkatNr", globalRef.Oberkats.get(itemNr).OberkatNr);
    	    		intent.putExtras(params);
    	       		startActivityForResult(intent, 6);
    	       		self.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);	    			
    			}
    			
    		});			

            holder.gruppenText.setVisibility(View.GONE);
            holder.gruppenText.setText("");
    		switch (globalRef.Oberkats.get(tourenArrayIndex).OberkatNr) {
    		case 1 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_services));
    			break;
    		case 2 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_freizeit));
    			break;
    		case 3 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_touren));
    			break;
    		case 4 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_gesundheit));
    			break;
    		case 5 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_oev));
    			break;
    		case 6 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_restaurant));
    			break;
    		case 7 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_shopping));
    			break;
    		case 8 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_infrastruktur));
    			break;
    		case 9 : 
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_sehenswuerdigkeiten));
    			break;
    		case 21 : // Interessante Punkte
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_pointsofinterests));
    			break;
    		case 22 : // Hausnummern
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_hausnummer));
    			break;
    		default :
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu2_services));
    		}
            holder.textTitel.setText(globalRef.Oberkats.get(tourenArrayIndex).OberkatText);
            
    		int anzahlKategorienTitel=globalRef.Oberkats.get(tourenArrayIndex).enthalteneKats.size();
    		String szDetail=String.format(globalRef.getString(R.string.sz_Pd_Pois_in_Pd_Kategorien_), globalRef.Oberkats.get(tourenArrayIndex).anzahlPois, anzahlKategorienTitel);
            holder.textDetail.setText(szDetail);
    		
            return rowView;
        }
    }

	@Override
	public void internetFinish(String cmdName, InputStream returnStream) {
		if (cmdName.equals("GetPoisHeaderAmPunkt")) {
			String szAllePois="";
			try {
				szAllePois=DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {}
			//statt Zeilenumbruch \n
			if (szAllePois.contains("\u000b") && szAllePois.contains("\t")) {
				String[] Kats;
				ArrayList<PoiKats> PoiKategorien=new ArrayList<PoiKats>();
				globalRef.AllePois.clear();
				globalRef.Oberkats.clear();
				String[] PoiDetails;
				String altePoisArt="";
				String[] tmpAllePois = TextUtils.split(szAllePois, "\u000b");  
				for (int i=0; i<tmpAllePois.length; i++) {
					if (tmpAllePois[i].contains("\t")) {
						PoiDetails = TextUtils.split(tmpAllePois[i], "\t");
						if (PoiDetails[0].equals("KATS")) {
							for (String katZeile: PoiDetails) {
							   if (katZeile.contains("@")) {
								   Kats = TextUtils.split(katZeile, "@");
								   if (Kats.length>=4) {
									   PoiKats poiKat=new PoiKats();
									   poiKat.KatNr=Integer.valueOf(Kats[0]);
									   poiKat.KatText=Kats[1];
									   poiKat.OberkatNr=Integer.valueOf(Kats[2]);
									   poiKat.OberkatText=Kats[3];
									   PoiKategorien.add(poiKat);
								   }  
							   }							
							}  
						}
						else {
							AllePoisRecord record=new AllePoisRecord();
							if (!altePoisArt.equals(PoiDetails[2])) {
								altePoisArt=PoiDetails[2];
								record.newTitel=true;
							}
							
							record.PosiX = Double.valueOf(PoiDetails[0]);
							record.PosiY = Double.valueOf(PoiDetails[1]);
							record.KatNr = Integer.valueOf(PoiDetails[2]);
							record.PoiId = PoiDetails[6];
							record.Titel = PoiDetails[7];
							if (PoiDetails[8].equals("1")) {
								// Thumb vorhanden
								record.thumbVorhanden=true;
							}
							else {
								// Thumb nicht vorhanden
								record.thumbVorhanden=false;
								record.thumbGeladen=true;
							}
							globalRef.AllePois.add(record);
						}
					}		
				}
				for (AllePoisRecord poi : globalRef.AllePois) {
					int arrayIndex=PoiKats.getOberkatIndexArray(poi.KatNr, PoiKategorien);
					poi.Kat=PoiKategorien.get(arrayIndex).KatText;
					poi.OberkatNr=PoiKategorien.get(arrayIndex).OberkatNr;
					poi.Oberkat=PoiKategorien.get(arrayIndex).OberkatText;
					poi.thumbNail=PoiDetailRecord2.setDefaultThumbNail(poi.thumbVorhanden, poi.PoiId, poi.OberkatNr);
					mergeKatInOberkatsArray(poi);
				}
				
				// Touren-Oberkategorie entfernen, nur POIs erlauben
				int iTourenIndex=-1;
				int index=-1;
				for (PoiOberkatsInfo oberKat : globalRef.Oberkats) {
					index++;
					if (oberKat.OberkatNr==3) {
						iTourenIndex=index;
						break;
					}
				}
				if (iTourenIndex!=-1) {
					globalRef.Oberkats.remove(iTourenIndex);
				}
			}
			// Bitte warten ausblenden
    		bitteWarten.stoppMeldung();
			if (globalRef.AllePois.isEmpty()) {
				Message message=new Message();
				message.arg1=4;
				handler.sendMessageDelayed(message, 10);
			}						
			else {
				// Tabelle auffrischen
				refreshTable();
			};								
		}

	}

	@Override
	public void internetFail(String cmdName) {
		if (cmdName.equals("GetPoisHeaderAmPunkt")) {
			// Bitte warten ausblenden
    		bitteWarten.stoppMeldung();
			Message message=new Message();
			message.arg1=5;
			handler.sendMessageDelayed(message, 10);
		}
	}

	void mergeKatInOberkatsArray(AllePoisRecord poi) {
		for (int i=0; i<globalRef.Oberkats.size(); i++) {
			PoiOberkatsInfo oberKat = globalRef.Oberkats.get(i);
			if (oberKat.OberkatNr==poi.OberkatNr) {
				oberKat.anzahlPois++;
				for (int y=0; y<oberKat.enthalteneKats.size(); y++) {
					if (oberKat.enthalteneKats.get(y).intValue()==poi.KatNr) {
						// Kat gibt es schon in der Oberkategorie
						return;
					}
				}
				oberKat.enthalteneKats.add(poi.KatNr);
				return;
			}
		}
		
		// Kat gibt es noch nicht
		PoiOberkatsInfo record=new PoiOberkatsInfo();
		record.OberkatNr=poi.OberkatNr;
		record.OberkatText=poi.Oberkat;
		record.anzahlPois++;
		record.enthalteneKats.add(poi.KatNr);
		globalRef.Oberkats.add(record);
	}
}
