/*
 * Sets screen brightness from whether the sun is up at the device's location, on one background
 * thread reached through a static instance. Init must run before toggleState, which uses that
 * instance. The first call that turns it on starts the thread, and later calls wake it through the
 * shared lock. Each pass of run blocks while the running flag is off, then gets the context and
 * location from the delegate, sets the brightness, and sleeps before the next pass.
 */
package lanvorix.taxi.app.fragments;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import sun.SunsetSunriseCalculator;

/**
 * Background thread that sets brightness to 100 in daylight and to 10 at night, rechecking on a
 * timer while running is set.
 */
public class AutomaticBrightness extends Thread {

	private static AutomaticBrightness _instance;

	private AutomaticBrightnessDelegate delegate;

	private Lock lock = new Lock();

	private static final int MIN_SUNSET_BRIGHTNESS = 10;
	private static final int MAX_SUNSET_BRIGHTNESS = 100;

	/**
	 * This is the daylight default; run overwrites it after each successful check, so it also
	 * holds the last interval chosen.
	 */
	private static long AUTO_BRIGHT_SLEEP_TIMEOUT = 15 * 60 * 1000;

	public class Lock {
		public boolean running = false;

		public Lock() {
		}
	}

	public static void Init(AutomaticBrightnessDelegate delegate) {
		_instance = new AutomaticBrightness(delegate);
	}

	public interface AutomaticBrightnessDelegate {
		void setDeviceBrightness(int value);

		Context getContext();

		Location getLocation();
	}

	public AutomaticBrightness(AutomaticBrightnessDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {

		while (true) {

			synchronized (this.lock) {
				// The flag is read once per pass, so turning it off takes effect only when the
				// current sleep ends and the next pass reaches this check.
				if (!this.lock.running) {
					try {
						Log.d("AUTO_BRIGHTNESS", "Waiting..");
						this.lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			Log.d("AUTO_BRIGHTNESS", "After wait");

			Context ctx = this.delegate.getContext();
			Location location = this.delegate.getLocation();

			if (location != null) {
				try {
					boolean isDaylight = SunsetSunriseCalculator.isBetweenSunriseAndSunset(location.getLatitude(), location.getLongitude(), ctx);

					this.delegate.setDeviceBrightness(isDaylight ? MAX_SUNSET_BRIGHTNESS : MIN_SUNSET_BRIGHTNESS);

					// In daylight the next check is 15 minutes away; at night it is 1 minute.
					AUTO_BRIGHT_SLEEP_TIMEOUT = isDaylight ? 15 * 60 * 1000 : 60 * 1000;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// Without a location, retry soon; otherwise wait before rechecking sunset/sunrise
				long sleepTime = (location != null) ? AUTO_BRIGHT_SLEEP_TIMEOUT : 1000;

				Log.d("SUN", "Sunset or sunrise will be rechecked after " + sleepTime + " millis");
				Log.d("AUTO_BRIGHTNESS", "Sleeping " + sleepTime);

				Thread.sleep(sleepTime);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		}
	}

	public static void toggleState(boolean switchState) {
		synchronized (_instance.lock) {

			if (switchState) {
				_instance.setRunning(true);

				if (!_instance.isAlive()) {
					_instance.start();
				} else {
					// notify may only be called while holding the lock, which the enclosing
					// synchronized block provides; it wakes run if it is waiting there.
					_instance.lock.notify();
				}
			} else {
				_instance.setRunning(false);
			}

		}
	}

	public synchronized void setRunning(boolean running) {
		this.lock.running = running;
	}
}
