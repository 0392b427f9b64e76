/*
 * Works the settings list the way the driver does. `row` finds a row by the title of its check or
 * multi-select item. `click` builds that row's view and performs the list's item click with it.
 * Tests check several things: values stored in Settings and read back after a restart, adding a
 * second taxi number, a language change that takes effect on the next start, trimming of the data
 * usage table to forty days with a row per day, and the battery widget's response to a battery
 * broadcast.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import objects.Settings;
import sectioned.list.CheckEntryItem;
import sectioned.list.Item;
import sectioned.list.MultiSelEntryItem;
import widgets.Battery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** The settings screen, data usage and the battery state. */
@RunWith(AppTestRunner.class)
public class SettingsTest extends AppTestSupport {


	/** The position of the row with the title. */
	static int row(ListView list, String title) {
		// Scans every adapter position. Items that are neither check nor multi-select entries give
		// a null title, which never matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Item item = (Item) list.getAdapter().getItem(i);
			String t = item instanceof CheckEntryItem ? ((CheckEntryItem) item).title
					: item instanceof MultiSelEntryItem ? ((MultiSelEntryItem) item).title : null;
			if (title.equals(t)) {
				return i;
			}
		}
		// A missing title fails the test at once, instead of clicking some other row.
		throw new AssertionError("no row " + title);
	}

	/** Taps the row with the title, as the driver does. */
	static void click(ListView list, String title) {
		int i = row(list, title);
		// The row's view is built first and passed with its position as both position and id, so
		// the click runs through that row's own view and listener.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void itemsOfEachKindKeepTheirValues() throws Exception {
		MainActivity activity = registered();
		waitFor(() -> Settings.get_instance().getWebSrv_Url() != null);
		tap(activity, R.id.settingsButton);
		ListView main = (ListView) activity.findViewById(R.id.simple_listView1);
		click(main, "Route to accepted calls");
		assertTrue(Settings.get_instance().isAutorouteIncoming());
		// the row's view, taken over by another row, changes this setting no more
		View routeRow = main.getAdapter().getView(row(main, "Route to accepted calls"), null, main);
		main.getAdapter().getView(row(main, "Device GPS only"), routeRow, main);
		assertTrue(Settings.get_instance().isAutorouteIncoming());
		assertFalse(Settings.get_instance().isRaw_gps());
		click(main, "Distance units");
		// Choosing "Distance units" opens a second list, where "Imperial" is stored as "imperial".
		click((ListView) activity.findViewById(R.id.simple_listView2), "Imperial");
		assertEquals("imperial", Settings.get_instance().getDistance_units());

		// the next start reads them back
		start();
		assertTrue(Settings.get_instance().isAutorouteIncoming());
		assertEquals("imperial", Settings.get_instance().getDistance_units());
		assertEquals("[5,10,15]", Settings.get_instance().getClaimDurations().toString());
	}

	@Test
	public void aSecondTaxiNumberIsAdded() throws Exception {
		MainActivity activity = registered();
		tap(activity, R.id.settingsButton);
		click((ListView) activity.findViewById(R.id.simple_listView1), "Taxi number");
		// Idling lets the taxi-number dialog show. Its neutral button opens the setup form for a
		// second set of credentials.
		shadowOf(Looper.getMainLooper()).idle();
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		type(activity, R.id.setupDeviceUsernameEditText, "taxi18");
		type(activity, R.id.setupDevicePasswordEditText, "secret");
		tap(activity, R.id.setupDeviceButton);
		waitFor(() -> MainActivity.getDeviceCredentials(false).size() == 2);
	}

	@Test
	public void greekShowsAfterTheRestart() throws Exception {
		MainActivity activity = registered();
		tap(activity, R.id.settingsButton);
		click((ListView) activity.findViewById(R.id.simple_listView1), "Language of the app");
		click((ListView) activity.findViewById(R.id.simple_listView2), "Ελληνικά");
		shadowOf(Looper.getMainLooper()).idle();
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

		// the new process starts in the device's language
		Locale.setDefault(Locale.US);
		RuntimeEnvironment.setQualifiers("en-rUS");
		MainActivity again = start();
		assertEquals("Σύνδεση", ((Button) again.findViewById(R.id.logInOutButton)).getText().toString());
	}

	@Test
	public void dataUsageKeepsFortyDaysADay() throws Exception {
		MainActivity activity = start();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(DataBaseHelper.DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		long day = 86400000L;
		// Rows 39 and 41 days old are inserted. Each row's incoming byte count equals its age, so
		// a surviving row shows which one it is.
		for (long age : new long[] { 39, 41 }) {
			ContentValues row = new ContentValues();
			row.put("date", System.currentTimeMillis() - age * day);
			row.put("incoming_bytes", age);
			row.put("outgoing_bytes", 1);
			db.insert("data_usage", null, row);
		}
		db.close();
		activity.getDb_helper().insertDataUsageValue(300L, 100L);
		activity.getDb_helper().insertDataUsageValue(500L, 200L);

		// Two rows remain: the 39-day row and a single row for today, which holds both of today's
		// inserts. The 41-day row is gone, and today's row is dated at midnight.
		ArrayList<DataUsage> usage = MainActivity.getDataUsage();
		assertEquals(2, usage.size());
		assertEquals(39, usage.get(0).getIncoming_bytes());
		Calendar today = Calendar.getInstance();
		today.setTime(usage.get(1).getDate());
		assertEquals(0, today.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void theBatteryStateShows() throws Exception {
		MainActivity activity = registered();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 40);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		// A sticky broadcast reports charging on AC at 40 out of 100. The view must take a Battery
		// drawable and a non-zero background colour.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		waitFor(() -> ((ImageView) activity.findViewById(R.id.batteryView)).getDrawable() instanceof Battery);
		assertTrue(((ColorDrawable) activity.findViewById(R.id.batteryView).getBackground()).getColor() != 0);
	}
}
