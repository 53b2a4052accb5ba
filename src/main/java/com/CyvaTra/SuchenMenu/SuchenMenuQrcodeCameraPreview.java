package com.CyvaTra.SuchenMenu;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Kamera-Vorschau des QR-Scanners: startet die Vorschau mit den Callbacks der Activity, sobald
 * die Flaeche bereit ist. Die Kamera kann null sein (besetzt); freigegeben wird sie von der Activity.
 */
public class SuchenMenuQrcodeCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	public SuchenMenuQrcodeCameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;

		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Vorschau wird in surfaceChanged gestartet
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Kamera wird in onPause der Activity freigegeben
	}

	/**
	 * Android calls this at least once after surfaceCreated and again on each size change, so
	 * every call rebuilds the preview from scratch.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// With no camera the surface stays empty and no callback is set.
		if (mCamera == null) {
			return;
		}

		// Vorschau anhalten, bevor sie neu eingerichtet wird
		try {
			// A failure here, as when no preview is running yet, is ignored so the setup below
			// still runs.
			mCamera.stopPreview();
		} catch (Exception e) {}

		try {
			// Die Activity ist auf Portrait fixiert
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			// Autofocus needs a running preview, so it comes after startPreview.
			mCamera.autoFocus(autoFocusCallback);
		} catch (IOException e) {}
	}
}
