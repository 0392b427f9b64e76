package lanvorix.taxi.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Dispatch;
import standin.Web;

/**
 * The start command's launcher, left out of the test run: brings up the stand-ins, starts
 * MainActivity as Android does, registers with -Dusername/-Dpassword when the setup screen asks,
 * keeps the main looper going for -Dseconds and writes the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Web web = new Web(80, 7891).start();
		Dispatch dispatch = new Dispatch(7891).start();
		try {
			MainActivity activity = AppTestSupport.start();
			String username = System.getProperty("username"), password = System.getProperty("password");
			if (username != null && activity.findViewById(R.id.setupDeviceUsernameEditText) != null) {
				AppTestSupport.type(activity, R.id.setupDeviceUsernameEditText, username);
				AppTestSupport.type(activity, R.id.setupDevicePasswordEditText, password == null ? "" : password);
				AppTestSupport.tap(activity, R.id.setupDeviceButton);
			}
			long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 15);
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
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
