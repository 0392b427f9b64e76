/*
 * Pairs a route maneuver with eight boolean flags named after distances from 20 up to 3000.
 */
package lanvorix.taxi.app;

import com.mapquest.android.maps.RouteResponse;

public class ManueverAndDistanceFlags {
	ManueverAndDistanceFlags(RouteResponse.Route.Leg.Maneuver man) {
		this.man = man;
	}

	public RouteResponse.Route.Leg.Maneuver man;
	
	public boolean _1000_flag;
	public boolean _100_flag;
	public boolean _200_flag;
	public boolean _2000_flag;
	public boolean _3000_flag;
	public boolean _500_flag;
	public boolean _20_flag;
	public boolean _50_flag;
	
	/**
	 * Clears all eight flags together; new instances also start with all of them false.
	 */
	public void resetFlags(){
		_3000_flag = false;
		_2000_flag = false;
		_1000_flag = false;
		_500_flag = false;
		_200_flag = false;
		_100_flag = false;
		_50_flag = false;
		_20_flag = false;
	}
}
