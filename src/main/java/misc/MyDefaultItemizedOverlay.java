package misc;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.OverlayItem;

/**
 * An icon overlay for drawables that size themselves from the canvas and draw around the origin
 * (TaxiStandDetailsIcon): the canvas is moved to each item's point and the drawable drawn as it is.
 */
public class MyDefaultItemizedOverlay extends DefaultItemizedOverlay {

	public MyDefaultItemizedOverlay(Drawable marker) {
		super(marker);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		// Every item is drawn with the same marker, in list order, so later items are drawn on
		// top.
		for (OverlayItem item : items) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			// Save and restore undo each translation, so the offsets don't add up from item to
			// item.
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
