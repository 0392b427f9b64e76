/*
 * Checks the stand screens from start to finish. Each test begins with a registered MainActivity
 * and a fixed taxi position. It then sends a request through the NaviTaxi singleton or taps
 * through the menus, and waits for the fragment that shows the server's answer. registerAndLocate
 * has to run first, because the requests need the socket and the distance checks depend on the
 * position. The message and pharmacies helpers read or reopen screens that more than one test
 * uses.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import lanvorix.taxi.app.comms.NaviTaxi;
import lanvorix.taxi.app.comms.TCPSocket;
import objects.Settings;
import objects.TaxiStand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;


/** Taxi stands, the stand queue, pharmacies and colleagues nearby. */
@RunWith(AppTestRunner.class)
public class StandsTest extends AppTestSupport {

	MainActivity activity;

	@Before
	public void registerAndLocate() throws Exception {
		activity = registered();
		// Without this wait, a test could send its request before the socket is connected or
		// before Settings holds a web address.
		waitFor(() -> TCPSocket.getIsConnected() && Settings.get_instance().getWebSrv_Url() != null);
		// The field is set directly instead of through a simulated GPS fix, so the position is
		// already in place when each test starts.
		MainActivity.last_known_location = at(37.9838, 23.7275);
	}

	String message() {
		return ((TextView) activity.findViewById(R.id.messageFrgMessageTextView)).getText().toString();
	}

	@Test
	public void theStandsNearTheTaxiAreListedWithTheirTaxis() throws Exception {
		tap(activity, R.id.actionsButton);
		// Item 0 of the actions dialog is the one that opens the stand list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> activity.findViewById(R.id.standsListView) != null);
		ListView stands = (ListView) activity.findViewById(R.id.standsListView);
		assertEquals(3, stands.getAdapter().getCount());
		TaxiStand syntagma = (TaxiStand) stands.getAdapter().getItem(0);
		assertEquals("Syntagma", syntagma.getPiatsaName());
		// Allows 20 m either way, so any distance from 1103 to 1143 passes.
		assertEquals(1123, syntagma.getMeters(), 20);

		// Tapping the third stand, Larissa Station, replaces the list with that stand's details
		// screen.
		shadowOf(stands).performItemClick(2);
		ListView taxis = (ListView) activity.findViewById(R.id.taxiStandDetailsTaxisListView);
		assertEquals(3, taxis.getAdapter().getCount());
		assertEquals("Taxis at Larissa Station", ((TextView) activity.findViewById(R.id.taxiStandDetailsTaxisInTextView)).getText().toString());
	}

	@Test
	public void theStandQueueIsAskedAndAnswered() throws Exception {
		NaviTaxi.getInstance().SendPiatsaEnterLeave(true);
		// Blocks until the dispatch side has received a packet with command 0x20 and event "enter
		// stand". The order request below is therefore sent only after the enter has arrived.
		assertEquals("enter stand", dispatch.await(p -> p.cmd == 0x20 && "enter stand".equals(p.get("event"))).get("event"));
		NaviTaxi.getInstance().RequestPiastaOrder();
		waitFor(() -> activity.findViewById(R.id.messageFrgMessageTextView) != null);
		assertEquals("You are number 3 in the stand", message());
		// The message must be closed here. Otherwise the next waitFor would find this same view at
		// once and read the old text.
		tap(activity, R.id.messageFragmentOkButton);

		NaviTaxi.getInstance().RequestTaxisInPiasta(true);
		waitFor(() -> activity.findViewById(R.id.messageFrgMessageTextView) != null);
		// Each stand comes on its own line as name, colon and count, in the order the answer lists
		// them.
		assertEquals("Syntagma: 4\nOmonia: 2\nLarissa Station: 7", message());
	}

	/**
	 * Sends a fresh request on each call, so a second call rebuilds the list after the first one
	 * was left by a click.
	 */
	ListView pharmacies() throws Exception {
		NaviTaxi.getInstance().RequestPharmsInfo();
		waitFor(() -> activity.findViewById(R.id.pharmaciesListView) != null);
		return (ListView) activity.findViewById(R.id.pharmaciesListView);
	}

	@Test
	public void nearbyPharmaciesAreListedShownAndNavigatedTo() throws Exception {
		ListView pharmacies = pharmacies();
		assertEquals(3, pharmacies.getAdapter().getCount());
		shadowOf(pharmacies).performItemClick(0);
		// The negative button only centres the map on the pharmacy. The lines below check that the
		// map moved while the taxi's stored position did not.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(37.9812, activity._mapview.getCenterLat(), 1e-4);
		// the taxi stays where it is
		assertEquals(37.9838, MainActivity.getLast_known_location().getLatitude(), 1e-6);

		// one known by its name alone
		pharmacies = pharmacies();
		shadowOf(pharmacies).performItemClick(2);
		// The positive button starts a route, and the test waits for its overview screen to
		// appear.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> activity.findViewById(R.id.routeOverviewOkButton) != null);
		assertEquals("Pharmacy Dimitriou", activity.getRoute().getDestinationAddress());
	}

	@Test
	public void colleaguesNearbyShowOnTheMapAndHide() throws Exception {
		NaviTaxi.getInstance().RequestFOR();
		// Waits for exactly two colleagues, as the answer to RequestFOR gives them.
		waitFor(() -> MainActivity.friendlyCars != null && MainActivity.friendlyCars.size() == 2);
		assertEquals(OperationMode.FRIENDLY_MODE, MainActivity.activeMode);
		// Hiding empties the shared static list and puts the mode back to normal.
		activity.hideFriendlyCars();
		assertTrue(MainActivity.friendlyCars.isEmpty());
		assertEquals(OperationMode.NORMAL_MODE, MainActivity.activeMode);
	}
}
