/*
 * Lists the route maneuvers passed in the "maneuvers" argument through an IterenaryAdapter in a
 * ListView. An OK button closes the screen through MainActivity.dismissFragment.
 */
package lanvorix.taxi.app.fragments;

import adapters.IterenaryAdapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.mapquest.android.maps.RouteResponse;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import java.util.List;

public class IterenaryFragment extends Fragment {
	
	private List<RouteResponse.Route.Leg.Maneuver> maneuvers;
	/**
	 * Kept so that the anonymous click listener can hand this fragment to dismissFragment.
	 */
	private IterenaryFragment fragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.iterenary_fragment,
				container, false);

		fragment = this;
		
		Bundle b = getArguments();
		// Without arguments, maneuvers stays null and the adapter receives null.
		if (b != null) {
			// Unchecked cast, so the argument must be a serializable List of maneuvers.
			maneuvers = (List<RouteResponse.Route.Leg.Maneuver>) b.getSerializable("maneuvers");
		}
		
		ListView lv = (ListView) view.findViewById(R.id.iterenaryListView);
		IterenaryAdapter adapter = new IterenaryAdapter(maneuvers);
		lv.setAdapter(adapter);
		
		Button ok = (Button) view.findViewById(R.id.iterenaryFragmentOkButton);
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).dismissFragment(fragment);
			}
		});
		
		return view;
	}

}
