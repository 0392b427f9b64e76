package lanvorix.taxi.app;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Dispatch;
import standin.Web;

/**
 * What the tests share: starting the app as Android does, typing and tapping like a driver,
 * and letting the main looper run while background threads talk to the stand-ins.
 */
public class AppTestSupport {

	/** The stand-ins of the company's servers, started once for all the tests. */
	static Web web;
	static Dispatch dispatch;

	@BeforeClass
	public static void standIns() throws Exception {
		// @BeforeClass runs for each test class, but the null check starts the servers only once
		// per JVM, so ports 80, 443 and 7891 are not bound a second time.
		if (web == null) {
			// Web is given 7891, the same port number Dispatch is built with.
			web = new Web(80, 7891).start().startTls(443);
			dispatch = new Dispatch(7891).start();
		}
	}

	/**
	 * Static so closeActivities can reach the activities started through the static start().
	 */
	private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

	public static MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(c);
		return c.get();
	}

	/** Closes the activities a test started, which ends their dispatch links. */
	@After
	public void closeActivities() {
		for (ActivityController<MainActivity> c : started) {
			// Same lifecycle order as on a device.
			c.pause().stop().destroy();
		}
		// Cleared so no activity is destroyed twice by a later test.
		started.clear();
		// This field is static, so without the reset a fix from one test would carry into the
		// next.
		MainActivity.last_known_location = null;
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds; fails after the given time (ten seconds). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10000);
	}

	/**
	 * Each round moves the looper clock 20 ms so delayed posts fire, then sleeps 20 ms of real
	 * time for background threads. The condition is checked before the deadline, so one that holds
	 * at the deadline still passes.
	 */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** A GPS fix at the place, taken now. */
	static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The device's GPS reports the fix. */
	static void simulateFix(MainActivity activity, Location fix) {
		shadowOf((LocationManager) activity.getSystemService(MainActivity.LOCATION_SERVICE)).simulateLocation(fix);
	}

	public static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void tap(MainActivity activity, int id) {
		tap(activity.findViewById(id));
	}

	public static void tap(View v) {
		v.performClick();
		// Runs what the click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers the device through the setup screen, as on the first run. */
	public static MainActivity registered() throws Exception {
		final MainActivity activity = start();
		type(activity, R.id.setupDeviceUsernameEditText, "taxi17");
		type(activity, R.id.setupDevicePasswordEditText, "secret");
		tap(activity, R.id.setupDeviceButton);
		// Polls until the activity holds deviceCredentials.
		waitFor(() -> activity.deviceCredentials != null);
		return activity;
	}

	/**
	 * Registers the device and waits until the dispatch stand-in has heard from it on its new
	 * link, where what the stand-in sends to the taxi goes.
	 */
	public static MainActivity registeredAndLinked() throws Exception {
		// Counted before registering, so packets from earlier tests or activities don't satisfy
		// the wait.
		int before = dispatch.received().size();
		MainActivity activity = registered();
		dispatch.await(p -> dispatch.received().indexOf(p) >= before && p.type == 1);
		return activity;
	}
}
