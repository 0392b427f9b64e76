/*
 * Lists taxi stands with their name, count and distance. The adapter keeps no list of its own:
 * every count, item lookup and new row goes through the delegate, so the rows follow whatever list
 * getTaxiStands returns at each call.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import lanvorix.taxi.app.R;

import java.util.ArrayList;

import objects.TaxiStand;

public class TaxiStandsAdapter extends BaseAdapter {

	private TaxiStandsAdapterDelegate delegate;
	
	public TaxiStandsAdapter(TaxiStandsAdapterDelegate d) {
		this.delegate = d;
	}
	
	@Override
	public int getCount() {
		return delegate.getTaxiStands().size();
	}

	@Override
	public TaxiStand getItem(int position) {
		return delegate.getTaxiStands().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the stand's piatsa id rather than its position.
		return getItem(position).getPiatsaID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if(convertView == null){
			view = delegate.taxiStandsInflater().inflate(R.layout.taxi_stands_row, null);
		}
		else {
			view = convertView;
		}
		
		TaxiStand ts = getItem(position);
		
		TextView taxiStandsAddressCell = (TextView)view.findViewById(R.id.taxiStandsAddressCell);
		taxiStandsAddressCell.setText(ts.getPiatsaName());
		
		TextView taxiStandsCarsNumberCell = (TextView)view.findViewById(R.id.taxiStandsCarsNumberCell);
		taxiStandsCarsNumberCell.setText(String.valueOf(ts.getCount()));
		
		TextView taxiStandsDistanceCell = (TextView)view.findViewById(R.id.taxiStandsDistanceCell);
		taxiStandsDistanceCell.setText(formatDistance(ts.getMeters().longValue()));
		
		return view;
	}
	
	/**
	 * Distances above 1000 m show in kilometres with one decimal, others in whole metres: 1530
	 * gives "1.5 km", 1000 gives "1000 m" and 999 gives "999 m". String.format uses the default
	 * locale, so the decimal mark may be a comma.
	 */
	private String formatDistance(long meters) {
		float distance = meters;
		
		StringBuilder str = new StringBuilder();
		if(meters>1000){
			distance = meters / 1000.0F;
			str.append(String.format("%.1f km", distance));
		}
		else {
			str.append(String.format("%.0f m", distance));
		}
		
		return str.toString();
	}

	/**
	 * Implemented by the owner of the list, which supplies the inflater for new rows and the
	 * current stands.
	 */
	public static interface TaxiStandsAdapterDelegate {
		public LayoutInflater taxiStandsInflater();
		public ArrayList<TaxiStand> getTaxiStands();
	}
	
}
