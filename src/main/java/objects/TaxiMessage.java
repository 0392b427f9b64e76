package objects;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A text message to or from the dispatch centre: a row of the message table.
 */
public class TaxiMessage {

	/** Tags of messages whose acknowledgement confirms an event of the served call. */
	public enum MessageId {
		PREDEFINED, CUST_PICK_UP, CUSTOMER_ARRIVED, OK_GO
	}

	private long id;
	private String message;
	private boolean read;
	private Date date;
	private boolean inbound;

	public TaxiMessage(Cursor row) {
		id = row.getLong(row.getColumnIndex("message_id"));
		message = row.getString(row.getColumnIndex("message_message"));
		// Any non-zero value counts as true.
		read = row.getInt(row.getColumnIndex("message_is_read")) != 0;
		inbound = row.getInt(row.getColumnIndex("message_inbound")) != 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stored dates are UTC. Without this, the text would be read in the device's zone and
		// shifted.
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		try {
			date = df.parse(row.getString(row.getColumnIndex("message_date")));
		} catch (ParseException e) {
			// An unparseable date becomes the time of loading, so that message looks just
			// received.
			date = new Date();
		}
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public boolean isRead() {
		return read;
	}

	public Date getDate() {
		return date;
	}

	public boolean isInbound() {
		return inbound;
	}
}
