/*
 * Forwards azimuth, pitch and roll in degrees from the first TYPE_ORIENTATION sensor of the device
 * to one OrientationListener at a time. All state is static: isSupported looks up the sensor and
 * caches the SensorManager and Sensor, and startListening reuses them, calling isSupported only
 * when no sensor is cached yet. One shared SensorEventListener passes each event on while a
 * listener is set, and a second startListening first unregisters the previous one.
 */
package Helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.CyvaTra.CyvaTra;

import java.util.List;

//Kompass: meldet Azimut, Pitch und Roll in Grad an einen OrientationListener
public class OrientationManager
{
	private static SensorManager sensorManager;
	private static Sensor sensor;
	private static OrientationListener listener;
	private static boolean running = false;

	//Ist ein Orientierungssensor vorhanden?
	public static boolean isSupported()
	{
		// Cleared first so that a failed lookup reports false instead of a sensor found earlier.
		sensor = null;
		CyvaTra app = CyvaTra.getInstance();
		if (app != null)
		{
			sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null)
			{
				List<Sensor> sensoren = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
				if (sensoren.size() > 0)
					sensor = sensoren.get(0);
			}
		}
		return sensor != null;
	}

	public static boolean isListening()
	{
		return running;
	}

	public static void startListening(OrientationListener orientationListener)
	{
		if (running)
			stopListening();
		if (sensor == null && !isSupported())
			return;
		listener = orientationListener;
		// running takes the result of the registration, so isListening stays false when the sensor
		// manager refuses the listener.
		running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public static void stopListening()
	{
		running = false;
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
		listener = null;
	}

	private static SensorEventListener sensorEventListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor s, int accuracy)
		{
		}

		public void onSensorChanged(SensorEvent event)
		{
			//TYPE_ORIENTATION liefert Grad: values[0] Azimut 0..360, [1] Pitch, [2] Roll
			if (listener != null && event.values.length >= 3)
				listener.onOrientationChanged(event.values[0], event.values[1], event.values[2]);
		}
	};
}
