/*
 * Replays a track parsed from GPX text as simulated positions; if parsing fails, the list stays
 * empty. Each move call interpolates between the current point and the next in hundredths of the
 * segment, returning an intermediate position. When step reaches 98, move returns the segment's
 * end point and starts the next segment.
 */
package lanvorix.taxi.app;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class LocationMocker {
	private final int NUM_STEPS = 100;
	private int step;
	private ArrayList<LatLng> locations = new ArrayList<LatLng>();
	private int current_index = 0;
	LocationMocker(String contents){
		
		try {
			locations = new GpxXmlParser().parse(contents);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}
	public ArrayList<LatLng> getLocations() {
		return locations;
	}
	public void setLocations(ArrayList<LatLng> locations) {
		this.locations = locations;
	}

	public LatLng move(){
		LatLng start = locations.get(current_index);
		LatLng end = locations.get(current_index+1);
		
		// For example, latitudes 10.0 to 11.0 give a lat_step of 0.01, so step 5 yields 10.05.
		double lat_step = (end.latitude - start.latitude)/NUM_STEPS;
		double lon_step = (end.longitude - start.longitude)/NUM_STEPS;
		
		LatLng ret_loc = new LatLng(start.latitude+step*lat_step,start.longitude+step*lon_step);
		float[] results = new float[3];
		MainActivity.logd("LOG", "Moving "+current_index+" "+results[0]+" "+lat_step+" "+lon_step );
		if(step==98){
			current_index++;
			step = 0;
			
		}else{
			step++;
			end = ret_loc;
		}
		return end;
	}
	
	

}
