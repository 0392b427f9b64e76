/*
 * Shows an array of taxi numbers in a list view: the count and items come straight from the array,
 * each row's id is its position, and a recycled row is reused when offered.
 */
package lanvorix.taxi.app.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import lanvorix.taxi.app.R;

/**
 * The taxis waiting at a stand, one row each with the taxi's number.
 */
public class TaxisInStandAdapter extends BaseAdapter {

	public interface TaxisInStandAdapterDelegate {
		LayoutInflater getLayoutInflater();
	}

	private final String[] taxis;
	private final TaxisInStandAdapterDelegate delegate;

	public TaxisInStandAdapter(String[] taxis, TaxisInStandAdapterDelegate delegate) {
		this.taxis = taxis;
		this.delegate = delegate;
	}

	@Override
	public int getCount() {
		return taxis.length;
	}

	@Override
	public Object getItem(int position) {
		return taxis[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflated root is cast to TextView, so the row layout's root must be a TextView.
		TextView row = (TextView) (convertView != null ? convertView
				: delegate.getLayoutInflater().inflate(R.layout.search_results_row, parent, false));
		// A null entry shows as a dash rather than a blank row.
		row.setText(taxis[position] != null ? taxis[position] : "-");
		return row;
	}
}
