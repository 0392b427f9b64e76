/*
 * Shows friendly cars on the map, zooms to fit them along with the device's last known position,
 * and schedules their removal after 60000 ms. run clears old markers and switches MainActivity
 * into friendly mode. It adds one marker per friend to the shared friendlyCars list and frames the
 * bounding box with 30 padding. A Timer then fires HideFriendliesTask, which posts
 * HideFriendliesRunnable to the UI thread.
 */
package lanvorix.taxi.app;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import gr.lanvorix.map.MTrackPoint;

import java.util.ArrayList;
import java.util.Timer;

import objects.Friendly;

class ShowFriendliesRunnable implements Runnable {
		private final ArrayList<Friendly> friendlies;
		ShowFriendliesRunnable(ArrayList<Friendly> list){
			friendlies = list;
		}
		public void run(){
				
			MainActivity.getActivity().hideFriendlyCars();
			// A null list only clears the markers; the mode, the view time stamp and the zoom stay
			// unchanged.
			if(friendlies==null)return;
			MainActivity.getActivity().setLastManualViewUpdate(System.currentTimeMillis());
			// The bounds start inverted so the first point sets them. The last known location is
			// always included, so it must be non-null.
			double max_lat = -180,max_lon = -180,min_lon = 180,min_lat = 180;
			max_lat = Math.max(max_lat, MainActivity.last_known_location.getLatitude());
			max_lon = Math.max(max_lon, MainActivity.last_known_location.getLongitude());
			min_lat = Math.min(min_lat, MainActivity.last_known_location.getLatitude());
			min_lon = Math.min(min_lon, MainActivity.last_known_location.getLongitude());
			MainActivity.activeMode = OperationMode.FRIENDLY_MODE;
			if (MainActivity.friendlyCars==null){ 
				MainActivity.friendlyCars = new ArrayList<MTrackPoint>(); 
			}
			for(int i =0; i<friendlies.size();i++){
				Friendly friend = friendlies.get(i);
				LatLng position = friend.getLast_coordinate();
				
				max_lat = Math.max(max_lat, position.latitude);
				max_lon = Math.max(max_lon, position.longitude);
				min_lat = Math.min(min_lat, position.latitude);
				min_lon = Math.min(min_lon, position.longitude);
				
				MTrackPoint friendly = MainActivity.getActivity()._mapview.addMarker(
				position, 
				null, 
				friend.getDrawable());
				MainActivity.friendlyCars.add(friendly);
				
			}
			
			LatLng northeast = new LatLng(max_lat, max_lon);
			LatLng southwest = new LatLng(min_lat, min_lon);
			LatLngBounds bounds = new LatLngBounds(southwest,northeast);
			MainActivity.getActivity()._mapview.showBounds(bounds, 30);
			MainActivity.getActivity().showActionDialog(null);
			Timer hideFriendlies = new Timer();
			hideFriendlies.schedule(new HideFriendliesTask(this), 60000);
			
		}
 }
