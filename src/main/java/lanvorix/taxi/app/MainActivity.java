package lanvorix.taxi.app;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lanvorix.taxi.app.comms.GPSEmul;
import lanvorix.taxi.app.comms.GPSLogger;
import lanvorix.taxi.app.comms.NaviTaxi;
import lanvorix.taxi.app.comms.NaviTaxiListenerBase;
import lanvorix.taxi.app.comms.packages.IPackage;
import lanvorix.taxi.app.comms.packages.Pack_Nav;
import lanvorix.taxi.app.fragments.LogInFragment;
import lanvorix.taxi.app.fragments.MessageFragment;
import lanvorix.taxi.app.fragments.SetDeviceFragment;
import objects.Settings;
import objects.TaxiMessage;

/**
 * The start of the app and its main screen. It opens the database, registers the device on the
 * first run and hosts every other screen as a fragment in fragmentsContainer.
 */
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";
	private static MainActivity activity;

	private DataBaseHelper db_helper;
	public DeviceCredentials deviceCredentials;
	public RelativeLayout fragmentsContainer;

	/** The last position fix, from the GPS or the GPS emulator. */
	public static Location last_known_location;
	/** Message ids of the customer-event packets, confirmed when their acks arrive. */
	public short customer_pick_up_id, customer_arrived_id, ok_go_message_id;
	private boolean demo;

	private boolean linkStarted;
	private GPSLogger gpsLogger;
	private GPSEmul gpsEmul;
	/** The main screen's LEDs, by NaviTaxi's LED number: GPS, TCP, taxi flag, panic. */
	private final int[] leds = { R.id.ledGps, R.id.ledTcp, R.id.ledFlag, R.id.ledPanic };
	private static final int[] LED_COLORS = { Color.GRAY, Color.rgb(0, 160, 0), Color.rgb(200, 0, 0), Color.rgb(0, 90, 220) };

	public static MainActivity getActivity() {
		return activity;
	}

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static Location getLast_known_location() {
		return last_known_location;
	}

	/** True while the route demo drives; no GPS packets go out then. */
	public boolean inDemo() {
		return demo;
	}

	public DataBaseHelper getDb_helper() {
		return db_helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.main);
		fragmentsContainer = (RelativeLayout) findViewById(R.id.fragmentsContainer);

		db_helper = new DataBaseHelper(this);
		db_helper.openDataBase();

		ArrayList<DeviceCredentials> active = getDeviceCredentials(true);
		if (active.isEmpty()) {
			SetDeviceFragment setDevice = new SetDeviceFragment();
			setDevice.setOriginated_from_main(true);
			showFragment(setDevice);
		} else {
			continueOnCreate(db_helper.fetchLanguage());
		}
	}

	/**
	 * The rest of the start, once the device has active credentials: the settings load for them.
	 */
	public void continueOnCreate(String language) {
		deviceCredentials = getDeviceCredentials(true).get(0);
		Settings.Init(deviceCredentials);
		if (language != null) {
			Settings.get_instance().setCurrent_language(language);
		}
		logd(TAG, "started for device " + deviceCredentials.getDeviceID());
		findViewById(R.id.mainControls).setVisibility(View.VISIBLE);

		NaviTaxi.getInstance().Init(this, new DispatchListener(), deviceCredentials);
		linkStarted = true;
		startPositioning();
	}

	@Override
	protected void onDestroy() {
		if (linkStarted) {
			NaviTaxi.getInstance().Stop();
			linkStarted = false;
		}
		if (activity == this) {
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	/** Position fixes come from the GPS, or from the GPS emulator when the settings enable it. */
	private void startPositioning() {
		Settings s = Settings.get_instance();
		gpsLogger = new GPSLogger(s.getLog_angle(), s.getLog_distance(), s.getLog_interval());
		if (s.isGps_emulator_enabled()) {
			gpsEmul = new GPSEmul(s.getGps_emulator_ip(), s.getGps_emulator_port(), locationListener);
		} else if (checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		} else {
			requestPermissions(new String[] { permission.ACCESS_FINE_LOCATION }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPositioning();
		}
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			last_known_location = location;
			setLed(NaviTaxi.LED_GPS, NaviTaxi.LED_GREEN);
			if (gpsLogger.checkGPS(location)) {
				NaviTaxi.getInstance().SendGPS();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			setLed(NaviTaxi.LED_GPS, NaviTaxi.LED_RED);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private void setLed(final int led, final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (led < leds.length && state >= 0 && state < LED_COLORS.length) {
					findViewById(leds[led]).setBackgroundColor(LED_COLORS[state]);
				}
			}
		});
	}

	/** The dispatch link's events, handed to the main screen on the UI thread. */
	private class DispatchListener extends NaviTaxiListenerBase {
		@Override
		public void _SetLed(int id, int state) {
			setLed(id, state);
		}

		@Override
		public void OnNewPacket(IPackage pack) {
			if (pack instanceof Pack_Nav && pack.getCommandType() == 0x30) {
				final Pack_Nav login = (Pack_Nav) pack;
				NaviTaxi.getInstance().globals.LoginOK = login.Answer == 1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLogInButton();
						showMessage(login.MsgLines[0] + "\n" + login.MsgLines[1], login.Answer == 1 ? 0 : 1, 5000, false);
					}
				});
			}
		}
	}

	public void logIn(String password, boolean withCalls) {
		try {
			NaviTaxi.getInstance().SendLogin(Short.parseShort(password.trim()), withCalls);
		} catch (NumberFormatException e) {
			showMessage(getString(R.string.wrong_password), 1, 5000, false);
		}
	}

	/** The main screen's log in / log out button. */
	public void logInOut(View v) {
		if (NaviTaxi.getInstance().globals.LoginOK) {
			NaviTaxi.getInstance().SendLogout();
			NaviTaxi.getInstance().globals.LoginOK = false;
			updateLogInButton();
		} else {
			showFragment(new LogInFragment());
		}
	}

	private void updateLogInButton() {
		((Button) findViewById(R.id.logInOutButton)).setText(
				NaviTaxi.getInstance().globals.LoginOK ? R.string.log_out : R.string.log_in);
	}

	/** The taxi flag button: raises or lowers the flag. */
	public void toggleTaxiFlag(View v) {
		NaviTaxi.getInstance().setTaxiFlag(NaviTaxi.getInstance().globals.sensValues.TaxiFlag != 0);
	}

	/** The panic button: sets or clears the alarm. */
	public void togglePanic(View v) {
		NaviTaxi.getInstance().sendSetAlarm(NaviTaxi.getInstance().globals.sensValues.PanicButton != 1);
	}

	/** Pops up a message; state 0 and 1 pick its icon, 2 shows none; a timeout of 0 keeps it. */
	public void showMessage(String text, int state, long timeout, boolean store) {
		MessageFragment f = new MessageFragment();
		Bundle args = new Bundle();
		args.putString("message", text);
		args.putInt("state", state);
		args.putLong("timeout", timeout);
		args.putBoolean("auto", store);
		f.setArguments(args);
		showFragment(f);
	}

	public static TaxiMessage saveMessage(String text, boolean isRead, boolean inbound) {
		long id = activity.db_helper.saveMessage(text, isRead, inbound);
		Cursor c = activity.db_helper.selectMessageByID(id);
		c.moveToFirst();
		TaxiMessage msg = new TaxiMessage(c);
		c.close();
		return msg;
	}

	public static void updateMessageRead(TaxiMessage msg, boolean isRead) {
		activity.db_helper.updateMessageIsRead(msg.getId(), isRead);
	}

	public static ArrayList<DeviceCredentials> getDeviceCredentials(boolean onlyActive) {
		ArrayList<DeviceCredentials> list = new ArrayList<DeviceCredentials>();
		Cursor c = activity.db_helper.fetchDeviceCredentials(onlyActive);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			DeviceCredentials dc = new DeviceCredentials(c.getString(0), c.getString(1), c.getString(2),
					c.getString(3), c.getString(4), c.getString(6), c.getInt(5) != 0);
			dc.setExtraInfo(c.getString(7));
			list.add(dc);
		}
		c.close();
		return list;
	}

	/** Shows a fragment over the main screen, as ListSettingsFragment.showAddIdDialog does. */
	public void showFragment(Fragment fragment) {
		fragmentsContainer.setClickable(true);
		fragmentsContainer.setBackgroundColor(getResources().getColor(R.color.black_transparent));
		getSupportFragmentManager().beginTransaction().add(R.id.fragmentsContainer, fragment)
				.commitAllowingStateLoss();
	}

	/** Removes a fragment; callers may be on any thread. */
	public void dismissFragment(final Fragment fragment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
				fm.executePendingTransactions();
				if (fragmentsContainer.getChildCount() == 0) {
					fragmentsContainer.setClickable(false);
					fragmentsContainer.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});
	}
}
