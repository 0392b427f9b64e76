/*
 * Keeps one TCP connection to a server and passes what it receives to a listener on a background
 * thread. The server name and port are static, so every instance and setServerIP share them.
 * StartListening ends any earlier thread, then starts one that runs MonitorSocket. MonitorSocket
 * connects, reports CONNECTING, STARTED and STOPPED to the listener, and reads until the peer
 * closes, an error occurs, reconnect is disabled or the address changes. Send writes only while
 * that loop has marked the socket usable, and StopListening closes the socket so a blocked read
 * gives up.
 */
package lanvorix.taxi.app.comms;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.comms.packages.IPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Stack;

public class TCPSocket {
    /**
     * Used both as the socket receive buffer size and as the most bytes one read can return.
     */
    private final int  MAX_RECEIVE_LEN		 = 4096;	// for TCP Sockets

    public static boolean isDisableReconnect() {
        return disableReconnect;
    }

    public static void setDisableReconnect(boolean disableReconnect) {
        TCPSocket.disableReconnect = disableReconnect;
    }

    /**
     * Static so that the static setServerIP can tell a running read loop on an instance to leave.
     */
    private static boolean      forceReconnect = false;
    /**
     * When true, a newly started thread skips connecting and turns the TCP LED red, and a running
     * loop leaves after its next read.
     */
    private static boolean      disableReconnect = false;
    private static int _ServerPort = 7891;
    private static String _ServerName = "203.0.113.10";
    private boolean _isRunning = false;
    private boolean _isSocketOK = false;
    private Thread _listenThread = null;
    private OutputStream _out = null;
    private Socket           socket      = null;
    private ISocketListener _listener = null;
    private Stack<byte[]> _bytesToSend = new Stack<byte[]>();
    private static boolean _isConnected = false;
    
    public static void setServerIP(String srvName, int ServerPort) {
    	// Set before the new values are stored so it compares old against new; a running read loop
    	// sees the flag after its next read returns and leaves, so a changed address takes effect
    	// on reconnect. A change still pending stays pending when the same values come again.
    	forceReconnect = forceReconnect || (_ServerPort != ServerPort) || (!_ServerName.equals(srvName));
    	_ServerPort = ServerPort;
    	_ServerName = srvName;
    }
    
    public boolean getIsRunning() {
    	return _isRunning;
    }
    
    public static boolean getIsConnected() {
    	return _isConnected;
    }
    
    /**
     * Writes the shared static address, so it also redirects other instances, yet leaves
     * forceReconnect as it is.
     */
    public TCPSocket(int ServerPort, String ServerName, ISocketListener listener) {
    	_ServerPort = ServerPort;
    	_ServerName = ServerName;
    	_listener = listener;
    }
    
    public TCPSocket(ISocketListener listener) {
    	_listener = listener;
    }

    /**
     * Returns false when no connection is open, or when building or writing the package throws;
     * the exception is only printed.
     */
    public boolean Send(IPackage pack) {
    	boolean res = false;
    	if (_isSocketOK) {
    		try {
        		_out.write(pack.Build());
            	res = true;    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return res;
    }
    
    public void StartListening() {
    	if (_listenThread != null) {
    		StopListening();
    	}
    	_listenThread = new Thread(new Runnable() {
			public void run() {
				if (disableReconnect) {
					_isConnected = false;
					NaviTaxi._SetLed(NaviTaxi.LED_TCP, NaviTaxi.LED_RED);
				}
				else
					MonitorSocket(_listener);		
			}
		});
    	_listenThread.start();
        // The caller is held for two seconds after the thread starts, whether or not the connect
        // has finished by then.
        try {   
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Closing the socket makes a read blocked in MonitorSocket throw, which ends the loop. The
     * wait for the thread happens only if the loop was running, and it also ends once
     * MonitorSocket clears _listenThread itself.
     */
    public void StopListening() {
    	if (_listenThread != null) {
    		boolean waitStop = _isRunning;
    		_isRunning = false;
    		try {    
    			if (socket != null)
    				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		if (waitStop)
		    	while((_listenThread != null) && (_listenThread.isAlive())) {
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
    	// This connection is made to the address now set, so no earlier change waits on it.
    	forceReconnect = false;
    	if (_listener != null)
    		_listener.ListenerStateChanged(ISocketListener.SOCKET_STATE_CONNECTING);
    	
        try   {   
        	InetAddress serverAddr = InetAddress.getByName(_ServerName);  
			socket = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(serverAddr, _ServerPort);
			// Gives up after 20 seconds; the timeout is an IOException, so it ends as STOPPED.
			socket.connect(sockaddr, 20000);   
			socket.setReceiveBufferSize(MAX_RECEIVE_LEN);
			if (socket.isConnected()) {
				_isConnected = true;
			    _out = socket.getOutputStream();
			    _isSocketOK = true;
			    InputStream is = socket.getInputStream();    
			    if (_listener != null)
			    	_listener.ListenerStateChanged(ISocketListener.SOCKET_STATE_STARTED);
			    int len = 0;
			    byte[] in;  
			    byte[] buffer = new byte[MAX_RECEIVE_LEN];
			    // Once connected, the UI thread is asked to send a GPS report.
			    MainActivity.getActivity().runOnUiThread(new Runnable() {
			        public void run() {
			        	NaviTaxi.getInstance().SendGPS();
			        }
			    });
			    
			    while(_isRunning) {
			    	// Blocks until data arrives. A return of -1 means the peer closed: nothing is
			    	// delivered and the connection ends.
			    	len = is.read(buffer, 0, MAX_RECEIVE_LEN); // returns -1 if  closed
					if (len > -1) {
						in = new byte[len];
						System.arraycopy(buffer, 0, in, 0, len);
						if (_listener != null) 
							_listener.BytesReceived(in, len);
					} else {
						break;
					}
					if (disableReconnect) {
						break;
					}
					if (forceReconnect) {
						forceReconnect = false;
						break;
					}
			    }
			    _isSocketOK = false; 
			}
        } 
        catch (SocketException e) 
        {
            e.printStackTrace();
        }   
        catch (UnknownHostException e)    
        {    
            e.printStackTrace();    
        }   
        catch (IOException e) 
        {
            e.printStackTrace();   
        } finally {
        	if (socket != null)
        		try {
					socket.close();
				} catch (IOException e) {
				}
        }   
        // Reached after a normal end and after the caught connect or read exceptions, so a later
        // StartListening begins from cleared state.
        _isConnected = false;
        _listenThread = null;
        socket = null;
        _isSocketOK = false;
        _isRunning = false;
        if (_listener != null)
        	_listener.ListenerStateChanged(ISocketListener.SOCKET_STATE_STOPPED);
    }

}
