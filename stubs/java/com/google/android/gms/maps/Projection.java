/* Stand-in for Google Play services maps (not served by any registry here): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion region;

	Projection(VisibleRegion region) {
		this.region = region;
	}

	public VisibleRegion getVisibleRegion() {
		return region;
	}
}
