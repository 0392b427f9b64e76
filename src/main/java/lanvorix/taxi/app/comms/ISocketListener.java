/*
 * Receives socket data either as a datagram or as a byte buffer with a count, plus state changes
 * reported with the constants below.
 */
package lanvorix.taxi.app.comms;

import java.net.DatagramPacket;

public interface ISocketListener {
	
	public static final int SOCKET_STATE_STOPPED = 0;
	public static final int SOCKET_STATE_STARTED = 1;
	public static final int SOCKET_STATE_CONNECTING = 2;

	void BytesReceived(DatagramPacket packet);
	
	void BytesReceived(byte[] buffer, int count);
	
	void ListenerStateChanged(int newState);
}
