/*
 * Shows a tour description: the title and body from the intent extras are rendered as HTML, and a
 * back button takes its label from the extras. Either that button or the Back key ends the screen,
 * which also clears the global multimedia flag.
 */
package com.CyvaTra.TourBeschrieb;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

public class TourBeschriebTxt extends Activity {
	Bundle intentGetParams;
	private String Titel = "";
	private String Beschrieb = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentGetParams = this.getIntent().getExtras();

		this.setContentView(R.layout.tour_beschrieb_txt);

		customizeTableView();
	}

	private void customizeTableView() {
		Titel = intentGetParams.getString("Titel");
		TextView titel = (TextView)findViewById(R.id.TopBarTitel);
		titel.setText(android.text.Html.fromHtml(Titel));
		
		Beschrieb = intentGetParams.getString("Beschrieb");
		TextView Text = (TextView)findViewById(R.id.TourBeschriebTxt);		
		// Html.fromHtml folds raw line breaks into spaces, so CRLF pairs become <br /> tags to
		// keep the paragraphs; lone LF characters are left unchanged.
		Text.setText(android.text.Html.fromHtml(Beschrieb.replaceAll("\r\n", "<br />")));
		
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(intentGetParams.getString("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});
	}

	// Zurück-Taste beendet die Ansicht, die Suchtaste wird ignoriert
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed and ignored; other keys go to the default handling.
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
		// Also closes a multimedia POI's text (MapCanvasManager callFunction 44): the next POI may pop up again.
		CyvaTra.getInstance().globalRef.MultiMediaAktiv = false;
		finish();
		// Called after finish so the closing screen slides out to the right.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
