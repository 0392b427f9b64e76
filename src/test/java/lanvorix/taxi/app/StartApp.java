/*
 * Runs one session for a person to watch, and checks nothing. The local web and dispatch servers
 * start first, then MainActivity starts. A loop then keeps the main looper and real time moving
 * together until the time is up. The GPS fix is sent only once the activity holds device
 * credentials, and from then on the map is drawn off-screen on every pass. The finally block stops
 * both servers even when start-up or drawing throws.
 */
package lanvorix.taxi.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Dispatch;
import standin.Web;

/**
 * The start command's launcher, left out of the test run: brings up the stand-ins, starts
 * MainActivity as Android does, registers with -Dusername/-Dpassword when the setup screen asks,
 * gives it a GPS fix (-Dlat/-Dlon, Athens by default), keeps the main looper going for -Dseconds
 * and writes the window, with the map's surface, to target/screenshot.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		// Both servers are up before the activity starts, so its first requests find them
		// listening.
		Web web = new Web(80, 7891).start().startTls(443);
		Dispatch dispatch = new Dispatch(7891).start();
		try {
			// Granted before start, so the activity's location request is allowed from its first
			// try.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			MainActivity activity = AppTestSupport.start();
			String username = System.getProperty("username"), password = System.getProperty("password");
			// When no username is given, or the setup screen is absent because the device is
			// already registered, the loop below runs without registering.
			if (username != null && activity.findViewById(R.id.setupDeviceUsernameEditText) != null) {
				AppTestSupport.type(activity, R.id.setupDeviceUsernameEditText, username);
				// A missing password is typed as empty, so the form is still submitted.
				AppTestSupport.type(activity, R.id.setupDevicePasswordEditText, password == null ? "" : password);
				AppTestSupport.tap(activity, R.id.setupDeviceButton);
			}
			// With the default of 15, the end is now plus 15000 ms.
			long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 15);
			boolean located = false;
			while (System.currentTimeMillis() < end) {
				// Each pass moves the scheduler clock 50 ms and then sleeps 50 ms of real time.
				// This lets posted work and the app's own threads advance at about the same pace.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
				// The fix is sent once, and only after registration has given the activity its
				// credentials.
				if (!located && activity.deviceCredentials != null) {
					Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(Double.parseDouble(System.getProperty("lat", "37.9838")));
					fix.setLongitude(Double.parseDouble(System.getProperty("lon", "23.7275")));
					fix.setTime(System.currentTimeMillis());
					shadowOf((LocationManager) activity.getSystemService(MainActivity.LOCATION_SERVICE)).simulateLocation(fix);
					located = true;
				}
				if (located) {
					// what the map's drawing thread does on a device
					activity._mapview.threadDraw(new Canvas(Bitmap.createBitmap(
							Math.max(1, activity._mapview.getWidth()), Math.max(1, activity._mapview.getHeight()), Bitmap.Config.ARGB_8888)));
				}
			}
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			// root.draw does not include the map's surface. The surface is therefore drawn again
			// at the map's place in the window and clipped to its size.
			if (activity._mapview.isShown()) {
				int[] at = new int[2];
				activity._mapview.getLocationInWindow(at);
				canvas.save();
				canvas.translate(at[0], at[1]);
				canvas.clipRect(0, 0, activity._mapview.getWidth(), activity._mapview.getHeight());
				activity._mapview.threadDraw(canvas);
				canvas.restore();
			}
			// The path is relative to the working directory, so target must already exist there.
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/screenshot.png");
		} finally {
			dispatch.stop();
			web.stop();
		}
	}
}
