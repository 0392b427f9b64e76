package tmc;

import android.location.Location;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Background thread that queues location probes and posts them as JSON, pausing between posts
 * according to the result.
 */
public class TMC extends Thread {

	private Probe probe = new Probe("TAXI_FLEET");
	/** How many probes the last post sent. */
	private int posted;
	private static TMC _instance ;
	TMC(){}
	/**
	 * Replaces the shared instance with a newly started thread; addNewProbe ignores locations
	 * until this has run.
	 */
	public static void Init()
	{
		_instance = new TMC(); 
		_instance.start();
	}
	/**
	 * Pauses in milliseconds: 30 s after a successful post, 5 s after a failed one.
	 */
	private static final long SUC_POST_TIMEOUT = 30000, UNSUC_POST_TIMEOUT = 5000 ; 
	private static final String GPS_PROBE_URL = "https://gpsprobe.example/api/probe";
	private static final String username = "USERNAME";
	private static final String password = "PASSWORD";
	
	private HttpPost createPost()
	{
		String data = username + ":" + password;
		// NO_WRAP keeps the encoded credentials on one line, as a header value needs.
		String base64Credentials = Base64.encodeToString(EncodingUtils.getBytes(data, "UTF-8"), Base64.NO_WRAP);
		
		HttpPost httppost = new HttpPost(GPS_PROBE_URL);
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Authorization", "Basic " + base64Credentials);
		httppost.setHeader("Content-Type", "application/json");
		return httppost;
	}

	private boolean post()
	{
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = createPost();
			String js_string;
			// Serializing and counting under one lock ties posted to exactly the probes in
			// js_string.
			synchronized (probe.getProbeData()) {
				js_string = probe.toJSON().toString();
				posted = probe.getProbeData().size();
			}
			StringEntity se = new StringEntity( js_string,HTTP.UTF_8);
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			TMC_RESPONSE resp = TMC_RESPONSE.valueBasedOnCode(response.getStatusLine().getStatusCode());
			// Only 201 counts as success; 200, any other status and a status not in TMC_RESPONSE
			// (resp null) return false and keep the probes queued.
			if (TMC_RESPONSE.CREATED.equals(resp)) { 
				EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each post uses a new client, which is shut down whether the post succeeded, failed
			// or threw.
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	} 

	/**
	 * Queue cap; once exceeded, the oldest probe is dropped, so while posts keep failing only the
	 * newest 100 are kept.
	 */
	private static final int MAX_ACCUMULATED_PROBES = 100;

	public static void addNewProbe(Location loc)
	{

		if (_instance!=null && _instance.probe!=null)
		{
			ProbeData data = new ProbeData();
			data.setAltitude(loc.getAltitude());
			data.setHeading(loc.getBearing());
			data.setLatitude(loc.getLatitude());
			data.setLongitude(loc.getLongitude());
			try
			{
				// Missing extras throw and land in the catch, and a missing key reads as 0, so the
				// count falls back to 0 either way.
				data.setNumberOfSatellites(loc.getExtras().getInt("satellites"));
			}
			catch (Exception e)
			{
				data.setNumberOfSatellites(0);
			}
			data.setSpeed(loc.getSpeed());
			// Milliseconds to whole seconds, e.g. 12345678 becomes 12345.
			data.setTimestamp(loc.getTime()/1000);
			synchronized (_instance.probe.getProbeData()) {
				_instance.probe.getProbeData().add(data);
				if (_instance.probe.getProbeData().size()>MAX_ACCUMULATED_PROBES){_instance.probe.getProbeData().remove(0);}  
			}
		}
	}

	public void run()
	{
		while (true)
		{
			// Read without the lock, so this is only a hint; post takes the lock for the real
			// snapshot.
			if (probe.getProbeData().size()>0)
			{//send to server
				boolean post_res = post(); 
				if (post_res)
				{
					// Only the probes that were posted go; those added meanwhile wait for the next post.
					synchronized (probe.getProbeData()) {
						// Math.min keeps the cleared range within the list's current size.
						probe.getProbeData().subList(0, Math.min(posted, probe.getProbeData().size())).clear();
					}
					try {
						Thread.sleep(SUC_POST_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else
				{
					try {
						Thread.sleep(UNSUC_POST_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Nothing to post: wait for probes rather than spin.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Status codes the probe service may return, each with its meaning.
	 */
	enum TMC_RESPONSE
	{
		CREATED(HttpStatus.SC_CREATED,"GPS Probe resource succesfully created"),
		OK(HttpStatus.SC_OK,"Not applicable"),
		Bad_Request(HttpStatus.SC_BAD_REQUEST,"Bad request: a data contract validation error whose details are described in the response"),
		INTERNAL_SERVER_ERROR(HttpStatus.SC_INTERNAL_SERVER_ERROR,"Internal server error"),
		METHOD_NOT_ALLOWED(HttpStatus.SC_METHOD_NOT_ALLOWED,"Method other than POST used"),
		SERVICE_UNAVAILABLE(HttpStatus.SC_SERVICE_UNAVAILABLE,"Service is down or heavy load, try again later"),
		UNAUTHORIZED(HttpStatus.SC_UNAUTHORIZED,"Authorization header missing, or scheme not Basic or username/password wrong"),
		UNSUPPORTED_MEDIA_TYPE(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE,"Content type header is not application/json");
		private int code;
		private String message;
		TMC_RESPONSE(int code ,String message) {this.code = code;this.message = message;}
		public int getCode() { return code; }
		public String getMessage() { return message;}
		/**
		 * Returns null for a status not listed here.
		 */
		public static TMC_RESPONSE valueBasedOnCode(int statusCode) {

			for (TMC_RESPONSE r : TMC_RESPONSE.values())
				if (r.getCode()==statusCode){return r;}
			return null;
		}
	}
}
