/*
 * Shows a fixed list of seven configuration entries and opens the matching settings screen when a
 * row is tapped. onCreate fills the TreeMap ListContent with ContentHolder rows and hands it to
 * KonfigMenuAdapter, which builds each row view from it and attaches a click handler that maps the
 * row's keyText to a screen class and request code. When a started screen returns with a data
 * Intent, the menu closes and passes that Intent on to its own caller; without one, it marks every
 * row for fresh inflation and redraws the list.
 */
package com.CyvaTra.KonfigMenu;

import Helpers.Constants;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.KonfigTouren.KonfigEigeneTouren;
import com.CyvaTra.R;

import java.util.TreeMap;

/**
 * Konfigurationsmenu, aufgerufen vom SuchenMenu. Jede Zeile startet eine Konfigurations-Activity;
 * ein zurueckgegebenes Resultat wird an den Aufrufer weitergereicht.
 */
public class KonfigMenu extends ListActivity {
	private KonfigMenuAdapter konfigMenuAdapter;
	/**
	 * Keys are the row positions 0 to 6 written by fillListContent; the adapter and
	 * onActivityResult look rows up with get(position) and get(i), so the keys must stay
	 * consecutive from zero.
	 */
	private TreeMap<Integer,ContentHolder> ListContent;
	GlobalRef globalRef;
	Bundle intentGetParams;
	/**
	 * Set to this activity in onCreate; starteKonfig starts the child screens through it.
	 */
	private KonfigMenu self;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		globalRef = (CyvaTra.getInstance()).globalRef;

		// Daten vom aufrufenden Intent holen
		intentGetParams = getIntent().getExtras();

		//Orientation bestimmen, ggf. in Landscape wechseln
		boolean orientationGeandert = Constants.ifThenSetLandscape(this,globalRef.OrientationLandscape);

		//Falls nicht angemeldet, return
		if (globalRef.KuId != null) {
			// When ifThenSetLandscape reports a changed orientation, this pass builds no layout,
			// list or adapter.
			if (!orientationGeandert) {
				//Liste anlegen
				ListContent = new TreeMap<Integer,ContentHolder>();
				setContentView(R.layout.table_view);
				customizeTableView();

				//ListContent mit Inhalt fuellen
				fillListContent();
				konfigMenuAdapter = new KonfigMenuAdapter(this);
				setListAdapter(konfigMenuAdapter);
			}
		} else {
			// Without a KuId the menu closes at once and nothing is shown.
			finish();
		}
	}

/*-----------------------------------------------*/
/* Behandelt Druck auf der Zurueck-Taste         */
/*-----------------------------------------------*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// KEYCODE_SEARCH is swallowed: the result stays true and the super handler is not called.
		// Back ends the activity with the slide-out animation.
		boolean nextEventWirken = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			nextEventWirken = super.onKeyDown(keyCode, event);
		}
		return nextEventWirken;
	}

/**----------------------------------------------------------
 * 	Behandelt Resultat der Konfigurations-Activities
 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any non-null Intent is forwarded, whatever the requestCode or resultCode; none of the
		// request codes from starteKonfig are checked here.
		if (data != null) {
			//Resultat an die aufrufende Activity weiterreichen
			endActivity(data);
		} else {
			// Clearing viewHolderGeneriert on every row makes getView inflate new row views
			// instead of reusing the recycled ones.
			int arraySize = ListContent.size();
			for (int i = 0; i < arraySize; i++) {
				(ListContent.get(i)).viewHolderGeneriert = false;
			}
			konfigMenuAdapter.notifyDataSetChanged();
		}
	}

	/** *********************************************
	 *                 TOP-BAR                     *
	 ***********************************************/
	private void customizeTableView() {
		TextView viewHeaderTitle = (TextView) findViewById(R.id.TopBarTitel);
		viewHeaderTitle.setText(R.string.sz_Konfiguration_);

		Button viewHeaderBack = (Button) findViewById(R.id.TopBarBackButton);
		viewHeaderBack.setVisibility(View.VISIBLE);
		viewHeaderBack.setText(intentGetParams.getInt("BackButtonTitle"));

		viewHeaderBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
	}

	/** *********************************************
	 *                 END ACTIVITY                *
	 ***********************************************/
	private void endActivity(Intent data) {
		// Resultat an die aufrufende Activity zurueckgeben
		setResult(RESULT_OK,data);
		endActivity();
	}
	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	/** *********************************************
	 *         Startet die Activity einer Zeile    *
	 ***********************************************/
	private void starteKonfig(Class<?> konfigClass, int requestCode) {
		Intent intent = new Intent(self, konfigClass);
		Bundle intentParams = new Bundle();
		// Every child screen gets the same back-button text; KonfigLoginCyvaTra, for one, reads it
		// with getInt("BackButtonTitle").
		intentParams.putInt("BackButtonTitle", R.string.sz_Konfiguration);
		intent.putExtras(intentParams);
		self.startActivityForResult(intent,requestCode);
		self.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}

	/** *********************************************
	 *            Adapter mit Klick-Action         *
	 ***********************************************/
	public class KonfigMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public KonfigMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return ListContent.size();
		}

		public Object getItem(int position) {
			return ListContent.get(position);
		}

		/**
		 * Every row reports id 0; rows are told apart only by position.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view is reused only if a holder was already generated for this position;
			// otherwise a new cell is inflated and the flag is set.
			if ((convertView != null) && (ListContent.get(position).viewHolderGeneriert)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);

				holder = new ViewHolder();
				holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);

				ListContent.get(position).viewHolderGeneriert = true;
				convertView.setTag(holder);
			}

			//Klick-Aktion gemaess KeyText
			final String keyText = ListContent.get(position).keyText;
			// A new listener is attached on every getView call. It captures this row's keyText, so
			// a reused view always opens the screen of its current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// keyText "0" to "6" map to request codes 12, 13, 14, 15, 21, 22 and 23. Each
					// key occurs once in fillListContent, so only one branch matches.
					if (keyText.equals("0")) starteKonfig(KonfigEigeneTouren.class, 12);
					if (keyText.equals("1")) starteKonfig(KonfigAllgemein.class, 13);
					if (keyText.equals("2")) starteKonfig(KonfigEinstellungen.class, 14);
					if (keyText.equals("3")) starteKonfig(KonfigFarben.class, 15);
					if (keyText.equals("4")) starteKonfig(KonfigLoginCyvaTra.class, 21);
					if (keyText.equals("5")) starteKonfig(Werbepartner.class, 22);
					if (keyText.equals("6")) starteKonfig(KonfigUber.class, 23);
				};
			});

			//Gruppentext setzen
			if (ListContent.get(position).gruppeAnzeigen) {
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText);
			} else {
				// The text is cleared as well as hidden, so a reused view keeps no group text from
				// an earlier row.
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}

			//Fuelle Objekte mit Inhalt
			holder.imageView.setImageBitmap(ListContent.get(position).bild);
			holder.textTitel.setText(ListContent.get(position).textTitel);
			holder.textDetail.setText(ListContent.get(position).textDetail);

			return convertView;
		}

		class ViewHolder {
			TextView gruppenText;
			ImageView imageView;
			TextView textTitel;
			TextView textDetail;
		}
	}

	/** *********************************************
	 *                 KonfigMenuContent           *
	 ***********************************************/
	//Komponenten einer Zeile in ListContent
	class ContentHolder	{
		public String gruppenText;
		public String keyText;
		public Bitmap bild;
		public String textTitel;
		public String textDetail;
		public boolean gruppeAnzeigen;
		public boolean viewHolderGeneriert = false;

		//Konstruktor
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, int GruppenText, int Bild, int TextTitel, int TextDetail) {
			// Each -1 argument means no resource. Text fields become empty strings, and a missing
			// image becomes the trans90x60 placeholder. getString is the enclosing activity's
			// method, since this is an inner class.
			Resources myResources = (CyvaTra.getInstance()).getResources();

			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			if ( GruppenText == -1) {
				gruppenText = "";
			}else{
				gruppenText = getString(GruppenText);
			}
			if ( Bild == -1) {
				// The bitmaps are decoded once, when the row is built. getView only assigns them,
				// so redrawing after onActivityResult decodes nothing again.
				bild = BitmapFactory.decodeResource(myResources, R.drawable.trans90x60);
			}else{
				bild = BitmapFactory.decodeResource(myResources, Bild);
			}
			if ( TextTitel == -1) {
				textTitel = "";
			}else{
				textTitel = getString(TextTitel);
			}
			if ( TextDetail == -1) {
				textDetail = "";
			}else{
				textDetail = getString(TextDetail);
			}
		}
	}

	/** *********************************************
	 *                 Fill ListContent            *
	 ***********************************************/
	//Inhalt fuer die Liste mit Konfigurationsoptionen fuellen
	private void fillListContent(){
		// Clearing first means that calling this again rebuilds the same seven rows and does not
		// add to them.
		ListContent.clear();
		int i = 0;
		//KeyText bestimmt die Klick-Aktion der jeweiligen Zeile
		ListContent.put(i, new ContentHolder("0", false, -1, R.drawable.menu2_touren, R.string.sz_Eigene_Touren_, -1));
		i++;
		ListContent.put(i, new ContentHolder("1", false, -1, R.drawable.menu2_einstellungen_allgemein, R.string.sz_Allgemeine_Einstellungen_, -1));
		i++;
		ListContent.put(i, new ContentHolder("2", false, -1, R.drawable.menu2_einstellungen_karte, R.string.sz_Einstellungen_, -1));
		i++;
		ListContent.put(i, new ContentHolder("3", false, -1, R.drawable.menu2_farben, R.string.sz_Farben_und_Linien_, -1));
		i++;
		ListContent.put(i, new ContentHolder("4", false, -1, R.drawable.menu2_login, R.string.sz_Login_GPS_Trackscom_, -1));
		i++;
		ListContent.put(i, new ContentHolder("5", false, -1, R.drawable.menu2_werbepartner, R.string.sz_Werbepartner_, -1));
		i++;
		ListContent.put(i, new ContentHolder("6", false, -1, R.drawable.menu2_infos, R.string.sz_Ueber_Version__, -1));
		i++;
	}
}
