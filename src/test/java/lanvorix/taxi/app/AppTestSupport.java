package lanvorix.taxi.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * What the tests share: starting the app as Android does, typing and tapping like a driver,
 * and letting the main looper run while background threads talk to the stand-ins.
 */
public class AppTestSupport {

	public static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void tap(MainActivity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers the device through the setup screen, as on the first run. */
	public static MainActivity registered() throws Exception {
		final MainActivity activity = start();
		type(activity, R.id.setupDeviceUsernameEditText, "taxi17");
		type(activity, R.id.setupDevicePasswordEditText, "secret");
		tap(activity, R.id.setupDeviceButton);
		waitFor(() -> activity.deviceCredentials != null);
		return activity;
	}
}
