/*
 * Full-screen activity that previews a route passed in intent extras: the "lats" and "longs" float
 * arrays become a green polyline, and the "distance", "hasFerry", "hasHighway" and "hasTollRoad"
 * extras fill a label and three icons. The camera starts at zoom 1 on the centre of the route's
 * bounding box, then camera_changed raises the zoom one level per camera change until the route
 * overflows the visible region in latitude or longitude, backs off one level and detaches itself.
 * The three click handlers end the activity with an OK, first-user or cancelled result.
 */
package lanvorix.taxi.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mapquest.android.maps.MapView;

public class SimpleMap extends FragmentActivity{
	protected MapView map;
	private GoogleMap mMap;
	private Polyline route_line;
	private int initial_zoom;
	private LatLngBounds route_bounds;
	private LatLng center;
	/**
	 * Runs after each camera move, including the moves it starts itself, which is what drives the
	 * stepwise zoom; route_bounds and center must be set before it is attached.
	 */
	GoogleMap.OnCameraChangeListener camera_changed = new GoogleMap.OnCameraChangeListener() { 
		@Override
		public void onCameraChange(CameraPosition position) {
			LatLngBounds current_bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			MainActivity.logd("LOG", route_bounds.northeast.latitude + ">" + current_bounds.northeast.latitude);
			MainActivity.logd("LOG", route_bounds.northeast.longitude + ">" + current_bounds.northeast.longitude);
			MainActivity.logd("LOG", route_bounds.southwest.latitude + "<" + current_bounds.southwest.latitude);
			MainActivity.logd("LOG", route_bounds.southwest.longitude + "<" + current_bounds.southwest.longitude);
			// True when the route extends past the visible area on both sides of one axis, meaning
			// the view is now tighter than the route. Example: a route spanning latitudes 37.9 to
			// 38.1 in a view of 37.95 to 38.05 triggers the step back.
			if((route_bounds.northeast.latitude>current_bounds.northeast.latitude && route_bounds.southwest.latitude<current_bounds.southwest.latitude)
					||
				(route_bounds.northeast.longitude>current_bounds.northeast.longitude && route_bounds.southwest.longitude<current_bounds.southwest.longitude)) {
				MainActivity.logd("LOG","focused");
				CameraPosition new_camera_pos = new CameraPosition.Builder()
				.target(new LatLng(center.latitude,center.longitude))
				.zoom(initial_zoom - 1)
				.tilt(0)
				.build();
				// Detaching before the final animation stops that animation's own camera change
				// from starting the loop again.
				mMap.setOnCameraChangeListener(null);
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new_camera_pos));
			} else {
				int old_zoom = initial_zoom;
				// initial_zoom rises on every pass, so it always holds the last zoom level
				// requested.
				initial_zoom++;
				MainActivity.logd("LOG", "zooming from " + old_zoom + " to " + initial_zoom);
				// Tilt is set to the zoom level, so zoom 5 also tilts the camera 5 degrees;
				// disabling tilt gestures affects only the user's gestures.
				CameraPosition new_camera_pos = new CameraPosition.Builder()
				.target(new LatLng(center.latitude,center.longitude))
				.zoom(initial_zoom)
				.tilt(initial_zoom)
				.build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new_camera_pos));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Map setup and the route line run before the extras are read; showRouteLine dereferences
		// mMap, so a map that setUpMapIfNeeded could not obtain fails there.
		setContentView(getLayoutId());
		setUpMapIfNeeded();
		showRouteLine();
		
		Bundle b = getIntent().getExtras();
		
		TextView info = (TextView)findViewById(R.id.revisionTextView);
		// A missing "distance" extra shows as the text "null" after the label.
		info.setText(getString(R.string.total_distance) + " " + b.getString("distance"));
		
		ImageView hasFerry = (ImageView)findViewById(R.id.hasFerryImageView);
		// An absent boolean extra reads as false, hiding the icon; INVISIBLE keeps its layout
		// space.
		hasFerry.setVisibility(b.getBoolean("hasFerry")?View.VISIBLE:View.INVISIBLE);

		ImageView hasHighway = (ImageView)findViewById(R.id.hasHighwayImageView);
		hasHighway.setVisibility(b.getBoolean("hasHighway")?View.VISIBLE:View.INVISIBLE);

		ImageView hasTollRoad = (ImageView)findViewById(R.id.hasTollImageView);
		hasTollRoad.setVisibility(b.getBoolean("hasTollRoad")?View.VISIBLE:View.INVISIBLE);
	
	}
	
	/**
	 * Each handler takes a View, the signature that layout onClick attributes require.
	 */
	public void okClick(View target) {
		setResult(RESULT_OK);
		finish();
	}

	public void demoClick(View target) {
		// RESULT_FIRST_USER sets the demo choice apart from OK and cancel.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	public void cancelClick(View target) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
					.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Clears the map and disables the compass, rotate gestures, zoom controls and tilt gestures.
	 * <p>
	 * This should only be called when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {
		// Clearing first removes any overlays before the route line is added.
		mMap.clear();
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
	}
	
 	private void showRouteLine() {
 		PolylineOptions options = new PolylineOptions();
 		options.width(5);
 		options.color(Color.GREEN);
 		
		Bundle b = getIntent().getExtras();
		
		float lats[] = b.getFloatArray("lats");
		float longs[] = b.getFloatArray("longs");

		// Starting values lie outside the valid range, so the first point replaces them; longs
		// must have at least as many entries as lats.
		float min_lat = 180;
		float max_lat = -180;
		float min_lon = 180;
		float max_lon = -180;
		for(int i=0; i<lats.length; i++) {
			min_lat = Math.min(min_lat, lats[i]);
			max_lat = Math.max(max_lat, lats[i]);
			min_lon = Math.min(min_lon, longs[i]);
			max_lon = Math.max(max_lon, longs[i]);
			options.add(new LatLng(lats[i],longs[i]));
		}
		
		setRoute_line(mMap.addPolyline(options));
		
		initial_zoom = 1;
		route_bounds = new LatLngBounds(new LatLng(min_lat,min_lon),new LatLng(max_lat,max_lon));
		// The centre is the midpoint of the box, so latitudes 37.9 and 38.1 give 38.0.
		center = new LatLng((min_lat+max_lat)/2,(min_lon+max_lon)/2);
		MainActivity.logd("LOG", center.latitude + "," + center.longitude);
		
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(center)      // Sets the center of the map to the middle of the route
				.zoom(initial_zoom)                   // Sets the zoom
				.tilt(0)                   // Sets the tilt of the camera to 0 degrees
				.build();                   // Creates a CameraPosition from the builder
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		// The listener is attached after the first animation is requested, so that animation's
		// camera change starts the zoom loop.
		mMap.setOnCameraChangeListener(camera_changed);
	}

	/**
	 * A subclass may supply another layout, but it must still hold the map fragment,
	 * revisionTextView and the three icon views that onCreate looks up.
	 */
	protected int getLayoutId() {
		return R.layout.simple_map;
	}

	public String getText(EditText editText) {
		String retStr = editText.getText().toString();
		// When the field is empty, the hint serves as the default value.
		if ("".equals(retStr)) {
			retStr = editText.getHint().toString();
		}
		return retStr;
	}

	public void hideSoftKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The given view's window token selects which window's keyboard is hidden.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public Polyline getRoute_line() {
		return route_line;
	}

	public void setRoute_line(Polyline route_line) {
		this.route_line = route_line;
	}
}
