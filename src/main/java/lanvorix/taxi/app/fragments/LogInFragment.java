/*
 * Asks for a password. The title shows the value from deviceCredentials.getTaxino(). The log-in
 * button passes the typed text to MainActivity.logIn and then closes the screen.
 */
package lanvorix.taxi.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

public class LogInFragment extends Fragment {

	private EditText passwordET;
	private Fragment fragment;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.log_in_fragment, container, false);
		passwordET = (EditText) view.findViewById(R.id.loginEditText);
		
		// Kept so that the anonymous listeners can pass this fragment to dismissFragment.
		fragment = this;
		
		// The screen is dismissed right after logIn is called, whatever logIn does with the
		// password.
		view.findViewById(R.id.logInButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).logIn(passwordET.getEditableText().toString(), true);
				((MainActivity)getActivity()).dismissFragment(fragment);
				
			}
		});
		
		// Cancel only closes the screen and sends nothing.
		view.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).dismissFragment(fragment);
				
			}
		});
		
		TextView messagesTitleTextView = (TextView) view.findViewById(R.id.messagesTitleTextView);
		

		messagesTitleTextView.setText(getActivity().getString(R.string.log_in_with_id, MainActivity.getActivity().deviceCredentials.getTaxino()));
		
		return view;
	}

}
