/* Stand-in for Google Play services maps (not served by any registry here): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/** A map of the given size in pixels: the camera moves at once, and the visible region follows it (Web Mercator, 256 px tiles). */
public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final int width, height;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
	private OnCameraChangeListener listener;

	public GoogleMap(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void clear() {
		polylines.clear();
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options);
		polylines.add(line);
		return line;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Moves the camera at once and calls the listener synchronously. Google Maps instead animates
	 * the move over time.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.position;
		if (listener != null) {
			listener.onCameraChange(camera);
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		double scale = 256 * Math.pow(2, camera.zoom);
		double cx = (camera.target.longitude + 180) / 360 * scale;
		double s = Math.sin(Math.toRadians(camera.target.latitude));
		double cy = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
		LatLng sw = fromPixel(cx - width / 2.0, cy + height / 2.0, scale);
		LatLng ne = fromPixel(cx + width / 2.0, cy - height / 2.0, scale);
		return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
	}

	private static LatLng fromPixel(double x, double y, double scale) {
		double lon = x / scale * 360 - 180;
		double n = Math.PI - 2 * Math.PI * y / scale;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), Math.max(-180, Math.min(179.999999, lon)));
	}
}
