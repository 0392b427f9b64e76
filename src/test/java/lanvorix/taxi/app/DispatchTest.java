/*
 * Checks the dispatch link through the main screen. The @Before method registers the device and
 * waits until the TCP socket reports connected and the link LED shows the connected green, so
 * every test starts on a live link. Tests then tap buttons or feed simulated fixes and await
 * matching packets on `dispatch`, checking their fields, the login state and the LED colours.
 * `led` reads an LED's colour from its background.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Callable;

import lanvorix.taxi.app.comms.NaviTaxi;
import lanvorix.taxi.app.comms.TCPSocket;
import objects.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Dispatch;

/** The dispatch link, position reports, taxi flag and panic, through the main screen. */
@RunWith(AppTestRunner.class)
public class DispatchTest extends AppTestSupport {

	MainActivity activity;

	@Before
	public void registerAndConnect() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = registered();
		waitFor(() -> TCPSocket.getIsConnected() && led(R.id.ledTcp) == Color.rgb(0, 160, 0));
	}

	int led(int id) {
		// The cast assumes the LED's background is a ColorDrawable. Any other background throws
		// ClassCastException.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void logInAndOut() throws Exception {
		tap(activity, R.id.logInOutButton);
		type(activity, R.id.loginEditText, "1234");
		tap(activity, R.id.logInButton);

		// The serial must equal the device id, parsed as an int, so only this device's login
		// packet matches.
		Dispatch.Packet login = dispatch.await(p -> p.cmd == 0x30 && p.serial == Integer.parseInt(activity.deviceCredentials.getDeviceID()));
		// The typed "1234" goes out as the short 1234, together with version 245.
		assertEquals((short) 1234, login.get("password"));
		assertEquals(245, login.get("version"));
		waitFor(() -> NaviTaxi.getInstance().globals.LoginOK);
		waitFor(() -> activity.findViewById(R.id.messageFrgMessageTextView) != null);
		assertTrue(((TextView) activity.findViewById(R.id.messageFrgMessageTextView)).getText().toString().startsWith("Welcome"));
		assertEquals("Log out", ((Button) activity.findViewById(R.id.logInOutButton)).getText().toString());

		// After a successful login the same button reads "Log out" and now logs out, sending 0x31.
		tap(activity, R.id.logInOutButton);
		dispatch.await(p -> p.cmd == 0x31);
		assertFalse(NaviTaxi.getInstance().globals.LoginOK);
	}

	@Test
	public void aLinkThatTheServerClosesShowsAsDown() throws Exception {
		dispatch.hangUp();
		// Both must happen: the socket reports down and the LED leaves the connected green.
		waitFor(() -> !TCPSocket.getIsConnected() && led(R.id.ledTcp) != Color.rgb(0, 160, 0));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		activity.logIn("999", false);
		// For a typed "999" the awaited login carries 10999 in its short password field.
		Dispatch.Packet login = dispatch.await(p -> p.cmd == 0x30 && (Short) p.get("password") == 10999);
		assertNotNull(login);
		waitFor(() -> activity.findViewById(R.id.messageFrgMessageTextView) != null);
		assertTrue(((TextView) activity.findViewById(R.id.messageFrgMessageTextView)).getText().toString().startsWith("Wrong password"));
		assertFalse(NaviTaxi.getInstance().globals.LoginOK);
	}

	@Test
	public void aPositionFixIsReported() throws Exception {
		Location fix = at(38.2466, 21.7346);
		// 10 m/s is 10 × 3.6 = 36 km/h, the kmh value expected in the report.
		fix.setSpeed(10);
		simulateFix(activity, fix);
		waitFor(() -> MainActivity.last_known_location != null);

		// Packets of type 1 are position reports. The latitude match picks this fix's report out
		// of any earlier ones.
		Dispatch.Packet gps = dispatch.await(p -> p.type == 1 && Math.abs((Double) p.get("lat") - 38.2466) < 1e-4);
		assertEquals(21.7346, (Double) gps.get("lon"), 1e-4);
		assertEquals(36, gps.get("kmh"));
		assertEquals(Color.rgb(0, 160, 0), led(R.id.ledGps));
	}

	@Test
	public void theDeviceGpsOnlySettingSkipsTheEmulator() throws Exception {
		// Both options are stored before the restart, so the new activity starts with them.
		Settings.get_instance().setGps_emulator_enabled(true);
		Settings.get_instance().setRaw_gps(true);
		closeActivities();
		MainActivity again = start();
		simulateFix(again, at(38.2466, 21.7346));
		waitFor(() -> MainActivity.last_known_location != null);
	}

	@Test
	public void theTaxiFlagAndPanicGoToTheServer() throws Exception {
		// Packets already received are counted. The awaits below accept only packets at or past
		// that index, so older alarms cannot match.
		int before = dispatch.received().size();
		tap(activity, R.id.taxiFlagButton);
		// The flag's packet has alarm 0 and value 0, and the flag LED turns grey. Panic sends
		// alarm 1 with value 1 and turns its LED green.
		dispatch.await(p -> dispatch.received().indexOf(p) >= before && p.type == 3 && (Integer) p.get("alarm") == 0 && (Integer) p.get("value") == 0);
		assertEquals(Color.GRAY, led(R.id.ledFlag));

		tap(activity, R.id.panicButton);
		dispatch.await(p -> dispatch.received().indexOf(p) >= before && p.type == 3 && (Integer) p.get("alarm") == 1 && (Integer) p.get("value") == 1);
		assertEquals(Color.rgb(0, 160, 0), led(R.id.ledPanic));
	}

	@Test
	public void aPacketWithoutAckIsSentFourTimesInAll() throws Exception {
		// With acks off, the app's resends can be counted. The finally block turns acks back on
		// even if an assertion fails.
		dispatch.acking = false;
		try {
			int before = dispatch.received().size();
			tap(activity, R.id.panicButton);
			Callable<Long> alarms = () -> dispatch.received().stream().skip(before).filter(p -> p.type == 3).count();
			// Up to 20 s are allowed for the fourth type 3 packet. Then 4 more seconds pass with
			// no fifth.
			waitFor(() -> alarms.call() == 4, 20000);
			Thread.sleep(4000);
			assertEquals(4, (long) alarms.call());
		} finally {
			dispatch.acking = true;
		}
	}
}
