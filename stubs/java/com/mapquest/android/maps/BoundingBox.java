/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

import java.io.Serializable;

/** Upper-left and lower-right corners. */
public class BoundingBox implements Serializable {
	public final GeoPoint ul, lr;

	public BoundingBox(GeoPoint ul, GeoPoint lr) {
		this.ul = ul;
		this.lr = lr;
	}
}
