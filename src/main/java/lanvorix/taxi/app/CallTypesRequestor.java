package lanvorix.taxi.app;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import objects.Settings;

/**
 * Fetches the company's call types from the web service and keeps them in CALLTYPES.INI, code to
 * name, where the call screen looks up the type of an offer.
 */
public class CallTypesRequestor extends Thread {

	@Override
	public void run() {
		try {
			String url = Settings.get_instance().getWebSrv_Url() + "CallStats.aspx?tp=calltypes";
			JSONArray types = new JSONArray(EntityUtils.toString(
					new DefaultHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8"));
			DataBaseHelper db = MainActivity.getActivity().getDb_helper();
			db.clearIniSectionValues(DataBaseHelper.CALLTYPES_INI_NAME, DataBaseHelper.CALLTYPES_INI_SECTION);
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				db.updateIniValue(DataBaseHelper.CALLTYPES_INI_NAME, DataBaseHelper.CALLTYPES_INI_SECTION,
						String.valueOf(type.getInt("Id")), type.getString("Name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
