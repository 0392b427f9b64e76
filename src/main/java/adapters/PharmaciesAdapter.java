/*
 * Lists pharmacies from a JSONArray of objects, reusing the message_layout row. getView hides the
 * row's in/out image, splits the object's info string into a name line and a telephone line, and
 * tints even rows so they alternate with transparent odd rows. JSON errors are printed and leave
 * the affected values at their defaults.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmaciesAdapter extends BaseAdapter implements ListAdapter{

	JSONArray data;
	private LayoutInflater inflater;

	public PharmaciesAdapter(JSONArray array){
		this.data = array;
		inflater = (LayoutInflater)MainActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return data.length();
	}

	@Override
	public Object getItem(int position) {

		Object json =null;

		try {
			json = data.get(position);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return json;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout is shared with messages: the messageMessage view holds the name and the
		// messageDate view holds the telephone.
		View messageView = convertView == null ? inflater.inflate(R.layout.message_layout, null) : convertView;

		final ImageView byImage = (ImageView)messageView.findViewById(R.id.messageInOutImageView);
		byImage.setVisibility(View.GONE);

		final TextView message = (TextView)messageView.findViewById(R.id.messageMessage);
		final TextView telephone = (TextView)messageView.findViewById(R.id.messageDate);

		JSONObject obj = null;
		try {
			obj = data.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The one-empty-element default lets the setText calls below run unchanged when info
		// cannot be read.
		String[] comps = { "" };
		try {
			// info is read as comma-separated fields: the first two make the name line and the
			// third the telephone; missing fields show nothing.
			comps = obj.getString("info").split(",");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With info "Central,Main St 5,2101234567" the name line is "Central,Main St 5" and the
		// telephone "2101234567"; fields after the third are not shown.
		message.setText(comps.length > 1 ? comps[0]+","+comps[1] : comps[0]);
		telephone.setText(comps.length > 2 ? comps[2] : "");

		// Set alternaive colors rows
		if(position % 2 == 0){
			messageView.setBackgroundResource(R.color.white_cell_transparent);
		}
		else{
			messageView.setBackgroundResource(android.R.color.transparent);
		}

		return messageView;
	}
	
	

}
