/*
 * Shows a device registration form with an English or Greek label switch, and registers the device
 * by sending the typed username and password, with a hardware id, to a login service. The setup
 * button hex-encodes the bytes from DeviceIDFactory and starts a Poster thread. Poster shows a
 * progress dialog and runs the request; on an OK reply it saves the credentials and replaces the
 * stored stand names. Its result reaches onPostExecute on the UI thread, where success either
 * continues MainActivity's start-up or runs the callback given to setCallback, and failure shows
 * the reply text in an alert. setOriginated_from_main and setCallback must be called before the
 * view is created, because onCreateView reads both.
 */
package lanvorix.taxi.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lanvorix.taxi.app.DataBaseHelper;
import lanvorix.taxi.app.DeviceCredentials;
import lanvorix.taxi.app.DeviceIDFactory;
import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import lanvorix.taxi.app.Scrambler;

import java.io.IOException;
import java.net.URLEncoder;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SetDeviceFragment extends Fragment {


	private View.OnClickListener callback;
	/**
	 * Both label arrays follow the order of ids; toggleLanguage writes strs[i] into the view with
	 * ids[i].
	 */
	private String[] englishStrings = { "Device setup", "Username", "Password" };
	private String[] greekStrings = { "Αρχικοποίηση Συσκευής", "Αναγνωριστικό", "Κωδικός" };
	int[] ids = new int[] {
			R.id.setupDeviceTitleTextView,
			R.id.setupDeviceUsernameTextView,
			R.id.setupDevicePasswordTextView
	};

	private String currentLanguage;
	protected String udid;
	private View view;
	/**
	 * Controls whether the cancel button shows and which success path runs, and it is also stored
	 * in the saved credentials.
	 */
	private boolean originated_from_main;

	public void setOriginated_from_main(boolean originated_from_main) {
		this.originated_from_main = originated_from_main;
	}

	private Button cancel_btn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(
				R.layout.set_up_device_fragment, container,
				false);
		
		view.findViewById(R.id.english).setOnClickListener(changeLanguage);
		view.findViewById(R.id.greek).setOnClickListener(changeLanguage);
		

		new DeviceIDFactory(getActivity());
        MainActivity.logd("LOG", DeviceIDFactory.uuid + "");
        
        boolean isOdoride = getActivity().getPackageName().contains("odoride");
        TextView terms = (TextView)view.findViewById(R.id.termsTextView);
        terms.setText(Html.fromHtml(getActivity().getString(R.string.terms)));
        terms.setVisibility(isOdoride ? View.VISIBLE : View.GONE);
        
        
    	
        if(isOdoride){
	        terms.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					String url = "http://www.taxi-service.example/Odoride/terms.html";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					
				}
			});
        }

		view.findViewById(R.id.setupDeviceButton).setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					byte[] bytes = DeviceIDFactory.getIDBytes();
					try {
						udid = toHexString(bytes);
						// put this value to the reporter for later use.
						ACRA.getErrorReporter().putCustomData("HARDWARE_ID", udid);

						// currentLanguage is set by toggleLanguage("en") during creation, so it
						// already holds a value when this button is pressed.
						new Poster((currentLanguage.equals("en")) ? "Registering device" : "Καταχώρηση συσκευής").start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		);

		
		
		cancel_btn = (Button)view.findViewById(R.id.setupDeviceCancelButton);
		// When registration starts from the main flow, no cancel is offered.
		cancel_btn.setVisibility(this.originated_from_main ? View.GONE : View.VISIBLE);
		// Takes effect here only if setCallback ran before the view was created.
		cancel_btn.setOnClickListener(callback);

		toggleLanguage("en");

		return view;
		

	}
	
    /**
     * Turns each byte into two uppercase hex digits, high digit first; the & 0xFF maps a negative
     * byte into 0 to 255. For example, -1 gives "FF", 10 gives "0A", and an empty array gives an
     * empty string.
     */
    public static String toHexString(byte[] bytes) {
        final char[] hexArray = new char[] { '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v / 16];
            hexChars[j * 2 + 1] = hexArray[v % 16];
        }
        return new String(hexChars);
    }

	
	private View.OnClickListener changeLanguage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view's tag is passed on as the language code.
			toggleLanguage((String) v.getTag());
			
		}
	};

	public void setCallback(View.OnClickListener onClickListener) {
		callback = onClickListener;
		
	}

	/**
	 * Any code other than "el" shows English labels, yet currentLanguage keeps the given code, so
	 * the Poster title is Greek for every value except "en".
	 */
	public void toggleLanguage(String lang){
		currentLanguage = lang;
		String[] strs = englishStrings;
		if (lang.equals("en")){
			strs = englishStrings;
		} else if(lang.equals("el")) {
			strs = greekStrings;
		} 
		
		for(int i =0; i < ids.length; i++) {
			TextView t = (TextView) view.findViewById(ids[i]);
			t.setText(strs[i]);
		}
		
	}
	
	class Poster extends Thread{

		private static final int SERVICE_ID = 0;
		private ProgressDialog prd;
		private String message;

		public Poster(final String title) {
			// The constructor is called from a click on the UI thread, where runOnUiThread runs
			// the block at once, so prd exists before start() is called.
			MainActivity.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					prd = new ProgressDialog(getActivity());
		            prd.setTitle(title);
		            prd.setCancelable(false);
		            prd.show();
				}
			});
		}

		@Override
		public void run(){
			HttpClient httpclient = new DefaultHttpClient();
			try{	
				
				String username = ((EditText)view.findViewById(R.id.setupDeviceUsernameEditText)).getText().toString();
				String password = ((EditText)view.findViewById(R.id.setupDevicePasswordEditText)).getText().toString();
				 
				// The username and password are URL-encoded as UTF-8, and the id is passed through
				// Scrambler.encodeString before it is added.
				String location = "https://www.taxi-service.example/taxi-service.example/process.aspx?action=loginv2&user=" + URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8")+"&hwid="+Scrambler.encodeString(udid, 0)+"&sname=1&taxino=1";
				HttpGet httpget = new HttpGet(location);
				HttpResponse response = httpclient.execute(httpget);
				String str = EntityUtils.toString(response.getEntity(), "UTF-8");
				// The message defaults to the whole reply and is narrowed to the third field when
				// the first line has at least three fields.
				message = str;
				MainActivity.logd("LOG", str);
				String[] lines = str.split("\n");
				if(lines.length >= 1) {
					// The first line is split on "~". For example, "OK~a~b~c~d~e~f" gives seven
					// fields, and fields 1 to 6 go into DeviceCredentials. An eighth field becomes
					// the extra info, and fewer than seven fields, or a first field other than OK,
					// counts as a failure.
					String[] comps = lines[0].trim().split("~");
					if(comps.length >= 3) {
						message = comps[2];
						if(comps.length >= 7 && comps[0].trim().equals("OK")){
							DeviceCredentials dc = new DeviceCredentials(comps[1], comps[2], comps[3], comps[4], comps[5], comps[6], originated_from_main);
							if(comps.length > 7)
								dc.setExtraInfo(comps[7]);
							MainActivity.getActivity().getDb_helper().updateDeviceCredentials(dc);
							
							// The section is cleared first, so stands missing from the new reply
							// do not stay stored.
							MainActivity.getActivity().getDb_helper().clearIniSectionValues(DataBaseHelper.PIATSES_INI_NAME, DataBaseHelper.PIATSES_INI_SECTION);
							for(int i =1; i < lines.length; i++){
								// Each later line holds a tab-separated id and name, stored under
								// the key "P_" plus the id. For example, "12\tCentral" is stored
								// as P_12 = Central.
								String[] lineparts = lines[i].trim().split("\t");
								// a line without a stand, such as a blank one, names none
								if (lineparts.length < 2)
									continue;
								String id = lineparts[0];
								String pname = lineparts[1];
								MainActivity.getActivity().getDb_helper().updateIniValue(DataBaseHelper.PIATSES_INI_NAME, DataBaseHelper.PIATSES_INI_SECTION, "P_"+id, pname);
							}
							onPostExecute(true);
							return;
						}
					}				
				}
				onPostExecute(false);
				return;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns above.
				httpclient.getConnectionManager().shutdown();
			}
			
			// Reached only after a caught exception; the alert then shows whatever message was
			// last assigned.
			onPostExecute(false);
		}
		
		private void onPostExecute(final Boolean result) {
			MainActivity.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					prd.dismiss();
					if(result){
						if(originated_from_main) {
							((MainActivity)getActivity()).continueOnCreate(currentLanguage);	
							((MainActivity)getActivity()).dismissFragment(SetDeviceFragment.this);	
						} else {
							// The callback receives a null view.
							callback.onClick(null);
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(message);
						builder.show();
					}
				
				}
			});
		}
	}
}
