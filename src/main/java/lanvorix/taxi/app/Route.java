/*
 * Holds one navigation route's state: start and destination, the MapQuest response with its shape
 * points and legs, the points the driver has travelled, the reroute count, timing and request
 * options. setRoute_response must run before calculateDistance, because it fills shape_points from
 * the response. Travelled distance and elapsed time are recomputed on each getter call. Control
 * points and avoids build up in JSON arrays that getRouteOptions splices into an options string.
 */
package lanvorix.taxi.app;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.RouteResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {
	private LatLng start_location;
	private LatLng destination;
	private ArrayList<LatLng> traveled_points;
	private RouteResponse route_response;
	private List<GeoPoint> shape_points;
	private List<RouteResponse.Route.Leg> legs;
	private ArrayList<ManueverAndDistanceFlags> shownManuevers;
	private boolean isRerouting;
	private int rerouteCount;
	private String destinationAddress;
	private long routeStartMillis;
	private long routeEndMillis;
	private float totalDistance;
	private long totalTime;
	private boolean hasStarted;
	private boolean isIncoming;
	private String routeOptions;
	private JSONArray routeControlPointCollection;
	private JSONArray controlPointsCollection;
	public JSONArray avoids;

	public Route(LatLng start_location, LatLng destination) {
		this.setStart_location(start_location);
		this.setDestination(destination);
		this.setShownManuevers(new ArrayList<ManueverAndDistanceFlags>());
		routeControlPointCollection = new JSONArray();
		avoids = new JSONArray();
		this.setTraveled_points(new ArrayList<LatLng>());
	}

	/**
	 * Returns metres from the driver to the next maneuver along the route shape: straight to the
	 * shape point at shapePointIndex, then segment by segment to the first shape point within 5 m
	 * of the next maneuver's start.
	 */
	public float calculateDistance(LatLng driver,
			RouteResponse.Route.Leg.Maneuver current, RouteResponse.Route.Leg.Maneuver next,
			GeoPoint closestIntersection, int shapePointIndex) {
		float[] results = new float[3];
		int nextManeuverIndex = 0;
		// The scan starts at the first shape point, not at shapePointIndex, so the earliest point
		// within 5 m anywhere on the route is taken.
		for (GeoPoint geoPoint : getShape_points()) {
			Location.distanceBetween((float) geoPoint.getLatitude(),
					(float) geoPoint.getLongitude(), (float) next.startPoint.getLatitude(),
					(float) next.startPoint.getLongitude(), results);
			if (results[0] < 5) {
				MainActivity.logd("LOG", "Maneuver at (" + next.startPoint.getLatitude() + "," + next.startPoint.getLongitude() + ") is shape point");
				break;
			}
			nextManeuverIndex++;
		}
		// When no point matches, the distance runs along the shape to its last point.
		nextManeuverIndex = Math.min(nextManeuverIndex, getShape_points().size() - 1);
		float distance = 0;
		Location.distanceBetween((float) driver.latitude, (float) driver.longitude,
				(float) getShape_points().get(shapePointIndex).getLatitude(),
				(float) getShape_points().get(shapePointIndex).getLongitude(), results);
		distance += results[0];
		// Example: shapePointIndex 3 and nextManeuverIndex 6 add segments 3 to 4, 4 to 5 and 5 to
		// 6. If the maneuver index is at or before shapePointIndex, the loop does not run and only
		// the driver-to-shape-point distance counts.
		for(int shpp=shapePointIndex; shpp<nextManeuverIndex; shpp++) {
			Location.distanceBetween((float) getShape_points().get(shpp).getLatitude(),
				(float) getShape_points().get(shpp).getLongitude(),
				(float) getShape_points().get(shpp + 1).getLatitude(),
				(float) getShape_points().get(shpp + 1).getLongitude(), results);
		distance += results[0];
		}
		MainActivity.logd("LOG", "Distance " + distance);
		return distance;
	}
	
	/**
	 * Formats the point as "lat,lng" with Java's default double text and no spaces.
	 */
	public String serialLatLng(LatLng latLng) {
		return	new StringBuilder()
				.append(latLng.latitude)
				.append(",")
				.append(latLng.longitude)
				.toString();
	}

	public LatLng getDestination() {
		return destination;
	}

	public void setDestination(LatLng destination) {
		this.destination = destination;
	}

	public LatLng getStart_location() {
		return start_location;
	}

	public void setStart_location(LatLng start_location) {
		this.start_location = start_location;
	}

	public ArrayList<LatLng> getTraveled_points() {
		return traveled_points;
	}

	public void setTraveled_points(ArrayList<LatLng> traveled_points) {
		this.traveled_points = traveled_points;
	}

	public RouteResponse getRoute_response() {
		return route_response;
	}

	public void setRoute_response(RouteResponse route_response) {
		this.route_response = route_response;
		// Caches the shape points and legs from the response; a response whose route or shape is
		// null throws NullPointerException here.
		this.shape_points = route_response.route.shape.shapePoints;
		this.setLegs(route_response.route.legs);
	}

	public List<GeoPoint> getShape_points() {
		return shape_points;
	}

	public List<RouteResponse.Route.Leg> getLegs() {
		return legs;
	}

	public void setLegs(List<RouteResponse.Route.Leg> legs) {
		this.legs = legs;
	}

	public boolean isRerouting() {
		return isRerouting;
	}

	public void setRerouting(boolean isRerouting) {
		// Every call increments rerouteCount whether it passes true or false; setRerouting(true)
		// then setRerouting(false) leaves the count at 2.
		this.setRerouteCount(this.getRerouteCount() + 1);
		this.isRerouting = isRerouting;
	}

	public int getRerouteCount() {
		return rerouteCount;
	}

	public void setRerouteCount(int rerouteCount) {
		this.rerouteCount = rerouteCount;
	}

	public void setDestinationAddress(String location_detail) {
		this.destinationAddress = location_detail;
	}
	
	public String getDestinationAddress() {
		return this.destinationAddress;
	}

	public long getRouteStartMillis() {
		return routeStartMillis;
	}

	public void setRouteStartMillis(long routeStartMillis) {
		this.routeStartMillis = routeStartMillis;
	}

	public long getRouteEndMillis() {
		return routeEndMillis;
	}

	public void setRouteEndMillis(long routeEndMillis) {
		this.routeEndMillis = routeEndMillis;
	}

	public float getTotalDistance() {
		// Sums straight-line metres between consecutive travelled points; for points A, B, C it
		// adds AB plus BC. With fewer than two points the total is 0.
		totalDistance = 0;
		float[] results = new float[3];
		if(traveled_points.size()>0) {
			LatLng last_point = traveled_points.get(0);
			for(int p=1; p<traveled_points.size(); p++) {
				LatLng this_point = traveled_points.get(p);
				Location.distanceBetween((float) last_point.latitude, (float) last_point.longitude, (float) this_point.latitude, (float) this_point.longitude, results);
				last_point = this_point;
				totalDistance += results[0];
			}
		}
		return totalDistance;
	}

	public long getTotalTime() {
		// If setHasStarted has never run, routeStartMillis is 0 and the result is the whole
		// current epoch time in milliseconds.
		totalTime = System.currentTimeMillis() - this.routeStartMillis;
		return totalTime;
	}

	public boolean isHasStarted() {
		return hasStarted;
	}

	public void setHasStarted(boolean hasStarted) {
		// Only the first call stamps the start time, so later calls, even with false, keep the
		// original start.
		if(this.routeStartMillis==0) {
			this.routeStartMillis = System.currentTimeMillis();
		}
		this.hasStarted = hasStarted;
	}

	public String getRouteOptions() {
		// Rebuilt on each call from the current control points and avoids, serialised as JSON
		// arrays; the other entries are fixed settings in comma-separated key:value form.
		routeOptions = "routeControlPointCollection:" + routeControlPointCollection.toString() + 
				",avoids:" + avoids.toString() +
				",avoidTimedConditions:false"
				+ ",doReverseGeocode: true"
				+ ",shapeFormat:raw"
				+ ",generalize:0"
				+ ",routeType:fastest"
				+ ",timeType:1"
				+ ",locale:en_US"
				+ ",unit:k"
				+ ",narrativeType:text"
				+ ",enhancedNarrative:true"
				+ ",drivingStyle: 2"
				+ ",highwayEfficiency: 100";
		return routeOptions;
	}

	public void addRouteControlPoint(LatLng latLng, double weight, double radius) {
		JSONObject latlngJSONObject = new JSONObject();
		try {
			latlngJSONObject.put("lat", latLng.latitude);
			latlngJSONObject.put("lng", latLng.longitude);
			latlngJSONObject.put("weight", weight);
			latlngJSONObject.put("radius", radius);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Control points are appended in call order and this class never removes them.
		routeControlPointCollection.put(latlngJSONObject);
	}

	public boolean isIncoming() {
		return isIncoming;
	}

	public void setIncoming(boolean isIncoming) {
		this.isIncoming = isIncoming;
	}

	public ArrayList<ManueverAndDistanceFlags> getShownManuevers() {
		return shownManuevers;
	}

	public void setShownManuevers(ArrayList<ManueverAndDistanceFlags> shownManuevers) {
		this.shownManuevers = shownManuevers;
	}

}
