/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setZoom(int zoom) {
		view.zoom = Math.max(1, Math.min(19, zoom));
		view.invalidate();
	}

	public void setCenter(GeoPoint center) {
		view.center = center;
		view.invalidate();
	}

	/**
	 * This does nothing here, while the SDK stops a running animation.
	 */
	public void stopAnimation(boolean jumpToFinish) {
	}

	/** Centres on the box and takes the largest zoom at which it fits the view. */
	public void zoomToSpan(BoundingBox box) {
		setCenter(new GeoPoint((box.ul.getLatitude() + box.lr.getLatitude()) / 2,
				(box.ul.getLongitude() + box.lr.getLongitude()) / 2));
		int w = view.getWidth() > 0 ? view.getWidth() : 256, h = view.getHeight() > 0 ? view.getHeight() : 256;
		int zoom = 19;
		while (zoom > 1) {
			view.zoom = zoom;
			android.graphics.Point a = view.toPixels(box.ul), b = view.toPixels(box.lr);
			if (Math.abs(b.x - a.x) <= w && Math.abs(b.y - a.y) <= h) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}
}
