package misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.OverlayItem;

import lanvorix.taxi.app.MainActivity;

/**
 * Helpers that build MapQuest map views and attach single-icon overlays to them.
 */
public class MapQuestHelper
{
    /**
     *	Simplifies the creation of the map and returns it
     */
	public static MapView addMap(Context ctx, ViewGroup parent, GeoPoint center, ViewGroup.LayoutParams lps)
	{
		// Adds a map to parent with zoom controls, zoom level 16 and click handling; center and
		// lps may be null, which keeps the map's own defaults.
		MapView mapquest_map = new MapView(ctx);

		parent.addView(mapquest_map);
		mapquest_map.setVisibility(View.VISIBLE);

		// Applied after addView, so these params replace whatever the parent assigned while
		// adding.
		if(lps != null)
			mapquest_map.setLayoutParams(lps);

		mapquest_map.setBuiltInZoomControls(true);
		mapquest_map.getController().stopAnimation(true);
		mapquest_map.getController().setZoom(16);

		if(center != null)
			mapquest_map.getController().setCenter(center);

		mapquest_map.setClickable(true);

		return mapquest_map;
	}
	
    /**
     * Resolves drawable_id through MainActivity.getActivity(), so that activity must exist when
     * this is called.
     */
    public static DefaultItemizedOverlay mapQuestAddIcon(GeoPoint location, int drawable_id, MapView map)
    {
    	// create the point for the icon that will denote where the taxi will be
    	OverlayItem taxiPosition = new OverlayItem(location, "", "");

    	// create the image to associate to the point
    	Drawable icon = MainActivity.getActivity().getResources().getDrawable(drawable_id);

    	// create an overlay for the icon
    	DefaultItemizedOverlay taxi = new DefaultItemizedOverlay(icon);

    	// add the point to the overlay
    	taxi.addItem(taxiPosition);

    	// add the overlay to the map
    	map.getOverlays().add(taxi);

    	// return
    	return taxi;
    }
    
    /**
     * Uses MyDefaultItemizedOverlay here, where the resource-id overload uses the plain
     * DefaultItemizedOverlay.
     */
    public static DefaultItemizedOverlay mapQuestAddIcon(GeoPoint location, Drawable icon, MapView map)
    {
    	// create the point for the icon that will denote where the taxi will be
    	OverlayItem taxiPosition = new OverlayItem(location, "", "");

    	// create an overlay for the icon
    	MyDefaultItemizedOverlay taxi = new MyDefaultItemizedOverlay(icon);

    	// add the point to the overlay
    	taxi.addItem(taxiPosition);

    	// add the overlay to the map
    	map.getOverlays().add(taxi);

    	// return
    	return taxi;
    }
}
