/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public abstract void draw(Canvas canvas, MapView mapView);
}
