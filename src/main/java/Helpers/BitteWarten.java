/*
 * Shows a non-cancelable wait dialog with a title, a message, a progress bar and an ad line with a
 * logo, taken either from the default advert or from an AdSense campaign. Creating the object
 * builds the dialog, picks the ad, shows it and can start a timeout that closes it. stoppMeldung
 * closes the dialog by hand or on timeout, ends the campaign's view timing and cancels both
 * timers. Text updates from other threads go through a Handler created on the constructing thread.
 * Progress can be set by hand or counted up once per second by a timer.
 */
package Helpers;

import Records.GlobalRef;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class BitteWarten   {
	public boolean atWork = false;
	private Dialog dialog;
	private ProgressBar  progressBar;
	private int progress = 0;
	private Timer bitteWartenTimer 	= null;
	private Timer bitteWartenTimoutTimer 	= null;
	/**
	 * Receives the cancel request; set by abbrechen.
	 */
	private BitteWartenAbbrechenInterface delegate = null;
	/**
	 * Set on the first cancel tap so the delegate is called only once.
	 */
	private boolean abbrechenAusgeloest = false;
	
	private Handler handler;
	private String szMeldung = "";
	private String szWerbung = "";
	
	private TextView titelView;
	private TextView meldungView;
	private TextView werbungView;
	private ImageView logoView;
	
	private Context context;
	private int titel;
	private int meldung;
	/**
	 * Maximum of the progress bar; countProgress wraps back to 0 above it.
	 */
	public  int hundertProzent = 60;
	
	private GlobalRef globalRef  = CyvaTra.getInstance().globalRef;


	public BitteWarten (Context _context, 
													int  Titel, 
													int  Meldung,
													int  bittewartenTimeout) {
		context = _context;
		titel   = Titel;
		meldung = Meldung;
	
		establishMessageHandler();
		dialog = new Dialog(context, R.style.bitte_warten);
		dialog.setContentView(R.layout.bitte_warten);        
		
		titelView   = (TextView) dialog.findViewById(R.id.BitteWartenTitel);
		meldungView = (TextView) dialog.findViewById(R.id.BitteWartenMeldung);
		werbungView = (TextView) dialog.findViewById(R.id.BitteWartenWerbetext);
		// Starts with the layout's text so a later message-14 refresh shows something even if no
		// ad text is set.
		szWerbung = werbungView.getText().toString();
		
		logoView       = (ImageView)        dialog.findViewById(R.id.BitteWartenLogo);
		
		titelView.setText(titel);
		meldungView.setText(meldung);
		
		String WerbeLogoFilePath = "";
		
		if(globalRef.adSense != null) {
			globalRef.adSense.calcNextKampagne();
		
			// The default advert is used on every third saved campaign view, when no campaign
			// qualified, or when PartnerWahlAutomatisch is off. Only the campaign branch starts
			// the view timer that stoppMeldung or abbrechen later ends.
			if(globalRef.adSense.isNextKampagneTouriOrt() || globalRef.adSense.nextKampagne.length() == 0 || !globalRef.PartnerWahlAutomatisch) {
				werbungView.setText(globalRef.WerbeSpruch);
				szWerbung = globalRef.WerbeSpruch;
				WerbeLogoFilePath = globalRef.appContext.getFilesDir() + "/werbelogo_" + globalRef.WerbeLogoNamen + ".png";
			} else {
				globalRef.adSense.kampagneStart();
				werbungView.setText(globalRef.adSense.nextKampagneWerbetext);
				szWerbung = globalRef.adSense.nextKampagneWerbetext;
				WerbeLogoFilePath = globalRef.appContext.getFilesDir() + "/AdSenseKampagneLogo_"+globalRef.adSense.nextKampagne + ".png";
			}
			File file = new File(WerbeLogoFilePath); 
			if(file.exists()) {
				Bitmap werbeLogoBitmap = BitmapFactory.decodeFile(WerbeLogoFilePath);
				// Target width is the map view width minus 20 pixels.
				int werbungBreite = globalRef.mapCanvas.mapView.ViewWidth-20;
				try {
					float skaliertSteuer = (float)werbungBreite / (float)werbeLogoBitmap.getWidth();
					// Caps upscaling at 2x. Example: a 500 px view gives a 480 px target; a 200 px
					// wide logo would need 2.4, so it is drawn at 400 px wide with the height
					// scaled the same way.
					if(skaliertSteuer > 2)
						skaliertSteuer = 2;
					logoView.setImageBitmap(Bitmap.createScaledBitmap(werbeLogoBitmap,
																														(int)((float)werbeLogoBitmap.getWidth() * skaliertSteuer),
																														(int)((float)werbeLogoBitmap.getHeight() * skaliertSteuer), false));
				} catch (Exception e) {
					Constants.AppendLog("BitteWarten createScaledBitmap", "Unbekannter Fehler");
					// Falls back to the logo at its original size if scaling fails.
					logoView.setImageBitmap(BitmapFactory.decodeFile(WerbeLogoFilePath));
				} finally {
					// The source bitmap is recycled in both paths, since only the scaled copy or a
					// freshly decoded one is shown.
					try { werbeLogoBitmap.recycle();} catch (Exception e1) { }
				}
	  	} else {
	  		logoView.setImageResource(R.drawable.logo_geotracks_256);
	  	}
		} else {
  		logoView.setImageResource(R.drawable.logo_geotracks_256);
		}
		startMeldung();
		// 0 means the 120 s default timeout; a negative value starts no timeout, and the dialog
		// then stays open until stoppMeldung is called.
		if(bittewartenTimeout == 0)
			timeoutTimeStart(120);
		else if(bittewartenTimeout > 0)
			timeoutTimeStart(bittewartenTimeout);
		try {
			if(globalRef.mapCanvasActivity != null)
				globalRef.mapCanvasActivity.setIdleTimerDisabled();
		} catch(Exception e) {}
	}
	private void establishMessageHandler() {
		// A Handler built with no arguments runs on the constructing thread's looper, so the views
		// are changed there even when zeigeMeldungMitAlpha1 is called from elsewhere.
		handler = new Handler() {
		  // Create handleMessage function
		  public void handleMessage(Message msg) {
		  	switch(msg.arg1) {
					// Code 14 is the only message handled; it redraws the stored message and ad
					// texts.
					case 14:
						meldungView.setText(szMeldung);
						werbungView.setText(szWerbung);
						break;					
				}
			}
		};
	}
	private void startMeldung() {
		progressBar = (ProgressBar) dialog.findViewById(R.id.BitteWartenBalken);

    ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 },	null, null));
    pgDrawable.getPaint().setColor(Color.parseColor("#3B83DA"));
    // Clips the blue rounded shape from the left, so the filled part grows with the progress
    // value.
    ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    progressBar.setProgressDrawable(progress);
		progressBar.setBackgroundDrawable(CyvaTra.getInstance().getResources().getDrawable(android.R.drawable.progress_horizontal));
		
		dialog.setCancelable(false);
		try {
			dialog.show();
			// atWork becomes true only when show succeeded.
			atWork = true;
		} catch (Exception e) {}
	}
	private void timeoutTimeStart(int bitteWartenTimeoutTime) {
		bitteWartenTimoutTimer = new Timer("bitteWartenTimout");
		bitteWartenTimoutTimer.schedule( new TimerTask() {
			@Override
    	public void run() {
				// Runs on the timer's own thread.
				stoppMeldung();
    	}
		}, (bitteWartenTimeoutTime*1000));
	}
	public void stoppMeldung() {
		if(bitteWartenTimer != null)
			bitteWartenTimer.cancel();
		if(bitteWartenTimoutTimer != null)
			bitteWartenTimoutTimer.cancel();
		if(globalRef.adSense != null)
			globalRef.adSense.kampagneEnde();
		if(globalRef.mapCanvasActivity != null)
			globalRef.mapCanvasActivity.tryStopIdleTime();
		
		// atWork is cleared before dismissing, so it is false even if dismiss throws.
		try {
			atWork =false;
			dialog.dismiss();
		} catch (Exception e) {}
	}
	/**
	 * Sets the scale only; the caller then reports values through zeigeProgress.
	 */
	public void zeigeManuellProgress(int HundertProzess)  {
		progress = 0;
		hundertProzent = HundertProzess;
		progressBar.setMax(hundertProzent);
		progressBar.setVisibility(View.VISIBLE);
	}
	public void zeigeSekundenProgress(int HundertProzess)  {
		progress = 0;
		hundertProzent = HundertProzess;
		progressBar.setMax(hundertProzent);
		progressBar.setVisibility(View.VISIBLE);
    bitteWartenTimer = new Timer("bitteWartenTimer");
    // First tick after 1 s, then one every second, until stoppMeldung cancels the timer.
    bitteWartenTimer.scheduleAtFixedRate( new TimerTask() {
				@Override
	    	public void run() {
					countProgress();
	    	}
			} 
			, 1000, 1000);
	}
	private void countProgress() {
		progress++;
		// Wraps after the maximum: with hundertProzent 60 the bar shows 1 to 60, then 0, then
		// starts again.
		if(progress > hundertProzent) 
			progress = 0;
		zeigeProgress(progress);
	}
	public void zeigeProgress(int Progress)  {
		progressBar.setProgress(Progress);
	}
	/**
	 * An empty argument keeps the previously stored text.
	 */
	public void zeigeMeldungMitAlpha1(String Meldung, String Werbung)  {
		if(Meldung.length() > 0)
			szMeldung = Meldung;
		if(Werbung.length() > 0)
			szWerbung = Werbung;
		
		Message message = new Message();
  	message.arg1 = 14;
  	// Sent through the handler so the TextViews are set on the handler's thread.
  	handler.sendMessageDelayed(message,1);
	}
	/**
	 * Shows the cancel button and ends the current campaign's view timing at this point.
	 */
	public void abbrechen(BitteWartenAbbrechenInterface _delegate) {
		delegate = _delegate;
		if(globalRef.adSense != null)
			globalRef.adSense.kampagneEnde();
		Button button = (Button) dialog.findViewById(R.id.BitteWartenAbbrechen);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {
     	public void onClick(View v) {
     		// The first tap changes the texts and calls the delegate once; later taps only change
     		// the message.
     		if(!abbrechenAusgeloest ) {
     			abbrechenAusgeloest = true;
     			((TextView) dialog.findViewById(R.id.BitteWartenTitel)).setText(R.string.sz_Abbrechen_erkannt_);
     			((TextView) dialog.findViewById(R.id.BitteWartenMeldung)).setText(R.string.sz_Bitte_einen_Moment_noch_);
					if(delegate != null) 
						delegate.bitteWartenVorgangAbbrechen();
     		} else {
     			((TextView) dialog.findViewById(R.id.BitteWartenMeldung)).setText(R.string.sz_Nicht_stressen_Ich_muss_noch_aufraeumen_);
     		}
     	}
		});
	}

}
