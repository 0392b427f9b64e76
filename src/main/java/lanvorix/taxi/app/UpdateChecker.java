/*
 * Fetches the device's configuration from the dispatch web service on a background thread, then
 * applies it on the UI thread. run() builds a GET request from the device id and any extra info,
 * reads the body as a single line, and hands it to onPostExecute. onPostExecute parses the JSON
 * and stores server, logging, branding and SIP values in DeviceCredentials, Settings and the
 * database. It then repoints TCPSocket, schedules asset downloads and offers an app update. Every
 * path that finishes normally, including error replies and unparseable JSON, ends by calling the
 * delegate's initSip, so setDelegate must be called before start().
 */
package lanvorix.taxi.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.androidquery.service.MarketService;

import lanvorix.taxi.app.comms.TCPSocket;

import gr.lanvorix.map.Storage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import objects.Settings;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker extends Thread {

    private UpdateCheckerDelegate delegate;
    
    /**
     * Lets the owner start SIP once configuration is settled; it is called once for each check
     * that completes.
     */
    public interface UpdateCheckerDelegate {
    	public abstract void initSip();
	}

	public UpdateCheckerDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(UpdateCheckerDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Runs on the worker thread so the blocking HTTP call stays off the UI thread. A network or
	 * protocol failure leaves output null, which onPostExecute treats as no answer.
	 */
	public void run() {	    	
        HttpClient httpclient = new DefaultHttpClient();
    	
        String url = "https://www.dispatch-service.example/dispatch-service.example/process.aspx?action=check&devid=" + Settings.get_instance().getDevice_id();
        
        DeviceCredentials dc = MainActivity.getActivity().deviceCredentials;
        // Extra info is appended only when it is present and non-empty, so the basic query carries
        // just the action and the device id.
        if (dc.getExtraInfo() != null && dc.getExtraInfo().length() > 0) {
        	url += "&extraInfo=" + dc.getExtraInfo();
        }
        
        HttpGet httpget = new HttpGet(url);
        
    	String output = null;
        try {
            HttpResponse response = httpclient.execute(httpget);
            
            // The body is decoded as UTF-8, trimmed and stripped of every line break, so the JSON
            // arrives as a single line.
            output = EntityUtils.toString(response.getEntity(), "UTF-8");
            output = output.trim();
            output = output.replace("\n", "");
            output = output.replace("\r", "");
        }
		catch (ClientProtocolException e1) {
			e1.printStackTrace();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
        // Reached even after a failed request, so the UI-side handling and the SIP start still
        // happen.
        onPostExecute(output);
	}
	
    /**
     * Posts all handling to the UI thread because it shows dialogs and touches the activity, its
     * database helper and its theme.
     */
    @SuppressWarnings("deprecation")
	private void onPostExecute(final String latest_version_json) {
    	
    	MainActivity.getActivity().runOnUiThread(new Runnable() { public void run() {
			if (latest_version_json != null) {
		    	
		    	String packageName = MainActivity.getActivity().getPackageName();
		    	// The string resource is only a fallback; the manifest versionName replaces it
		    	// when the package lookup succeeds.
		    	String device_version = MainActivity.getActivity().getString(R.string.version);	    	
		    	
		    	// Prefer the version declared in the manifest
				try {
					device_version = MainActivity.getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
			    	
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
		    	// The version must parse as a float, e.g. "1.5"; it is used only in the non-market
		    	// comparison below.
		    	float dev_vers = Float.parseFloat(device_version);

				try {
					JSONObject obj = new JSONObject(latest_version_json);
					
					// ResultCode 1 means success
					int ErrorCode = obj.getInt("ErrorCode");
					int ResultCode = obj.getInt("ResultCode");
					String ErrorMsg = (String) obj.get("ErrorMsg");
					
					// A ResultCode other than 1 shows the server's error code and message, starts
					// SIP and returns, so the stored settings stay as they were.
					if (ResultCode != 1) {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getActivity());
						alert.setTitle("Error " + ErrorCode);
						alert.setMessage(ErrorMsg);
						alert.create().show();
						
						delegate.initSip();
						
						return;
					}
					
					String Server_ip = (String) obj.get("Server_ip");
					int Server_port  = obj.getInt("Server_port");
					String WebSrv_Url = (String) obj.get("WebSrv_Url");
					int log_angle = obj.getInt("Log_Angle");
					int log_interval = obj.getInt("Log_Interval");
					int log_distance = obj.getInt("log_Distance");
		    		String promoText = obj.getString("PromoText");
		    		String Customer_Adv = obj.getString("Customer_Adv");
		    		Long Customer_Adv_Size = obj.getLong("Customer_Adv_Size");
		    		int Switch_To_App_Cust_Dist = obj.getInt("Switch_To_App_Cust_Dist");
		    		String Customer_Img = obj.getString("Customer_Img");
		    		Long Customer_Img_Size = obj.getLong("Customer_Img_Size");
		    		int Customer_Color = obj.getInt("Customer_Color");
		    		
		    		String SIP_CenterEXT  =    obj.getString("SIP_CenterEXT");
		    		String SIP_Extension  =    obj.getString("SIP_Extension");
		    		String SIP_Pass       =    obj.getString("SIP_Pass");
		    		String SIP_Server     =    obj.getString("SIP_Server");		    		
		    		Integer SIP_Server_Port  =    obj.getInt("SIP_Server_Port");
					
		    		// Defaults to 5, 10 and 15 when the response omits claimDurations.
		    		JSONArray claimDurations = new JSONArray("[5,10,15]");
		    		if (obj.has("claimDurations")) {
		    			claimDurations = obj.getJSONArray("claimDurations");
		    		}
		    		
					// Credentials are updated in memory and saved before Settings, so both stores
					// hold the same server address.
					DeviceCredentials creds = MainActivity.getActivity().deviceCredentials;
					creds.setServerIP(Server_ip);
					creds.setServerPort(String.valueOf(Server_port));
					
					// A missing or unparseable Expire_Date is caught here so the rest of the
					// update still runs; the previous expiry then stays.
					try {
						String Expire_Date =  (String) obj.get ("Expire_Date");	    		
			    		if (Expire_Date != null) {
				    		SimpleDateFormat df = new SimpleDateFormat(DeviceCredentials.DATE_FORMAT);
	
				    		creds.setIs_valid_until(df.parse(Expire_Date));
			    		}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
			    	MainActivity.getActivity().getDb_helper().updateDeviceCredentials(creds);
					
					Settings settings = Settings.get_instance();
					settings.setServer_ip(Server_ip);
					settings.setServer_port(Server_port);
					settings.setLog_angle(log_angle);		    		
					settings.setWebSrv_Url(WebSrv_Url);
					settings.setLog_distance(log_distance);
					settings.setLog_interval(log_interval);
					settings.setPromoText(promoText);
					settings.setCustomer_Adv(Customer_Adv);
					settings.setCustomer_Adv_Size(Customer_Adv_Size);
					settings.setCustomerArrivalDistance(Switch_To_App_Cust_Dist);
					settings.setCustomer_Img(Customer_Img);
					settings.setCustomer_Img_Size(Customer_Img_Size);
					settings.setCustomer_Color(Customer_Color);
		    		
					
		    		settings.setSIP_CenterEXT(SIP_CenterEXT);
		    		settings.setSIP_Extension(SIP_Extension);
		    		settings.setSIP_Pass(SIP_Pass);
		    		settings.setSIP_Server(SIP_Server);		    		
					settings.setSIP_Server_Port(SIP_Server_Port);
					
					settings.setClaimDurations(claimDurations);
		    		
					MainActivity.getActivity().getDb_helper().updateSettings(settings);
		    		
					// Repoints the TCP connection to the address just received, so later traffic
					// goes to the new server.
					TCPSocket.setServerIP(Server_ip, Server_port);
					
					// The advert file is fetched with no listener, while the customer image
					// notifies the activity once its file is available.
					scheduleDownload(Customer_Adv, Customer_Adv_Size, null);
					scheduleDownload(Customer_Img, Customer_Img_Size, MainActivity.getActivity());
					
					MainActivity.getActivity().setAppTheme(Customer_Color);
					checkForCallTypes();
					
					// Store installs use the library's market version check; other builds compare
					// against Latest_Ver from this response.
					if (MainActivity.isGoogleMarketApp(MainActivity.getActivity())) {
			        	try {
							MarketService ms = new MarketService(MainActivity.getActivity());
							ms.level(0).checkVersion();
			        	} catch (Exception e) {
			        		e.printStackTrace();
			        	}
	        		} else {		    		
			    		String latest_url = (String) obj.get ("Latest_Url");	    		
			    		double latest_vers =  obj.getDouble ("Latest_Ver");
			    		String changelog = (String) obj.get ("Latest_Changelog");
	
	                    // Versions are compared in thousandths: a device at 1.5 and a latest of
	                    // 1.75 give 1500 < 1750, so the update dialog appears.
	                    int dev_thousandths = (int)(1000 * dev_vers);
	                    int latest_thousandths = (int)(1000 * latest_vers);
	                    
	                    if (dev_thousandths < latest_thousandths) {
	                    	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getActivity());
	                    	alert.setTitle(R.string.new_version_available_ttl);
	                    	alert.setMessage(MainActivity.getActivity().getString(R.string.new_version_available_msg, String.valueOf(latest_vers), MainActivity.getActivity().getString(R.string.DOWNLOAD_AND_INSTALL), changelog));	                    	
	                    	// Back and outside touches can't dismiss the dialog; the user must
	                    	// pick cancel or download.
	                    	alert.setCancelable(false);
	                    	alert.setNegativeButton(R.string.CANCEL_BTN, null);
	                    	alert.setPositiveButton(R.string.DOWNLOAD_AND_INSTALL, new DialogInterface.OnClickListener() {
	                    		@Override
	                    		public void onClick(DialogInterface dialog, int which) {
	                    			dialog.dismiss();
	                        		// The download runs on its own thread, started from the button
	                        		// handler.
	                        		new AppDownloader(latest_url).start();		                    
	                    		}
	                    	}
	                    	);
	                        alert.create().show();
	                     }
	        		}
	                    
				} catch (Exception e) {
					e.printStackTrace();
					// The response carries credentials, so its body is not logged
					MainActivity.logd ("UPDATE_CHECKER", "Invalid update response");
				}
			}
			// SIP starts after every check, answered or not.
			delegate.initSip(); //call default init success
    	}});
    }
    
    
    /**
     * Keeps a local copy of a server file in the app's cache folder, named after the URL's last
     * path segment, so ".../img/logo.png" is stored as logo.png. An empty URL is ignored.
     */
    private void scheduleDownload(String fileurl, Long size, OnCustomerImgReceivedListener listener) {
		if (fileurl.length() > 0) {
			String[] comps = fileurl.split("/");
			String filename = comps[comps.length-1];
			File file = new File(Storage.getAppSDCacheFolder() + "/" + filename);
			// Downloads when the file is missing or its length differs from the size the server
			// reported; otherwise the cached file is reused.
			if (!file.exists() || 
					(file.exists() && file.length() != size)) {
				new FileDownloader(fileurl, file.getPath(), false, listener).start();
			} else if (file.exists() && listener != null) {
				listener.onCustomerImgReceived(file.getPath());
			}
		}
	}


	/**
	 * Requests call types on a separate thread after the settings have been saved.
	 */
	private void checkForCallTypes() {
        new CallTypesRequestor().start();
    }
}
