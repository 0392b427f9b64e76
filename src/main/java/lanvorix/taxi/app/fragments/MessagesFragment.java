/*
 * Lists the stored messages from MainActivity.getMessages(null) in a MessageAdapter and lets the
 * user delete or resend one, or delete several in an edit mode. The messages field and the list's
 * current adapter are the shared state: a single delete reloads the field and sets a fresh
 * adapter, while the bulk delete keeps the adapter and swaps its data. Edit mode lives in the
 * toggle button's activated flag, which drives adapter.edit_mode, the button label and the
 * visibility of the delete-all row.
 */
package lanvorix.taxi.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.MessageAdapter;
import lanvorix.taxi.app.R;

import java.util.ArrayList;

import objects.CustomButtonRelativeLayout;
import objects.TaxiMessage;

public class MessagesFragment extends Fragment {

	/**
	 * Kept in step with the adapter's rows after each delete, since onItemClick indexes it by list
	 * position.
	 */
	private ArrayList<TaxiMessage> messages;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		messages = MainActivity.getMessages(null);
				
		View view = inflater.inflate(R.layout.messages_fragment, container, false);
		final ListView list = (ListView)view.findViewById(R.id.messageListView);
		
		ColorDrawable d = new ColorDrawable();
		d.setColor(Color.WHITE);
		list.setDivider(d);
		list.setDividerHeight(1);
		
	    MessageAdapter adapter = new MessageAdapter(messages);	  
	    list.setAdapter(adapter);
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView <?> parent, View itemView, int position, final long id) {
	            final TaxiMessage msg = messages.get(position);
	        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.resend_message);
				builder.setNegativeButton(R.string.CANCEL_BTN, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Deletes by message id, then reloads every message from MainActivity and
						// sets a new adapter instead of removing the one row.
						MainActivity.getActivity().getDb_helper().delete_message(msg.getId());
						messages = MainActivity.getMessages(null);
						MessageAdapter adapter = new MessageAdapter(messages);
						list.setAdapter(adapter);
					}
				});
				// Only outbound messages get Resend; inbound ones offer just Cancel and Delete.
				if (!msg.isInbound()) {
					builder.setPositiveButton(R.string.resend, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// After the resend the whole list closes, not only the dialog.
							dialog.dismiss();
							((MainActivity) getActivity()).resendMessage(msg, null);
							((MainActivity) getActivity()).dismissFragment(MessagesFragment.this);
						}
					});
				}
				builder.show();
	        }  
	    });
        
	    RelativeLayout ok = (RelativeLayout) view.findViewById(R.id.messagesFragmentOkButton);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).dismissFragment(MessagesFragment.this);
			}
		});
		
		RelativeLayout send = (RelativeLayout) view.findViewById(R.id.messagesFragmentSendButton);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).dismissFragment(MessagesFragment.this);
				// This fragment is dismissed first, then the send screen is opened through
				// MainActivity with a null argument.
				MainActivity.showSendMessage(null);
			}
			
		});
		
		final LinearLayout messagesDeleteAllLL = (LinearLayout) view.findViewById(R.id.messagesDeleteAllLL);
		// Hidden until edit mode starts; INVISIBLE rather than GONE keeps the row's space, so the
		// list does not shift when it appears.
		messagesDeleteAllLL.setVisibility(View.INVISIBLE);
		CheckBox messagesDeleteAllCheckBox = (CheckBox) view.findViewById(R.id.messagesDeleteAllCheckBox);
		messagesDeleteAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The box works as a one-shot button: checking adds the id of every row to
				// adapter.selected and sets delete_all, while unchecking adds nothing, so it never
				// clears a selection.
				if (isChecked) {
					MessageAdapter adapter = (MessageAdapter) list.getAdapter();
		            
		        	for (int index = 0; index < adapter.getCount(); index++) {
			        	adapter.selected.add(adapter.getItemId(index));
			        }
		        	
		        	adapter.delete_all = isChecked;
		            adapter.notifyDataSetChanged();
				}	
				// Unchecks the box at once so each later tap checks it again.
				buttonView.setChecked(false);
			}
		});
		
		final CustomButtonRelativeLayout deleteMessagesToggleButton = (CustomButtonRelativeLayout) view.findViewById(R.id.deleteMessagesToggleButton);
		RelativeLayout messageConfirmDeleteButton = (RelativeLayout) view.findViewById(R.id.messageConfirmDeleteButton);
		messageConfirmDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageAdapter adapter = (MessageAdapter) list.getAdapter();
	            
				// Each id in the selection is deleted through the database helper one by one; an
				// empty selection deletes nothing but the list is still reloaded.
				for (Long msg: adapter.selected) {
					MainActivity.getActivity().getDb_helper().delete_message(msg);
				}
            	
            	messages = MainActivity.getMessages(null);
            	// The same adapter is kept with new data and a cleared selection, so its edit_mode
            	// stays on while rows remain.
            	adapter.data = messages;
            	adapter.selected.clear();
            	adapter.delete_all = false;
            	adapter.notifyDataSetChanged();
            	
            	// With nothing left to delete, edit mode ends as by the toggle's own click, which
            	// also resets the adapter, the label and the "delete all" row.
            	if (messages.size() == 0 && deleteMessagesToggleButton.isActivated()) {
            		deleteMessagesToggleButton.performClick();
            	}
			}
		});
		
		deleteMessagesToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flipping the activated flag is the whole toggle: edit_mode, the DONE or EDIT
				// label and the delete-all row all follow it.
				v.setActivated(!v.isActivated());
				MessageAdapter adapter = (MessageAdapter) list.getAdapter();
				adapter.edit_mode = v.isActivated();
				adapter.notifyDataSetChanged();
				((CustomButtonRelativeLayout) v).setText(getActivity().getString(v.isActivated() ? R.string.DONE : R.string.EDIT));
				messagesDeleteAllLL.setVisibility(v.isActivated() ? View.VISIBLE : View.INVISIBLE);
			}
		});
		
		return view;
    }
}
