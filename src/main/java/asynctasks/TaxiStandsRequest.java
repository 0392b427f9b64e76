/*
 * Fetches the taxi stands near a location from the web service on a background thread while a
 * progress dialog shows. The constructor builds the request URL and the dialog; execute shows the
 * dialog and starts the thread once it is on screen; run downloads a JSON array, parses each
 * element with TaxiStand.parse and reports to the delegate. The delegate gets either
 * taxiStandsFetchCompleted or taxiStandsFailed, each paired with a dismissProgressDialog call, all
 * on the worker thread, so it must move any view work to the UI thread.
 */
package asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import lanvorix.taxi.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import objects.Settings;
import objects.TaxiStand;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class TaxiStandsRequest extends Thread {

	private String url;
	private TaxiStandsRequestDelegate delegate;
	private ProgressDialog prd;
	
	public TaxiStandsRequest(Location loc, TaxiStandsRequestDelegate delegate, Context ctx) {
		int x = 0;
		int y = 0;
		
		if(loc!=null)
		{
			// Coordinates are sent as integer microdegrees, so a longitude of 23.7275 becomes
			// 23727500; without a location both stay 0.
			x = (int) (loc.getLongitude() * 1E6);
			y = (int) (loc.getLatitude()  * 1E6);
		}
		
		// Locale.US keeps the %d digits ASCII whatever the device locale.
		url = String.format(Locale.US, Settings.get_instance().getWebSrv_Url()+"CallStats.aspx?tp=piatses&posx=%d&posY=%d",x,y);
		this.delegate = delegate;
		
		prd = new ProgressDialog(ctx);
		prd.setTitle(R.string.fetching_taxi_stands_ttl);
		prd.setMessage(ctx.getString(R.string.fetching_taxi_stands_msg));
		
	}

	public void execute(){
		prd.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// Starting here means run cannot dismiss the dialog before it has been shown;
				// since a Thread starts only once, execute can be used once per instance.
				TaxiStandsRequest.this.start();
			}
		});
		
		prd.show();
	}


	@Override
	public void run() {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			String str = EntityUtils.toString(response.getEntity(), "UTF-8");

			JSONArray rows = new JSONArray(str);

			ArrayList<TaxiStand> taxistands = new ArrayList<TaxiStand>();


			for (int i = 0; i< rows.length(); i++) {
				TaxiStand ts = TaxiStand.parse(rows.getJSONObject(i));
				taxistands.add(ts);
			}
			
			// Success dismisses the dialog before handing over the list, then returns so the
			// failure calls below are skipped; finally still shuts the client down.
			delegate.dismissProgressDialog(prd);
			delegate.taxiStandsFetchCompleted(taxistands);
			

			return;


		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();

		} finally {
			// Runs on both paths, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		
		// Reached only after one of the caught exceptions; here the failure is reported before the
		// dialog is dismissed, the reverse of the success order.
		delegate.taxiStandsFailed();
		delegate.dismissProgressDialog(prd);
		
		

	}

	public static interface TaxiStandsRequestDelegate {
		public void taxiStandsFetchCompleted(ArrayList<TaxiStand> taxiStands);
		public void taxiStandsFailed();
		public void dismissProgressDialog(ProgressDialog dialog);
	}
}
