/* Stand-in for Google Play services maps (not served by any registry here): only the members the app calls. */
package com.google.android.gms.maps.model;

public final class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public java.util.List<LatLng> getPoints() {
		return options.getPoints();
	}
}
