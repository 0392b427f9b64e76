/*
 * Shows a summary of the route held by MainActivity: total distance and duration, icons marking
 * ferry, highway and toll use, a MapQuest map with taxi and destination markers and the route
 * line, and a list of the first leg's maneuvers. onCreateView reads the route and fills the
 * destination and map fields that addMap and showRouteLineMQ then use, so addMap must run after
 * them. The OK and Demo buttons both forward to MainActivity.okRouteClick, told apart by their
 * tags, and then close the fragment.
 */
package lanvorix.taxi.app.fragments;

import adapters.IterenaryAdapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.LineOverlay;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.RouteResponse;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import lanvorix.taxi.app.Route;

import java.util.List;

import misc.MapQuestHelper;

public class RouteOverviewFragment extends Fragment {

	private int callId;
	private String incomingInfo;
	private Route route;
	private LinearLayout map;
	private MapView mapquest_map;
	private GeoPoint destination;
	private RouteOverviewFragment fragment;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		if (args != null) {
			incomingInfo = args.getString("incomingInfo");
			callId = args.getInt("callId");
		}
		
		// The route must already be set in MainActivity, since its destination and response are
		// read right away.
		route = ((MainActivity) getActivity()).getRoute();
		destination = new GeoPoint(route.getDestination().latitude, route.getDestination().longitude);
		
		View view = inflater.inflate(R.layout.route_overview, container, false);
		
		fragment = this;
		
		TextView title = (TextView) view.findViewById(R.id.routeOverviewTextView);
		title.setText(getActivity().getString(R.string.route_overview));	
		
		TextView info = (TextView) view.findViewById(R.id.revisionTextView);
		// The distance is cast to float for MainActivity.format_distance, while the duration is
		// shown as the response's formattedTime string.
		info.setText(getActivity().getString(R.string.total_distance) + " " + ((MainActivity) getActivity()).format_distance((float) route.getRoute_response().route.distance) + " / " + getActivity().getString(R.string.total_duration) + " " + route.getRoute_response().route.formattedTime);
		info.setGravity(Gravity.CENTER);
		
		map = (LinearLayout) view.findViewById(R.id.mapOverviewLL);
		
		ImageView hasFerryIV = (ImageView) view.findViewById(R.id.hasFerryImageView); 
		// A feature on the route shows at full opacity on a clear background; an absent one, such
		// as hasFerry false, drops to 0.25 alpha on red.
		hasFerryIV.setAlpha(route.getRoute_response().route.hasFerry ? 1.0F : 0.25F);
		hasFerryIV.setBackgroundColor(route.getRoute_response().route.hasFerry ? Color.TRANSPARENT : Color.RED);
		
		ImageView hasHighwayIV = (ImageView) view.findViewById(R.id.hasHighwayImageView);
		hasHighwayIV.setAlpha(route.getRoute_response().route.hasHighway ? 1.0F : 0.25F);
		hasHighwayIV.setBackgroundColor(route.getRoute_response().route.hasHighway ? Color.TRANSPARENT : Color.RED);
		
		ImageView hasTollRoadIV = (ImageView) view.findViewById(R.id.hasTollImageView);
		hasTollRoadIV.setAlpha(route.getRoute_response().route.hasTollRoad ? 1.0F : 0.25F);
		hasTollRoadIV.setBackgroundColor(route.getRoute_response().route.hasTollRoad ? Color.TRANSPARENT : Color.RED);
		
		Button ok = (Button) view.findViewById(R.id.routeOverviewOkButton);
		// Tag 0 here and tag 1 on Demo let the shared okRouteClick tell the two buttons apart.
		ok.setTag(0);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).okRouteClick.onClick(v);
				((MainActivity) getActivity()).dismissFragment(fragment);
			}
		});
		
		Button demo = (Button) view.findViewById(R.id.routeOverviewDemoButton);
		// Demo is made visible whatever the layout sets.
		demo.setVisibility(View.VISIBLE);
		demo.setTag(1);
		demo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).okRouteClick.onClick(v);
				((MainActivity) getActivity()).dismissFragment(fragment);
			}
		});
		
		Button cancel = (Button) view.findViewById(R.id.routeOverviewCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).dismissFragment(fragment);
			}
		});
		
		// Runs last because it needs the map container, destination and route set above.
		addMap();
        
		return view;
    }
		
	public void addMap() {
		
		// Builds a new MapView on each call, so a second call adds another map and list to the
		// container.
		mapquest_map = new MapView(getActivity());
		
	    map.addView(mapquest_map);
	    mapquest_map.setVisibility(View.VISIBLE);
	    // Equal weights of 0.5 here and on the list below split the container's spare space evenly
	    // between map and maneuvers.
	    mapquest_map.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5F));   
	    mapquest_map.setBuiltInZoomControls(true);
	    
	    // The taxi marker uses MainActivity's last known location, and the flag uses the route
	    // destination.
	    MapQuestHelper.mapQuestAddIcon(new GeoPoint(MainActivity.getLast_known_location().getLatitude(), MainActivity.getLast_known_location().getLongitude()), R.drawable.taxi_icon, mapquest_map);
	    MapQuestHelper.mapQuestAddIcon(destination, R.drawable.destination_flag, mapquest_map);
	    showRouteLineMQ(route.getRoute_response());
	    mapquest_map.setClickable(true);
	    // Zooms so the route's bounding box fills the map.
	    mapquest_map.getController().zoomToSpan(route.getRoute_response().route.boundingBox);
	    
	    ListView list = new ListView(MainActivity.getActivity());
		// Only the first leg's maneuvers are listed.
		IterenaryAdapter adapter = new IterenaryAdapter(route.getRoute_response().route.legs.get(0).maneuvers);	  
	    list.setAdapter(adapter);
	    map.addView(list);
	    list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5F));
	}
	
	private void showRouteLineMQ(RouteResponse routeResponse) {
	     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	     paint.setColor(Color.GREEN);
	     paint.setStyle(Paint.Style.STROKE);
	           
	     paint.setStrokeWidth(15.0F);
	     // The line follows the response's shape points in their order, drawn with the 15-pixel
	     // green anti-aliased stroke set above.
	     List<GeoPoint> polyData = routeResponse.route.shape.shapePoints;
	     
	     LineOverlay route_lineMQ = new LineOverlay(paint);
	     route_lineMQ.setData(polyData);
	     mapquest_map.getOverlays().add(route_lineMQ);
	}

}
