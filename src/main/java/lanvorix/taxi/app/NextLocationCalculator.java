package lanvorix.taxi.app;

import com.google.android.gms.maps.model.LatLng;

public class NextLocationCalculator {
	
	public final double rEarth = 6371.01; // Earth's average radius in km
	public final double epsilon = 0.000001; // threshold for floating-point equality
 
 
    double deg2rad(double degrees)
    {
        return Math.PI * degrees / 180.0;
    }
 
    double rad2deg(double radians)
    {
        return 180.0 * radians / Math.PI;
    }
 
 
     /**
      * Moves a point by a distance in km along a bearing in degrees on a sphere of radius rEarth;
      * returns degrees, longitudes positive to the east.
      */
     LatLng locationWithDistanceAndBearing(LatLng start_loc, double bearing, double distance)
    {
        double rlat1=deg2rad(start_loc.latitude);
        double rlon1=deg2rad(start_loc.longitude);
        double rbearing=deg2rad(bearing);
        // Angular distance in radians, e.g. 10 km / 6371.01 km is about 0.00157 rad.
        double rdistance=distance / rEarth;
     
        double rlat = Math.asin(Math.sin(rlat1) * Math.cos(rdistance) +
                               Math.cos(rlat1)* Math.sin(rdistance) * Math.cos(rbearing));
     
        double rlon;
        // At a pole cos(rlat) is near zero and the division below would blow up, so the start
        // longitude is kept.
        if (Math.cos(rlat) == 0 || Math.abs(Math.cos(rlat)) < epsilon) //Endpoint a pole
            rlon=rlon1;
        else
            rlon = ((rlon1 + Math.asin(Math.sin(rbearing)* Math.sin(rdistance) / Math.cos(rlat)) + Math.PI) % (Math.PI*2)) - Math.PI;
     
        return new LatLng(rad2deg(rlat),rad2deg(rlon));
     
    }

}
