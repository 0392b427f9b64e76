/*
 * Shows a route's maneuvers as list rows, one per Maneuver, each with an icon and its narrative
 * text. getView reuses or inflates an iteranary_layout row, asks MainActivity for the icon
 * matching the maneuver, puts a fixed small_maneuver_icon background behind it, and passes the
 * narrative through MainActivity.formatNarrative after stripping markup.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mapquest.android.maps.RouteResponse.Route.Leg.Maneuver;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import java.util.List;

public class IterenaryAdapter extends BaseAdapter implements ListAdapter{

	List<Maneuver> data;
	private LayoutInflater inflater;


	public IterenaryAdapter(List<Maneuver> ins){
		data = ins;
		inflater = (LayoutInflater) MainActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}


	@Override
	public int getCount() {
		return data.size();
	}


	@Override
	public Object getItem(int position) {
		return data.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Maneuvers carry no id of their own, so the position serves as the id.
		return position;
	}


	/**
	 * The deprecated calls are setBackgroundDrawable and Resources.getDrawable without a theme.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView == null ? inflater.inflate(R.layout.iteranary_layout, null) : convertView;
		
		ImageView imageView = (ImageView) row.findViewById(R.id.manueverImageView);
		TextView textView = (TextView) row.findViewById(R.id.manueverTextView);
		Maneuver man = data.get(position);
		Drawable drw = MainActivity.getManeuverIcon(man);
		imageView.setImageDrawable(drw);
		imageView.setBackgroundDrawable(MainActivity.getActivity().getResources().getDrawable(R.drawable.small_maneuver_icon));
		// Each tag is replaced by a space rather than removed, so "Turn <b>left</b>" becomes "Turn
		// left " and words on either side of a tag never run together.
		String narrative = man.narrative.replaceAll("<[^>]*>", " ");
		narrative = MainActivity.formatNarrative(narrative);
		textView.setText(narrative);
		return row;
	}

}
