/*
 * Requests a driving route between two addresses from the MapQuest directions service on its own
 * thread. run fills a URL template with an API key read from app resources and with the
 * URL-encoded from, to and options values. It then executes a GET and reads the body as UTF-8
 * text. Network and protocol failures are printed and otherwise ignored.
 */
package lanvorix.taxi.app;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class IncomingRouter extends Thread {
	/**
	 * The four %s slots are filled in order: key, from, to, options.
	 */
	private final String base_url = "http://www.mapquestapi.com/directions/v2/route?key=%s&from=%s&to=%s&options=%s";
	private final String options = "{avoids:[],avoidTimedConditions:false,doReverseGeocode: true,shapeFormat:raw,generalize:0,routeType:fastest,timeType:1,locale:en_US,unit:k,narrativeType:text,enhancedNarrative:true,drivingStyle: 2,highwayEfficiency: 100}";
	private String from;
	private String to;
	public IncomingRouter(String from, String to) {
		this.from = from;
		this.to = to;
	}

	public void run(){
		// Create a new HttpClient and GET request
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// The addresses and options are URL-encoded, as a URL may hold no braces or spaces.
			String url = String.format(base_url,MainActivity.getActivity().getString(R.string.api_key),URLEncoder.encode(from, "UTF-8"),URLEncoder.encode(to, "UTF-8"),URLEncoder.encode(options, "UTF-8"));
			HttpGet get_api_url = new HttpGet(url);

			HttpResponse response = httpclient.execute(get_api_url);
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity, "UTF-8");
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
