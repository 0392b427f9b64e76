package tmc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Probe readings for one device, serialized as an object with "DeviceId" and a "ProbeData" array.
 */
public class Probe {
	private ArrayList<ProbeData> ProbeData; 
	private String DeviceId;
	
	public Probe(String DeviceId)
	{
		this.DeviceId = DeviceId;
		ProbeData = new ArrayList<ProbeData>();
	}
	public ArrayList<ProbeData> getProbeData() {
		return ProbeData;
	}
	public void setProbeData(ArrayList<ProbeData> probeData) {
		ProbeData = probeData;
	}
	public String getDeviceId() {
		return DeviceId;
	}
	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}
	public JSONObject toJSON() throws IllegalArgumentException, JSONException, IllegalAccessException
	{
		JSONObject json = new JSONObject();

		json.put("DeviceId", DeviceId);
		// Locks the same list object that TMC locks when adding and trimming, so the array is
		// built from one consistent snapshot.
		synchronized (ProbeData) {
			JSONArray a = new JSONArray();
			for (ProbeData d : ProbeData) { a.put(d.toJSON()); }
			json.put("ProbeData",a);
		}
		return json;
	}
}
