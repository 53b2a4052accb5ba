package com.CyvaTra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Launcher (not a test): starts the app as Android does, under Robolectric as its host. The application class
 * and the launcher activity come from the manifest; the run feeds one GPS fix, lets the app run for
 * -Dstart.seconds (default 15) and saves a picture of the screen to target/screen.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// setPackage limits the lookup to this app's own launcher activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// window has a size below.
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// -Dstart.lon and -Dstart.lat override the defaults. A value that is not a number throws.
		fix.setLongitude(Double.parseDouble(System.getProperty("start.lon", "9.654235")));
		fix.setLatitude(Double.parseDouble(System.getProperty("start.lat", "47.426807")));
		fix.setAccuracy(10);
		// The time is set to now, so the fix is current.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);

		// the host's display: the main looper runs, the first frame is drawn whole, then the views that ask for it
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws for a width or height of 0, so the window must have been laid out by
		// setup().
		Bitmap bild = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// The first frame is drawn whole; inside the loop only views marked dirty are drawn again.
		screen.draw(new Canvas(bild));
		// Integer.getInteger gives 15 when the property is missing or not a number.
		long ende = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 15);
		while (System.currentTimeMillis() < ende) {
			// The real sleep lets the app's threads run in wall time while the looper clock
			// advances by the same 50 ms.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			AppTestBase.zeichnen(screen, new Canvas(bild));
		}
		// A final full draw makes the picture show every view.
		screen.draw(new Canvas(bild));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("start.picture", "target/screen.png"))) {
			bild.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
