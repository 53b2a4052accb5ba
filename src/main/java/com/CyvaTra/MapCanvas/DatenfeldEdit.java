/*
 * Shows a list of 24 choices for the content of one map data field and saves the tapped choice as
 * that field's setting. onCreate reads the field number from the intent extras, builds the rows
 * from the map canvas's datenfelder, and attaches a SuchenMenuAdapter that renders them. Tapping
 * row n calls didSelectAt(n), which writes n into the matching globalRef field and into the
 * "com.CyvaTra.prefs" preferences, then finishes. ListContent is the state shared between the
 * activity and the adapter; it is keyed by row position, so the adapter's position and the stored
 * value are the same number.
 */
package com.CyvaTra.MapCanvas;

import Helpers.Constants;

import Records.GlobalRef;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.CyvaTra.R;

import java.util.TreeMap;

/**
 * Lets the user pick which of 24 values is shown in one of the four map data fields; the field
 * number comes from the "feldNummer" extra and the choice is stored both in globalRef and in the
 * "com.CyvaTra.prefs" preferences.
 */
public class DatenfeldEdit extends ListActivity
{

	/**
	 * Shared application state: it supplies the landscape flag, KuId, the map canvas, localized
	 * strings, and it receives the Datenfeld1 to Datenfeld4 selections.
	 */
	GlobalRef					globalRef;
	Bundle						intentGetParams;

	/**
	 * Keys run 0 to 23 and match the list position, so get(position) in the adapter and get(i) in
	 * onActivityResult find the entry for that row.
	 */
	private TreeMap<Integer, ContentHolder>	ListContent;
	private SuchenMenuAdapter	suchenMenuAdapter;

	/**
	 * Which data field is being edited, 1 to 4; any other value makes didSelectAt store nothing.
	 */
	int							FeldNummer			= 0;

	/**
	 * Source of each row's image, title and current value; it is set in customizeTableView before
	 * fillListContent uses it.
	 */
	MapCanvasDatenfelder		datenfelder			= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		globalRef = CyvaTra.getInstance().globalRef;

		// für dieses Intent aus dem Intent lesen
		intentGetParams = getIntent().getExtras();

		// When this call reports that it changed the orientation, the list, layout and adapter are
		// not built in this pass, and ListContent and suchenMenuAdapter stay null.
		boolean OrientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		// Without a KuId the screen closes at once and shows nothing.
		if (globalRef.KuId == null)
		{
			// muss gesetzt sein
			finish();
			return;
		}

		// The order matters: customizeTableView sets datenfelder and FeldNummer, and
		// fillListContent needs datenfelder.
		if (OrientationGeandert == false)
		{
			ListContent = new TreeMap<Integer, ContentHolder>();
			setContentView(R.layout.table_view);
			customizeTableView();
			fillListContent();
			suchenMenuAdapter = new SuchenMenuAdapter(this);
			setListAdapter(suchenMenuAdapter);

		}
	}

	/**
	 * The search key is consumed and does nothing. Back closes the screen through endActivity, so
	 * no result is set. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{

		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			endActivity();
		}
		else
		{

			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Returned data is passed straight to this activity's caller as RESULT_OK. With no data, the
	 * rows are rebuilt so that the values shown are current.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null)
		{
			// Ergebnis weiterreichen und beenden
			endActivity(data);
		}
		else
		{
			// Each entry is replaced by a new ContentHolder, so its viewHolderGeneriert flag
			// starts as false.
			fillListContent();

			// ViewHolder neu aufbauen
			int arraySize = ListContent.size();
			// Clearing the flags makes getView inflate a fresh row view for every position instead
			// of reusing an old one.
			for (int i = 0; i < arraySize; i++)
			{
				ListContent.get(i).viewHolderGeneriert = false;
			}
			suchenMenuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the field number, shows it in the title through the sz_Inhalt_Datenfeld_Pd_ format
	 * string, and makes the top bar back button close the screen.
	 */
	private void customizeTableView()
	{
		datenfelder = globalRef.mapCanvas.datenfelder;

		// Bundle.getInt returns 0 when the extra is missing, and with 0 a tap only finishes
		// without storing anything.
		FeldNummer = intentGetParams.getInt("feldNummer");

		TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		topBarTitel.setText(String.format(globalRef.getString(R.string.sz_Inhalt_Datenfeld_Pd_), FeldNummer));

		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The extra holds a string resource id, so the int overload of setText is used.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				endActivity();
			}
		});
	}

	/**
	 * The row index is both the position and the value stored. For example, editing field 2 and
	 * tapping row 5 sets globalRef.Datenfeld2 to 5 and writes 5 under the key "Datenfeld2".
	 */
	private void didSelectAt(int row)
	{
		SharedPreferences prefs = getSharedPreferences("com.CyvaTra.prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();

		switch (FeldNummer)
		{
		case 1:
			globalRef.Datenfeld1 = row;
			prefsPrivateEditor.putInt("Datenfeld1", globalRef.Datenfeld1);
			break;
		case 2:
			globalRef.Datenfeld2 = row;
			prefsPrivateEditor.putInt("Datenfeld2", globalRef.Datenfeld2);
			break;
		case 3:
			globalRef.Datenfeld3 = row;
			prefsPrivateEditor.putInt("Datenfeld3", globalRef.Datenfeld3);
			break;
		case 4:
			globalRef.Datenfeld4 = row;
			prefsPrivateEditor.putInt("Datenfeld4", globalRef.Datenfeld4);
			break;

		default:
			break;
		}

		// commit writes synchronously, so the preference is saved before the screen closes. No
		// result intent is set on this path.
		prefsPrivateEditor.commit();

		finish();
	}

	/**
	 * Passes the given intent back as RESULT_OK and then closes.
	 */
	private void endActivity(Intent intentResult)
	{
		setResult(RESULT_OK, intentResult);
		endActivity();
	}

	private void endActivity()
	{
		finish();
	}

	/**
	 * Builds exactly 24 entries, keyed 0 to 23. Each entry's key text is the decimal index, for
	 * example "7" for i = 7. No entry shows a group header.
	 */
	private void fillListContent()
	{
		Resources myResources = CyvaTra.getInstance().getResources();

		ListContent.clear();

		// Each row decodes a bitmap from the drawable resource id that getBild(i) returns. The
		// title comes from getTitelTextNummer(i) and the detail line from getValueMitEinheit(i).
		for (int i = 0; i < 24; i++)
		{
			ListContent.put(i, new ContentHolder(String.format("%d", i), false, "",
			        BitmapFactory.decodeResource(myResources, datenfelder.getBild(i)), datenfelder.getTitelTextNummer(i),
			        datenfelder.getValueMitEinheit(i)));
		}
	}

	/**
	 * One list row's data: key text, optional group header, image, title and detail text.
	 */
	class ContentHolder
	{
		public ContentHolder(String KeyText, boolean GruppeAnzeigen, String GruppenText, Bitmap Bild, String TextTitel,
		        String TextDetail)
		{
			// contructor
			keyText = KeyText;
			gruppeAnzeigen = GruppeAnzeigen;
			gruppenText = GruppenText;
			bild = Bild;
			textTitel = TextTitel;
			textDetail = TextDetail;
		}

		/**
		 * Set by getView once a row view has been inflated for this entry. While it stays true,
		 * getView may reuse the convertView it is given.
		 */
		public boolean	viewHolderGeneriert	= false;

		public String	keyText			= "";
		public boolean	gruppeAnzeigen	= false;				// true = Gruppe
																	// anzeigen
		public String	gruppenText;
		public Bitmap	bild;
		public String	textTitel;
		public String	textDetail;

	}

	/**
	 * Renders ListContent rows with the cell_image_title_subtitle layout and sets the tap handler
	 * for each row.
	 */
	public class SuchenMenuAdapter extends BaseAdapter
	{
		public SuchenMenuAdapter(Context context)
		{
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view;

			// A view is inflated when there is none to reuse or when this entry's flag is false,
			// as after onActivityResult resets it. Otherwise the holder stored as the view's tag
			// is reused.
			if ((convertView == null) || (ListContent.get(position).viewHolderGeneriert == false))
			{
				// A new row view is inflated when there is no view to reuse or the
				// entry's holder has to be rebuilt.
				convertView = mInflater.inflate(R.layout.cell_image_title_subtitle, null);

				holder = new ViewHolder();
				holder.gruppenText = (TextView) convertView.findViewById(R.id.GruppenText);
				holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView);
				holder.textTitel = (TextView) convertView.findViewById(R.id.TextTitel);
				holder.textDetail = (TextView) convertView.findViewById(R.id.TextDetail);

				// Bind the data efficiently with the holder.
				ListContent.get(position).viewHolderGeneriert = true;
				convertView.setTag(holder);
				view = convertView;
			}
			else
			{
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			// OnClickListener Feld 0
			if (ListContent.get(position).keyText.equals("0"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(0);
					}

				});
			}
			// OnClickListener Feld 1
			if (ListContent.get(position).keyText.equals("1"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(1);
					}

				});
			}
			// OnClickListener Feld 2
			if (ListContent.get(position).keyText.equals("2"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(2);
					}

				});
			}
			// OnClickListener Feld 3
			if (ListContent.get(position).keyText.equals("3"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(3);
					}

				});
			}
			// OnClickListener Feld 4
			if (ListContent.get(position).keyText.equals("4"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(4);
					}

				});
			}
			// OnClickListener Feld 5
			if (ListContent.get(position).keyText.equals("5"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(5);
					}

				});
			}
			// OnClickListener Feld 6
			if (ListContent.get(position).keyText.equals("6"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(6);
					}

				});
			}
			// OnClickListener Feld 7
			if (ListContent.get(position).keyText.equals("7"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(7);
					}

				});
			}
			// OnClickListener Feld 8
			if (ListContent.get(position).keyText.equals("8"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(8);
					}

				});
			}
			// OnClickListener Feld 9
			if (ListContent.get(position).keyText.equals("9"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(9);
					}

				});
			}
			// OnClickListener Feld 10
			if (ListContent.get(position).keyText.equals("10"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(10);
					}

				});
			}
			// OnClickListener Feld 11
			if (ListContent.get(position).keyText.equals("11"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(11);
					}

				});
			}
			// OnClickListener Feld 12
			if (ListContent.get(position).keyText.equals("12"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(12);
					}

				});
			}
			// OnClickListener Feld 13
			if (ListContent.get(position).keyText.equals("13"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(13);
					}

				});
			}
			// OnClickListener Feld 14
			if (ListContent.get(position).keyText.equals("14"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(14);
					}

				});
			}
			// OnClickListener Feld 15
			if (ListContent.get(position).keyText.equals("15"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(15);
					}

				});
			}
			// OnClickListener Feld 16
			if (ListContent.get(position).keyText.equals("16"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(16);
					}

				});
			}
			// OnClickListener Feld 17
			if (ListContent.get(position).keyText.equals("17"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(17);
					}

				});
			}
			// OnClickListener Feld 18
			if (ListContent.get(position).keyText.equals("18"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(18);
					}

				});
			}
			// OnClickListener Feld 19
			if (ListContent.get(position).keyText.equals("19"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(19);
					}

				});
			}
			// OnClickListener Feld 20
			if (ListContent.get(position).keyText.equals("20"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(20);
					}

				});
			}
			// OnClickListener Feld 21
			if (ListContent.get(position).keyText.equals("21"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(21);
					}

				});
			}
			// OnClickListener Feld 22
			if (ListContent.get(position).keyText.equals("22"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(22);
					}

				});
			}
			// OnClickListener Feld 23
			if (ListContent.get(position).keyText.equals("23"))
			{
				view.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						didSelectAt(23);
					}

				});
			}

			// Bind the data efficiently with the holder.
			if (ListContent.get(position).gruppeAnzeigen)
			{
				// If it is header record
				holder.gruppenText.setVisibility(View.VISIBLE);
				holder.gruppenText.setText(ListContent.get(position).gruppenText);
			}
			else
			{
				// If it is not header record hide Header Field.
				holder.gruppenText.setVisibility(View.GONE);
				holder.gruppenText.setText("");
			}
			// Every row gets its image, title and detail text, whether the view was inflated just
			// now or reused.
			holder.imageView.setImageBitmap(ListContent.get(position).bild);
			holder.textTitel.setText(ListContent.get(position).textTitel);
			holder.textDetail.setText(ListContent.get(position).textDetail);

			return view;
		}

		/**
		 * Always 24 after fillListContent.
		 */
		public int getCount()
		{
			return ListContent.size();
		}

		public Object getItem(int position)
		{
			return ListContent.get(position);
		}

		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Caches the four child views of one row view so that reuse skips findViewById.
		 */
		class ViewHolder
		{
			TextView	gruppenText;
			ImageView	imageView;
			TextView	textTitel;
			TextView	textDetail;
		}

		private LayoutInflater	mInflater;
	}
}
