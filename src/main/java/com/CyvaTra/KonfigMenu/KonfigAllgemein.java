/*
 * Lets the user edit general settings (content language, coordinate format, map storage location,
 * map tile cache size, download retry count, the folder name for editorial tours and a geoid
 * value) and saves them when the screen is left. onCreate sets up the message handler and the
 * layout, then customizeTableView fills each spinner and text field from the shared GlobalRef and
 * attaches listeners that record the validity of two free-text fields in boolean flags. The back
 * button, the hardware back key and a data-carrying onActivityResult all lead to endActivity.
 * endActivity copies each control's value into GlobalRef and SharedPreferences, commits, redraws
 * the map, and then either finishes or posts a handler message that shows an alert before
 * finishing. The handler is created before the layout, so it exists whenever endActivity can post
 * to it.
 */
package com.CyvaTra.KonfigMenu;

import Helpers.Alerts;
import Helpers.Constants;
import Helpers.GetStorageSet;
import Helpers.SpinAdapter;

import Records.AlleTourenRecord;
import Records.GlobalRef;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.File;
import java.util.HashSet;

public class KonfigAllgemein extends Activity
{
	/**
	 * Shared app-wide state from the CyvaTra singleton; settings are read from it to fill the
	 * controls and written back to it in endActivity.
	 */
	private GlobalRef globalRef;
	private Context context;
	private Handler handler;
	/**
	 * Extras of the launching intent; customizeTableView reads the int "BackButtonTitle" from it
	 * as the back button's text resource, so the caller must supply that extra.
	 */
	Bundle intentGetParams;
	private EditText textEditGeoid;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.globalRef = CyvaTra.getInstance().globalRef;
		this.context = this;

		this.intentGetParams = getIntent().getExtras();

		// Constants.ifThenSetLandscape reports whether it changed the orientation; when it did,
		// this call builds neither the handler nor the layout.
		boolean orientationGeandert = Constants.ifThenSetLandscape(this, this.globalRef.OrientationLandscape);
		// Without a KuId the activity closes at once and builds no UI.
		if(this.globalRef.KuId==null)
		{
			finish();
		}
		else
		{
			if(!orientationGeandert)
			{
				// Handler und CallBack
				establishMessageHandler();
				// ContentView setzen
				setContentView(R.layout.konfig_allgemein);
				// View Customisieren
				customizeTableView();
			}
		}
	}

	private void customizeTableView()
	{
		// Back Button
		Button backButton=(Button)findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(this.intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
		{
			endActivity();
		}});

		// Inhaltssprachen Spinner
		this.spinnerInhaltssprache = (Spinner) this.findViewById(R.id.sp_InhaltsSprache);
		this.inhaltsspracheAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		this.inhaltsspracheAdapter.add(new SpinAdapter("d", "Deutsch"));
		this.inhaltsspracheAdapter.add(new SpinAdapter("e", "English"));
		this.inhaltsspracheAdapter.add(new SpinAdapter("f", "Français"));
		this.inhaltsspracheAdapter.add(new SpinAdapter("i", "Italiano"));
		this.inhaltsspracheAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerInhaltssprache.setAdapter(this.inhaltsspracheAdapter);
		// The stored language key, such as "e", is matched against the adapter keys by
		// SpinAdapter.getSpinnerArrayItem to find the position to select.
		this.spinnerInhaltssprache.setSelection(SpinAdapter.getSpinnerArrayItem(this.inhaltsspracheAdapter, this.globalRef.Sprache));

		// Koordinatsystem Spinner
		this.spinnerKoordinatensystem = (Spinner) this.findViewById(R.id.sp_KoordinatenSystem);
		this.koordinatensystemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		this.koordinatensystemAdapter.add(new SpinAdapter("0",this.globalRef.getString(R.string.sz_LatLon_Dezimalgrad_)));
		this.koordinatensystemAdapter.add(new SpinAdapter("1",this.globalRef.getString(R.string.sz_LatLon_Grad_Dezimalminuten_Geocaching_)));
		this.koordinatensystemAdapter.add(new SpinAdapter("2",this.globalRef.getString(R.string.sz_LatLon_Grad_Minuten_Dezimalsekunden_)));
		this.koordinatensystemAdapter.add(new SpinAdapter("3",this.globalRef.getString(R.string.sz_Schweizer_Koordinatensystem_CH1903_)));
		this.koordinatensystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerKoordinatensystem.setAdapter(this.koordinatensystemAdapter);
		// Here the stored coordinate system is used directly as the position, so keys "0" to "3"
		// must stay in position order; endActivity parses the selected key back to an int.
		this.spinnerKoordinatensystem.setSelection(this.globalRef.KoordinatenSystem);

		// Phone Kartenspeicherort Spinnerfeld setzen
		this.spinnerSpeicherortkarten = (Spinner) this.findViewById(R.id.sp_SpeicherortKarten);
		this.speicherortkartenAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		// All storage probing sits in this try; an exception stops further entries from being
		// added, and the spinner keeps whatever was added before it.
		try
		{
			long sdMegaAvailable;
			String mbFrei;
			// Below API 19, candidate roots come from GetStorageSet, and the root of the current
			// SdMapsDir is added so the current location is among them; each key is the full
			// ".../GPS-Tracks/Maps" path, and each label is the root plus its free megabytes.
			if (Build.VERSION.SDK_INT < 19)
			{
				HashSet<String> storages=GetStorageSet.getAvailableStorageSet("/GPS-Tracks/Maps");
				// Stripping the suffix turns "/mnt/sdcard/GPS-Tracks/Maps" into "/mnt/sdcard"; the
				// HashSet drops it if GetStorageSet already returned the same root.
				storages.add(this.globalRef.SdMapsDir.toString().replace("/GPS-Tracks/Maps", ""));
				for (String storage : storages)
				{
					File MapsDirExtern = new File(storage + "/GPS-Tracks/Maps");
					sdMegaAvailable = Constants.getMegaAvailable(MapsDirExtern.toString());
					mbFrei = " (" + sdMegaAvailable + " MB " + this.globalRef.getString(R.string.sz_frei) + ")";
					this.speicherortkartenAdapter.add(new SpinAdapter(MapsDirExtern.toString(), storage + mbFrei));
				}
			}
			else
			{
				// Systemspeicher einbinden
				File internerPath = this.globalRef.appContext.getFilesDir();
				File mapsDirIntern = new File(internerPath.toString() + "/GPS-Tracks/Maps");
				// Free space is measured on the base directory, not on the Maps subdirectory,
				// which may not exist yet.
				sdMegaAvailable = Constants.getMegaAvailable(internerPath.toString());
				mbFrei = " (" + sdMegaAvailable + " MB " + this.globalRef.getString(R.string.sz_frei) + ")";
				this.speicherortkartenAdapter.add(new SpinAdapter(mapsDirIntern.toString(), this.globalRef.getString(R.string.sz_Systemspeicher) + mbFrei));

				// Interne SD-Karte einbinden
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()))
				{
					File SdMapsDir = Environment.getExternalStorageDirectory();
					File MapsDir = new File(SdMapsDir.getAbsolutePath() + "/GPS-Tracks/Maps");
					sdMegaAvailable = Constants.getMegaAvailable(SdMapsDir.toString());
					mbFrei = " (" + sdMegaAvailable + " MB " + this.globalRef.getString(R.string.sz_frei) + ")";
					this.speicherortkartenAdapter.add(new SpinAdapter(MapsDir.toString(), this.globalRef.getString(R.string.sz_Interne_SD_Card) + mbFrei));
				}

				// Externe SD einbinden
				File[] externalFilesDirs = getExternalFilesDirs(this.globalRef.appContext);
				// idx numbers the external entries from 1 in the order getExternalFilesDirs
				// returns them, so labels read as the external-card string followed by 1, 2 and so
				// on.
				int idx = 1;
				for (File externalFilesDir : externalFilesDirs)
				{
					File mapsDirExtern = new File(externalFilesDir.toString() + "/GPS-Tracks/Maps");
					sdMegaAvailable = Constants.getMegaAvailable(externalFilesDir.toString());
					mbFrei = " (" + sdMegaAvailable + " MB " + this.globalRef.getString(R.string.sz_frei) + ")";
					this.speicherortkartenAdapter.add(new SpinAdapter(mapsDirExtern.toString(), this.globalRef.getString(R.string.sz_Externe_SD_Card) + " " + idx + mbFrei));
					idx++;
				}
			}
		} catch (Exception ignored) { }
		this.speicherortkartenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerSpeicherortkarten.setAdapter(this.speicherortkartenAdapter);
		// The current map directory is preselected by its full path, which is the key format used
		// for every entry above.
		this.spinnerSpeicherortkarten.setSelection(SpinAdapter.getSpinnerArrayItem(this.speicherortkartenAdapter, this.globalRef.SdMapsDir.toString()));
		this.spinnerSpeicherortkarten.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Choosing an entry copies its key without the "/GPS-Tracks/Maps" suffix into the
				// manual field, so "/storage/emulated/0/GPS-Tracks/Maps" becomes
				// "/storage/emulated/0"; that text change then runs the manual field's validator.
				String speicherortKarte = speicherortkartenAdapter.getItem(spinnerSpeicherortkarten.getSelectedItemPosition()).key.replace("/GPS-Tracks/Maps","");
				textEditSpeicherortKartenManuell.setText(speicherortKarte);
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Phone Kartenspeicherort Texteditfeld setzen
		this.textEditSpeicherortKartenManuell = (EditText) this.findViewById(R.id.sp_SpeicherortKartenManuell);
		// endActivity saves this field's text with "/GPS-Tracks/Maps" appended, so the field is
		// meant to hold a root directory.
		this.textEditSpeicherortKartenManuell.setText(this.globalRef.SdMapsDir.toString());
		this.textEditSpeicherortKartenManuell.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable arg0)
			{
				String speicherortKarteManuell = textEditSpeicherortKartenManuell.getText().toString();
				// Inputs of three characters or fewer are not checked against the file system.
				// They are rejected, and the field turns red.
				if(speicherortKarteManuell.length()>3)
				{
					// Longer input counts as valid only when GetStorageSet.checkFsVorhanden
					// accepts it; the flag decides whether endActivity saves the storage location
					// at all.
					if(GetStorageSet.checkFsVorhanden(speicherortKarteManuell))
					{
						textEditSpeicherortKartenManuell.setBackgroundColor(Color.WHITE);
						isSpeicherortSdKarteIO=true;
					}
					else
					{
						textEditSpeicherortKartenManuell.setBackgroundColor(Color.RED);
						isSpeicherortSdKarteIO=false;
					}
				}
				else
				{
					textEditSpeicherortKartenManuell.setBackgroundColor(Color.RED);
					isSpeicherortSdKarteIO=false;
				}
			}
		});

		// Groesse KartenCache Spinner setzen
		this.spinnerGroesseKartenCache= (Spinner) this.findViewById(R.id.sp_GroesseKartenCache);
		this.groesseKartenCacheAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		// Keys are tile counts that endActivity parses to int; the stored KachelnAvailable is
		// turned into a string for the lookup, so 200 becomes "200".
		this.groesseKartenCacheAdapter.add(new SpinAdapter("100", "100 "+this.globalRef.getString(R.string.sz_Kacheln_Handy)));
		this.groesseKartenCacheAdapter.add(new SpinAdapter("200", "200 "+this.globalRef.getString(R.string.sz_Kacheln_Tablet)));
		this.groesseKartenCacheAdapter.add(new SpinAdapter("400", "400 "+this.globalRef.getString(R.string.sz_Kacheln_Desktop)));
		this.groesseKartenCacheAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerGroesseKartenCache.setAdapter(this.groesseKartenCacheAdapter);
		this.spinnerGroesseKartenCache.setSelection  		(SpinAdapter.getSpinnerArrayItem(this.groesseKartenCacheAdapter, ""+this.globalRef.KachelnAvailable));

		// AnzahlDownloadVersuche Spinner setzen
		this.spinnerAnzahlDownloadVersuche= (Spinner) this.findViewById(R.id.sp_AnzahlDownloadVersuche);
		this.anzahlDownloadVersucheAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		// Keys are retry counts parsed to int in endActivity; the lookup below matches them
		// against AnzahlDownloadVersuche as a string.
		this.anzahlDownloadVersucheAdapter.add(new SpinAdapter("1", "1 "+this.globalRef.getString(R.string.sz_Versuche)));
		this.anzahlDownloadVersucheAdapter.add(new SpinAdapter("2", "2 "+this.globalRef.getString(R.string.sz_Versuche)));
		this.anzahlDownloadVersucheAdapter.add(new SpinAdapter("3", "3 "+this.globalRef.getString(R.string.sz_Versuche)));
		this.anzahlDownloadVersucheAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerAnzahlDownloadVersuche.setAdapter(this.anzahlDownloadVersucheAdapter);
		this.spinnerAnzahlDownloadVersuche.setSelection  		(SpinAdapter.getSpinnerArrayItem(this.anzahlDownloadVersucheAdapter, ""+this.globalRef.AnzahlDownloadVersuche));

		// Ordnername Touren Texteditfeld setzen
		this.textEditEditorialToursOrdnername = (EditText) this.findViewById(R.id.sp_EditorialToursOrdnername);
		this.textEditEditorialToursOrdnername.setText(this.globalRef.EditorialToursOrdnername);
		this.textEditEditorialToursOrdnername.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable arg0)
			{
				String editorialToursOrdnername = textEditEditorialToursOrdnername.getText().toString().trim();
				// A trimmed name of at least two characters is accepted; a blank or one-character
				// name turns the field red and keeps endActivity from saving it.
				if(editorialToursOrdnername.length()>1)
				{
					textEditEditorialToursOrdnername.setBackgroundColor(Color.WHITE);
					isEditEditorialToursOrdnernameIO=true;
				}
				else
				{
					textEditEditorialToursOrdnername.setBackgroundColor(Color.RED);
					isEditEditorialToursOrdnernameIO=false;
				}
			}
		});

		// Geoid Texteditfeld setzen
		this.textEditGeoid = (EditText) this.findViewById(R.id.sp_Geoid);
		// The geoid is shown as its number and is not validated while typing; endActivity parses
		// whatever text is there with Constants.tryParseInt.
		this.textEditGeoid.setText(String.valueOf(this.globalRef.Geoid));
		this.textEditGeoid.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable arg0) {}
		});
	}

	// Hardware Button Stati
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back saves and closes through endActivity, the search key is consumed by returning true,
		// and every other key gets the default handling.
		boolean result = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				endActivity();
				break;
			case KeyEvent.KEYCODE_SEARCH:
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result that carries data closes this screen; that intent is passed on as
		// RESULT_OK before the settings are saved.
		if(data!=null)
		{
			endActivity(data);
		}
	}
	private void endActivity(Intent intent)
	{
		setResult(Activity.RESULT_OK, intent);
		endActivity();
	}
	private void endActivity()
	{
		// message holds the handler code to post; when several conditions set it, the later one
		// wins, so a storage change (2) replaces a cache-size change (45).
		boolean messageZeigen=false;
		int message=0;
		// Settings go both to GlobalRef and to the private "com.CyvaTra.prefs" file; the file is
		// written only by the commit further down.
		SharedPreferences sharedPreferences = getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = sharedPreferences.edit();

		this.globalRef.Sprache = this.inhaltsspracheAdapter.getItem(this.spinnerInhaltssprache.getSelectedItemPosition()).key;
		appSettings.putString("Sprache", this.globalRef.Sprache);

		this.globalRef.KoordinatenSystem = Constants.tryParseInt(this.koordinatensystemAdapter.getItem(this.spinnerKoordinatensystem.getSelectedItemPosition()).key);
		appSettings.putInt("KoordinatenSystem", this.globalRef.KoordinatenSystem);

		// The old value is kept to detect a change: going from 100 to 200 tiles selects code 45,
		// whose handler shows the cache-size alert.
		int oldKachelnAvailable=this.globalRef.KachelnAvailable;
		this.globalRef.KachelnAvailable = Constants.tryParseInt(this.groesseKartenCacheAdapter.getItem(this.spinnerGroesseKartenCache.getSelectedItemPosition()).key);
		appSettings.putInt("KachelnAvailable", this.globalRef.KachelnAvailable);
		if(oldKachelnAvailable!=this.globalRef.KachelnAvailable)
		{
			message = 45;
			messageZeigen = true;
		}

		this.globalRef.AnzahlDownloadVersuche = Constants.tryParseInt(this.anzahlDownloadVersucheAdapter.getItem(this.spinnerAnzahlDownloadVersuche.getSelectedItemPosition()).key);
		appSettings.putInt("AnzahlDownloadVersuche", this.globalRef.AnzahlDownloadVersuche);

		// SharedPrefs Eintrag nur wechseln wenn was neues ist
		if(this.isSpeicherortSdKarteIO)
		{
			// Appends the Maps suffix and collapses a doubled slash, so "/mnt/sdcard/" becomes
			// "/mnt/sdcard/GPS-Tracks/Maps" rather than "/mnt/sdcard//GPS-Tracks/Maps".
			String sdMapsDir = (this.textEditSpeicherortKartenManuell.getText().toString()+"/GPS-Tracks/Maps").replace("//GPS-Tracks/Maps", "/GPS-Tracks/Maps");
			// A case-insensitive match with the current directory counts as no change, so there is
			// no prefs write and no alert.
			if(!sdMapsDir.equalsIgnoreCase(this.globalRef.SdMapsDir.toString()) && sdMapsDir.length()>0)
			{
				File MapsDir=new File(sdMapsDir);
				// A missing directory is created together with a ".nomedia" file inside it; an
				// existing directory is used as it is.
				if(!MapsDir.exists())
				{
					//noinspection ResultOfMethodCallIgnored
					MapsDir.mkdirs();
					Constants.writeTextFile(MapsDir.toString()+"/.nomedia",".nomedia");
				}
				appSettings.putString("SdMapsDir", sdMapsDir);
				this.globalRef.SdMapsDir=MapsDir;
				message = 2;
				messageZeigen = true;
			}
		}

		// Ordername nur wenn was eigenes drin steht
		String editorialToursOrdnername = this.textEditEditorialToursOrdnername.getText().toString().trim();
		if(this.isEditEditorialToursOrdnernameIO)
		{
			if (editorialToursOrdnername != this.globalRef.EditorialToursOrdnername)
			{
				appSettings.putString("EditorialToursOrdnername", editorialToursOrdnername);
				this.globalRef.EditorialToursOrdnername = editorialToursOrdnername;
				// Every non-private tour in AllePhoneTouren is moved to the new folder name;
				// private tracks keep their own folder.
				for (AlleTourenRecord record : this.globalRef.AllePhoneTouren)
				{
					if (!record.privateTrack) record.Ordner = this.globalRef.EditorialToursOrdnername;
				}
			}
		}

		// Geoid
		int geoid= Constants.tryParseInt(this.textEditGeoid.getText().toString().trim());
		if(geoid!=this.globalRef.Geoid)
		{
			appSettings.putInt("Geoid", geoid);
			this.globalRef.Geoid=geoid;
		}

		// SharedPreferences sichern
		appSettings.commit();

		// Mapview neu Zeichnen
		this.globalRef.mapCanvas.mapView.mapRefreshBrutForce();

		// When an alert is pending, finishing is deferred: the message arrives 10 ms later, its
		// handler passes code 6 to Alerts.callBackMessage and shows the dialog, and code 6 then
		// calls finish.
		if(messageZeigen)
		{
			Message msg = new Message();
			msg.arg1 = message;
			this.handler.sendMessageDelayed(msg, 10);
		}
		else
		{
			// Without an alert the screen closes at once, with a slide-in-left / slide-out-right
			// transition.
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	/*******************************************************************************************************************************
	 * CallBack und handler
	 */
	private void establishMessageHandler()
	{
		// Dispatches on msg.arg1; each alert code first passes code 6 to Alerts.callBackMessage,
		// and case 6 calls finish.
		this.handler = new Handler()
		{
			@Override public void handleMessage(Message msg)
			{
				switch(msg.arg1)
				{	
					// Code 0 and any unlisted code do nothing.
					case 0	: break;

					case 2:		Alerts.callBackMessage(handler,6); Alerts.Ok(R.string.sz_Kartenspeicherort_gewechselt_, R.string.sz_Ab_sofort_wird_Ihr_neu_gewahlter_Karten_Speicher_und_Zugriffsort_verwendet_, context); break;

					case 4:		Alerts.callBackMessage(handler,6); Alerts.Ok(R.string.sz_Leider_nichts_gefunden_, R.string.sz_Die_Tourenauswahl_erfolgt_in_der_Region_des_aktuel, context); break;
					case 5:		Alerts.callBackMessage(handler,6); Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context); break;

					case 6:		finish(); break;

					case 45:	Alerts.callBackMessage(handler,6); Alerts.Ok(R.string.sz_Karten_Cache_geandert,R.string.sz_Die_Grosse_des_Karten_Cache_wird_erst_nach_dem_nachsten,context); break;

					default		: break;
				}
			}
		};
	}

	/**
	 * Marked for API 19 because Context.getExternalFilesDirs exists only from that level; it is
	 * called only in the SDK_INT >= 19 branch.
	 */
	@TargetApi(19)
	private File[] getExternalFilesDirs(Context context) { return context.getExternalFilesDirs(null); }

	/*******************************************************************************************************************************
	 * Member
	 */
	boolean isSpeicherortSdKarteIO = true;
	/**
	 * Both validity flags start true, so fields the user never edits still get saved; only the
	 * text watchers set them to false.
	 */
	boolean isEditEditorialToursOrdnernameIO = true;
	/**
	 * endActivity saves the key of each adapter's selected SpinAdapter; the labels are only for
	 * display.
	 */
	ArrayAdapter<SpinAdapter> inhaltsspracheAdapter;
	ArrayAdapter<SpinAdapter> koordinatensystemAdapter;
	ArrayAdapter<SpinAdapter> groesseKartenCacheAdapter;
	ArrayAdapter<SpinAdapter> speicherortkartenAdapter;
	ArrayAdapter<SpinAdapter> anzahlDownloadVersucheAdapter;
	private Spinner spinnerInhaltssprache;
	private Spinner spinnerKoordinatensystem;
	private Spinner spinnerSpeicherortkarten;
	private EditText textEditSpeicherortKartenManuell;
	private EditText textEditEditorialToursOrdnername;
	private Spinner spinnerGroesseKartenCache;
	private Spinner spinnerAnzahlDownloadVersuche;
}
