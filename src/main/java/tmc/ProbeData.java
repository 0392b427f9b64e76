package tmc;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class ProbeData
{
	/**
	 * Whole seconds, since TMC.addNewProbe divides the location time in milliseconds by 1000.
	 */
	private long Timestamp;
	private double Speed;
	private double Latitude;
	private double Longitude;
	private double Altitude;
	private double Heading;
	private int NumberOfSatellites;
	
	public long getTimestamp() {
		return Timestamp;
	}
	public void setTimestamp(long timestamp) {
		Timestamp = timestamp;
	}
	public double getSpeed() {
		return Speed;
	}
	public void setSpeed(double speed) {
		Speed = speed;
	}
	public double getLatitude() {
		return Latitude;
	}
	public void setLatitude(double latitude) {
		Latitude = latitude;
	}
	public double getLongitude() {
		return Longitude;
	}
	public void setLongitude(double longitude) {
		Longitude = longitude;
	}
	public double getAltitude() {
		return Altitude;
	}
	public void setAltitude(double altitude) {
		Altitude = altitude;
	}
	public double getHeading() {
		return Heading;
	}
	public void setHeading(double heading) {
		Heading = heading;
	}
	public int getNumberOfSatellites() {
		return NumberOfSatellites;
	}
	public void setNumberOfSatellites(int numberOfSatellites) {
		NumberOfSatellites = numberOfSatellites;
	}
	// Serializes every declared field by its name
	public JSONObject toJSON() throws IllegalArgumentException, JSONException, IllegalAccessException
	{
		JSONObject json = new JSONObject();
		// Field names become JSON keys exactly as written, so renaming a field changes the sent
		// format, and any added field, static ones included, is sent too.
		for (Field f : this.getClass().getDeclaredFields())
		{
			json.put(f.getName(), f.get(this));
		}
		return json;
	}
	
}
