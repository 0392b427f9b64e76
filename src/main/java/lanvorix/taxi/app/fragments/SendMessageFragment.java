/*
 * Builds a message composer with a free-text box capped at MAX_MSG_CHARACTERS, a list of
 * predefined messages, and buttons for send, cancel and message history. Free text goes to
 * MainActivity.sendMessage with a null id. Predefined items are sent with a code taken from a
 * parallel resource array, except the item whose text equals messages18, which calls
 * customerPickedUp instead. The predefined list is enabled only while the activity holds a
 * latest_accepted_call. Each action that sends or navigates dismisses this screen through the
 * host.
 */
package lanvorix.taxi.app.fragments;

import adapters.CustomArrayAdapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import objects.TaxiMessage;

import widgets.UnreadMessagesImageView;

public class SendMessageFragment extends Fragment {

	/**
	 * Used both by the remaining-characters counter and by the truncation in afterTextChanged.
	 */
	protected static final int MAX_MSG_CHARACTERS = 160;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.send_message_fragment,
				container, false);

		TextView piatsaOrderTextView = (TextView) view
				.findViewById(R.id.piatsaOrderTextView);

		final EditText messageEditText = (EditText) view
				.findViewById(R.id.sendMessageEditText);
		messageEditText.addTextChangedListener(new TextWatcher() {

			// Set just before this watcher's own setText, so the afterTextChanged call caused by
			// that truncation returns at once instead of checking again.
			private boolean weChangedIt;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the characters left; with 150 typed, the suffix reads "(10/160)".
				piatsaOrderTextView
						.setText(getString(R.string.compose_a_message)
								+ " ("
								+ (MAX_MSG_CHARACTERS - messageEditText
										.getText().toString().length()) + "/"
								+ MAX_MSG_CHARACTERS + ")");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int textLength = s.toString().length();
				if (weChangedIt) {
					weChangedIt = false;
					return;
				}
				// The check uses >=, so text of exactly 160 characters is also rewritten, with the
				// same content. A pasted 170-character text is cut to its first 160.
				if (textLength >= MAX_MSG_CHARACTERS) {
					weChangedIt = true;
					messageEditText.setText(s.toString().substring(0,
							MAX_MSG_CHARACTERS));
					// setText leaves the cursor at the start, so this moves it back to the end.
					messageEditText.setSelection(messageEditText.getText()
							.length());
				}
			}
		});

		// add send listener to button
		RelativeLayout send = (RelativeLayout) view
				.findViewById(R.id.sendMessageFrgSendButton);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check if there is something on the text box
				if (messageEditText.getText().toString().length() != 0) {
					// send message
					((MainActivity) getActivity()).sendMessage(messageEditText
							.getText().toString(), null);
					((MainActivity) getActivity())
							.dismissFragment(SendMessageFragment.this);
				}
			}

		});

		RelativeLayout cancel = (RelativeLayout) view
				.findViewById(R.id.sendMessageFragmentCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity())
						.dismissFragment(SendMessageFragment.this);

			}
		});

		UnreadMessagesImageView umiv = (UnreadMessagesImageView) view.findViewById(R.id.unreadMessagesIV);
		// The badge is filled from the database's unread count when the view is created.
		umiv.setMessages(MainActivity.getActivity().getDb_helper().unreadMessages());

		RelativeLayout history = (RelativeLayout) view
				.findViewById(R.id.showMessageHistory);
		history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity())
						.dismissFragment(SendMessageFragment.this);
				// This screen is dismissed before the history is shown.
				MainActivity.getActivity().showMessageHistory(null);

			}
		});

		ListView lv = (ListView) view.findViewById(R.id.sendMessageListView);
		final CustomArrayAdapter<String> predefined_messages = new CustomArrayAdapter<String>(
				MainActivity.getActivity(), R.layout.search_results_row,
				MainActivity.getActivity().getResources()
						.getStringArray(R.array.predefined_messages_list));
		lv.setAdapter(predefined_messages);
		// Without an accepted call, the predefined list cannot be tapped and is drawn faded at a
		// quarter opacity.
		lv.setEnabled(MainActivity.getActivity().latest_accepted_call != null);
		lv.setAlpha(MainActivity.getActivity().latest_accepted_call != null ? 1f : 0.25f);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				// The item is matched by its localized text, so this branch follows whatever
				// string messages18 holds.
				if (predefined_messages.getItem(position)
						.equals(getActivity()
								.getString(R.string.messages18))) {
					// handles "Picked up customer"
					MainActivity.getActivity().customerPickedUp(null);
				} else {
					// handles the other predefined messages, sent with their code
					int[] predefIds = MainActivity.getActivity().getResources()
							.getIntArray(R.array.predefined_messages_code_list);
					// The code array runs parallel to the message list, indexed by the same
					// position, so both arrays must keep the same order. For example, a message
					// "Text" with code 7 is sent as "Text [[7".
					int code = predefIds[position];
					String msg = predefined_messages.getItem(position)
							+ " [[" + code;

					MainActivity.getActivity().sendMessage(msg,
							TaxiMessage.MessageId.PREDEFINED);
					Log.d("SEND MESSAGE", msg);

				}

				((MainActivity) getActivity())
						.dismissFragment(SendMessageFragment.this);

			}
		});

		return view;
	}
}
