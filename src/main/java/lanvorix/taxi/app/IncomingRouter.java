package lanvorix.taxi.app;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class IncomingRouter extends Thread {
	private final String base_url = "http://www.mapquestapi.com/directions/v2/route?key=%s&from=%s&to=%s&options={avoids:[],avoidTimedConditions:false,doReverseGeocode: true,shapeFormat:raw,generalize:0,routeType:fastest,timeType:1,locale:en_US,unit:k,narrativeType:text,enhancedNarrative:true,drivingStyle: 2,highwayEfficiency: 100}";
	private String from;
	private String to;
	public IncomingRouter(String from, String to) {
		this.from = from;
		this.to = to;
	}

	public void run(){
		String url = String.format(base_url,MainActivity.getActivity().getString(R.string.api_key),from,to);
		// Create a new HttpClient and GET request
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet get_api_url = new HttpGet(url);
		try {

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
