/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

import java.io.Serializable;

public class GeoPoint implements Serializable {
	private final double latitude, longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
