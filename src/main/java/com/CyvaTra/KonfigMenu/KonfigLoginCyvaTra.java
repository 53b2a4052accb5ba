package com.CyvaTra.KonfigMenu;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Login mit Benutzername und Passwort: der Server gibt bei Erfolg die KuId zurueck, die mit
 * Benutzername und verschluesseltem Passwort in den Einstellungen gespeichert wird.
 */
public class KonfigLoginCyvaTra extends Activity implements DownloadInternetDataThreadInterface {
	private GlobalRef globalRef;
	private Handler handler;
	private Context context;
	private BitteWarten bitteWarten;
	Bundle intentGetParams;
	private EditText editBenutzername;
	private EditText editPasswort;
	private String neueKuId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalRef = CyvaTra.getInstance().globalRef;
		context = this;
		intentGetParams = getIntent().getExtras();

		boolean orientationGeandert = Constants.ifThenSetLandscape(this, globalRef.OrientationLandscape);

		if (globalRef.KuId != null) {
			if (!orientationGeandert) {
				setContentView(R.layout.konfig_login_cyvatra);
				customizeTableView();
				establishMessageHandler();
			}
		} else {
			finish();
		}
	}

	private void customizeTableView() {
		TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
		topBarTitel.setText(R.string.sz_Login_GPS_Trackscom_);

		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});

		editBenutzername = (EditText) findViewById(R.id.Benutzername);
		editBenutzername.setText(globalRef.Benutzername);
		editPasswort = (EditText) findViewById(R.id.Passwort);
		editPasswort.setText(globalRef.Passwort);

		Button loginButton = (Button) findViewById(R.id.BenutzernameSpeichern);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginStarten();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void establishMessageHandler() {
		// 4: Login abgelehnt, 5: keine Verbindung, 10: Login erfolgreich
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 4:
					Alerts.Ok(R.string.sz_Login_GPS_Trackscom_, R.string.sz_Der_Benutzer_mit_dem_angegebenen_Passwort_konnte_n, context);
					break;
				case 5:
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
				case 10:
					loginSpeichern();
					endActivity();
					break;
				}
			}
		};
	}

	/** *********************************************
	 *        Login beim Server pruefen             *
	 ***********************************************/
	private void loginStarten() {
		String benutzername = editBenutzername.getText().toString().trim();
		String passwort = editPasswort.getText().toString();

		if (benutzername.length() == 0) {
			Alerts.Ok(R.string.sz_Login_GPS_Trackscom_, R.string.sz_GPS_Trackscom_Benutzer_Name_notwendig_, context);
		} else if (Constants.checkInternetConnection(globalRef.appContext)) {
			bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 0);

			String szQuery = globalRef.Href2;
			szQuery = szQuery + "cmd=CheckLogin";
			szQuery = szQuery + "&Benutzername=" + Constants.stringEncodeUtf8(benutzername);
			szQuery = szQuery + "&KuPW=" + Constants.PwVerschluesselnFuerAspx(benutzername, passwort);
			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "CheckLogin", szQuery);
			downloadInternetDataThread.start();
		} else {
			Constants.sendMessage(handler, 5, 10);
		}
	}

	/** *********************************************
	 *        Login in den Einstellungen ablegen    *
	 ***********************************************/
	private void loginSpeichern() {
		String benutzername = editBenutzername.getText().toString().trim();
		String passwort = editPasswort.getText().toString();

		SharedPreferences sharedPreferences = getSharedPreferences("com.CyvaTra.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor appSettings = sharedPreferences.edit();
		appSettings.putString("KuId", neueKuId);
		appSettings.putString("Benutzername", benutzername);
		appSettings.putString("Passwort", Constants.Verschluesseln(passwort, Constants.tryParseInt(neueKuId)));
		appSettings.commit();

		globalRef.KuId = neueKuId;
		globalRef.Benutzername = benutzername;
		globalRef.Passwort = passwort;
		// Testuser-Freischaltungen für KuId 1 bis 5, wie beim Start der App
		globalRef.isChrigel = (neueKuId.equals("1") || neueKuId.equals("2") || neueKuId.equals("3") || neueKuId.equals("4") || neueKuId.equals("5"));
		// Die Anmeldung beim Server mit der neuen KuId gleich wiederholen
		globalRef.mapCanvas.forceNewServerLogin();
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		if (key.equals("CheckLogin")) {
			String szAntwort = "";
			try {
				szAntwort = DownloadInternetDataThread.convertStreamToString(returnStream);
			} catch (IOException e) {}

			// Antwort "KUID\t<KuId>\u000B" bei Erfolg, sonst "NEF"
			neueKuId = "";
			String[] zeilen = TextUtils.split(szAntwort, "\u000b");
			for (int i = 0; i < zeilen.length; i++) {
				String[] felder = TextUtils.split(zeilen[i], "\t");
				if (felder.length >= 2 && felder[0].equals("KUID")) {
					neueKuId = felder[1].trim();
				}
			}

			bitteWarten.stoppMeldung();
			if (neueKuId.length() > 0) {
				Constants.sendMessage(handler, 10, 10);
			} else {
				Constants.sendMessage(handler, 4, 10);
			}
		}
	}

	@Override
	public void internetFail(String key) {
		if (key.equals("CheckLogin")) {
			bitteWarten.stoppMeldung();
			Constants.sendMessage(handler, 5, 10);
		}
	}
}
