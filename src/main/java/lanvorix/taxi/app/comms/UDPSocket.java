/*
 * Receives UDP datagrams on a fixed local port in a background thread and hands each to a
 * listener, and sends single datagrams to any address. StartListening first stops an earlier
 * thread; StopListening is private and only reached there. The receive loop wakes at least every
 * half second so that a cleared _isRunning ends it, after which the socket is closed and STOPPED
 * is reported.
 */
package lanvorix.taxi.app.comms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSocket {
    /**
     * Bytes of a longer datagram beyond this length are discarded by receive.
     */
    private final int  MAX_UDP_DATAGRAM_LEN = 2048;	// for UDP Packets
    private int _listenPort = 7393;
    private boolean _isRunning = false;
    private Thread _listenThread = null;
    private ISocketListener _listener = null;
    
    public boolean getIsRunning() {
    	return _isRunning;
    }
    
    public UDPSocket(int listenPort, ISocketListener listener) {
    	_listenPort = listenPort;
    	_listener = listener;
    }
	
    
    /**
     * Opens a socket on a free local port for this one datagram and closes it in every case; true
     * means send returned without throwing.
     */
    public boolean Send(String ServerIP, int ServerPort, byte[] bts) {
        boolean res = false;
        DatagramSocket socket_udp = null;
        InetAddress serverAddr;
		try {
			socket_udp = new DatagramSocket();
			serverAddr = InetAddress.getByName(ServerIP);
			DatagramPacket dp = new DatagramPacket(bts,    
			    bts.length, serverAddr, ServerPort);  
			socket_udp.send(dp);
			res = true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(socket_udp != null)
				socket_udp.close();
		}
		return res;
    }

    public void StartListening() {
    	if (_listenThread != null) {
    		StopListening();
    	}
    	_listenThread = new Thread(new Runnable() {
			public void run() {
				MonitorSocket(_listener);
			}
		});
    	_listenThread.start();
    }
    
    /**
     * Polls every millisecond until the thread ends, which can take up to the 500 ms receive
     * timeout.
     */
    private void StopListening() {
    	if (_listenThread != null) {
    		_isRunning = false;
	    	while((_listenThread != null) && (_listenThread.isAlive()))
	    	{
	    		try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	_listenThread = null;
    	}
    }
    
    
    private void MonitorSocket(ISocketListener _listener) {

    	    	    _isRunning = true;
    	    	    byte[] lMsg;
    	    	    DatagramPacket dp;
    	    	    DatagramSocket ds = null;
    	    	    try   {   
    	    	        ds = new DatagramSocket(_listenPort);   
    	    	        ds.setSoTimeout(500);
    	    	        if (_listener != null)
    	    	        	_listener.ListenerStateChanged(ISocketListener.SOCKET_STATE_STARTED);
    	    	        while(_isRunning) {
    	    	            // A new buffer on each pass, because the listener is handed the packet
    	    	            // itself and may keep it.
    	    	            lMsg = new byte[MAX_UDP_DATAGRAM_LEN];    
    	    	            dp = new DatagramPacket(lMsg, lMsg.length);
    	    	            // Timeouts and other read errors are ignored, so the loop just checks
    	    	            // _isRunning again.
    	    	            try {
    	    	            	ds.receive(dp);
    	    	            	if (_listener != null)
    	    	            		_listener.BytesReceived(dp);
    	    	            } catch (IOException f) {
    	    	            }
    	    	        }
    	    	    }   
    	    	    catch (SocketException e) 
    	    	    {
    	    	        e.printStackTrace();
    	    	    } finally {
    	    	    	if (ds != null)
    	    	    		ds.close();
    	    	    }
    	    	    _listenThread = null;
    	    	    _isRunning = false;
                if (_listener != null)
                    _listener.ListenerStateChanged(ISocketListener.SOCKET_STATE_STOPPED);
    	    	}
}
