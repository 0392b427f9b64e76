package gr.lanvorix.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;

/**
 * A point of a track, which can also stand on the map as a marker with an icon and a label. Its
 * map position is kept in pixels at zoom 28 and shifted down to the zoom shown.
 */
public class MTrackPoint {
	static final int MAX_ZOOM = 28;

	private double lat, lng;
	private long time;
	private long xMap, yMap;
	private int iconType;
	Drawable icon;
	String label;
	public int labelBackColor = 0xC0000000;

	public MTrackPoint(Location loc) {
		this(loc.getLatitude(), loc.getLongitude(), loc.getTime());
	}

	public MTrackPoint(MTrackPoint pt) {
		this(pt.lat, pt.lng, pt.time);
		iconType = pt.iconType;
		icon = pt.icon;
		label = pt.label;
		labelBackColor = pt.labelBackColor;
	}

	MTrackPoint(double lat, double lng, long time) {
		this.lat = lat;
		this.lng = lng;
		this.time = time;
		xMap = MapView.worldX(lng, MAX_ZOOM);
		yMap = MapView.worldY(lat, MAX_ZOOM);
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public long getTime() {
		return time;
	}

	/** Shows the point with the drawable of that resource id. */
	public void setIconType(int drawableId) {
		iconType = drawableId;
		icon = null;
	}

	/** Degrees as integer microdegrees. */
	public static int DoubleToInt(double degrees) {
		return (int) Math.round(degrees * 1E6);
	}

	public long getLngMap(int dzoom) {
		return xMap >> dzoom;
	}

	public long getLatMap(int dzoom) {
		return yMap >> dzoom;
	}

	/** Draws the icon centred on the point, scaled, with the label under it. */
	public void Draw(MapView view, Canvas c, float angle, float scale) {
		if (icon == null && iconType != 0) {
			icon = view.getResources().getDrawable(iconType);
		}
		int dzoom = MAX_ZOOM - view.getZoom();
		PointF p = view.LPtoDPNoRotateMap(getLngMap(dzoom), getLatMap(dzoom));
		if (icon != null) {
			int w = (int) (icon.getIntrinsicWidth() * scale / 2), h = (int) (icon.getIntrinsicHeight() * scale / 2);
			c.save();
			c.rotate(angle, p.x, p.y);
			icon.setBounds((int) p.x - w, (int) p.y - h, (int) p.x + w, (int) p.y + h);
			icon.draw(c);
			c.restore();
		}
		if (label != null && label.length() > 0) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(24);
			float tw = paint.measureText(label), y = p.y + (icon != null ? icon.getIntrinsicHeight() * scale / 2 : 0) + 4;
			paint.setColor(labelBackColor);
			c.drawRect(p.x - tw / 2 - 4, y, p.x + tw / 2 + 4, y + 30, paint);
			paint.setColor(0xFFFFFFFF);
			c.drawText(label, p.x - tw / 2, y + 24, paint);
		}
	}
}
