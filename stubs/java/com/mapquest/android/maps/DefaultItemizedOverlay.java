/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Draws its marker at each item, bottom-centred on the point. */
public class DefaultItemizedOverlay extends Overlay {
	protected final Drawable marker;
	protected final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public DefaultItemizedOverlay(Drawable marker) {
		this.marker = marker;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		int w = Math.max(1, marker.getIntrinsicWidth()), h = Math.max(1, marker.getIntrinsicHeight());
		for (OverlayItem item : items) {
			Point p = mapView.toPixels(item.point);
			marker.setBounds(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
			marker.draw(canvas);
		}
	}
}
