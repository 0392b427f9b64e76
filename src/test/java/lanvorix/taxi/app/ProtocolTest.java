/*
 * Checks the dispatch protocol at byte level, with no activity involved. Packets are built with
 * the app's pack classes or `Dispatch.frame`, joined with `concat` into one stream, and parsed
 * back with `BasePack.GetPackage`. Each parse reports how many bytes it consumed, and the next
 * frame is read from that offset. Tests with text fields call `Binary.InitOEM` first, because the
 * text encoding is loaded by it.
 */
package lanvorix.taxi.app;

import static org.junit.Assert.*;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import lanvorix.taxi.app.comms.NaviTaxi;
import lanvorix.taxi.app.comms.packages.BasePack;
import lanvorix.taxi.app.comms.packages.Binary;
import lanvorix.taxi.app.comms.packages.NavInfo;
import lanvorix.taxi.app.comms.packages.Pack_IP;
import lanvorix.taxi.app.comms.packages.Pack_Nav;
import lanvorix.taxi.app.comms.packages.PackageResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Dispatch;

/** The frame, ack and position-block rules that the dispatch link rests on. */
@RunWith(AppTestRunner.class)
public class ProtocolTest {

	/**
	 * Joins the byte arrays in order into one stream.
	 */
	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p, 0, p.length);
		}
		return b.toByteArray();
	}

	@Test
	public void aPacketAskingForAnAckCarriesItsIdInASecondFrame() {
		// Must run before Build, since the Greek text is encoded through the loaded OEM table.
		Binary.InitOEM(RuntimeEnvironment.getApplication(), "oemandroid.bin");
		Pack_Nav msg = new Pack_Nav(2);
		msg.setSerial(4711);
		msg.txtMsg = "Καλημέρα";
		msg.NavInfo = new NavInfo();
		msg.setAskAck(true);
		byte[] bytes = msg.Build();

		PackageResult first = BasePack.GetPackage(bytes, bytes.length, 0);
		// Asking for an ack appends a second 12-byte frame. The first parse must stop exactly
		// before it.
		assertEquals(bytes.length - 12, first.getBytesRead());
		assertEquals(32, first.getPackage().getPacketType());
		assertEquals(2, first.getPackage().getCommandType());
		assertEquals(4711, first.getPackage().getSerial());
		// The message text is read back from 160 bytes starting at offset 8.
		assertEquals("Καλημέρα", Binary.getOEMString(bytes, 8, 160));

		PackageResult ack = BasePack.GetPackage(bytes, bytes.length, first.getBytesRead());
		assertEquals(12, ack.getBytesRead());
		assertEquals(3, ack.getPackage().getCommandType());
		assertEquals(msg.getMsgID(), ((Pack_IP) ack.getPackage()).getAckPackID());
	}

	@Test
	public void aChecksumEqualToTheStartByteDoesNotStartAFrame() {
		byte[] first = null;
		// Ack ids are tried from 0 upward until the built frame's last byte is 0xCC. That gives a
		// stream with a 0xCC right before the real start of the next frame.
		for (int id = 0; first == null || (first[first.length - 1] & 0xff) != 0xCC; id++) {
			Pack_IP p = new Pack_IP(4);
			p.setSerial(1);
			p.setAckPackID((short) id);
			first = p.Build();
		}
		byte[] second = Dispatch.frame(1, 32, 0x21, new byte[] { 3, 7, 0, 0, 0 });
		byte[] stream = concat(first, second);

		PackageResult a = BasePack.GetPackage(stream, stream.length, 0);
		PackageResult b = BasePack.GetPackage(stream, stream.length, a.getBytesRead());
		assertEquals(0x21, b.getPackage().getCommandType());
		assertEquals(7, ((Pack_Nav) b.getPackage()).CallID);
		// The two parses together cover the whole stream, so no byte was skipped or read twice.
		assertEquals(stream.length, a.getBytesRead() + b.getBytesRead());
	}

	@Test
	public void optionalFieldsAreReadOnlyWithinTheirFrame() {
		Binary.InitOEM(RuntimeEnvironment.getApplication(), "oemandroid.bin");
		// a text message without its optional message id, followed by another frame
		byte[] text = new byte[7 + 161];
		text[7] = 'H';
		text[8] = 'i';
		byte[] stream = concat(Dispatch.frame(1, 32, 0x01, text), Dispatch.frame(1, 32, 0x21, new byte[] { 1, 9, 9, 9, 9 }));
		Pack_Nav msg = (Pack_Nav) BasePack.GetPackage(stream, stream.length, 0).getPackage();
		assertEquals("Hi", msg.txtMsg);
		// With the id field absent, MsgID stays 0.
		assertEquals(0, msg.MsgID);
	}

	@Test
	public void thePositionBlockIsDegreesAndMinutesBigEndian() {
		// The sensor flags are set before the block is built, since the block includes them.
		NaviTaxi.getInstance().globals.sensValues.TaxiFlag = 1;
		NaviTaxi.getInstance().globals.sensValues.PanicButton = 0;
		Location loc = new Location("gps");
		loc.setLatitude(37.9838);
		loc.setLongitude(-23.5);
		loc.setSpeed(10);
		List<Byte> b = new ArrayList<Byte>();
		new NavInfo(loc).AddToBytes(b);

		assertEquals(28, b.size());
		// Latitude 37.9838 is 37° and 0.9838 × 60 = 59.028 minutes, stored as 37 × 100 + 59 =
		// 3759. The next two bytes hold 0.028 × 10000 = 280, within ±1.
		assertEquals(3759, ((b.get(0) & 0xff) << 8) | (b.get(1) & 0xff));
		assertEquals(280, ((b.get(2) & 0xff) << 8) | (b.get(3) & 0xff), 1);
		// Longitude −23.5 is 23° 30′, stored as the signed value −2330.
		assertEquals(-2330, (short) (((b.get(4) & 0xff) << 8) | (b.get(5) & 0xff)));
		// 10 m/s becomes 36 km/h in byte 11.
		assertEquals(36, b.get(11).intValue());
		assertEquals(0x80 | 0x40 | 4, b.get(23) & 0xff);
	}
}
