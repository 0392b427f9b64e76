/*
 * Feeds a list view with rows of call statistics, one StatsCall per row. getView reuses or
 * inflates a call_stats_row, then fills three text views: the date as given, an address joined
 * from road and city, and an info line built as HTML from the result and the two t fields. Even
 * positions get a tinted background and odd ones a transparent one, so the rows alternate.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import lanvorix.taxi.app.StatsRequestType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import objects.StatsCall;

public class CallStatsAdapter extends BaseAdapter implements ListAdapter{

	List<StatsCall> data;
	private LayoutInflater inflater;
	private SimpleDateFormat df ;
	private String device_id;
	boolean edit_mode;
	public CallStatsAdapter(ArrayList<StatsCall> calls){
		data = calls;
		inflater = (LayoutInflater)MainActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		df = new SimpleDateFormat();
		df.setTimeZone(TimeZone.getDefault());
		df.applyPattern("dd-MM-yyyy HH:mm:ss");
		// The device id is read once here and later compared with each ACR result to mark calls
		// whose result is this device.
		device_id = MainActivity.getActivity().deviceCredentials.getDeviceID();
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
	public StatsCall getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from callid read as a decimal number; a callid that is not one makes
		// Long.parseLong throw NumberFormatException.
		return Long.parseLong(getItem(position).callid);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView == null ? inflater.inflate(R.layout.call_stats_row, null) : convertView;
		StatsCall call = getItem(position);
		
		final TextView date = (TextView)row.findViewById(R.id.call_stats_date_textview);
		
		final TextView road = (TextView)row.findViewById(R.id.call_stats_address_textview);
		final TextView info = (TextView)row.findViewById(R.id.call_stats_info_textview);

		
		date.setText(call.date);
		String address = "";
		
		// A field holding the text "null" in any case counts as absent, like a Java null. With
		// road "Ermou" and city "Athens" the address is "Ermou, Athens"; with only the city it
		// starts with ", ".
		if(call.road!=null && !call.road.equalsIgnoreCase("null"))
			address += call.road;
		if(call.city!=null && !call.city.equalsIgnoreCase("null"))
			address += ", "+call.city;
		
		road.setText(address);
		
		String result = "";
		
		
		// Only ACR calls show a result; when it equals this device's id it is wrapped in bold and
		// a blue font tag, which Html.fromHtml below turns into styled text.
		if(call.type.equals(StatsRequestType.ACR)){
			result = call.result;
			if (device_id.equals(call.result)){
				result = "<b>"+result+"</b>";
				result = "<font color=\"#33b5e5\">"+result+"</font>";
			}
		}
		
		String rivals = "";
		
		
		if(call.t1!=null && !call.t1.equalsIgnoreCase("null"))
			rivals += call.t1;
		// t2 is appended only when it is non-empty, so an empty value adds no stray comma.
		if(call.t2!=null && !call.t2.equalsIgnoreCase("null") && call.t2.length()>0)
			rivals += ", "+call.t2;
		
		info.setText(Html.fromHtml(result+" "+rivals));
		
		// Set alternaive colors rows
		if(position % 2 == 0){
			row.setBackgroundResource(R.color.white_cell_transparent);
		}
		else{
			row.setBackgroundResource(android.R.color.transparent);
		}
		
		return row;
	}
	
}
