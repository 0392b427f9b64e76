package lanvorix.taxi.app;

import static lanvorix.taxi.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import lanvorix.taxi.app.comms.NaviTaxi;
import objects.TaxiMessage;
import widgets.UnreadMessagesImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Dispatch;


/** Messages from and to the centre. */
@RunWith(AppTestRunner.class)
public class MessageTest extends AppTestSupport {

	MainActivity activity;

	@Before
	public void registerAndConnect() throws Exception {
		activity = registeredAndLinked();
	}

	@Test
	public void aMessageFromTheCentrePopsUpIsStoredAndAcked() throws Exception {
		int id = dispatch.message("Καλή βάρδια");
		waitFor(() -> activity.findViewById(R.id.messageFrgMessageTextView) != null);
		assertEquals("Καλή βάρδια", ((TextView) activity.findViewById(R.id.messageFrgMessageTextView)).getText().toString());
		// The app acks with command 0x50, whose "read" field is the message id.
		assertEquals(id, dispatch.await(p -> p.cmd == 0x50).get("read"));

		ArrayList<TaxiMessage> stored = MainActivity.getMessages(null);
		assertEquals("Καλή βάρδια", stored.get(0).getMessage());
		assertTrue(stored.get(0).isInbound());
		assertFalse(stored.get(0).isRead());
		// The badge shows the database's unread count. OK marks the message read and lowers the
		// count by one.
		int unread = activity.getDb_helper().unreadMessages();
		assertTrue(unread > 0);
		assertEquals(unread, ((UnreadMessagesImageView) activity.findViewById(R.id.mainUnreadMessages)).getMessages());

		tap(activity, R.id.messageFragmentOkButton);
		assertTrue(MainActivity.getMessages(null).get(0).isRead());
		assertEquals(unread - 1, ((UnreadMessagesImageView) activity.findViewById(R.id.mainUnreadMessages)).getMessages());
	}

	@Test
	public void aMessageThatArrivesInTwoPartsPopsUp() throws Exception {
		// Seven bytes of leading fields, then a 161-byte text area starting at index 7.
		byte[] text = new byte[7 + 161];
		text[7] = 'H';
		text[8] = 'i';
		byte[] frame = Dispatch.frame(1, 32, 0x01, text);
		// The first 20 bytes come alone and the rest after a pause, so the parser must keep the
		// partial frame between reads.
		NaviTaxi.getInstance().BytesReceived(Arrays.copyOf(frame, 20), 20);
		Thread.sleep(300);
		NaviTaxi.getInstance().BytesReceived(Arrays.copyOfRange(frame, 20, frame.length), frame.length - 20);
		waitFor(() -> activity.findViewById(R.id.messageFrgMessageTextView) != null);
		assertEquals("Hi", ((TextView) activity.findViewById(R.id.messageFrgMessageTextView)).getText().toString());
	}

	@Test
	public void freeTextAndPredefinedMessagesAreSent() throws Exception {
		tap(activity, R.id.messagesButton);
		type(activity, R.id.sendMessageEditText, "Running late");
		tap(activity, R.id.sendMessageFrgSendButton);
		assertEquals("Running late", dispatch.await(p -> p.cmd == 0x02).get("text"));
		assertFalse(MainActivity.getMessages(null).get(0).isInbound());

		// predefined messages are open while a call is served
		activity.latest_accepted_call = new AcceptedCall(7, null, "", 0);
		tap(activity, R.id.messagesButton);
		ListView predefined = (ListView) activity.findViewById(R.id.sendMessageListView);
		assertTrue(predefined.isEnabled());
		shadowOf(predefined).performItemClick(1);
		// The predefined send is picked out by its "[[" marker, apart from the free-text send
		// before it.
		assertEquals("Arrived, waiting for the customer [[12", dispatch.await(p -> p.cmd == 0x02 && p.get("text").toString().contains("[[")).get("text"));
	}

	@Test
	public void theHistoryDeletesAndResends() throws Exception {
		activity.sendMessage("first", null);
		activity.sendMessage("second", null);
		activity.showMessageHistory(null);
		waitFor(() -> activity.findViewById(R.id.messageListView) != null);
		ListView history = (ListView) activity.findViewById(R.id.messageListView);
		assertEquals(2, history.getAdapter().getCount());

		String first = ((TaxiMessage) history.getAdapter().getItem(0)).getMessage();
		shadowOf(history).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button deletes the tapped message.
		tap(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(1, MainActivity.getMessages(null).size());
		assertNotEquals(first, MainActivity.getMessages(null).get(0).getMessage());

		int before = dispatch.received().size();
		// The list is looked up again, since the delete may have replaced it.
		history = (ListView) activity.findViewById(R.id.messageListView);
		String left = ((TaxiMessage) history.getAdapter().getItem(0)).getMessage();
		shadowOf(history).performItemClick(0);
		// The positive button resends. Only packets after the count taken above are matched.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(left, dispatch.await(p -> dispatch.received().indexOf(p) >= before && p.cmd == 0x02).get("text"));
	}
}
