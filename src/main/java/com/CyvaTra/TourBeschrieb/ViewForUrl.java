/*
 * Shows a web page whose address, title and back-button label all come from the caller's intent
 * extras. onCreate reads the extras once into intentGetParams, sets the layout, then fills the top
 * bar and the WebView from them. Both the top-bar button and the hardware back key leave through
 * endActivity, so they close the screen with the same slide animation.
 */
package com.CyvaTra.TourBeschrieb;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.CyvaTra.R;

/**
 * Zeigt die Webseite der Url im WebView, mit Titel und Zurueck-Button; gibt kein Resultat zurueck.
 */
public class ViewForUrl extends Activity {
	Bundle intentGetParams;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras are required: customizeTableView reads Titel, BackButtonTitle and Url from
		// them with no null check.
		intentGetParams = this.getIntent().getExtras();

		this.setContentView(R.layout.view_for_url);

		// Must come after setContentView, because findViewById only finds views once the layout is
		// set.
		customizeTableView();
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

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links der Seite im WebView oeffnen, nicht im Browser
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(intentGetParams.getString("Url"));
	}

	// Zurück-Taste beendet die Ansicht, die Suchtaste wird ignoriert
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true so the search key, whose branch only breaks, counts as handled and goes
		// nowhere else; only the default branch hands the key on to Activity.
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
		// Follows finish so the closing screen slides out to the right while the one below slides
		// in from the left.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
