package lanvorix.taxi.app;

import com.google.android.gms.maps.model.LatLng;

/**
 * The call the driver accepted and is serving: where the customer waits, the call's text and the
 * minutes the driver claimed to be there in (0 when the offer took a plain accept).
 */
public class AcceptedCall {
	public final int callId;
	public final LatLng customer;
	public final String info;
	public final int claimedMinutes;
	public final long acceptedAt = System.currentTimeMillis();
	/** Whether the app came to the front near the customer, which it does once a call. */
	public boolean broughtToFront;

	public AcceptedCall(int callId, LatLng customer, String info, int claimedMinutes) {
		this.callId = callId;
		this.customer = customer;
		this.info = info;
		this.claimedMinutes = claimedMinutes;
	}
}
