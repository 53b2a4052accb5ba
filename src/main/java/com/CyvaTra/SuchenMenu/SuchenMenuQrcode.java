/*
 * Scans QR codes from the camera preview with the ZBar ImageScanner and hands a matching code back
 * to the calling activity. onResume opens the camera and builds the preview view, passing it the
 * frame and autofocus callbacks, and onPause releases the camera again. Each preview frame is
 * scanned as a Y800 grayscale image. On a hit the phone vibrates and the preview stops. A code
 * containing one of two URL paths ends the activity with a result bundle, while any other code is
 * shown in the text view until the scan button restarts the preview.
 */
package com.CyvaTra.SuchenMenu;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class SuchenMenuQrcode extends Activity {
	TextView scanText;
	Button scanButton;
	ImageScanner scanner;
	/**
	 * Written only just before the activity finishes with the accepted code.
	 */
	String gultigerScan="";

	private Camera mCamera;
	private SuchenMenuQrcodeCameraPreview mPreview;
	private Handler autoFocusHandler;
	
	Bundle intentGetParams;

	/**
	 * Set once a frame yields symbols; the scan button restarts the preview only when this is
	 * true, so pressing it while scanning does nothing.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Gates doAutoFocus, so autofocus requests queued on the handler stop once the preview is
	 * stopped or the camera is released.
	 */
	private boolean previewing = true;

	static {
		// Runs once when the class is loaded, so the native library is present before onCreate
		// creates the ImageScanner.
		System.loadLibrary("iconv");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intentGetParams = getIntent().getExtras();
		
		setContentView(R.layout.suchen_menu_qrcode);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		autoFocusHandler = new Handler();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// Symbology 0 applies the density setting to all symbol types, with the same value on both
		// axes.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		
		// Tabellenüberschrift setzen
		customizeTableView();
	}
	
	private void customizeTableView() {
		TextView topBarTitel=(TextView)findViewById(R.id.TopBarTitel);
		topBarTitel.setText(R.string.sz_QR_Code_scannen);
		Button backButton=(Button)findViewById(R.id.TopBarBackButton);
		backButton.setVisibility(View.VISIBLE);
		// The caller must pass BackButtonTitle as a string resource id in the intent extras.
		backButton.setText(intentGetParams.getInt("BackButtonTitle"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			endActivity();
			}
		});
		scanText = (TextView) findViewById(R.id.scanText);
		scanText.setText(R.string.sz_Gultige_QR_Codes_auf_Tourenblatter);

		scanButton = (Button) findViewById(R.id.ScanButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (barcodeScanned) {
					barcodeScanned = false;
					scanText.setText("Scanning...");
					// The callback must be registered again because onPreviewFrame cleared it on
					// the last hit; without it the restarted preview would deliver no frames to
					// the scanner.
					mCamera.setPreviewCallback(previewCb);
					mCamera.startPreview();
					previewing = true;
					mCamera.autoFocus(autoFocusCB);
				}
			}
		});
    }
	
	private void endActivity(Bundle bundle) {
    	Intent Result = new Intent();
    	Result.putExtras(bundle);
		setResult(Activity.RESULT_OK, Result);
		endActivity();
	}
	private void endActivity() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
	}	

	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera and its preview are made here, on the first resume and after onPause released them.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			previewing = true;
			barcodeScanned = false;
			mPreview = new SuchenMenuQrcodeCameraPreview(this, mCamera, previewCb, autoFocusCB);
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			// Drops any preview view left from a camera that onPause released, before the new one
			// is added.
			preview.removeAllViews();
			preview.addView(mPreview);
		}
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Cleared before release so that a pending doAutoFocus skips its autoFocus call on a
			// camera that is gone.
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	PreviewCallback previewCb = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// scanImage returns the number of symbols decoded, so 0 means the frame held no
			// readable code.
			if (result != 0) {
				// Vibration an
        		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
				Vibrator mVibrator = (Vibrator) globalRef.appContext.getSystemService(Context.VIBRATOR_SERVICE);
				// The timings are 50 ms off, 500 on, 200 off, 500 on, then 0 off, about 1.25
				// seconds in all.
				long[] pattern = {50, 500, 200, 500, 0}; // OFF/ON/
				mVibrator.vibrate(pattern, -1);   // Only perform this pattern one time (-1 means "do not repeat")
				
				// Clearing the callback and stopping the preview keeps further frames from being
				// scanned while this result is handled.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					String scanData = sym.getData();
					barcodeScanned = true;
					// The data is lowercased and matched with contains, so any scheme, prefix or
					// letter case before the host is accepted.
					if (scanData.toLowerCase().contains("qrhost.example/qr.aspx?") || scanData.toLowerCase().contains("qrhost.example/wmqr.aspx?") ) {
			            Bundle bundle = new Bundle();
			            bundle.putString("CallFunction", "gotoKarteAndStartQrCode");
			            gultigerScan=scanData;		            
					    bundle.putString("QrScan", gultigerScan);
    					endActivity(bundle);
					}
					else {
						scanText.setText(getString(R.string.sz_Kein_gultiger_GPS_Tracks_QR_Code)+": "+scanData);
					}
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus schedules the next one 1000 ms later, which gives a roughly
			// one-second focus loop for as long as previewing stays true.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
}
