/*
 * Holds the custom MAPS_RECEIVE permission name, under the app's package, as a constant.
 */
package lanvorix.taxi.app;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "lanvorix.taxi.app.permission.MAPS_RECEIVE";
	}
 
}
