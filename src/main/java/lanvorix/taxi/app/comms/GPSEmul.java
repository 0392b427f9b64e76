/*
 * Turns binary position records arriving on a TCP socket into Android Location objects and
 * delivers them to a LocationListener on the UI thread, standing in for a GPS source. Listening
 * begins as soon as the object is constructed.
 */
package lanvorix.taxi.app.comms;

import android.location.Location;
import android.location.LocationListener;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.comms.packages.Binary;

import java.net.DatagramPacket;

public class GPSEmul implements ISocketListener {
LocationListener _listener = null;
	TCPSocket sock = null;
	public GPSEmul(String serverIP, int port, LocationListener listener) {
		_listener = listener;
		sock = new TCPSocket(port, serverIP, this);
		sock.StartListening();
	}
	
	/**
	 * Datagram input is not used; positions come only through the byte-array callback.
	 */
	@Override
	public void BytesReceived(DatagramPacket packet) {
		//ignore
	}

	@Override
	public void BytesReceived(byte[] buffer, int count) {
		// Layout: fix type at 8, latitude at 9, longitude at 17, speed (km/h) at 25, bearing at 33
		final Location loc = new Location("GPSmulation");
		byte gpsType = buffer[8];
		
		loc.setTime(System.currentTimeMillis());
		loc.setLatitude(Binary.getDouble(buffer, 9));
		loc.setLongitude(Binary.getDouble(buffer, 17));
		// Converts km/h to m/s, so 36 km/h becomes 10.
		loc.setSpeed((float) (Binary.getDouble(buffer, 25) / 3.6));         // speed to mps
		loc.setBearing(Binary.getInt(buffer, 33));
		// Fix type 0 gets a coarse 200 m accuracy; any other type gets 20 m.
		loc.setAccuracy(gpsType == 0 ? 200 : 20);

		if(_listener != null) {
			
			MainActivity.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					_listener.onLocationChanged(loc);
				}
				
			});
		}
		

	}

	@Override
	public void ListenerStateChanged(int newState) {
		//ignore
	}

}
