/*
 * Drives routing from the main screen, with the Geocoder replaced by GeocoderStandIn so searches
 * return set places. The @Before method registers the device, waits for the TCP link and places
 * the taxi at a fixed point, so every route starts there. `routeTo` asks for a route and waits for
 * the overview's OK button. The tests then cover a search, guidance as new fixes arrive, the demo
 * drive, and handing the destination to an outside navigation app.
 */
package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Locale;

import lanvorix.taxi.app.comms.TCPSocket;
import objects.Settings;
import routing.ExternalGPSRouteProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** Destination search, route, guidance, demo and external navigation. */
@RunWith(AppTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class RouteTest extends AppTestSupport {

	MainActivity activity;

	@Before
	public void registerAndLocate() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = registered();
		waitFor(() -> TCPSocket.getIsConnected());
		MainActivity.last_known_location = at(37.9750, 23.7350);
	}

	void routeTo(double lat, double lon) throws Exception {
		// All four flags are false, so the test expects the in-app route overview and waits for
		// its OK button.
		activity.requestRoute(new LatLng(lat, lon), "Omonia", false, false, false, false);
		waitFor(() -> activity.findViewById(R.id.routeOverviewOkButton) != null);
	}

	@Test
	public void aSearchedDestinationGetsARouteOverview() throws Exception {
		Address omonia = new Address(Locale.ENGLISH);
		omonia.setAddressLine(0, "Omonia Square");
		omonia.setLatitude(37.9841);
		omonia.setLongitude(23.7280);
		// Any search now returns this one address.
		GeocoderStandIn.places = Collections.singletonList(omonia);

		tap(activity, R.id.searchButton);
		EditText query = (EditText) activity.findViewById(R.id.searchEditText);
		query.setText("Omonia");
		// Sending IME_ACTION_GO starts the search just as the keyboard's Go key does.
		query.onEditorAction(EditorInfo.IME_ACTION_GO);
		ListView results = (ListView) activity.findViewById(R.id.searchResultsListView);
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		// the lookup, which goes over the network, keeps off the UI thread
		assertNotEquals(Looper.getMainLooper().getThread(), GeocoderStandIn.askedOn);
		shadowOf(results).performItemClick(0);

		waitFor(() -> activity.findViewById(R.id.routeOverviewOkButton) != null);
		// The route from the fixed start to Omonia must total 1.6 km. The chosen place is also
		// saved once to previous locations.
		assertTrue(((TextView) activity.findViewById(R.id.revisionTextView)).getText().toString().startsWith("Total distance: 1.6 km"));
		assertEquals(37.9841, activity.getRoute().getDestination().latitude, 1e-6);
		assertEquals(1, activity.getDb_helper().fetchPreviousLocations().getCount());
	}

	@Test
	public void guidanceAnnouncesTheNextManeuverAsTheTaxiMoves() throws Exception {
		routeTo(37.9841, 23.7280);
		tap(activity, R.id.routeOverviewOkButton);
		waitFor(() -> activity.findViewById(R.id.guidance).getVisibility() == View.VISIBLE);
		TextView guidance = (TextView) activity.findViewById(R.id.guidanceText);
		// The actual text is passed as the failure message, so a mismatch shows what was
		// announced.
		assertTrue(guidance.getText().toString(), guidance.getText().toString().endsWith("Turn left."));

		// past the turn, the arrival is next
		simulateFix(activity, at(37.9841, 23.7349));
		waitFor(() -> guidance.getText().toString().endsWith("You have arrived."));
		assertTrue(guidance.getText().toString(), guidance.getText().toString().startsWith("6"));
	}

	@Test
	public void theDemoDrivesTheRouteWithoutReportingIt() throws Exception {
		routeTo(37.9800, 23.7350);
		// Packets already received are counted, so only those sent during the demo are checked.
		int before = dispatch.received().size();
		tap(activity, R.id.routeOverviewDemoButton);
		assertTrue(activity.inDemo());
		// The demo must move the shared location north of the 37.9750 start before it is stopped.
		waitFor(() -> MainActivity.last_known_location.getLatitude() > 37.9755);
		activity.stopGuidance(null);
		assertFalse(activity.inDemo());
		// No position report, type 1, may be sent while the demo drives.
		assertTrue(dispatch.received().stream().skip(before).noneMatch(p -> p.type == 1));
	}

	@Test
	public void anotherNavigationAppGetsTheDestination() throws Exception {
		Settings.get_instance().setNavigation_source(ExternalGPSRouteProviders.GOOGLE_MAPS);
		activity.requestRoute(new LatLng(37.9841, 23.7280), "Omonia", false, false, false, false);
		Intent nav = shadowOf(activity).getNextStartedActivity();
		// Intents that are not ACTION_VIEW are skipped until the navigation hand-off is found.
		while (nav != null && !Intent.ACTION_VIEW.equals(nav.getAction())) {
			nav = shadowOf(activity).getNextStartedActivity();
		}
		// The destination goes out as a geo: query with the coordinates and the label, addressed
		// to the maps package.
		assertEquals("geo:0,0?q=37.9841,23.728(Omonia)", nav.getData().toString());
		assertEquals("com.google.android.apps.maps", nav.getPackage());
	}
}
