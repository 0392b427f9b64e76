package gr.lanvorix.map;

/**
 * Geographic helpers of the map: distances on the earth and the edges of map tiles.
 */
public class MapUtils {

	private static final double EARTH_RADIUS_M = 6371008.8;

	/** Great-circle distance in metres. */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Latitude of the north edge of tile row y at the zoom (Web Mercator). */
	public static double getLatitudeFromTile(int zoom, int y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << zoom)))));
	}

	/** Longitude of the west edge of tile column x at the zoom. */
	public static double getLongitudeFromTile(int zoom, int x) {
		return x * 360.0 / (1 << zoom) - 180;
	}
}
