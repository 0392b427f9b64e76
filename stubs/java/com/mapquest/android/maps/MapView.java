/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A plain view: a light background with the overlays drawn over it (Web Mercator, 256 px tiles). */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 16;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean zoomControls;

	public MapView(Context context) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * This stub ignores the setting, while the SDK shows zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
		zoomControls = on;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** The map's projection: geographic points to pixels of this view. */
	public class Projection {
		public Point toPixels(GeoPoint p, Point out) {
			Point r = MapView.this.toPixels(p);
			if (out != null) {
				out.set(r.x, r.y);
			}
			return r;
		}
	}

	public Projection getProjection() {
		return new Projection();
	}

	Point toPixels(GeoPoint p) {
		double scale = 256 * Math.pow(2, zoom);
		return new Point((int) Math.round((x(p.getLongitude()) - x(center.getLongitude())) * scale) + getWidth() / 2,
				(int) Math.round((y(p.getLatitude()) - y(center.getLatitude())) * scale) + getHeight() / 2);
	}

	private static double x(double lon) {
		return (lon + 180) / 360;
	}

	private static double y(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This draws no map tiles, unlike the SDK, which draws them.
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this);
		}
	}
}
