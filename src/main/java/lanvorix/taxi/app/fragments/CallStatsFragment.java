/*
 * Shows a list of call statistics, either of the ACR type or for this driver, and lets the user
 * switch lists or page further through the driver list. onCreateView reads the request type and
 * the calls from the fragment arguments and passes them to updateView, which fills the list and
 * sets up the buttons. Each button starts a CallStaticsRequestor with this fragment as its
 * delegate. The answer comes back through requrestCompletedSuccessfully, which redraws the same
 * view with the new calls.
 */
package lanvorix.taxi.app.fragments;

import adapters.CallStatsAdapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvorix.taxi.app.CallStaticsRequestor;
import lanvorix.taxi.app.CallStaticsRequestorDelegate;
import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import lanvorix.taxi.app.StatsRequestType;

import java.util.ArrayList;

import objects.StatsCall;

public class CallStatsFragment extends Fragment implements CallStaticsRequestorDelegate {

	/**
	 * Holds this instance so the anonymous click listeners can pass it as the requestor delegate
	 * and to dismissFragment.
	 */
	private CallStatsFragment fragment;
	private StatsRequestType type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = this;

		ArrayList<StatsCall> calls = null;

		Bundle args = getArguments();
		if (args != null) {
			type = StatsRequestType.typeFromAbrv(args.getString("req_type"));
			calls = args.getParcelableArrayList("calls");
		}

		View view = inflater.inflate(R.layout.call_stats_fragment, container, false);

		// The id of the last call shown becomes the paging point; when there are no calls it is
		// "-1".
		updateView(type, calls, view, calls != null && calls.size() > 0 ? calls.get(calls.size() - 1).callid : "-1");

		return view;
	}

	/**
	 * last_call_id is captured by the down-button listener, so each press asks for calls after
	 * the last one shown; "-1" is passed when none are shown.
	 */
	private void updateView(StatsRequestType type, ArrayList<StatsCall> calls, View view, final String last_call_id) {
		boolean isAcr = type.equals(StatsRequestType.ACR);

		TextView call_stats_header_info_textview = (TextView) view.findViewById(R.id.call_stats_header_info_textview);
		call_stats_header_info_textview.setText(R.string.rivals);

		TextView callStatsTitleTextView = (TextView) view.findViewById(R.id.callStatsTitleTextView);
		callStatsTitleTextView.setText(isAcr ? R.string.call_center_stats : R.string.driver_stats);

		ListView listView = (ListView) view.findViewById(R.id.callStatsListView);
		CallStatsAdapter adapter = new CallStatsAdapter(calls);

		listView.setAdapter(adapter);

		RelativeLayout okButton = (RelativeLayout) view.findViewById(R.id.callStatsFragmentOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).dismissFragment(fragment);
			}
		});

		RelativeLayout callStatsRequestCentersRL = (RelativeLayout) view.findViewById(R.id.callStatsRequestCentersRL);
		callStatsRequestCentersRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.isMobileDataEnabled(MainActivity.getActivity())) {
					// The request carries the type abbreviation, a count of 20 and a starting id
					// of "-1". Nothing is sent while mobile data is off.
					new CallStaticsRequestor(fragment, new String[] { "acr", "20", "-1" }).start();
				}
			}
		});

		RelativeLayout callStatsRequestDriversRL = (RelativeLayout) view.findViewById(R.id.callStatsRequestDriversRL);
		callStatsRequestDriversRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MainActivity.isMobileDataEnabled(MainActivity.getActivity())) {
					// Like the centre's, the driver's list starts from its first call.
					new CallStaticsRequestor(fragment, new String[] { "dcr", "20", String.valueOf(MainActivity.getActivity().deviceCredentials.getTaxino()), "-1" }).start();
				}
			}
		});

		// The list now shown is marked selected and disabled, and the other button is enabled so
		// it can be tapped.
		callStatsRequestCentersRL.setSelected(isAcr);
		callStatsRequestDriversRL.setSelected(!isAcr);

		callStatsRequestCentersRL.setEnabled(!isAcr);
		callStatsRequestDriversRL.setEnabled(isAcr);

		RelativeLayout callStatsDownButton = (RelativeLayout) view.findViewById(R.id.callStatsDownButton);
		// Paging down is offered only for the driver list.
		callStatsDownButton.setVisibility(type.equals(StatsRequestType.ACR) ? View.GONE : View.VISIBLE);
		callStatsDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.isMobileDataEnabled(MainActivity.getActivity())) {
					// Same request as the driver button, but with last_call_id in place of "-1";
					// if the list ends with call id "57", the request carries "57".
					new CallStaticsRequestor(fragment, new String[] { "dcr", "20", String.valueOf(MainActivity.getActivity().deviceCredentials.getTaxino()), last_call_id }).start();
				}
			}
		});
	}

	/**
	 * Turns each call's HTML summary, built with this device's id, into styled text in list order;
	 * an empty list gives an empty array.
	 */
	private Spanned[] callsToArray(ArrayList<StatsCall> calls) {
		String device_id = MainActivity.getActivity().deviceCredentials.getDeviceID();
		Spanned[] spans = new Spanned[calls.size()];
		int i = 0;
		for (StatsCall c : calls) {
			spans[i] = Html.fromHtml(c.summary(device_id));
			i++;
		}
		return spans;
	}

	@Override
	public void requrestCompletedSuccessfully(StatsRequestType req_type, ArrayList<StatsCall> calls) {
		// The screen may have been closed before the answer came.
		if (this.fragment.getView() == null)
			return;

		// last stays null for an empty answer, so the down button then sends "-1", like the list
		// buttons.
		StatsCall last = null;
		if (calls.size() > 0) {
			last = calls.get(calls.size() - 1);
		}

		// The whole list is replaced by the new calls rather than appended to, and the listeners
		// are rebuilt with the new last id.
		updateView(req_type, calls, this.fragment.getView(), last != null ? last.callid : "-1");
	}
}
