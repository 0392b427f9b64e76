package lanvorix.taxi.app;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import objects.Settings;
import objects.StatsCall;

/**
 * Fetches a page of call statistics from the web service: params are the list's code ("acr" for
 * the call centre, "dcr" for this driver), the page size, and then the first call id of the page
 * ("-1" from the start) or, for the driver list, the taxi number and that call id.
 */
public class CallStaticsRequestor extends Thread {

	private final CallStaticsRequestorDelegate delegate;
	private final String[] params;

	public CallStaticsRequestor(CallStaticsRequestorDelegate delegate, String[] params) {
		this.delegate = delegate;
		this.params = params;
	}

	@Override
	public void run() {
		try {
			final StatsRequestType type = StatsRequestType.typeFromAbrv(params[0]);
			String url = Settings.get_instance().getWebSrv_Url() + "CallStats.aspx?tp=" + params[0] + "&count=" + params[1];
			if (type == StatsRequestType.DCR) {
				url += "&taxino=" + URLEncoder.encode(params[2], "UTF-8") + "&from=" + URLEncoder.encode(params[3], "UTF-8");
			} else {
				url += "&from=" + URLEncoder.encode(params[2], "UTF-8");
			}
			JSONArray rows = new JSONArray(EntityUtils.toString(
					new DefaultHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8"));
			final ArrayList<StatsCall> calls = new ArrayList<StatsCall>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				StatsCall call = new StatsCall();
				call.type = type;
				call.date = row.optString("date");
				call.callid = row.optString("callid");
				call.result = row.optString("result");
				call.road = row.optString("road");
				call.city = row.optString("city");
				call.t1 = row.optString("t1");
				call.t2 = row.optString("t2");
				calls.add(call);
			}
			MainActivity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					delegate.requrestCompletedSuccessfully(type, calls);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
