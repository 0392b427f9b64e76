package lanvorix.taxi.app;

import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import lanvorix.taxi.app.fragments.SetDeviceFragment;
import objects.Settings;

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
