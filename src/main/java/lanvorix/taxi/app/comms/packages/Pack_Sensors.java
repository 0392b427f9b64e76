/*
 * Builds sensor alarm packets and accepts incoming sensor packets without decoding any payload
 * field; only cm_SEN_Alarm gets a body, two bytes plus NavInfo.
 */
package lanvorix.taxi.app.comms.packages;

import java.util.ArrayList;
import java.util.List;

public class Pack_Sensors extends BasePack {

	public byte AlarmID = 0;
	public byte AlarmVal = 0;

	public NavInfo NavInfo;

	public Pack_Sensors(int commandType) {
		setPacketType(dev_Sensors);
		setCommandType(commandType);
	}

	public Pack_Sensors(byte[] data, int start, int end) {
		Parse(data, start, end);
	};

	/**
	 * Functia parseaza pachetul primit pe sirul de bytes
	 * 
	 * @param data
	 * @param start
	 * @param end
	 */
	public int Parse(byte[] data, int start, int end) {
		// One byte past the header is skipped and nothing is read, so AlarmID and AlarmVal keep
		// their defaults of 0 on parsed packets.
		int myIndex = super.Parse(data, start, end) + 1;

		return myIndex;
	}

	public byte[] Build() {
		List<Byte> b = new ArrayList<Byte>();

		switch (this.getCommandType()) {

		case cm_SEN_Alarm:
			b.add(AlarmID);
			b.add(AlarmVal);

			// NavInfo must be set before building an alarm.
			this.NavInfo.AddToBytes(b);
			break;

		}// switch

		if (b.size() == 0)
			return this.getPacket(null);

		return this.getPacket(b.toArray(new Byte[b.size()]));
	};

}
