/*
 * Shows the taxi stands passed in the fragment arguments as a sortable list. A second ViewFlipper
 * page shows the details and map of the tapped stand. The header cells share one click listener
 * that re-sorts with a single comparator, and the comparator's callback marks the active header.
 * Between onStart and onStop a Timer requests fresh stands every minute. Each result is re-sorted,
 * pushed to the adapter and, if the details page is open, redrawn on the UI thread.
 */
package lanvorix.taxi.app.fragments;

import adapters.TaxiStandsAdapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import asynctasks.TaxiStandsRequest;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import lanvorix.taxi.app.TaxiStandsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import misc.MapQuestHelper;

import objects.TaxiStand;
import objects.TaxiStandDetailsIcon;

import org.json.JSONException;

public class TaxiStandsFragment extends Fragment implements TaxiStandsAdapter.TaxiStandsAdapterDelegate, TaxiStandsComparator.TaxiStandsComparatorDelegate{

	/**
	 * Argument key under which the caller puts the parcelable TaxiStand list that onCreateView
	 * reads as the initial data.
	 */
	public static final String TAXI_STANDS_KEY = "taxiStands";
	
	private ArrayList<TaxiStand> taxiStands;
	private TaxiStandsAdapter adapter;
	private ViewFlipper flipper;
	private MapView map;
	/**
	 * Kept so each redraw can remove the previous stand and location markers before adding new
	 * ones.
	 */
	protected DefaultItemizedOverlay taxiStandIcon, locIcon;
	/**
	 * Last tapped stand; the timer refresh redraws it while the details page is showing.
	 */
	protected TaxiStand selectedTaxiStand;
	/**
	 * Used as both the first delay and the period, in milliseconds, so the first refresh comes one
	 * minute after onStart.
	 */
	private static final long REFRESH_TIMEOUT = 60000;
	
	/**
	 * Shared by the three header cells. Each cell's tag (a TaxiStandsComparator COMPARE_BY key) is
	 * passed to the comparator as the sort key, so the tags must stay Integers.
	 */
	View.OnClickListener sortTaxiStands = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			comparator.setCompareBy((Integer) v.getTag());
			Collections.sort(taxiStands, comparator);
			adapter.notifyDataSetChanged();
		}
	};
	
	
	/**
	 * Starts sorted by the cars-number column.
	 */
	private TaxiStandsComparator comparator = new TaxiStandsComparator(TaxiStandsComparator.COMPARE_BY_COUNT, this);
	/**
	 * Replaced in onStop because a cancelled java.util.Timer cannot schedule new tasks.
	 */
	private Timer timer = new Timer();
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.taxi_stands, container, false);
		taxiStands = getArguments().getParcelableArrayList(TAXI_STANDS_KEY);
		// The adapter takes this fragment as its delegate, which supplies getTaxiStands and
		// taxiStandsInflater.
		adapter = new TaxiStandsAdapter(this);
		flipper = (ViewFlipper) view.findViewById(R.id.taxiStandsListFlipper);
		
		ListView lv = (ListView) view.findViewById(R.id.standsListView);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the stand, fills the details page with it and slides that page in.
				TaxiStand ts = adapter.getItem(position);
				selectedTaxiStand = ts;
				redrawSelectedStand(ts);
				goToTaxiStandDetails();
				
			}
		});
		
		TextView title = (TextView) view.findViewById(R.id.taxiStandsTitleTextView);
		title.setText(getActivity().getString(R.string.taxi_stands));
		
		TextView taxiStandsAddressCell = 	  (TextView) view.findViewById(R.id.taxiStandsAddressCell);
		taxiStandsAddressCell.setTag(TaxiStandsComparator.COMPARE_BY_NAME);
		taxiStandsAddressCell.setOnClickListener(sortTaxiStands);
		
		TextView taxiStandsCarsNumberCell =  (TextView) view.findViewById(R.id.taxiStandsCarsNumberCell);
		taxiStandsCarsNumberCell.setTag(TaxiStandsComparator.COMPARE_BY_COUNT);
		taxiStandsCarsNumberCell.setOnClickListener(sortTaxiStands);
		
		TextView taxiStandsDistanceCell =    (TextView) view.findViewById(R.id.taxiStandsDistanceCell);
		taxiStandsDistanceCell.setTag(TaxiStandsComparator.COMPARE_BY_DISTANCE);
		taxiStandsDistanceCell.setOnClickListener(sortTaxiStands);
		
		RelativeLayout ok =  (RelativeLayout) view.findViewById(R.id.taxiStandsFragmentOkButton);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).dismissFragment(TaxiStandsFragment.this) ;
			}
		});
		
		RelativeLayout taxiStandDetailsTaxiStandMapRL = (RelativeLayout) view.findViewById(R.id.taxiStandDetailsTaxiStandMapRL);
		// The map starts centered on the last known location, which is null when none is known.
		map = MapQuestHelper.addMap(getActivity(), taxiStandDetailsTaxiStandMapRL, getCurrentGeoPoint(), null);
		
		return view;
	}
	
	
	/**
	 * Handles the selection of a taxistand in the list
	 * @param ts
	 */
	protected void redrawSelectedStand(TaxiStand ts){
		
		TextView tv = (TextView) getView().findViewById(R.id.taxiStandDetailsTaxisInTextView);
		tv.setText(getString(R.string.taxis_in_stand, ts.getPiatsaName()));
		
		// Each entry of the stand's JSON taxi array becomes a string; an entry that throws stays
		// null.
		String[] taxis = new String[ts.getTaxis().length()];
		for (int i = 0; i < ts.getTaxis().length(); i++) {
			try {
				taxis[i]= String.valueOf(ts.getTaxis().get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ListView lv = (ListView) getView().findViewById(R.id.taxiStandDetailsTaxisListView);
		lv.setAdapter(new TaxisInStandAdapter(taxis, 
					new TaxisInStandAdapter.TaxisInStandAdapterDelegate() {
					@Override
					public LayoutInflater getLayoutInflater() {
						return getActivity().getLayoutInflater();
					}
				}
			));
		
		// Old markers are removed first so repeated redraws do not stack overlays.
		if (taxiStandIcon != null) {
			map.getOverlays().remove(taxiStandIcon);
		}
		
		GeoPoint currentGeo = getCurrentGeoPoint();
		
		if (locIcon != null) {
			map.getOverlays().remove(locIcon);
		}
		
		// A location marker is drawn only when a last known location exists; otherwise locIcon is
		// cleared so the next redraw has nothing to remove.
		if (currentGeo != null) {
			locIcon =  MapQuestHelper.mapQuestAddIcon(currentGeo, R.drawable.taxi_icon, map);
		} else {
			locIcon = null;
		}
		

		// Stand coordinates arrive scaled by one million and are divided back to degrees, so
		// 38000000 becomes 38.0.
		float div = 1000000;
		float lat = ts.getLat();
		float lng = ts.getLng() ;
		GeoPoint geo = new GeoPoint(lat / div, lng / div);
		taxiStandIcon = MapQuestHelper.mapQuestAddIcon(geo,  
				new TaxiStandDetailsIcon(ts, new TaxiStandDetailsIcon.TaxiStandDetailsIconDelegate()
				{
					@Override
					public Context taxiStandDetailsIconContext() {
						return getActivity();
					}
			
		}), map);
		
		
		map.getController().setCenter(geo);
		
		
		
	}
	
	private void toggleBack(final boolean show){
		
		View v = getView().findViewById(R.id.taxiStandsBackButton);
		
		// Only alpha changes and the view stays in the layout, so clicks are controlled by the
		// listener set when the fade ends.
		ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", new float[]{show==false?0:1});
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				View v = getView().findViewById(R.id.taxiStandsBackButton);
				// The handler is attached after fade-in and removed after fade-out, so a hidden
				// button does nothing.
				v.setOnClickListener(show ? new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						returnToList();
					}
				} : null);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		anim.start();
		
	}
	
	
	private GeoPoint getCurrentGeoPoint(){
		
		Location loc = MainActivity.getLast_known_location();
		
		return loc != null ? new GeoPoint(loc.getLatitude(), loc.getLongitude()) : null;
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
		}
	}
	
	
	@Override
	public ArrayList<TaxiStand> getTaxiStands() {
		return taxiStands;
	}
	
	
	@Override
	public LayoutInflater taxiStandsInflater() {
		return getActivity().getLayoutInflater();
	}


	/** Stops the refresh while the screen is away; onStart schedules it again. */
	@Override
	public void onStop() {
		super.onStop();
		timer.cancel();
		timer = new Timer();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		toggleBack(false);
		
		// The task runs on the Timer's thread, so it posts to the UI thread before building and
		// starting the request with the last known location.
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						TaxiStandsRequest c = new TaxiStandsRequest(MainActivity.getLast_known_location() , new TaxiStandsRequest.TaxiStandsRequestDelegate() {
							
							@Override
							public void taxiStandsFetchCompleted(final ArrayList<TaxiStand> taxistands) {
								// The result is applied on the UI thread because it touches
								// taxiStands, the adapter and the views.
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// A null result keeps the previous list, which is still
										// re-sorted and redisplayed.
										if (taxistands != null) {
											taxiStands = taxistands;
										}
										Collections.sort(taxiStands, comparator);
										adapter.notifyDataSetChanged();
										
										// Child 1 is the details page; redrawing the stored stand
										// also moves the location marker to the current position.
										if (selectedTaxiStand != null && flipper.getDisplayedChild() == 1) {
											redrawSelectedStand(selectedTaxiStand);
										}
									}
								});
							}
							
							@Override
							public void taxiStandsFailed() {}
							
							@Override
							public void dismissProgressDialog(final ProgressDialog prd) {
								
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										prd.dismiss();
									}
								});
							}
						}, getActivity());
						c.execute();
					}
				});
			}
		}, REFRESH_TIMEOUT, REFRESH_TIMEOUT);
		
	}
	
	@Override
	public void compareByChanged(int compareBy) {
		
		
		// Marks the header whose tag equals the new sort key as selected and clears the other two.
		int[] ids = new int[]{R.id.taxiStandsAddressCell, R.id.taxiStandsCarsNumberCell, R.id.taxiStandsDistanceCell};
		
		for (int id : ids) {
			View v = getView().findViewById(id);
			v.setSelected((Integer)v.getTag() == compareBy);
		}
		
	}
	
	protected void goToTaxiStandDetails(){
		
		// The details page slides in from the right while the list leaves to the left, and the
		// back button then fades in.
		flipper.setInAnimation(ListSettingsFragment.inFromRightAnimation());
		flipper.setOutAnimation(ListSettingsFragment.outToLeftAnimation());
		flipper.setDisplayedChild(1);
		
		toggleBack(true);
	}
	
	
	protected void returnToList(){
		
		// Reverses goToTaxiStandDetails: the list slides back in from the left, and the back
		// button fades out and loses its handler.
		flipper.setInAnimation(ListSettingsFragment.inFromLeftAnimation());
		flipper.setOutAnimation(ListSettingsFragment.outToRightAnimation());
		flipper.setDisplayedChild(0);
		
		toggleBack(false);
		
	}
	
	
	
	
	
}
