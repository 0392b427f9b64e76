/*
 * Shows an incoming call offer on screen and sends the driver's answer back through
 * MainActivity.acceptOrDeclineIncomingCall. onCreateView reads the call from the fragment
 * arguments and splits its info text into road, name, comments and destination fields. It then
 * sets up the accept and decline buttons, and a CalculateDistance thread later fills the distance
 * into the title. When isPapagalos is set, the same screen replays a call instead: it has an OK
 * button, a navigate button and the map shown at once, with no countdown. Otherwise a Timer counts
 * seconds on its own thread, posts the seconds left to the clock on the UI thread and answers with
 * code 5 at the timeout. Text size is kept in Settings and applied to the title and to every view
 * in ids.
 */
package lanvorix.taxi.app.fragments;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import gr.lanvorix.map.MapUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import misc.MapQuestHelper;

import objects.CustomButtonRelativeLayout;
import objects.Settings;

import org.acra.ACRA;
import org.json.JSONException;

import routing.IncomingRouteKeys;

import sounds.SoundManager;
import sounds.Sounds;

public class IncomingRouteOverviewFragment extends Fragment {

	/**
	 * Built from argument "Y" as latitude and "X" as longitude; it places the map marker, gives
	 * the distance target and is sent with an accept.
	 */
	private GeoPoint dest;
	private boolean isPapagalos;
	public MapView mapquest_map;
	private ViewGroup map_parent;
	/**
	 * Raw call text; it is parsed by constructRouteInfo and passed back unchanged with every
	 * answer.
	 */
	private String incomingInfo;
	private int callId, callType;

	
	/**
	 * Stays null when no countdown is set up (timerTout not above 0), which is why the accept
	 * listener checks it.
	 */
	private Timer timer;
	/**
	 * Seconds before the automatic answer. When arguments exist it is overwritten by
	 * "autoclosetimer", so a missing key gives 0 and no timer at all.
	 */
	private int timerTout;
	/**
	 * Seconds elapsed so far; only the timer thread reads and changes it after setup.
	 */
	private int timerSecs;
	private final int AUTOCLOSE_TIMEOUT = 60;
	private static final int TIMER_INTERVAL = 1;
	private LinearLayout mapLL;
	
	protected static final int MINIMUM_TXT_SIZE = 8;
	protected static final int MAXIMUM_TXT_SIZE = 40;
	private boolean advanced_layout;
	
	/**
	 * Steps the shared text size by one within MINIMUM_TXT_SIZE..MAXIMUM_TXT_SIZE. For example,
	 * "smaller" at 9 gives 8 and at 8 stays 8, while "larger" at 39 gives 40 and at 40 stays 40.
	 */
	View.OnClickListener changeTxtSize = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Integer txtSize = Settings.get_instance().getTextSize();
			if (v.getId() == R.id.smallerTextSizeButton)
				txtSize = (txtSize-1 > MINIMUM_TXT_SIZE ? txtSize-1 : MINIMUM_TXT_SIZE);
			else
				txtSize = (txtSize+1 < MAXIMUM_TXT_SIZE ? txtSize+1 : MAXIMUM_TXT_SIZE);
			Settings.get_instance().setTextSize(txtSize);
			// Looks views up through getView(), so it only works once onCreateView has returned
			// the view.
			for (int id : ids) {
				TextView txtv = (TextView) getView().findViewById(id);
				txtv.setTextSize(txtSize);
			}
			TextView txtv = (TextView) getView().findViewById(R.id.incomingrouteOverviewTextView);
			txtv.setTextSize(txtSize);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		timerTout = AUTOCLOSE_TIMEOUT;
		
		Bundle b = getArguments();
		// Used as the key into the labels from callTypes for the title; it stays 0 when there are
		// no arguments.
		int month = 0;
		if (b != null) {
			isPapagalos = b.getBoolean("isPapagalos");
			incomingInfo = b.getString("incomingInfo");
			callId = b.getInt("callId");
			callType = b.getInt("callType");
			// The untyped get is cast to Double, so both coordinates must have been stored as
			// Double values.
			dest = new GeoPoint((Double) b.get("Y"), (Double) b.get("X"));
			timerTout = b.getInt("autoclosetimer");
			month = b.getInt("month");
		}
		// The replay of the last call always takes the advanced layout.
		advanced_layout = isPapagalos || Settings.get_instance().isAdvancedIncomingLayoutEnabled();


		// The advanced layout is inflated in both cases; advanced_layout only decides the icons
		// and how the info text is split.
		View view = inflater.inflate(R.layout.incoming_route_overview_advanced,
					container, false);
		
		// A build whose package name contains the given text gets a fixed orange background.
		if (getActivity().getPackageName()
				.contains("gettaxi"))
			view.setBackgroundColor(Color.parseColor("#F77400"));
		
		final TextView title = (TextView) view
				.findViewById(R.id.incomingrouteOverviewTextView);
		
		// The title first shows "---" for the distance until CalculateDistance replaces it. If
		// month has no label, get returns null and toUpperCase throws, so the catch shows the
		// number itself.
		HashMap<Integer, String> call_types = callTypes();
		try {
			title.setText(getActivity().getString(
					R.string.incoming_route_overview,
					call_types.get(month).toUpperCase(
							Locale.getDefault()), "---"));
		} catch (Exception exc) {
			title.setText(getActivity()
					.getString(R.string.incoming_route_overview,
							String.valueOf(month), "---"));
		}
		// Runs off the UI thread; its result reaches the title through runOnUiThread.
		new CalculateDistance(title, month).start();
		
		if (advanced_layout) {
			// This array and icons pair up by position, so both must keep the same length and
			// order.
			int[] imageViews = { R.id.roadIconImageView, R.id.nameIconImageView,
							R.id.commentsIconImageView, R.id.destIconImageView};
			int[] icons = { R.drawable.road_icon, R.drawable.name_icon, R.drawable.comments_icon,
								R.drawable.dest_icon};
			int i = 0;
			for (int iv_id : imageViews) {
				ImageView iv = (ImageView) view.findViewById(iv_id);
				iv.setImageResource(icons[i]);
				i++;
			}
		}
		
		mapLL = (LinearLayout) view.findViewById(R.id.incomingmapOverviewLL);

		// Fills the route fields and hides the ferry, highway and toll icons; constructRouteInfo
		// is run once more near the end of onCreateView.
		reloadAvoids(view);

		CustomButtonRelativeLayout acceptOne = (CustomButtonRelativeLayout) view
				.findViewById(R.id.incomingrouteButton1);
		CustomButtonRelativeLayout acceptTwo = (CustomButtonRelativeLayout) view
				.findViewById(R.id.incomingrouteButton2);
		CustomButtonRelativeLayout acceptThree = (CustomButtonRelativeLayout) view
				.findViewById(R.id.incomingrouteButton3);
		ImageView quickLogo = (ImageView) view
				.findViewById(R.id.quickLogo);

		if (!isPapagalos) {
			final Settings settings = Settings.get_instance();
			quickLogo.setImageBitmap(MainActivity.getActivity().getCustomerImageBitmap());
			

			// Each button's tag is parsed as an integer and sent as the answer code byte. The
			// countdown is stopped first so that no automatic answer follows.
			OnClickListener click = new OnClickListener() {

				public void onClick(View v) {
					// acceptOne gets tag "1" below, while the other two buttons must carry numeric
					// tags from the layout or valueOf throws.
					int tag = Integer.valueOf((String) v.getTag());
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					((MainActivity) getActivity()).acceptOrDeclineIncomingCall(
							callId, (byte) tag, 0,
							new LatLng(dest.getLatitude(), dest.getLongitude()),
							incomingInfo);
				}
			};
			acceptTwo.setOnClickListener(click);
			acceptThree.setOnClickListener(click);


			// Call type 0 gets a single Accept button. Any other type gets three buttons labelled
			// with claim durations 0, 1 and 2, and the last of these gets a trailing "+".
			if (callType == 0) {
				acceptOne.setText(getString(R.string.accept));
				acceptTwo.setVisibility(View.INVISIBLE);
				acceptThree.setVisibility(View.INVISIBLE);
			} else {
				try {
					acceptOne.setText(getString(
							R.string.in_d,
							settings.getClaimDurations().getInt(0)
									));
					
					acceptTwo.setText(getString(
							R.string.in_d,
							settings.getClaimDurations().getInt(
									1)
									));
					
					acceptThree.setText(getString(
							R.string.in_d,
							settings.getClaimDurations().getInt(
									2))+"+"
									);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			acceptOne.setTag(String.valueOf(1));
			acceptOne.setOnClickListener(click);
		} else {
			quickLogo.setImageDrawable(null);
			acceptTwo.setVisibility(View.INVISIBLE);
			acceptThree.setVisibility(View.INVISIBLE);
			acceptOne.setText(getString(R.string.OK));
			acceptOne.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).dismissFragment(IncomingRouteOverviewFragment.this);
				}
			});
		}

		CustomButtonRelativeLayout cancel = (CustomButtonRelativeLayout) view
				.findViewById(R.id.incomingrouteOverviewCancelButton);

		if (!isPapagalos) {
			// Declining sends code 0 with no location.
			cancel.setText(getString(R.string.decline));
			cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						((MainActivity) getActivity())
								.acceptOrDeclineIncomingCall(callId,
										(byte) 0, 0, null,
										incomingInfo);
						timer.cancel();
						timer.purge();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			});
			// The first tap builds the map and its destination flag. It then swaps in toggleMap,
			// so later taps hide or show that same map instead of adding another.
			view.findViewById(advanced_layout ? R.id.incomingGrid : R.id.incomingInfoTextView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mapquest_map = MapQuestHelper.addMap(getActivity(),
							mapLL, dest,
							new LinearLayout.LayoutParams(
									0,
									LinearLayout.LayoutParams.MATCH_PARENT, 1));
					
					MapQuestHelper.mapQuestAddIcon(dest, R.drawable.destination_flag, mapquest_map);

					v.setOnClickListener(toggleMap);
				}
			});
		} else {
			// In a replay the cancel button becomes a navigate button.
			cancel.setAll(getActivity().getString(R.string.navigate), getActivity().getResources()
					.getDrawable(R.drawable.navigation_icon), Color.BLUE);
			cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Asks MainActivity to route MainActivity.papagalos and then closes this
					// screen.
					MainActivity.requestIncomingRoute(
							MainActivity.papagalos,
							true);
					((MainActivity) getActivity()).dismissFragment(IncomingRouteOverviewFragment.this);
				}
			});

			// The map is built at once here, so toggleMap has a map from the very first tap.
			mapquest_map = MapQuestHelper.addMap(getActivity(), mapLL,
					dest, new LinearLayout.LayoutParams(
							0,
							LinearLayout.LayoutParams.MATCH_PARENT, 1));
			
			MapQuestHelper.mapQuestAddIcon(dest, R.drawable.destination_flag, mapquest_map);
			
			
			view.findViewById(advanced_layout ? R.id.incomingGrid : R.id.incomingInfoTextView).setOnClickListener(toggleMap);

		}
		
		constructRouteInfo(view, incomingInfo);
		final TextView clock = (TextView) view.findViewById(R.id.incomingrevisionClockTextView);
		clock.setVisibility(isPapagalos ? View.GONE : View.VISIBLE);
		if (timerTout > 0) {
			timer = new Timer();
			
			timerSecs = 0;
			final int autoCloseTimeOut = timerTout;
			// First run has no delay, then one run every TIMER_INTERVAL seconds. With a timeout of
			// 60, the clock shows 60 down to 1 while the count is 0 to 59. At count 60 the call is
			// answered with code 5, and one last post shows 0.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						if (timerSecs >= autoCloseTimeOut) {
							timer.cancel();
							timer.purge();
							MainActivity.getActivity().acceptOrDeclineIncomingCall(callId,
									(byte) 5, 0, null, incomingInfo);
						}
						else {
							// Beeps only while the countdown-sound setting is above 1.
							if (Settings.get_instance().getCountDownSound() > 1)
								SoundManager.playSound(Sounds.COUNTDOWN_BEEP);
						}
						// Views may only be touched on the UI thread, so the clock update is
						// posted there, with the seconds left taken before this thread counts on.
						final int secsLeft = autoCloseTimeOut - timerSecs;
						MainActivity.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									if (clock != null)
										clock.setText(""+secsLeft);
								} catch (Exception exc) {
									exc.printStackTrace();
								}
							}
						});
						timerSecs++;
					} catch (Exception exc) {
						if (timer == null)
							ACRA.getErrorReporter().putCustomData("timer is null", timer == null ? "TRUE" : "FALSE");
						if (MainActivity.getActivity() == null)
							ACRA.getErrorReporter().putCustomData("MainActivity is null", MainActivity.getActivity() == null ? "TRUE" : "FALSE");
						if (incomingInfo == null)
							ACRA.getErrorReporter().putCustomData("incomingInfo is null", incomingInfo == null ? "TRUE" : "FALSE");
						
						if (timer == null || MainActivity.getActivity() == null || incomingInfo == null)
							ACRA.getErrorReporter().handleSilentException(exc);
					}
				}
			}, 0, TIMER_INTERVAL * 1000);
			
		}
		
		Integer txtSize = Settings.get_instance().getTextSize();
		// A missing size, or one below the minimum, is replaced by the dimension resource and
		// saved back for later screens.
		if (txtSize == null || txtSize < MINIMUM_TXT_SIZE) {
			txtSize = (int) getActivity().getResources().getDimension(R.dimen.set_d_fr_text_size);
			Settings.get_instance().setTextSize(txtSize);
		}
		title.setTextSize(txtSize);
		
		view.findViewById(R.id.smallerTextSizeButton).setOnClickListener(changeTxtSize);
		view.findViewById(R.id.largerTextSizeButton).setOnClickListener(changeTxtSize);
		
		return view;
	}

	/** A screen that goes away, however it goes, ends its countdown, which answers for it no more. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// timer is null when no countdown was started.
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Maps each row's FIELD, parsed as an integer, to its VALUE. A later row with the same key
	 * replaces an earlier one, and a FIELD that is not numeric throws. The cursor is closed before
	 * returning.
	 */
	private HashMap<Integer, String> callTypes() {
		HashMap<Integer, String> list = new HashMap<Integer, String>();
		Cursor db_result = MainActivity.getActivity().getDb_helper().fetchCallTypes();
		db_result.moveToFirst();
		while (!db_result.isAfterLast()) {
			list.put(Integer.valueOf(db_result.getString(db_result
					.getColumnIndex("FIELD"))),
					db_result
							.getString(db_result
									.getColumnIndex("VALUE")));
			db_result.moveToNext();
		}
		db_result.close();
		return list;
	}
	
	
	/**
	 * Returns the text after key indices[index] up to the next key indices[index+1], or to the end
	 * when that key is absent or index is the last one. With keys {"R:", "N:"} and info "R:12 Main
	 * N:Ann", index 0 gives "12 Main " and index 1 gives "Ann". Any exception leaves "-".
	 */
	private String substr(int index, String[] indices, String incomingInfo) {
		String s = "-";
		try {
			int start = incomingInfo.indexOf(indices[index]);
			
			// skip past the key itself, except for the Cosmos server
			if (isPapagalos || (!MainActivity.getActivity().deviceCredentials.getServerName().equalsIgnoreCase("Cosmos")))
				start+=indices[index].length();
			// Only the next key in the array bounds the slice, so the keys must appear in the text
			// in array order.
			if (index < indices.length-1) {
				int ind = incomingInfo.indexOf(indices[index+1]);
				if (ind == -1)
					s = incomingInfo.substring(start);
				else
					s = incomingInfo.substring(start, ind);
			} else {
				s = incomingInfo.substring(start);
			}
		} catch (Exception exc) {}
		return s;
	}
	
	/**
	 * The advanced layout splits the text into the four fields; otherwise the whole text goes into
	 * one view.
	 */
	private void constructRouteInfo(View view, String incomingInfo) {

		
		if (advanced_layout) {
			String[] comps = new String[5];
			IncomingRouteKeys.LANG lang;
			// Greek keys are used when the Greek road key appears in the text, and English keys
			// otherwise.
			if (incomingInfo.contains(IncomingRouteKeys.ROAD.val(IncomingRouteKeys.LANG.GR)))
				lang = IncomingRouteKeys.LANG.GR;
			else
				lang = IncomingRouteKeys.LANG.EN;
			String[] delimiters = { IncomingRouteKeys.ROAD.val(lang), IncomingRouteKeys.NAME.val(lang),
								IncomingRouteKeys.COMMENTS.val(lang), IncomingRouteKeys.DESTINATION.val(lang) };
			for (int i = 0; i < delimiters.length; i++) {
				// A key that does not appear gives " - ", which trims to "-" below.
				if (incomingInfo.indexOf(delimiters[i]) == -1) comps[i] = " - ";
				else
					comps[i] = substr(i, delimiters, incomingInfo).toUpperCase();
			}
			
			// comps holds upper-cased text, so the area key is upper-cased before it is replaced
			// in the road field.
			comps[0] = comps[0].replace(IncomingRouteKeys.AREA.val(lang).toUpperCase(), " - ").replace("\n", "");
			
			int i = 0;
			for (int id : ids) {
				TextView txtv = (TextView) view.findViewById(id);
				String str = comps[i];
				// A value of one character or fewer is shown as "-".
				if (str.length() > 1)
					txtv.setText(str.trim());
				else
					txtv.setText("-");
				Integer txtSize = Settings.get_instance().getTextSize();
				if (txtSize == null || txtSize < MINIMUM_TXT_SIZE) {
					txtSize = (int) getActivity().getResources().getDimension(R.dimen.set_d_fr_text_size);
					Settings.get_instance().setTextSize(txtSize);
				}
				txtv.setTextSize(txtSize);
				i++;
			}
			return;
		} 
		
		TextView txt = (TextView) view.findViewById(R.id.incomingInfoTextView);
		txt.setText(incomingInfo);

	}

	/**
	 * Order must match the delimiters in constructRouteInfo (road, name, comments, destination),
	 * since comps[i] goes to ids[i].
	 */
	int[] ids = {
			R.id.incomingInfoTextView,
			R.id.incomingNameTextView,
			R.id.incomingCommentsTextView,
			R.id.incomingDestTextView
	};
	
	
	private void reloadAvoids(View view) {


		constructRouteInfo(view, incomingInfo);
		
		
		ImageView hasFerryIV = (ImageView) view
				.findViewById(R.id.incominghasFerryImageView);
		// Alpha 0 hides these icons while they keep their space in the layout.
		hasFerryIV.setAlpha(0);
		ImageView hasHighwayIV = (ImageView) view
				.findViewById(R.id.incominghasHighwayImageView);
		hasHighwayIV.setAlpha(0);
		ImageView hasTollRoadIV = (ImageView) view
				.findViewById(R.id.incominghasTollImageView);
		hasTollRoadIV.setAlpha(0);
	}
	
	/**
	 * Only attached after mapquest_map has been created, so it always has a map to toggle.
	 */
	OnClickListener toggleMap = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mapquest_map.setVisibility(mapquest_map.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
		
	};
	
	
	
	/**
	 * Measures from MainActivity.last_known_location to dest and writes the rounded result into
	 * the title.
	 */
	public class CalculateDistance extends Thread {
	    
		private TextView title;
		private int month;
	 
	    public CalculateDistance(TextView title, Integer month) {
	    	this.title = title;
	    	this.month = month;
	    }
	 
	    public void run() {
	    	try {
	    		Double res = MapUtils.getDistance(MainActivity.last_known_location.getLatitude(), MainActivity.last_known_location.getLongitude(), dest.getLatitude(), dest.getLongitude());
	    		onPostExecute(res);
	    	} catch (Exception exc) {
	    		// Any exception, such as having no known location yet, shows a distance of 0.
	    		onPostExecute(0.);
	    	}
	            
	    }
	 
	    /**
	     * Formats with no decimals, so 2.6 shows as "3". The call-type labels are read again on
	     * the UI thread, and the month number is used if no label exists.
	     */
	    protected void onPostExecute(final Double res) {
	    	MainActivity.getActivity().runOnUiThread(new Runnable() {
	    		
				@Override
				public void run() {
					HashMap<Integer, String> call_types = callTypes();
					try {
						title.setText(getActivity()
								.getString(R.string.incoming_route_overview,
										call_types.get(month).toUpperCase(Locale.getDefault()),
										String.format("%.0f", res)));
					} catch (Exception exc1) {
						try {
							title.setText(getActivity()
									.getString(R.string.incoming_route_overview,
											String.valueOf(month), String.format("%.0f", res)));
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}
				}
			});
	    }
	}
	
	

}
