/*
 * Holds a track as a list of longitude/latitude points with a bounding box, optional child tracks
 * and start/end flag points, and draws it on a MapView. Points arrive through the AddPoint
 * overloads, and each one widens the box. UpdatePath culls the track against the screen, projects
 * and thins its points, clips them and stores the line in _paths[0]. Draw strokes the paths,
 * children first and flags last. UpdatePath must run before Draw, because the paint is created
 * there and Draw strokes no path while it is null.
 */
package gr.lanvorix.map;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;

public class MTrack {

	/**
	 * One colour per slot of _paths; Draw uses them only in render mode and skips slots whose path
	 * is empty.
	 */
	public static final int[] COLORS_RENDERER = { 0xFF00FF00, 0xFF004000,
			0xFFFF8000, 0xFFFF00FF, 0xFFFF0000 };

	public static final int POINT_RADIUS = 5;
	/**
	 * Created by the first AddChild; while it is null, bounds and drawing cover this track alone.
	 */
	private ArrayList<MTrack> _childs;
	private ArrayList<MTrackPoint> _points;
	private MapView _map;
	private MTrackPoint _startPoint = null;
	private MTrackPoint _endPoint = null;
	private boolean _isNewTrack = true;

	Paint paintDraw = null; 
	Paint paintPoints = null;
	private int _color = 0xFFFF00FF;
	private int _size = 10;
	double distDriven = 0.0f;
	/**
	 * Box in degrees: left/right hold the min/max longitude and top/bottom the min/max latitude,
	 * so top holds the smaller latitude. It stays all zero until a constructor or the first
	 * AddPoint(double, double) seeds it from a point.
	 */
	RectF boundary = new RectF();

	private DashPathEffect dash = new DashPathEffect(new float[] { 5, 10 }, 0);
	int _routeType = 0;
	long _TrackID = -1;
	String _trackName ;
	int renderMode = 0;
	/**
	 * When true, AddPoint(Location, boolean) inserts new points at the front instead of appending
	 * them.
	 */
	boolean addToStart = false;

	/**
	 * When true, the track path is drawn semi-transparent with a thinner stroke.
	 */
	private boolean drawPoints = false;
	
	private boolean nextPointSet = false;
	private float next_x = 0;
	private float next_y = 0;

	private double alt_min = 0;
	private double alt_max = 0;
	private double alt_asc = 0;
	private double alt_des = 0;
	private double speed_min = 0;
	private double speed_max = 0;
	private long duration = 0;
	private long dateStart = 0;
	private long dateEnd = 0;
	private double dist_2d = 0;
	private double dist_3d = 0;
	private double slope_min = 0;
	private double slope_max = 0;
	private double pace_min = 0;
	private double pace_max = 0;
	private double accu_min = 0;
	private double accu_max = 0;
	
	Path[] _paths = new Path[COLORS_RENDERER.length];

	/**
	 * A track built with newTrack true is a recording track: Draw strokes it green, and UpdatePath
	 * uses only its latest 3000 points. With a null location the track starts empty and its
	 * boundary is not seeded.
	 */
	public MTrack(Location loc, boolean newTrack) {
		_isNewTrack = newTrack; 
		_points = new ArrayList<MTrackPoint>();
		_trackName = "";
		if (loc != null) {
			boundary.set((float) loc.getLongitude(), (float) loc.getLatitude(),
					(float) loc.getLongitude(), (float) loc.getLatitude());
			AddPoint(loc, true);
		}
	}
	
	/**
	 * Stores a copy of pt and is never a recording track.
	 */
	public MTrack(MTrackPoint pt) {
		_isNewTrack = false; 
		_points = new ArrayList<MTrackPoint>();
		_points.add(new MTrackPoint(pt));
		boundary.set((float) pt.getLng(), (float) pt.getLat(),
				(float) pt.getLng(), (float) pt.getLat());
		_trackName = "";
	}

	public void setColor(int c) {
		this._color = c;
	}

	public int getColor() {
		return _color;
	}

	public void setSize(int c) {
		this._size = c;
	}

	public int getSize() {
		return _size;
	}
	
	public String getTrackName() {
		return _trackName;
	}

	public void setTrackName(String v) {
		this._trackName = v;
	}


	
	public void setTrackID(long id) {
		this._TrackID = id;
	}
	
	public long getTrackID() {
		return this._TrackID;
	}
	
	public int getRouteType() {
		return this._routeType;
	}
	
	public void setNextPoint(float x, float y) {
		this.next_x = x;
		this.next_y = y;
		this.nextPointSet = true;
	}
	
	public void resetNextPoint() {
		this.next_x = 0f;
		this.next_y = 0f;		
		this.nextPointSet = false;
	}

	public boolean isDrawPoints() {
		return drawPoints;
	}
	
	public void setRouteType(int v) {
		_routeType = v;
	}

	public int getPointCount() {
		return _points == null ? 0 : _points.size();
	}

	public ArrayList<MTrackPoint> getPoints() {
		return _points;
	}
	
	public ArrayList<MTrack> getChilds() {
		return _childs;
	}
	
	/**
	 * The end point is appended to the last child when children exist, and to this track
	 * otherwise. The start flag copies this track's first point, so this track must already hold a
	 * point; without children, the point just added guarantees that.
	 */
	public void SetEndPoint(MTrackPoint ptEnd, int resStartFlagID, int resEndFlagID) {
		_endPoint = ptEnd;
		if (_childs != null && _childs.size() > 0)
			_childs.get(_childs.size() - 1).AddPoint(ptEnd);
		else
			AddPoint(ptEnd);
		_endPoint.setIconType(resEndFlagID);
		_endPoint.labelBackColor = 0xFF00A2E8;
		// Now set starting flag at start point ....
		_startPoint = new MTrackPoint(_points.get(0));
		_startPoint.setIconType(resStartFlagID);
		_startPoint.labelBackColor = 0xFF00A2E8;
	}
	
	/**
	 * X is the longitude and Y the latitude. The Location gets the current time, accuracy 1, and
	 * zero altitude, speed and bearing. The first point of an empty track seeds the boundary, so
	 * the box does not stretch to include 0,0.
	 */
	public boolean AddPoint(double X, double Y, boolean bForceAdd) {
		Location l = new Location("user");
		l.setLatitude(Y);
		l.setLongitude(X);
		l.setAltitude(0);
		l.setTime(System.currentTimeMillis());
		l.setAccuracy(1.0f);
		l.setSpeed(0.0f);
		l.setBearing(0.0f);
		if (this._points.size() == 0) {
			boundary.set((float) l.getLongitude(), (float) l.getLatitude(),
					(float) l.getLongitude(), (float) l.getLatitude());
			return AddPoint(l, true);
		} else
			return AddPoint(l, bForceAdd);
	}

	public boolean AddPoint(Location loc, boolean bForceAdd) {
		// Locks this track, as UpdatePath and the path part of Draw do, so points added from
		// another thread do not interleave with path rebuilding or drawing.
		synchronized (this) {
			double X = loc.getLongitude();
			double Y = loc.getLatitude();
			
			if (_isNewTrack && _points.size() > 1) {
				MTrackPoint pt = _points.get(_points.size() - 1);
				double ddist = MapUtils.getDistance(pt.getLat(), pt.getLng(), Y, X);
				this.distDriven = this.distDriven + ddist;
				this.distDriven = 0f;
			}
			// Each point only widens the box; for example, a box spanning longitude 23..24 gets
			// left = 22.5 when a point at longitude 22.5 arrives.
			if (boundary.left > (float) X)
				boundary.left = (float) X;
			if (boundary.right < (float) X)
				boundary.right = (float) X;
			if (boundary.top > (float) Y)
				boundary.top = (float) Y;
			if (boundary.bottom < (float) Y)
				boundary.bottom = (float) Y;
			if (!addToStart) {
				_points.add(new MTrackPoint(loc));
			}else{
				_points.add(0, new MTrackPoint(loc));
			}
			return true;
		}
	}

	/**
	 * Widens the box and appends a copy of pt; addToStart is not consulted here.
	 */
	public void AddPoint(MTrackPoint pt) {
		
		double X = pt.getLng();
		double Y = pt.getLat();
		if (boundary.left > (float) X)
			boundary.left = (float) X;
		if (boundary.right < (float) X)
			boundary.right = (float) X;
		if (boundary.top > (float) Y)
			boundary.top = (float) Y;
		if (boundary.bottom < (float) Y)
			boundary.bottom = (float) Y;
		_points.add(new MTrackPoint(pt));
	}

	/**
	 * Unions this track's box with every child's box, recursively, after converting the corners
	 * with MTrackPoint.DoubleToInt.
	 */
	public Rect getBoundsAsInt() {
		Rect rc = new Rect(MTrackPoint.DoubleToInt(boundary.left),
				MTrackPoint.DoubleToInt(boundary.top),
				MTrackPoint.DoubleToInt(boundary.right),
				MTrackPoint.DoubleToInt(boundary.bottom));
		if (_childs != null) {
			int childssize = _childs.size();
			for (int k = 0; k < childssize; k++) {
				Rect childrc = _childs.get(k).getBoundsAsInt();
				if (rc.left > childrc.left) {
					rc.left = childrc.left;
				}
				if (rc.top > childrc.top) {
					rc.top = childrc.top;
				}
				if (rc.right < childrc.right) {
					rc.right = childrc.right;
				}
				if (rc.bottom < childrc.bottom) {
					rc.bottom = childrc.bottom;
				}
			}
			return rc;
		} else {
			return rc;
		}
	}

	/**
	 * Without children this returns the boundary field itself, so a caller that changes it changes
	 * the track's box; with children it returns a new RectF holding the union.
	 */
	public RectF getBounds() {
		if (_childs != null) {
			int childssize = _childs.size();
			RectF f = new RectF();
			f.set(boundary);
			for (int k = 0; k < childssize; k++) {
				RectF childrc = _childs.get(k).getBounds();
				if (f.left > childrc.left) {
					f.left = childrc.left;
				}
				if (f.top > childrc.top) {
					f.top = childrc.top;
				}
				if (f.right < childrc.right) {
					f.right = childrc.right;
				}
				if (f.bottom < childrc.bottom) {
					f.bottom = childrc.bottom;
				}
			}
			return f;
		} else
			return boundary;
	}

	public void AddChild(MTrack trk) {
		if (_childs == null)
			_childs = new ArrayList<MTrack>();
		_childs.add(trk);
	}

	/**
	 * Children are rebuilt first. Every run resets all paths, so a track stopped by an early
	 * return keeps an empty path, which Draw skips.
	 */
	public void UpdatePath(MapView view) {
		synchronized (this) {
			if (_childs != null) {
				int childssize = _childs.size();
				for (int k = 0; k < childssize; k++) {
					_childs.get(k).UpdatePath(view);
				}
			}

			for (int i = 0; i < _paths.length; i++) {
				if (_paths[i] == null) {
					_paths[i] = new Path();
				} else
					_paths[i].reset();
			}

			// The paint is created only here, which is what lets Draw start stroking paths.
			if (paintDraw == null) {
				paintDraw = new Paint();
				paintDraw.setDither(true);
				paintDraw.setStyle(Paint.Style.STROKE);
				paintDraw.setStrokeJoin(Paint.Join.BEVEL);
				paintDraw.setStrokeCap(Paint.Cap.BUTT);
				paintDraw.setStrokeWidth(10);
			}
			// Build the path only if there are points and the track is visible
			if (_points != null) {
				RectF screenBoundaryLL = view.getScreenBoundsinLatLng();
				// The first cull compares the box in degrees with the visible latitude/longitude
				// box; the second compares the projected box in pixels with the screen.
				if ((boundary.right  < screenBoundaryLL.left)
				|| (boundary.left   > screenBoundaryLL.right)
				|| (boundary.bottom < screenBoundaryLL.top)
				|| (boundary.top    > screenBoundaryLL.bottom)) return;
				RectF screenBoundary = view.getScreenBounds();
				
				
				
				// Check if track is visible...
				PointF ptTL = view.LPtoDPNoRotate(boundary.left, boundary.top);
				PointF ptBR = view.LPtoDPNoRotate(boundary.right, boundary.bottom);
				// min/max order the projected corners, whichever way the projection maps latitude
				// and longitude to screen axes.
				RectF trackBoundary = new RectF(
						Math.min(ptTL.x,ptBR.x), 
						Math.min(ptTL.y,ptBR.y),
						Math.max(ptTL.x,ptBR.x), 
						Math.max(ptTL.y,ptBR.y) 
					);
				if ((trackBoundary.right  < screenBoundary.left)
				|| (trackBoundary.left   > screenBoundary.right)
				|| (trackBoundary.bottom < screenBoundary.top)
				|| (trackBoundary.top    > screenBoundary.bottom)) return;
				// Skip tracks smaller than 2 pixels on screen
				if (trackBoundary.width() < 2 && trackBoundary.height() < 2) {
					// Reached only when both sides are under 2 pixels; a track 1 pixel wide but
					// tall is still drawn.
					return;
				}
				
				
				int size = this._points.size();

				PointF pt;

				// Only the latest 3000 points of a recording track are used
				int offset = 0;
				// For example, a recording track of 3500 points starts at index 500, so 3000
				// points are used; other tracks use all their points.
				if (this._isNewTrack && size > 3000) {
					offset = size - 3000;
				}
				if (size < 2)
					return;
				int i = 0;
				MTrackPoint dpt;
				PointF pt1;

				Poly poly = new Poly();

				float lastX = -1.0f;
				float lastY = -1.0f;
				int dzoom = MTrackPoint.MAX_ZOOM - view.getZoom();
				for (i = offset; i < size; i++) {
					dpt = this._points.get(i);
					// A point is kept when it is the first, or when it lies at least 2 pixels from
					// the last kept point along x or y. From (100,100), a point at (101,101.5) is
					// dropped, while (102,100) is kept.
					pt1 = view.LPtoDPNoRotateMap(dpt.getLngMap(dzoom),	dpt.getLatMap(dzoom));

					// factor out very close points
					if (i == offset || Math.abs(lastX - pt1.x) >= 2	|| Math.abs(lastY - pt1.y) >= 2) {
						lastX = pt1.x;
						lastY = pt1.y;
						poly.addVertex(pt1);
					}
				}

				if (poly.size() < 2) {
					return;
				}

				// Clipping to the screen can leave fewer than two vertices, hence the second size
				// check.
				poly.clip(true, screenBoundary);
				size = poly.size();

				if (size < 2) {
					return;
				}

				pt = poly.vertexAt(0);
				this._paths[0].moveTo(pt.x, pt.y);

				for (i = 1; i < size; i++) {
					pt = poly.vertexAt(i);
					this._paths[0].lineTo(pt.x, pt.y);
				}
			}
		}
	}

	public void Draw(MapView view, Canvas c, float angle) {

		if (_childs != null) {
			int childssize = _childs.size();
			for (int k = 0; k < childssize; k++) {
				_childs.get(k).Draw(view, c, angle);
			}
		}
		if (paintDraw != null) {
			synchronized (this) {
				// Render mode applies only with no tilt and drawPoints off. Each non-empty path is
				// stroked in its colour with alpha forced to 0xB3, at twice _size for route type 0
				// (size 10 gives 20) and at _size otherwise.
				if(this.renderMode != 0 && view.getTilt() <= 0 && !isDrawPoints()){
					paintDraw.setStrokeWidth(_routeType == 0 ? this._size*2 : this._size );
					paintDraw.setStrokeCap(Paint.Cap.ROUND);
							
					for (int i = 0; i < _paths.length; i++) {
						if(_paths[i]!= null && !_paths[i].isEmpty()){
							paintDraw.setColor(COLORS_RENDERER[i] & 0xB3FFFFFF);
							c.drawPath(_paths[i], paintDraw);
						}
					}
				}else {
					// Otherwise only _paths[0] is drawn. A recording track is opaque green at
					// width 10, or 4 when drawPoints is set. Any other track uses _color at width
					// _size, with its alpha capped at 0x80 when drawPoints is set.
					paintDraw.setStrokeCap(Paint.Cap.BUTT);
					if(_paths[0]!= null && !_paths[0].isEmpty()){
						paintDraw.setColor( _isNewTrack ? 0xFF00FF00 : (drawPoints ? (0x80FFFFFF & _color) : _color));
						paintDraw.setStrokeWidth(drawPoints ? (_isNewTrack ? 4 : _size) : (_isNewTrack ? 10 : _size));        
						c.drawPath(_paths[0], paintDraw);
					}
				}
			}
		}
		// Flags are drawn after the paths, so they appear on top of them.
		if (_endPoint != null) {
			_endPoint.Draw(view, c, angle, 1.0F);
		}
		if (_startPoint != null) {
			_startPoint.Draw(view, c, angle, 1.0F);
		}
	}

	public void setMap(MapView mapView) {
		_map = mapView;
	}

	/**
	 * Does nothing until setMap has given the track a map.
	 */
	public void remove(){
		if(this._map != null){
			_map.RemoveTrack(this);
		}
	}
}
