/*
 * Supplies a list of TaxiMessage objects to a list view, one row per message, with a checkbox for
 * picking messages. The public selected set holds the ids of checked rows. It survives view
 * recycling because each row's checkbox is set from it. edit_mode decides whether the checkboxes
 * show. Each row shows a direction icon, the message text cut before "[[" or "{{", a formatted
 * date, and a background that reflects read state.
 */
package lanvorix.taxi.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import objects.TaxiMessage;

public class MessageAdapter extends BaseAdapter implements ListAdapter {
	public HashSet<Long> selected;
	public List<TaxiMessage> data;
	private LayoutInflater inflater;
	private SimpleDateFormat df;
	public boolean edit_mode;
	public boolean delete_all;
	public MessageAdapter(List<TaxiMessage> d){
		data = d;
		inflater =  (LayoutInflater)MainActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Dates are formatted in the device's default time zone on a 24-hour clock.
		df = new SimpleDateFormat();
		TimeZone def = TimeZone.getDefault();
		df.setTimeZone(def);
		df.applyPattern("dd-MM-yyyy HH:mm:ss");
		selected = new HashSet<Long>();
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
		return data.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View vi;
		if(convertView == null)
			vi = inflater.inflate(R.layout.message_layout, null);
		else
			vi = convertView;

		ImageView image = (ImageView) vi.findViewById(R.id.messageInOutImageView);
		TextView message = (TextView)vi.findViewById(R.id.messageMessage);
		TextView date = (TextView)vi.findViewById(R.id.messageDate);
		CheckBox check = (CheckBox) vi.findViewById(R.id.messageSelectCheckBox);
		check.setVisibility(edit_mode?View.VISIBLE:View.GONE);
		// The old listener is cleared first; otherwise setChecked on a recycled view would fire it
		// and add or remove the id of the row that view showed before.
		check.setOnCheckedChangeListener(null);
		check.setChecked(selected.contains(getItemId(position)));
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					selected.add(getItemId(position));
				}else{
					selected.remove(getItemId(position));
				}
				
			}
			
		});
		TaxiMessage msg = data.get(position);
		image.setImageDrawable(MainActivity.getActivity().getResources().getDrawable(msg.isInbound()?R.drawable.incoming_message_icon:R.drawable.outgoing_message_icon));
		RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) image.getLayoutParams();
		// Layout param sizes are in pixels, so the icon is 40 by 40 pixels at any screen density.
		lps.height = 40;
		lps.width = 40;
		image.setLayoutParams(lps);
		String t = msg.getMessage();
		// For example, "Pick up at 5[[x]]" becomes "Pick up at 5". "{{" is searched only when "[["
		// is absent, so if both appear, "[[" decides.
		int end = t.indexOf("[[");
		if(end == -1){
			end = t.indexOf("{{");
		}
		if(end!=-1){
			t = t.substring(0,end);
		}
		message.setText(t);
		
		date.setText(df.format(msg.getDate()));
		
		// Unread rows get their own colour; read rows alternate, with even positions tinted and
		// odd ones transparent.
		if(!msg.isRead()){
			vi.setBackgroundResource(R.color.unread_color);
		}else if(position%2==0){
			
			vi.setBackgroundResource(R.color.white_cell_transparent);
		}else{
			vi.setBackgroundResource(android.R.color.transparent);
		}
		// Runs after the background is chosen, so a message still shows as unread the first time
		// it is drawn.
		MainActivity.updateMessageRead(msg, true);
		
		return vi;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
}
