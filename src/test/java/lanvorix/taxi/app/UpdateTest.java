/*
 * Checks how MainActivity applies the web server's answers: the start-up update check and its
 * branding, call statistics paging, a failed download, and GPS probes. Most tests start from
 * registered() and wait for Settings to hold the web address, because nothing in the answer is
 * applied before that. Tests that change fields on the shared web object put them back in finally,
 * so later tests see the defaults.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import objects.Settings;
import objects.StatsCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** The start-up update check, call statistics and GPS probes. */
@RunWith(AppTestRunner.class)
public class UpdateTest extends AppTestSupport {


	@Test
	public void theUpdateCheckAppliesItsAnswer() throws Exception {
		// Set before registered(), so the very first update check already sees it.
		web.latestVersion = "2.5";
		try {
			MainActivity activity = registered();
			waitFor(() -> "http://127.0.0.1:80/".equals(Settings.get_instance().getWebSrv_Url()));
			// The bar's colour, the promo text, the logo and the call types all come from the same
			// update answer.
			assertEquals(0xFF0D47A1, ((ColorDrawable) activity.findViewById(R.id.mainButtons).getBackground()).getColor());
			assertEquals("Lanvorix Taxi, always near you", Settings.get_instance().getPromoText());
			waitFor(() -> activity.findViewById(R.id.customerLogo).getVisibility() == View.VISIBLE);
			assertNotNull(activity.getCustomerImageBitmap());
			waitFor(() -> {
				// Polled until the table has its 3 call types. The cursor is closed on every poll
				// so none stay open.
				Cursor types = activity.getDb_helper().fetchCallTypes();
				int n = types.getCount();
				types.close();
				return n == 3;
			});

			// The newest dialog at this point is the update offer, and its text must name the
			// version.
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("2.5"));
			tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));
			waitFor(() -> {
				Intent started = shadowOf(activity).getNextStartedActivity();
				// Accepting must start an activity with the APK install MIME type.
				return started != null && "application/vnd.android.package-archive".equals(started.getType());
			});
		} finally {
			web.latestVersion = "2.45";
		}
	}

	@Test
	public void callStatisticsLoadAndPage() throws Exception {
		MainActivity activity = registered();
		waitFor(() -> Settings.get_instance().getWebSrv_Url() != null);
		activity.showCallStats();
		waitFor(() -> activity.findViewById(R.id.callStatsListView) != null);
		ListView list = (ListView) activity.findViewById(R.id.callStatsListView);
		// The first page holds 20 calls, and its last one is 5041.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("5041", ((StatsCall) list.getAdapter().getItem(19)).callid);

		// the driver's own calls start from the newest, then page on
		tap(activity, R.id.callStatsRequestDriversRL);
		waitFor(() -> {
			StatsCall first = (StatsCall) ((ListView) activity.findViewById(R.id.callStatsListView)).getAdapter().getItem(0);
			// Waits for the list to be rebuilt with the driver's calls, newest first.
			return first.type == StatsRequestType.DCR && "5060".equals(first.callid);
		});
		// 5060 down to 5041 is 20 calls, so the next page starts at 5040.
		tap(activity, R.id.callStatsDownButton);
		waitFor(() -> "5040".equals(((StatsCall) ((ListView) activity.findViewById(R.id.callStatsListView)).getAdapter().getItem(0)).callid));

		// a page that comes after the screen was closed is dropped
		tap(activity, R.id.callStatsDownButton);
		tap(activity, R.id.callStatsFragmentOkButton);
		// Gives the page that was already asked for time to arrive. idle then runs its callback
		// before the check.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.findViewById(R.id.callStatsListView));
	}

	@Test
	public void aFailedDownloadIsNotUsedAndSipStartsWithoutAnAnswer() throws Exception {
		registered();
		waitFor(() -> Settings.get_instance().getWebSrv_Url() != null);
		boolean[] told = { false };
		// The file does not exist on the server, so the callback must never set told[0].
		FileDownloader missing = new FileDownloader("http://127.0.0.1/files/none.png",
				RuntimeEnvironment.getApplication().getCacheDir() + "/none.png", false, path -> told[0] = true);
		missing.start();
		// Waits up to 10 s for the thread, then idles the looper so a posted callback would have
		// run before the assertion.
		missing.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(told[0]);

		// an update check that the network fails
		web.dropChecks = true;
		try {
			boolean[] sip = { false };
			UpdateChecker check = new UpdateChecker();
			// The delegate must still be called when the check gets no answer, and the test waits
			// for that.
			check.setDelegate(() -> sip[0] = true);
			check.start();
			waitFor(() -> sip[0]);
		} finally {
			web.dropChecks = false;
		}
	}

	@Test
	public void positionProbesArePosted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = registered();
		simulateFix(activity, at(37.9838, 23.7275));
		waitFor(() -> {
			// Locked on the list itself because the server adds probes to it from its own threads.
			synchronized (web.probes) {
				return web.probes.stream().anyMatch(p -> p.contains("\"Latitude\":37.9838"));
			}
		}, 15000);
	}
}
