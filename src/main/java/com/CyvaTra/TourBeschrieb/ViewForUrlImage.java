/*
 * Downloads one image from the Url extra and shows it, with a wait notice while it loads. onCreate
 * fills the top bar and builds the handler first, then either starts DownloadInternetDataThread
 * with the key "ViewForUrlImage" or, with no connection, posts code 5 at once. The download
 * answers through internetFinish or internetFail, which only store the bitmap in bild and post
 * codes to handler; the handler alone touches the views. Code 5 passes code 6 to
 * Alerts.callBackMessage before showing the alert, and code 6 closes the screen.
 */
package com.CyvaTra.TourBeschrieb;

import Helpers.Alerts;
import Helpers.BitteWarten;
import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Laedt das Bild der Url (Vorschaukarte, Hoehenprofil) und zeigt es an; gibt kein Resultat zurueck.
 */
public class ViewForUrlImage extends Activity implements DownloadInternetDataThreadInterface {
	Bundle intentGetParams;
	private GlobalRef globalRef;
	private Context context;
	private Handler handler;
	private BitteWarten bitteWarten;
	/**
	 * Set by internetFinish and read by the handler's code 3; stays null when the data can't be
	 * decoded.
	 */
	private Bitmap bild = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalRef = CyvaTra.getInstance().globalRef;
		context = this;

		intentGetParams = this.getIntent().getExtras();

		this.setContentView(R.layout.view_for_url_image);

		customizeTableView();
		// Must run before either branch below, since both post to handler and it has to exist by
		// then.
		establishMessageHandler();

		if (Constants.checkInternetConnection(globalRef.appContext)) {
			// Created only on this branch; the callbacks that stop it are reached only through the
			// download started next, so the offline branch never needs it.
			bitteWarten = new BitteWarten(context, R.string.sz_Bitte_warten_, R.string.sz_Daten_werden_vom_Internet_geladen_, 0);
			DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "ViewForUrlImage", intentGetParams.getString("Url"));
			downloadInternetDataThread.start();
		} else {
			Constants.sendMessage(handler, 5, 10);
		}
	}

	private void customizeTableView() {
		TextView titel = (TextView)findViewById(R.id.TopBarTitel);
		titel.setText(intentGetParams.getString("Titel"));

		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getString("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
	}

	private void establishMessageHandler() {
		// 3: Bild anzeigen, 5: keine Verbindung melden, 6: beenden
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes other than 3, 5 and 6 fall through with no effect.
				switch (msg.arg1) {
				case 3:
					ImageView imageView = (ImageView) findViewById(R.id.ImageView);
					imageView.setImageBitmap(bild);
					break;
				case 5:
					Alerts.callBackMessage(handler, 6);
					Alerts.Ok(R.string.sz_Keine_Telefon__oder_Internet_Verbindung_, R.string.sz_Daten_koennen_nicht_geladen_werden_, context);
					break;
				case 6:
					endActivity();
					break;
				}
			}
		};
	}

	// Zurück-Taste beendet die Ansicht, die Suchtaste wird ignoriert
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			endActivity();
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		// The key is the one given to the download in onCreate; answers under any other key are
		// ignored.
		if (key.equals("ViewForUrlImage")) {
			// decodeStream returns null for data that is not a readable image, and the check below
			// sends that case to code 5.
			bild = BitmapFactory.decodeStream(returnStream);
			try {
				returnStream.close();
			} catch (IOException e) {}

			// Stopped before either message is posted, so the wait notice does not stay over the
			// image or the alert.
			bitteWarten.stoppMeldung();
			// Kein lesbares Bild: wie fehlende Verbindung behandeln
			if (bild != null) {
				Constants.sendMessage(handler, 3, 10);
			} else {
				Constants.sendMessage(handler, 5, 10);
			}
		}
	}

	@Override
	public void internetFail(String key) {
		if (key.equals("ViewForUrlImage")) {
			bitteWarten.stoppMeldung();
			Constants.sendMessage(handler, 5, 10);
		}
	}
}
