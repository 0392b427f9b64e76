/*
 * Holds one earlier destination as a plain mutable bean: a map coordinate, its address text and a
 * date, each null until its setter is called and returned as stored.
 */
package lanvorix.taxi.app;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/** A destination searched before: where, its address and when. */
public class PreviousLocation {
	private LatLng coordinate;
	private String address;
	private Date date;

	public LatLng getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(LatLng coordinate) {
		this.coordinate = coordinate;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
