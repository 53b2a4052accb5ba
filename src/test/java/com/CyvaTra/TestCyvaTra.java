package com.CyvaTra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone's part under the host (not app code): Robolectric starts this class in place of the application class
 * CyvaTra, for the tests and the README's start alike. Before the app starts, the phone gets a device id (made up),
 * as a real phone has one.
 */
public class TestCyvaTra extends CyvaTra {
	public static final String GERAETE_ID = "354812075301264";

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set before the application's onCreate runs, so startup code already reads this id.
		shadowOf((TelephonyManager) base.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(GERAETE_ID);
	}
}
