/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class LineOverlay extends Overlay {
	private final Paint paint;
	private List<GeoPoint> data = new ArrayList<GeoPoint>();

	public LineOverlay(Paint paint) {
		this.paint = paint;
	}

	public void setData(List<GeoPoint> data) {
		this.data = data;
	}

	public List<GeoPoint> getData() {
		return data;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		Path path = new Path();
		for (int i = 0; i < data.size(); i++) {
			Point p = mapView.toPixels(data.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
