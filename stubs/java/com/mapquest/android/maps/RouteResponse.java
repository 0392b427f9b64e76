/* Stand-in for the MapQuest Android SDK (not served by any registry here): only the members the app calls. */
package com.mapquest.android.maps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A route of the directions service, read from its JSON answer. */
public class RouteResponse {
	public final Route route;

	public RouteResponse(JSONObject json) throws JSONException {
		route = new Route(json.getJSONObject("route"));
	}

	static GeoPoint point(JSONObject o) throws JSONException {
		return new GeoPoint(o.getDouble("lat"), o.getDouble("lng"));
	}

	public static class Route {
		public final double distance;
		public final String formattedTime;
		public final boolean hasFerry, hasHighway, hasTollRoad;
		public final BoundingBox boundingBox;
		public final Shape shape;
		public final List<Leg> legs = new ArrayList<Leg>();

		Route(JSONObject o) throws JSONException {
			distance = o.getDouble("distance");
			formattedTime = o.getString("formattedTime");
			hasFerry = o.optBoolean("hasFerry");
			hasHighway = o.optBoolean("hasHighway");
			hasTollRoad = o.optBoolean("hasTollRoad");
			JSONObject box = o.getJSONObject("boundingBox");
			boundingBox = new BoundingBox(point(box.getJSONObject("ul")), point(box.getJSONObject("lr")));
			shape = new Shape(o.getJSONObject("shape"));
			JSONArray l = o.getJSONArray("legs");
			for (int i = 0; i < l.length(); i++) {
				legs.add(new Leg(l.getJSONObject(i)));
			}
		}

		public static class Shape {
			/** The route's points; the answer lists them as lat, lng, lat, lng, ... */
			public final List<GeoPoint> shapePoints = new ArrayList<GeoPoint>();

			Shape(JSONObject o) throws JSONException {
				JSONArray a = o.getJSONArray("shapePoints");
				for (int i = 0; i + 1 < a.length(); i += 2) {
					shapePoints.add(new GeoPoint(a.getDouble(i), a.getDouble(i + 1)));
				}
			}
		}

		public static class Leg {
			public final List<Maneuver> maneuvers = new ArrayList<Maneuver>();

			Leg(JSONObject o) throws JSONException {
				JSONArray a = o.getJSONArray("maneuvers");
				for (int i = 0; i < a.length(); i++) {
					maneuvers.add(new Maneuver(a.getJSONObject(i)));
				}
			}

			public static class Maneuver implements Serializable {
				public final GeoPoint startPoint;
				public final String narrative;
				public final int turnType;
				public final double distance;

				Maneuver(JSONObject o) throws JSONException {
					startPoint = point(o.getJSONObject("startPoint"));
					narrative = o.getString("narrative");
					turnType = o.getInt("turnType");
					distance = o.optDouble("distance");
				}
			}
		}
	}
}
