/*
 * Lists pharmacies from a JSON array string passed as the "data" argument, each entry giving an
 * info text and lat and lon coordinates. Tapping a row opens a dialog to navigate there through
 * MainActivity.requestRoute, to move the map camera onto it, or to cancel, and any of the three
 * choices also closes this fragment. Each choice re-reads its entry from the data array by the
 * tapped position.
 */
package lanvorix.taxi.app.fragments;

import adapters.PharmaciesAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmaciesFragment extends Fragment {

	private PharmaciesFragment fragment;
	/**
	 * Stays null when there are no arguments or the text is not a valid JSON array, and is handed
	 * to the adapter as it is.
	 */
	private JSONArray data;
	
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.pharmacies_fragment, container, false);
		
		fragment = this;
				
		Bundle args = getArguments();
        if (args != null) {
        	try {
        		// A JSONException here is printed and swallowed, leaving data unset.
        		data = new JSONArray(args.getString("data"));
        	} catch(JSONException e) {
        		e.printStackTrace();
        	}
        }
        
        ListView list = (ListView)view.findViewById(R.id.pharmaciesListView);
		
		PharmaciesAdapter adapter = new PharmaciesAdapter(data);	  
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView <?> parent, View itemView, final int position, final long id) {
	            
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	
            	builder.setTitle(getActivity().getString(R.string.select_action));
        		builder.setMessage(getActivity().getString(R.string.navigate_or_show));
        		
        		builder.setPositiveButton(getActivity().getString(R.string.navigate), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		
                		// Dialog clicks arrive on the UI thread, where runOnUiThread runs the
                		// runnable at once, so the route is requested before the fragment is
                		// dismissed.
                		getActivity().runOnUiThread(new Runnable() {
                			
                			public void run() {
                				try {
                				
                					JSONObject pharmacy = data.getJSONObject(position);
					        		// The first two comma-separated parts of "info" make the route
					        		// label; an info without a comma is the label whole.
					        		String[] comps = pharmacy.getString("info").split(",");
					        		// A missing lat or lon throws JSONException, which is printed,
					        		// so no route is asked for but the fragment still closes; with
					        		// info "A, B, C" the route label is "A, B".
					        		final LatLng dest = new LatLng(pharmacy.getDouble("lat"), pharmacy.getDouble("lon"));
					        		((MainActivity) getActivity()).requestRoute(dest, comps.length > 1 ? comps[0] + "," + comps[1] : comps[0], false, false, false, false);
                				} catch(JSONException e) {
                					e.printStackTrace();
                				}
                			}
                		});
					    
					    dialog.dismiss();
					    
					    ((MainActivity) getActivity()).dismissFragment(fragment);
            	}
          	  });
        		
        		builder.setNegativeButton(getActivity().getString(R.string.show), new DialogInterface.OnClickListener() {
          		public void onClick(DialogInterface dialog, int which) {
          			dialog.dismiss();
          			// The map moves before the fragment goes, which leaves it without its activity.
          			getActivity().runOnUiThread(new Runnable() {
            			
            			public void run() {
            				try {
	            				JSONObject pharmacy = data.getJSONObject(position);
				        		// A location of its own takes the pharmacy's coordinates and is
				        		// passed to the camera at zoom 18; the taxi's position stays.
				        		Location loc = new Location("pharmacy");
				        		loc.setLatitude(pharmacy.getDouble("lat"));
				        		loc.setLongitude(pharmacy.getDouble("lon"));
				        		((MainActivity) getActivity()).cameraHandler.updateCameraPosition(loc, ((MainActivity) getActivity()).getmMap(), 18, null, null);
            				} catch(JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});
          			((MainActivity) getActivity()).dismissFragment(fragment);
            	}
              });
          		
          		// Cancel closes the pharmacy list too, not only the dialog.
          		builder.setNeutralButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
              	public void onClick(DialogInterface dialog, int which) {
              		dialog.dismiss();
              		((MainActivity) getActivity()).dismissFragment(fragment);
            	}
          	  });
          		
          		builder.show();
	        }  
	    });
	    
	    // OK closes the list without acting on any pharmacy.
	    Button ok = (Button) view.findViewById(R.id.pharmaciesFragmentOkButton);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).dismissFragment(fragment);
			}
		});
        
		return view;
    }
}
