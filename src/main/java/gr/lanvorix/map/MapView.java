package gr.lanvorix.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The driver's map: cached tiles of the chosen map type around the centre, tracks, markers and
 * the taxi's own position, drawn on a surface by a DrawingThread. It follows the taxi unless the
 * driver has just moved it, and zooms by the taxi's speed.
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback {

	static final int TILE = 256;
	private static final long MANUAL_HOLD_MS = 10000;
	private static MapView instance;

	volatile boolean _active = true;
	volatile boolean needRedraw = true;

	private double centerLat, centerLng;
	private int zoom = 16;
	private final List<MTrack> tracks = new ArrayList<MTrack>();
	private final List<MTrackPoint> markers = new ArrayList<MTrackPoint>();
	private MTrackPoint position;
	private float bearing;
	private int positionIcon;
	private boolean autoCenterDisabled;
	private long lastManualMove;
	private final AutoZoomManager autoZoom = new AutoZoomManager();
	private final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(64);
	/** Tiles asked for, with the time; DownloadThread skips a tile while four others load, so it is asked again later. */
	private final HashMap<String, Long> requested = new HashMap<String, Long>();
	private DrawingThread drawing;
	private float lastTouchX, lastTouchY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;
		getHolder().addCallback(this);
	}

	public static MapView getInstance() {
		return instance;
	}

	public void setActive(boolean active) {
		_active = active;
		needRedraw = true;
	}

	/** Turns following the taxi's position off (true) or on (false). */
	public void resetAutoCenterEnable(boolean disable) {
		autoCenterDisabled = disable;
	}

	public void setLastManualMove(long millis) {
		lastManualMove = millis;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int z) {
		zoom = Math.max(1, Math.min(21, z));
		needRedraw = true;
	}

	public float getTilt() {
		return 0;
	}

	public void setCenter(double lat, double lng) {
		centerLat = lat;
		centerLng = lng;
		needRedraw = true;
	}

	public double getCenterLat() {
		return centerLat;
	}

	public double getCenterLng() {
		return centerLng;
	}

	/** The taxi's new position: shown with its icon, followed and zoomed by speed. */
	public void setPosition(Location loc) {
		position = new MTrackPoint(loc);
		position.setIconType(positionIcon);
		bearing = loc.getBearing();
		if (!autoCenterDisabled && System.currentTimeMillis() - lastManualMove > MANUAL_HOLD_MS) {
			setCenter(loc.getLatitude(), loc.getLongitude());
			float z = autoZoom.GetZoomForSpeed(loc.getSpeed() * 3.6f);
			if (z > 0) {
				setZoom((int) z);
			}
		}
		needRedraw = true;
	}

	/** The icon of the taxi's own position. */
	public void bMapCurChangeIcon(int drawableId) {
		positionIcon = drawableId;
		if (position != null) {
			position.setIconType(drawableId);
		}
		needRedraw = true;
	}

	public void AddTrack(MTrack track) {
		synchronized (tracks) {
			tracks.add(track);
		}
		track.setMap(this);
		needRedraw = true;
	}

	public void RemoveTrack(MTrack track) {
		synchronized (tracks) {
			tracks.remove(track);
		}
		needRedraw = true;
	}

	/** Puts a marker on the map; drawables that size themselves from the canvas get 96 pixels. */
	public MTrackPoint addMarker(LatLng pos, String label, Drawable icon) {
		MTrackPoint pt = new MTrackPoint(pos.latitude, pos.longitude, System.currentTimeMillis());
		if (icon != null && icon.getIntrinsicWidth() <= 0) {
			Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, 96, 96);
			icon.draw(new Canvas(b));
			icon = new BitmapDrawable(getResources(), b);
		}
		pt.icon = icon;
		pt.label = label;
		synchronized (markers) {
			markers.add(pt);
		}
		needRedraw = true;
		return pt;
	}

	public void removeMarker(MTrackPoint pt) {
		synchronized (markers) {
			markers.remove(pt);
		}
		needRedraw = true;
	}

	/** Centres on the bounds at the largest zoom that shows them with the padding around. */
	public void showBounds(LatLngBounds b, int padding) {
		int w = Math.max(1, getWidth() - 2 * padding), h = Math.max(1, getHeight() - 2 * padding);
		int z = 21;
		while (z > 1 && (worldX(b.northeast.longitude, z) - worldX(b.southwest.longitude, z) > w
				|| worldY(b.southwest.latitude, z) - worldY(b.northeast.latitude, z) > h)) {
			z--;
		}
		setZoom(z);
		setCenter((b.northeast.latitude + b.southwest.latitude) / 2, (b.northeast.longitude + b.southwest.longitude) / 2);
	}

	/** Map pixel of a longitude at the zoom (Web Mercator). */
	static long worldX(double lng, int z) {
		return (long) ((lng + 180) / 360 * TILE * Math.pow(2, z));
	}

	static long worldY(double lat, int z) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
		return (long) ((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE * Math.pow(2, z));
	}

	static double lngOf(double x, int z) {
		return x / (TILE * Math.pow(2, z)) * 360 - 180;
	}

	static double latOf(double y, int z) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (TILE * Math.pow(2, z))))));
	}

	/** A map pixel at the zoom shown, as a screen point. */
	public PointF LPtoDPNoRotateMap(long x, long y) {
		return new PointF(x - worldX(centerLng, zoom) + getWidth() / 2f, y - worldY(centerLat, zoom) + getHeight() / 2f);
	}

	/** A longitude and latitude as a screen point. */
	public PointF LPtoDPNoRotate(double lng, double lat) {
		return LPtoDPNoRotateMap(worldX(lng, zoom), worldY(lat, zoom));
	}

	public RectF getScreenBounds() {
		return new RectF(0, 0, getWidth(), getHeight());
	}

	/** The area shown: left and right the longitudes, top the southern and bottom the northern latitude. */
	public RectF getScreenBoundsinLatLng() {
		double cx = worldX(centerLng, zoom), cy = worldY(centerLat, zoom);
		return new RectF((float) lngOf(cx - getWidth() / 2.0, zoom), (float) latOf(cy + getHeight() / 2.0, zoom),
				(float) lngOf(cx + getWidth() / 2.0, zoom), (float) latOf(cy - getHeight() / 2.0, zoom));
	}

	/** Called by the storage when a tile has been downloaded. */
	void tileArrived(int type, int z, int x, int y) {
		synchronized (requested) {
			requested.remove(type + "/" + z + "/" + x + "/" + y);
		}
		needRedraw = true;
	}

	/** A cached tile, or null after asking for its download. */
	Bitmap tile(int type, int z, int x, int y) {
		String key = type + "/" + z + "/" + x + "/" + y;
		Bitmap b = tiles.get(key);
		if (b != null) {
			return b;
		}
		File f = Storage.getInstance().getTileFile(type, z, x, y);
		if (f.exists()) {
			b = BitmapFactory.decodeFile(f.getPath());
			if (b != null) {
				tiles.put(key, b);
				return b;
			}
		}
		synchronized (requested) {
			Long asked = requested.get(key);
			if (asked == null || System.currentTimeMillis() - asked > 3000) {
				requested.put(key, System.currentTimeMillis());
				new DownloadThread(new MapTile(x, y, z, type), false).start();
			}
		}
		return null;
	}

	/** Paints the whole map: tiles, tracks, markers and the taxi. */
	public void threadDraw(Canvas c) {
		c.drawColor(Color.rgb(0xE0, 0xDC, 0xD0));
		int type = Preferences.getMapType();
		long cx = worldX(centerLng, zoom), cy = worldY(centerLat, zoom);
		long left = cx - c.getWidth() / 2, top = cy - c.getHeight() / 2;
		int n = 1 << zoom;
		for (long ty = Math.floorDiv(top, TILE); ty * TILE < top + c.getHeight(); ty++) {
			for (long tx = Math.floorDiv(left, TILE); tx * TILE < left + c.getWidth(); tx++) {
				if (ty < 0 || ty >= n) {
					continue;
				}
				Bitmap b = tile(type, zoom, (int) Math.floorMod(tx, n), (int) ty);
				if (b != null) {
					c.drawBitmap(b, null, new RectF(tx * TILE - left, ty * TILE - top, (tx + 1) * TILE - left,
							(ty + 1) * TILE - top), null);
				}
			}
		}
		synchronized (tracks) {
			for (MTrack t : tracks) {
				t.UpdatePath(this);
				t.Draw(this, c, 0);
			}
		}
		synchronized (markers) {
			for (MTrackPoint m : markers) {
				m.Draw(this, c, 0, 1);
			}
		}
		if (position != null) {
			position.Draw(this, c, bearing, 1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			long x = worldX(centerLng, zoom) - (long) (e.getX() - lastTouchX);
			long y = worldY(centerLat, zoom) - (long) (e.getY() - lastTouchY);
			setCenter(latOf(y, zoom), lngOf(x, zoom));
			lastManualMove = System.currentTimeMillis();
		}
		lastTouchX = e.getX();
		lastTouchY = e.getY();
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawing = new DrawingThread(holder, this);
		drawing.setRunning(true);
		drawing.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		needRedraw = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		drawing.setRunning(false);
		try {
			drawing.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
