/*
 * Shows a tour stop's photos as a timed cross-fading slideshow with captions and an optional audio
 * track, and closes itself once the track has finished. The intent extras supply the photo URLs,
 * captions, paths and text. Each photo is loaded from app storage or fetched by a download thread
 * whose key carries the photo number; finished downloads are saved and handed to the UI thread
 * through the handler. Adding the first photo starts a 5-second timer whose ticks post handler
 * messages that advance the slideshow or end the screen. Ending stops open downloads, the timer
 * and the player, and re-enables the map's idle timer.
 */
package com.CyvaTra.TourBeschrieb;

import Helpers.Constants;
import Helpers.DownloadInternetDataThread;
import Helpers.DownloadInternetDataThreadInterface;

import Records.GlobalRef;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class TourBeschriebFotos extends Activity implements DownloadInternetDataThreadInterface {
	private Handler handler;
	Bundle _bundle;
	Timer mainThreadTimer = null;
	private GlobalRef globalRef;
	/**
	 * Open downloads keyed by each thread's key; entries leave the map when a download finishes or
	 * fails, so endActivity stops only those still running.
	 */
	private TreeMap<String, DownloadInternetDataThread> ConnectionArray = new TreeMap<String, DownloadInternetDataThread>();
	MediaPlayer mediaPlayer = null;
	/**
	 * Lock object under which internetFinish handles each finished download.
	 */
	TourBeschriebFotos self;

	String Id = "";
	/**
	 * Twelve slots for captions, while the bitmap and view arrays hold eleven; photo indexes are
	 * 1-based, so caption i belongs to photo i+1.
	 */
	String[] fotoLegendeTexte = {"","","","","","","","","","","",""};
	String FotoPfad = "";
	String AudioPfad = "";
	String TextToShow = "";
	String Titel = "";
	/**
	 * Number of photos added to the screen; the slideshow cycles from 1 to this value, so it grows
	 * as late downloads arrive.
	 */
	int anzahlGeladeneFotos = 0;

	/**
	 * Indexed by photo number (1-based), so slot 0 stays empty and ten photos fit in slots 1 to
	 * 10.
	 */
	Bitmap[] fotoArray = new Bitmap[11];
	ImageView[] imageViewArray = new ImageView[11];
	/**
	 * Keeps the view being faded out so the animation listener can hide it once its fade ends.
	 */
	ImageView alteView = null;
	/**
	 * Both start at 0, the empty slot, so the first transition has nothing to fade out.
	 */
	int aktuellesFoto = 0;
	int vorhergehendesFoto = 0;
	/**
	 * Counts timer ticks seen after playback stopped; the first such tick only raises it to 1, and
	 * the next one closes the view.
	 */
	int viewCloserCounter = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;
		_bundle = this.getIntent().getExtras();
		globalRef = CyvaTra.getInstance().globalRef;

		this.setContentView(R.layout.tour_beschrieb_fotos);

		establishMessageHandler();
		customizeTableView();
	}

	private void customizeTableView() {
		Button backButton = (Button) findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(_bundle.getString("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endActivity();
			}
		});

		String szfotoUrls = _bundle.getString("fotoUrls");
		String szfotoLegenden = _bundle.getString("fotoLegenden");
		Id = _bundle.getString("Id");
		FotoPfad = _bundle.getString("LocalPfad");
		AudioPfad = _bundle.getString("audioPfad");
		TextToShow = _bundle.getString("textToShow");
		if (TextToShow == null)
			TextToShow = "";
		Titel = _bundle.getString("Titel");

		String[] fotoUrls = TextUtils.split(szfotoUrls, "@");
		// Ten extra separators pad the caption list so missing captions become empty strings;
		// TextUtils.split keeps trailing empty entries, so "a@b" yields "a", "b" and ten empty
		// captions.
		String [] fotoLegendeArray = TextUtils.split(szfotoLegenden + "@@@@@@@@@@", "@");
		// Fotos lokal laden oder herunterladen
		for (int i=0; i < fotoUrls.length; i++) {
			if (fotoLegendeArray.length >= i)
				fotoLegendeTexte[i] = fotoLegendeArray[i];

			int counter = i+1;
			// Same name internetFinish writes: for Id "7" the third URL maps to FotoPfad +
			// "7_3.png".
			String szFotoFile = getFilesDir() + "/" + FotoPfad + Id + "_" + counter + ".png";
			File FotoFile = new File(szFotoFile);
			Bitmap Image = null;
			if (FotoFile.exists()) {
				try {
					// decodeFile gives null for an unreadable file, and a null image leads to the
					// download branch below.
					Image = BitmapFactory.decodeFile(szFotoFile);
				} catch (Exception exc) {
				}
			}
			if (Image != null) {
				// Wir haben die Datei lokal - entsprechend nur das Bild zeigen
				addImageToScreen(Image, counter);
			} else {
				// Lokales Bild ist nicht vorhanden - wenn nötig alte Datei löschen
				if (FotoFile.exists())
					FotoFile.delete();

				String szQuery = fotoUrls[i].replace(" ", "%20");
				// Der Identifier enthält den Laufindex i + 1, damit das Foto beim Eintreffen zugeordnet werden kann
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadFoto" + counter, szQuery);
				downloadInternetDataThread.start();
				ConnectionArray.put(downloadInternetDataThread.key, downloadInternetDataThread);
			}
		}
		if (AudioPfad.length() > 0) {
			// Wir haben Audio
			String audioFilePath = globalRef.SdMediaDir + "/" + Id + ".mp3";
			File audioFile = new File(audioFilePath);
			if (audioFile.exists()) {
				// Es existiert die Datei - starte Media Player
				startMediaPlayer();
			} else {
				// Lade Datei herunter
				String szQuery = AudioPfad.replace(" ", "%20");
				DownloadInternetDataThread downloadInternetDataThread = new DownloadInternetDataThread(this, "LoadTon" + Id, szQuery);
				downloadInternetDataThread.start();
				ConnectionArray.put(downloadInternetDataThread.key, downloadInternetDataThread);
			}
			// With audio the fixed text is cleared, so startAnimation shows each photo's own
			// caption instead.
			TextToShow = "";
		} else {
			TextView fotoLegende = (TextView) findViewById(R.id.FotoLegende);
			fotoLegende.setText(TextToShow);
			// Scrollen aktivieren
			fotoLegende.setMovementMethod(new ScrollingMovementMethod());
			// Legende in den Vordergrund rücken
			fotoLegende.bringToFront();
		}
		// Idle Timer deaktivieren
		globalRef.mapCanvasActivity.setIdleTimerDisabled();
	}

	/**
	 * The task runs at once and then every 5000 ms on the timer's own thread, doing no view work
	 * there and only posting message 9 (next photo) or 6 (close) to the handler; it is called
	 * once, from the first addImageToScreen.
	 */
	public void startMainThread() {
		// Timer definieren
		mainThreadTimer = new Timer("mapUpdate");
		// Event Handler definieren
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				Message message;
				boolean viewBeenden = false;

				// Ist das Abspielen des Tons beendet, wird die Ansicht beim nächsten Durchlauf geschlossen
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					if (viewCloserCounter > 0) {
						viewBeenden = true;
					}
					viewCloserCounter++;
				}
				if (viewBeenden) {
					message = new Message();
					message.arg1 = 6;
					handler.sendMessageDelayed(message, 1);
				} else {
					// Bericht an message Handler übergeben
					message = new Message();
					message.arg1 = 9;
					handler.sendMessageDelayed(message, 1);
				}
			}};
			mainThreadTimer.scheduleAtFixedRate(doAsynchronousTask, 0, 5000);
	}

	//MessageHandler
	private void establishMessageHandler()
	{
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Runs on the UI thread that built the handler in onCreate, so timer and download
				// results reach the views through here; message 8 reads the downloaded bitmap from
				// fotoArray at index arg2.
				switch(msg.arg1)
				{
				case 6:
					// Ansicht beenden
					endActivity();
					break;
				case 8:
					addImageToScreen(fotoArray[msg.arg2], msg.arg2);
					break;
				case 9:
					// Animation für die Fototransition starten
					startAnimation();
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
		// Alle Downloads stoppen, die noch offen sind
		Iterator<String> keys = ConnectionArray.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (ConnectionArray.get(key) != null) {
				ConnectionArray.get(key).stoppThread();
				// Aus der Liste der offenen Verbindungen löschen
				keys.remove();
			}
		}
		if (mainThreadTimer != null)
			mainThreadTimer.cancel();

		killMediaPlayer();

		// Clears the global multimedia flag, as TourBeschriebTxt does on exit.
		this.globalRef.MultiMediaAktiv = false;

		globalRef.mapCanvasActivity.tryStopIdleTime();

		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Adds the photo as a hidden, centred ImageView in slot iIndex and counts it; startAnimation
	 * makes it visible later, and the first call starts the timer, so the slideshow begins only
	 * once a photo exists.
	 */
	private void addImageToScreen(Bitmap Image, int iIndex) {
		anzahlGeladeneFotos++;

		RelativeLayout fotoContainer = (RelativeLayout) findViewById(R.id.FotoContainer);
		ImageView imgViewNeu = new ImageView(this);

		// Bitmap ggf. skalieren
		if (Image.getWidth() < globalRef.mapCanvas.mapView.ViewWidth && Image.getHeight() < globalRef.mapCanvas.mapView.ViewHeight) {
			try {
				float scale = (float)globalRef.mapCanvas.mapView.ViewWidth / (float)Image.getWidth();
				imgViewNeu.setImageBitmap(Bitmap.createScaledBitmap(Image, (int)(Image.getWidth() * scale), (int)(Image.getHeight() * scale), false));
			} catch (Exception e) {
				Constants.AppendLog("addImageToScreen createScaledBitmap", "Unbekannter Fehler");
				imgViewNeu.setImageBitmap(Image);
			}
		} else {
			imgViewNeu.setImageBitmap(Image);
		}
		imgViewNeu.setClickable(false);
		imgViewNeu.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgViewNeu.setAdjustViewBounds(true);
		imgViewNeu.setEnabled(true);
		imgViewNeu.setVisibility(View.INVISIBLE);

		imageViewArray[iIndex] = imgViewNeu;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		fotoContainer.addView(imgViewNeu, lp);

		// Timer Thread starten, falls das noch nicht erledigt wurde
		if (mainThreadTimer == null)
			startMainThread();
	}

	@Override
	public void internetFinish(String key, InputStream returnStream) {
		// Removed first so endActivity no longer tries to stop this finished thread.
		ConnectionArray.remove(key);

		if (key.contains("LoadFoto")) {
			synchronized (self) {
				// Key "LoadFoto3" gives index 3, the photo number set in customizeTableView.
				String szIndex = key.replace("LoadFoto", "");
				int iIndex = Constants.tryParseInt(szIndex);
				// If the stream does not decode, OrigImage is null, compress throws, and the catch
				// drops the photo silently.
				Bitmap OrigImage = BitmapFactory.decodeStream(returnStream);
				try {
					// Saved in app-private storage (mode 0) under the name customizeTableView
					// checks on the next visit, then kept in fotoArray for message 8.
					OrigImage.compress(Bitmap.CompressFormat.PNG, 100, openFileOutput(FotoPfad + Id + "_" + iIndex + ".png", 0));
					fotoArray[iIndex] = OrigImage;

					// Bericht an message Handler übergeben
					Message message = new Message();
					message.arg1 = 8;
					message.arg2 = iIndex;
					handler.sendMessageDelayed(message, 200);
				} catch (Exception ex) {
				}
			}
		}
		if (key.contains("LoadTon")) {
			synchronized (self) {
				// Key "LoadTon" + Id gives back the Id, so the written file matches the path
				// startMediaPlayer opens.
				String poi = key.replace("LoadTon", "");
				try {
					File tonFile = new File(globalRef.SdMediaDir, poi + ".mp3");
					Constants.copyToFile(returnStream, tonFile);
					startMediaPlayer();
				} catch (Exception ex) {
					Constants.AppendLog("LoadTon **" + key, ex.getMessage());
				}
			}
		}
	}

	@Override
	public void internetFail(String key) {
		ConnectionArray.remove(key);
		if (key.contains("LoadFoto")) {
			// Laden des Fotos ist fehlgeschlagen - kein Weiterer Handlungsbedarf
		}
		if (key.contains("LoadTon")) {
			// Laden des Tons ist fehlgeschlagen - kein Weiterer Handlungsbedarf
		}
	}

	void startAnimation() {
		ProgressBar pb = (ProgressBar)findViewById(R.id.BitteWartenProgress);
		if (anzahlGeladeneFotos > 0) {
			pb.setVisibility(View.INVISIBLE);
			// Wraps at the loaded count: with 3 photos the slot goes 1, 2, 3, 1, and the title
			// reads e.g. "Titel (2/3)".
			aktuellesFoto++;
			if (aktuellesFoto > anzahlGeladeneFotos)
				aktuellesFoto = 1;

			TextView titel = (TextView)findViewById(R.id.TopBarTitel);
			String gesamterTitel = "";
			if (Titel != null)
				gesamterTitel = Titel + " ";
			titel.setText(gesamterTitel + "(" + aktuellesFoto + "/" + anzahlGeladeneFotos + ")");

			// Slots are picked by count while photos fill slots by their number; a slot whose
			// photo has not arrived is null, and then this tick only updates the title.
			if (imageViewArray[aktuellesFoto] != null && aktuellesFoto != vorhergehendesFoto) {
				if (imageViewArray[vorhergehendesFoto] != null) {
					// Alte View ausblenden
					AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
					// fillAfter keeps the faded view transparent until the listener hides it; each
					// fade lasts 1000 ms, well within the 5 s tick.
					alphaOut.setFillAfter(true);
					alphaOut.setDuration(1000);

					alteView = imageViewArray[vorhergehendesFoto];
					imageViewArray[vorhergehendesFoto].startAnimation(alphaOut);
					alphaOut.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							if (alteView != null)
							alteView.setVisibility(View.INVISIBLE);
						}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override public void onAnimationStart(Animation animation) {}
					});
				}
				// Animation
				AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
				alpha.setFillAfter(true);
				alpha.setDuration(1000);

				imageViewArray[aktuellesFoto].setVisibility(View.VISIBLE);
				imageViewArray[aktuellesFoto].startAnimation(alpha);

				vorhergehendesFoto = aktuellesFoto;

				// Evtl. anderen Text anzeigen
				TextView fotoLegende = (TextView) findViewById(R.id.FotoLegende);
				// The caption changes per photo only when no fixed text is set.
				if (TextToShow.length() == 0)
					fotoLegende.setText(fotoLegendeTexte[aktuellesFoto - 1]);
				// Legende in den Vordergrund rücken
				fotoLegende.bringToFront();
			}
		} else {
			// Fortschrittsanzeige nach vorne rücken
			pb.bringToFront();
		}
	}

	private void startMediaPlayer() {
		// Nur starten, wenn noch kein Player existiert
		if (mediaPlayer == null) {
			// prepare runs synchronously before start; the stream can be closed afterwards because
			// the player keeps its own descriptor from setDataSource.
			mediaPlayer = new MediaPlayer();
			FileInputStream fis;
			String audioFilePath = globalRef.SdMediaDir + "/" + Id + ".mp3";
			try {
				File file = new File(audioFilePath);
				fis = new FileInputStream(file);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
				fis.close();
			} catch (Exception e) {
				Constants.AppendLog(
						"MediaPlayer Start **Exception2 TourBeschriebFotos "
								+ Id, e.getMessage());
				// Releases the partly set-up player after a failed start.
				killMediaPlayer();
			}
		}
	}

	private void killMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				// Setting null lets startMediaPlayer build a new player and keeps the timer's
				// close countdown from running.
				mediaPlayer = null;
			} catch (Exception e) {
				Constants.AppendLog("killMediaPlayer **Exception TourBeschriebFotos " + Id, e.getMessage());
			}
		}
	}
}
