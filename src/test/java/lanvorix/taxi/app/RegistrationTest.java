/*
 * Covers first-run registration and the local database. A fresh start shows the device setup
 * screen, and its form is sent to the registration service. On success the app stores credentials
 * and the device id setting, loads taxi stands and moves on; a refusal shows the service's message
 * and stores nothing. Two more tests check the database: one created at schema version 14 is
 * upgraded to version 27 on start, and a fresh install gets a settings row with default claim
 * durations.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import lanvorix.taxi.app.fragments.SetDeviceFragment;
import objects.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(AppTestRunner.class)
public class RegistrationTest extends AppTestSupport {


	@Test
	public void firstRunRegistersTheDeviceAndContinues() throws Exception {
		MainActivity activity = start();
		// With no stored credentials, the first screen is the device setup form.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer) instanceof SetDeviceFragment);

		type(activity, R.id.setupDeviceUsernameEditText, "taxi17");
		type(activity, R.id.setupDevicePasswordEditText, "secret");
		tap(activity, R.id.setupDeviceButton);
		waitFor(() -> activity.deviceCredentials != null);

		ArrayList<DeviceCredentials> creds = MainActivity.getDeviceCredentials(true);
		assertEquals(1, creds.size());
		assertEquals("127.0.0.1", creds.get(0).getServerIP());
		assertEquals("7891", creds.get(0).getServerPort());
		// The stored taxi number, 17, matches the number in the username "taxi17".
		assertEquals(17, creds.get(0).getTaxino());
		assertTrue(creds.get(0).getIs_valid_until().getTime() > System.currentTimeMillis());
		// The device id is stored in Settings as well, and both copies must agree.
		assertEquals(Integer.parseInt(creds.get(0).getDeviceID()), Settings.get_instance().getDevice_id());

		Cursor stands = activity.getDb_helper().fetchTaxiStands();
		assertEquals(3, stands.getCount());
		stands.close();
		// A null fragment list counts as no fragments, like a list holding only nulls.
		waitFor(() -> activity.getSupportFragmentManager().getFragments() == null
				|| !activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f != null));

		// The next start goes straight on with the stored credentials.
		MainActivity again = start();
		assertNotNull(again.deviceCredentials);
		// The second start uses the stored credentials and shows no setup screen.
		assertNull(again.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer));
	}

	@Test
	public void aRefusedLoginShowsTheServiceMessage() throws Exception {
		MainActivity activity = start();
		type(activity, R.id.setupDeviceUsernameEditText, "taxi17");
		tap(activity, R.id.setupDeviceButton);
		// the service's answer, not the progress shown while it is asked
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertEquals("Wrong username or password", message.getText().toString());
		assertTrue(MainActivity.getDeviceCredentials(false).isEmpty());
		assertNull(activity.deviceCredentials);
	}

	@Test
	public void anOlderDatabaseIsUpgradedInPlace() throws Exception {
		// The old database is created at the app's own path before the first start, so the helper
		// opens it and upgrades it rather than creating a new one.
		File path = RuntimeEnvironment.getApplication().getDatabasePath(DataBaseHelper.DB_NAME);
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE settings (volume INTEGER, language TEXT, distance_units TEXT)");
		old.execSQL("INSERT INTO settings VALUES (50, 'en', 'metric')");
		old.execSQL("CREATE TABLE device_credentials (serverIP TEXT, serverPort TEXT, device_id TEXT, is_valid_until TEXT,"
				+ " serverName TEXT, active INTEGER NOT NULL DEFAULT 0, taxino INTEGER)");
		old.execSQL("CREATE TABLE log (tag TEXT, message TEXT, date INTEGER)");
		old.execSQL("INSERT INTO log VALUES ('t', 'm', 1)");
		old.setVersion(14);
		old.close();

		MainActivity activity = start();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The upgrade keeps the stored volume of 50 and adds claimDurations and countDownSound.
		// The select would fail if either column were missing. countDownSound reads 0.
		assertEquals(27, db.getVersion());
		Cursor c = db.rawQuery("SELECT volume, claimDurations, countDownSound FROM settings", null);
		assertTrue(c.moveToFirst());
		assertEquals(50, c.getInt(0));
		assertEquals(0, c.getInt(2));
		c.close();
		// The log table is emptied by the upgrade.
		assertEquals(0, db.rawQuery("SELECT * FROM log", null).getCount());
		db.close();
		assertNotNull(activity.getDb_helper().fetchDeviceCredentials(false));
	}

	@Test
	public void aFreshInstallGetsTheBundledDatabase() throws Exception {
		MainActivity activity = start();
		Cursor c = activity.getDb_helper().fetchSettings();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// A fresh install's single settings row holds the claim durations [5,10,15].
		assertEquals("[5,10,15]", c.getString(c.getColumnIndex("claimDurations")));
		c.close();
		File path = activity.getDatabasePath(DataBaseHelper.DB_NAME);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(27, db.getVersion());
		db.close();
	}
}
