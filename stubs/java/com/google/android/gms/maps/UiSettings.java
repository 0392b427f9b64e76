/* Stand-in for Google Play services maps (not served by any registry here): only the members the app calls. */
package com.google.android.gms.maps;

/**
 * The flags are only stored here, unlike the real map, whose controls and gestures they change.
 */
public final class UiSettings {
	boolean compass, rotate, zoomControls, tilt;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotate = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tilt = enabled;
	}
}
