package lanvorix.taxi.app;

import java.util.Date;

/** The mobile data the app received and sent on one day. */
public class DataUsage {
	private final Date date;
	private final long incoming_bytes, outgoing_bytes;

	public DataUsage(Date date, long incoming_bytes, long outgoing_bytes) {
		this.date = date;
		this.incoming_bytes = incoming_bytes;
		this.outgoing_bytes = outgoing_bytes;
	}

	public Date getDate() {
		return date;
	}

	public long getIncoming_bytes() {
		return incoming_bytes;
	}

	public long getOutgoing_bytes() {
		return outgoing_bytes;
	}
}
