/* Stand-in for Google Play services maps (not served by any registry here): only the members the app calls. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A plain view in the layout; getMap gives a map sized to it once laid out (or to the screen before). */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty view, where the real fragment draws a map.
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		if (map == null) {
			View v = getView();
			int w = v != null && v.getWidth() > 0 ? v.getWidth() : getResources().getDisplayMetrics().widthPixels;
			int h = v != null && v.getHeight() > 0 ? v.getHeight() : getResources().getDisplayMetrics().heightPixels;
			map = new GoogleMap(w, h);
		}
		return map;
	}
}
