/*
 * Shows one message with an optional status image and an OK button, taking the text, an autosave
 * flag, a timeout and a state from the fragment arguments. With autosave set, the message is
 * stored through MainActivity.saveMessage as the view is built, and the OK click passes that
 * stored copy to MainActivity.updateMessageRead before closing. A positive timeout starts a Timer
 * whose task closes the fragment through MainActivity.dismissFragment.
 */
package lanvorix.taxi.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import java.util.Timer;
import java.util.TimerTask;

import objects.TaxiMessage;

public class MessageFragment extends Fragment {
	
	private boolean autosave;
	private long timeout;
	private String messageText;
	private TaxiMessage savedMessage;
	/**
	 * Holds this so the anonymous timer task and click listener, where this means the inner
	 * object, can pass the fragment to dismissFragment.
	 */
	private MessageFragment fragment;
	/**
	 * State 2 hides the image, 0 and 1 choose its drawable, and any other value leaves it visible
	 * with the layout's own image.
	 */
	private int state;
	
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.message_fragment, container, false);
		
		fragment = this;
				
		Bundle args = getArguments();
        if (args != null) {
            messageText = args.getString("message");
        	autosave = args.getBoolean("auto");
        	timeout = args.getLong("timeout");
        	state = args.getInt("state");
        }
        
        ImageView messageFrgResultImageView = (ImageView) view.findViewById(R.id.messageFrgResultImageView);
        messageFrgResultImageView.setVisibility(state == 2 ? View.GONE : View.VISIBLE);
        if (state == 0) {
        	messageFrgResultImageView.setImageResource(R.drawable.msg_0);
        } else if (state == 1) {
        	messageFrgResultImageView.setImageResource(R.drawable.msg_1);
        }
        
        TextView msg = (TextView) view.findViewById(R.id.messageFrgMessageTextView);
        msg.setText(messageText);
    	
        // The timeout is in milliseconds: 3000 closes the fragment after three seconds, and zero,
        // the default without arguments, means only OK closes it.
        if (timeout > 0) {
        	final Timer closer = new Timer();
        	closer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// The task runs on the Timer's own thread; any exception from the cast or the
					// dismiss call is printed, so cancel below still runs.
					try {
						((MainActivity) getActivity()).dismissFragment(fragment);
					} catch(Exception e) {
						e.printStackTrace();
					}
					// its one task done, the timer's thread ends
					closer.cancel();
				}
			}, timeout);
        }
        
        savedMessage = null;
  	   	if (autosave) {
  	   		savedMessage = MainActivity.saveMessage(messageText, false, true);
  	   	}
  	   	
  	   	RelativeLayout ok = (RelativeLayout) view.findViewById(R.id.messageFragmentOkButton);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (autosave) {
					MainActivity.updateMessageRead(savedMessage, true);
				}
				
				((MainActivity) getActivity()).dismissFragment(fragment);
			}
		});
        
		return view;
    }

}
