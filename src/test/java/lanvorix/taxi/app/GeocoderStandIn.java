package lanvorix.taxi.app;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoding service in the tests: answers a search with the given
 * places, and keeps the thread that asked.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {
	/**
	 * Static and shared by all tests, so each test sets the places it wants found. The max
	 * argument is ignored.
	 */
	static List<Address> places = new ArrayList<Address>();
	/**
	 * Volatile because the lookup runs on a worker thread and the test thread reads it.
	 */
	static volatile Thread askedOn;

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		askedOn = Thread.currentThread();
		return places;
	}
}
