/*
 * Keeps a taxi device's link to its dispatch server. Init opens a TCPSocket to the configured
 * address and starts two threads. One thread splits incoming bytes from a fixed buffer into
 * packages and passes them to a listener. The other resends packages that have not been
 * acknowledged in time. Outgoing requests are built as packages and all go through SendPacket,
 * which stamps the serial, blinks the TCP LED and files packages that ask for acknowledgement in
 * _packWaitAck by message id until an answer removes them. Init creates the socket and both
 * threads, so it has to run before sending or Stop.
 */
package lanvorix.taxi.app.comms;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import lanvorix.taxi.app.DeviceCredentials;
import lanvorix.taxi.app.IniHelper;
import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import lanvorix.taxi.app.comms.packages.BasePack;
import lanvorix.taxi.app.comms.packages.Binary;
import lanvorix.taxi.app.comms.packages.IPackage;
import lanvorix.taxi.app.comms.packages.NavInfo;
import lanvorix.taxi.app.comms.packages.Pack_GPS;
import lanvorix.taxi.app.comms.packages.Pack_IP;
import lanvorix.taxi.app.comms.packages.Pack_Nav;
import lanvorix.taxi.app.comms.packages.Pack_Sensors;
import lanvorix.taxi.app.comms.packages.PackageResult;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import objects.TaxiMessage;

public class NaviTaxi implements ISocketListener {
    /**
     * Colour values, passed as the second argument of _SetLed.
     */
    public final static int	LED_GRAY	= 0;
    public final static int	LED_RED		= 2;
    public final static int	LED_GREEN	= 1;

    /**
     * LED indices, passed as the first argument of _SetLed. LED_GPS is 0, LED_TCP 1, LED_FLAG 2
     * and LED_PANIC 3, so LED_PANIC sharing 3 with LED_BLUE causes no clash.
     */
    public final static int   LED_PANIC	= 3;
    public final static int   LED_FLAG	= 2;
    public final static int   LED_BLUE	= 3;

    public final static int LED_GPS	= 0;
    public final static int LED_TCP	= 1;

    public final static int TCP_ACK_TIMEOUT	= 2000;
    /**
     * When an overdue package's getRetries() has reached this count, it is dropped and reported as
     * failed instead of being resent.
     */
    public final static int TCP_PACK_RETRIES	= 3;

    /**
     * Delay in ms after a blue (receive) or gray (send) blink before message 2 sets the TCP LED
     * back to green or red.
     */
    final int TCP_BLINK_TIMEOUT		= 200;
    /**
     * Used to compute timeToReconnect as now plus retries times this value. For example, after 3
     * failed connects the time is 30000 ms ahead.
     */
    final int TCP_RECONNECT_TIMEOUT = 10000;
    /**
     * reconnectHandler calls StartListening while the connect count stays below 5. On the fifth it
     * clears that count and raises the GPRS reset count, which calls ResetGPRS only while it stays
     * below 3.
     */
    final int TCP_RECONNECT_FAILED_RETRIES = 5;
    final int GPRS_RECONNECT_FAILED_RETRIES = 3;

    /**
     * Message id of the last package handed to the listener. It is -1 at first, so the first
     * package with any other id gets through.
     */
    private static int lastPackProcessed	= -1;
    private int retries_tcp_connect			= 0;
    private int retries_gprs_reset			= 0;
    private boolean lastPiatsaRequest		= true;

    /**
     * SendLogin(pass, false) adds 10000 to this short. For example, 1234 is sent as 11234, and a
     * pass above 22767 wraps to a negative value.
     */
    private short LoginPassword				= 0;
    /**
     * Init replaces the default with the device ID, and SendPacket copies it into every non-null
     * package.
     */
    private	int Serial						= 1000;

    private	TCPSocket socket				=null;
    /**
     * Volatile because both worker threads poll it as their loop condition. Stop clears it to end
     * them.
     */
    private volatile boolean _Active 		=false;
    /**
     * Init replaces these defaults only when the configured port is non-zero and the IP is
     * non-empty.
     */
    private	int _ServerPort					= 7891;
    private String _ServerIP				= "203.0.113.10";

    /**
     * inputLen grows as chunks arrive and inputRead advances as packages are parsed. Both return
     * to 0 only when every byte received has been parsed.
     */
    private	int inputLen					= 0;	// Number of bts in buffer
    private	int inputRead					= 0;	// Number of bts processed from buffer
    /**
     * A chunk that would bring inputLen to 16384 or more is dropped whole. For example, with 16000
     * bytes buffered, a 400-byte chunk is discarded.
     */
    private final int MAX_INPUT_BUF_LEN		= 16384;// Max number of bts in buffer
    private byte[] inBuffer					= new byte[MAX_INPUT_BUF_LEN];
    private	Thread _processThread			= null;
    private Thread _tcpAckCheckThread		= null;

    /**
     * Monitor for the wait/notify handshake between BytesReceived or Stop and PacketProcessor.
     */
    private Object _syncProcess				= new Object();
    private boolean _dataPending			= false;	// Bytes received since the processor last looked, guarded by _syncProcess

    public NaviTaxiListenerBase _listener	= null;
    /**
     * Packages awaiting acknowledgement, keyed by message id, so a second package with the same id
     * replaces the first. Every access is synchronized on the table itself.
     */
    private Dictionary<Short, IPackage> _packWaitAck 	= new Hashtable<Short, IPackage>();

    private Context _ctx;

    /**
     * Last socket state reported. ListenerStateChanged ignores repeats of the same state.
     */
    int lastState							= 0;
    long timeToReconnect					= -1;
    /**
     * Each message counts one failed connect attempt. BytesReceived resets both counters, so the
     * escalation only builds while nothing arrives.
     */
    private Handler reconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            retries_tcp_connect++;
            if(retries_tcp_connect < TCP_RECONNECT_FAILED_RETRIES){
                socket.StartListening();
            }else{
                retries_gprs_reset++;
                retries_tcp_connect = 0;
                if(retries_gprs_reset < GPRS_RECONNECT_FAILED_RETRIES){
                    ResetGPRS();
                }
            }
            super.handleMessage(msg);
        }
    };

    private	Handler ledTCPResetHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // -1 forces red, 0 forces green, and 2 picks green or red from the live connection
            // state after a blink.
            switch (msg.what){
                case -1:
                    _SetLed(NaviTaxi.LED_TCP, NaviTaxi.LED_RED);
                    break;
                case 0:
                    _SetLed(NaviTaxi.LED_TCP, NaviTaxi.LED_GREEN);
                    break;
                case 2:
                    if(socket != null && TCPSocket.getIsConnected()){
                        _SetLed(NaviTaxi.LED_TCP, NaviTaxi.LED_GREEN);
                    }else{
                        _SetLed(NaviTaxi.LED_TCP, NaviTaxi.LED_RED);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private static NaviTaxi _instance = null;
    /**
     * Lazily creates the one shared instance. The static _SetLed reaches the listener through
     * _instance, so it acts on the object built here.
     */
    public static NaviTaxi getInstance() {
        if (_instance == null) {
            _instance = new NaviTaxi();
        }
        return _instance;
    }

    @Override
    public void BytesReceived(DatagramPacket packet) {
        // Passes on only the first getLength() bytes of the packet's backing array.
        this.BytesReceived(packet.getData(), packet.getLength());
    }

    @Override
    public void BytesReceived(byte[] data, int len) {
        boolean btsAdded = false;
        // Any received data proves the link works, so both reconnect counters restart from zero.
        synchronized (inBuffer) {
            retries_tcp_connect = 0;
            retries_gprs_reset = 0;
            if (inputLen + len < MAX_INPUT_BUF_LEN) {
                System.arraycopy(data, 0, inBuffer, inputLen, len);
                inputLen += len;
                btsAdded = true;
            }
        }
        if (btsAdded) {
            // Setting _dataPending under the monitor lets the processor see the new bytes even if
            // it was not yet waiting when notify ran.
            synchronized (_syncProcess) {
                _dataPending = true;
                _syncProcess.notify();
            }
        }
        // Blinks blue even for a dropped chunk. After 200 ms, message 2 restores green or red from
        // the connection state.
        _SetLed(NaviTaxi.LED_TCP, NaviTaxi.LED_BLUE);
        Message msg = new Message();
        msg.what = 2;
        ledTCPResetHandler.sendMessageDelayed(msg, TCP_BLINK_TIMEOUT);
    }

    private void ResetGPRS(){

    }

    @Override
    public void ListenerStateChanged(int state) {
        // Only real changes are forwarded to the listener and the LED, so repeated reports of one
        // state cause nothing.
        if (lastState != state) {
            lastState = state;
            if (_listener != null) {
                _listener.OnConnectionStateChange(state);
            }
            if(state == SOCKET_STATE_STOPPED){
                if(_Active){
                    // A reconnect time is computed only for a stop that happens while the object
                    // is still active. For example, with retries_tcp_connect at 2, it lands 20000
                    // ms ahead.
                    timeToReconnect = System.currentTimeMillis() + retries_tcp_connect * TCP_RECONNECT_TIMEOUT;
                }
            }
            Message msg = new Message();
            // STARTED turns the TCP LED green, and every other state turns it red.
            msg.what = state == SOCKET_STATE_STARTED ? 0 : -1;
            ledTCPResetHandler.sendMessage(msg);
        }
    }

    public void Init(Context ctx, NaviTaxiListenerBase listener, DeviceCredentials deviceCredentials) {
        _ctx = ctx;
        Binary.InitOEM(_ctx, "oemandroid.bin");
        _Active = true;
        if (listener != null) {
            _listener = listener;
        } else {
            _listener = new NaviTaxiListenerBase();
        }

        // Get server data
        IniHelper helper = new IniHelper(MainActivity.getActivity().getDb_helper(), "commtaxi.ini");
        // Integer.valueOf throws NumberFormatException when the device ID or port is not a decimal
        // number, which stops Init here.
        int serial = Integer.valueOf(deviceCredentials.getDeviceID());
        String serverIP = helper.getStringValue("DGRAM","ADDROUT",deviceCredentials.getServerIP());
        int serverPort = helper.getIntValue("DGRAM","PORTOUT",Integer.valueOf(deviceCredentials.getServerPort()));
        // Assign to local varibales only non-zero
        this.Serial = serial;
        if (serverPort != 0) {
            _ServerPort = serverPort;
        }
        if (serverIP != null && serverIP.length() > 0) {
            _ServerIP = serverIP;
        }
        // The socket starts before the processor thread. Bytes that arrive earlier stay buffered
        // with _dataPending set, so the first wait does not block on them.
        socket = new TCPSocket(_ServerPort, _ServerIP, this);
        socket.StartListening();

        _processThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PacketProcessor();
            }
        });
        _processThread.start();

        // Once a second, finds overdue packages in _packWaitAck, reports those past the retry
        // limit as failed and resends the rest.
        _tcpAckCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int lostPackets = 0;
                while (_Active) {
                    try {
                        Thread.sleep(1000);
                        long t = System.currentTimeMillis();
                        ArrayList<IPackage> packsToResend = new ArrayList<IPackage>();
                        synchronized (_packWaitAck) {
                            Enumeration<Short> keys = _packWaitAck.keys();
                            // Keys are collected and removed after the enumeration ends, rather
                            // than while it is walking the table.
                            ArrayList<Short> todel = new ArrayList<Short>();
                            boolean failedPack = false;
                            while (keys.hasMoreElements()) {
                                Short key = keys.nextElement();
                                IPackage p = _packWaitAck.get(key);
                                if (p.isAckTimePassed(t)) {
                                    // An overdue package is removed either way. Only one with
                                    // retries left is queued for resending.
                                    if (p.getRetries() >= TCP_PACK_RETRIES) {
                                        failedPack = true;
                                        todel.add(key);
                                        if (_listener != null) {
                                            _listener.OnPackSent(p, false, key);
                                        }
                                        lostPackets++;
                                    } else {
                                        todel.add(key);
                                        packsToResend.add(p);
                                    }
                                }
                            }
                            if (failedPack) {
                                // A single package that failed for good is enough to restart the
                                // socket.
                                socket.StartListening();
                            }
                            for (int i = 0; i < todel.size(); i++) {
                                _packWaitAck.remove(todel.get(i));
                            }
                        }
                        // Resend failed packs
                        if (packsToResend.size() > 0) {
                            // Resending happens outside the _packWaitAck lock. SendPacket takes
                            // that lock itself and puts the package back under the same id,
                            // whether or not the send succeeds.
                            for (int j = 0; j < packsToResend.size(); j++) {
                                IPackage p = packsToResend.get(j);
                                // Retry(t) runs before the send so the package's retry state moves
                                // forward and its next deadline starts from t.
                                p.Retry(t);
                                TaxiMessage.MessageId messageid = null;
                                if(p.getTag() != null){
                                    // The tag restores the MessageId from the first send, so a
                                    // resend updates the same MainActivity id field.
                                    messageid = (TaxiMessage.MessageId) p.getTag();
                                }
                                SendPacket(p,messageid);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        _tcpAckCheckThread.start();

        globals.g_DeviceID				= serial;

        // Predefined settings
        globals.g_UseScreenTaxiFlag		= true;

        // Defaults applied on every Init, before the listener's own Init sees the globals.
        globals.g_ZoomLevelChangePrc	= 66;				// 66%
        globals.g_FOR_Dist				= 5000.0;			// 5km range for FOR
        globals.g_GPS_Cont_Active		= true;				// Continuous GPS transmission enabled
        globals.g_GPS_Cont_Period		= 30;			 	// Send GPS every 30 seconds, minimum
        globals.g_GPS_Cont_RejectIllegal= true;				// reject illegal by default
        globals.g_GPS_Cont_RejectZero	= false;			// Accept zero coordinates by default
        globals.g_AutoLeavePiatsaSpeed	= 30;				// Km/h

        globals.LastCallID				= 0;
        globals.TempLastCallID			= 0;
        globals.LastCallInfo			= "";
        globals.TempLastCallInfo		= "";
        globals.LastCallX				= 0.0;
        globals.LastCallY				= 0.0;
        globals.TempLastCallX			= 0.0;
        globals.TempLastCallY			= 0.0;
        globals.LoginOK					= false;
        globals.LoginPass				= 0;

        // 0xFF marks each sensor value as not yet reported. TaxiFlag becomes 1 because
        // g_UseScreenTaxiFlag was set just above.
        globals.sensValues.BatteryLow		= (byte)0xFF;
        globals.sensValues.BatteryOperation	= (byte)0xFF;
        globals.sensValues.OverHeat			= (byte)0xFF;
        globals.sensValues.PanicButton		= (byte)0xFF;
        globals.sensValues.TaxiFlag			=  globals.g_UseScreenTaxiFlag ? (byte)1 : (byte)255;	// ->1

        // Runs after the socket, the threads and the globals are set up, so the listener can
        // already send and read defaults.
        _listener.Init();

        if (globals.g_UseScreenTaxiFlag) {
            globals.sensValues.TaxiFlag = 1;
            // The screen flag starts green and the panic LED gray, matching TaxiFlag 1 and no
            // alarm.
            _SetLed(LED_FLAG, LED_GREEN);
            _SetLed(LED_PANIC, LED_GRAY);
        }

    }

    /**
     * Static, so code without a reference can reach the LEDs. It goes through the shared
     * instance's listener and does nothing while that listener is null.
     */
    static void _SetLed(int idx, int value) {
        if (_instance._listener != null) {
            _instance._listener._SetLed(idx, value);
        }
    }

    /**
     * Stop Navitaxi operations
     */
    public void Stop() {
        // _Active is cleared before the notify. This way the woken processor leaves its wait loop
        // instead of waiting again.
        this._listener.Stop();
        _Active = false;
        socket.StopListening();
        // Stop processor thread
        synchronized (_syncProcess) {
            _syncProcess.notify();
        }
        // Polls every millisecond until both threads end. The ack thread can take up to about a
        // second, because it only checks _Active after its sleep.
        while (_processThread.isAlive()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        while (_tcpAckCheckThread.isAlive()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Processing in separate thread
     */
    private void PacketProcessor() {
        // Sleeps until data is pending or the object stops. It then parses packages from inputRead
        // up to a snapshot of inputLen and passes each one to ProcessPack.
        while (_Active) {
            synchronized (_syncProcess) {
                try {
                    // Waits only while active with no new bytes, so a notify from BytesReceived
                    // or Stop that came before the wait is not lost.
                    while (_Active && !_dataPending) {
                        _syncProcess.wait();
                    }
                    _dataPending = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!_Active) {
                break; // while(active) loop
            }

            // Read input_buffer to get packages
            boolean hasData;
            int lenW;
            PackageResult nextRes = null;	// Result read for next PackageResult
            synchronized (inBuffer) {
                hasData = inputLen > inputRead;
                // lenW is a snapshot of inputLen, so parsing never reads past bytes that were
                // fully copied in, while BytesReceived keeps appending beyond it.
                lenW	= inputLen;
            }

            while (hasData) {
                if (!_Active) {
                    return;
                }

                PackageResult res;
                // A package already parsed as the look-ahead of the previous pass is used as is,
                // not parsed again.
                if (nextRes == null) {
                    res = BasePack.GetPackage(inBuffer, lenW, inputRead);
                } else {
                    res = nextRes;
                    nextRes = null;
                }
                if ((res != null) && (res.getBytesRead() > 0)) {
                    inputRead += res.getBytesRead();
                    if (res.getPackage() != null) {

                        // Check if there is next IP
                        nextRes = BasePack.GetPackage(inBuffer, lenW, inputRead);
                        if ((nextRes != null) && (nextRes.getPackage() != null)
                                && (nextRes.getPackage().getPacketType() == BasePack.dev_IP)
                                && (nextRes.getPackage().getCommandType() == BasePack.cm_INT_ASK_ACK)) {
                            // Assign IP packet ID to the last one
                            Pack_IP p = (Pack_IP) nextRes.getPackage();
                            res.getPackage().setMsgID(p.getAckPackID());
                        }

                        // Process the last
                        ProcessPack(res.getPackage());
                    }
                } else {
                    // A null result or zero bytes read means the rest of the buffer holds no
                    // complete package yet: it stays for the bytes still to come.
                    break;
                }

                // Check to continue
                synchronized (inBuffer) {
                    hasData = inputLen > inputRead;
                    lenW	= inputLen;
                }
            } // while hasData

            // Clear buffer when fully processed
            synchronized (inBuffer) {
                // Only a fully consumed buffer is reset. A partial package keeps its offset, and
                // later bytes are appended after it.
                if (inputLen <= inputRead) {
                    inputLen = 0;
                    inputRead = 0;
                }
            }
        } // while(active)
    }

    /**
     * Handle incoming packages
     */
    private void ProcessPack(IPackage pack) {
        // IP pings are answered and go no further. Ack answers clear their waiting entry and then
        // continue to the duplicate check and the listener.
        if (pack instanceof Pack_IP) {
            Pack_IP pip = (Pack_IP)pack;
            switch (pip.getCommandType()) {
                case BasePack.cm_INT_ASK_ACK: // IP PING
                    // The reply echoes the ping's ack id and asks for no acknowledgement of its
                    // own, so pings do not produce an endless exchange.
                    Pack_IP p = new Pack_IP(BasePack.cm_INT_ANS_ACK);
                    p.setAskAck(false);
                    p.setAckPackID(pip.getAckPackID());
                    SendPacket(p,null);
                    return;
                case BasePack.cm_INT_ANS_ACK:
                    Short packID = pip.getAckPackID();
                    synchronized (_packWaitAck) {
                        IPackage packW = _packWaitAck.get(packID);
                        // An ack for an id that is not waiting, for example one that was already
                        // dropped after its retries, is ignored.
                        if (packW!= null) {
                            if (_listener != null) {
                                _listener.OnPackSent(packW, true, packID);
                            }
                            _packWaitAck.remove(packID);
                        }
                    }
                    break;
            } // switch
        }
        // Only consecutive repeats are skipped. The same id arriving after a different package is
        // delivered again.
        if (pack.getMsgID() != lastPackProcessed) {
            lastPackProcessed = pack.getMsgID();
            if (_listener != null) {
                _listener.OnNewPacket(pack);
            }
        } else {
            System.out.print("Skipped retransmit pack");
        }
    }

    private NavInfo getNav(){
        Location loc =  MainActivity.last_known_location;
        // With no known location, an empty NavInfo is sent instead.
        return loc == null ? new NavInfo() : new NavInfo(loc);
    }
    public void sendSetAlarm(boolean set){
        // Alarm id 1 carries 1 for set and 0 for clear. The same byte is used as the LED value,
        // giving green for 1 and gray for 0.
        byte flagV = (byte) (set ? 1 : 0);
        globals.sensValues.PanicButton = flagV;
        _SetLed(LED_PANIC, flagV);
        SendAlarm((byte) 1,globals.sensValues.PanicButton);
    }

    public void setTaxiFlag(boolean set){
        // Inverted mapping: true stores 0, which is gray on the flag LED, and false stores 1,
        // which is green. It is sent as alarm id 0.
        byte flagV = (byte) (set ? 0 : 1);
        globals.sensValues.TaxiFlag = flagV;
        _SetLed(LED_FLAG, flagV);
        SendAlarm((byte) 0,globals.sensValues.TaxiFlag);
    }

    public void SendLogin(short pass, boolean withCalls) {
        // LoginOK is cleared before sending, and the login package asks for no acknowledgement.
        globals.LoginOK = false;
        globals.LoginPass = pass;
        LoginPassword = pass;
        if (!withCalls) {
            LoginPassword += 10000;
        }
        SendLogin();
    }

    public void SendLogout() {
        this.intSendLogout();
    }

    public void SendPacket(IPackage pack,TaxiMessage.MessageId messageId) {
        // Locking on this serialises sends from the UI and from the ack-check thread.
        synchronized (this) {
            if (pack != null) {
                pack.setSerial(Serial);
                pack.setTag(messageId);
            }
            _SetLed(LED_TCP, LED_GRAY);
            Message msg = new Message();
            msg.what = 2;
            ledTCPResetHandler.sendMessageDelayed(msg, TCP_BLINK_TIMEOUT);
            // Restarts the socket when it has stopped running before trying to send.
            if (socket == null || !socket.getIsRunning()) {
                socket.StartListening();
            }
            if (socket.Send(pack)) {
                short key = pack.getMsgID();
                // Records the sent message id of pick-up, arrival and go messages in MainActivity.
                if(messageId != null){
                    if(messageId.equals(TaxiMessage.MessageId.CUST_PICK_UP)){
                        MainActivity.getActivity().customer_pick_up_id = key;
                    }else if(messageId.equals(TaxiMessage.MessageId.CUSTOMER_ARRIVED)){
                        MainActivity.getActivity().customer_arrived_id = key;
                    }else if(messageId.equals(TaxiMessage.MessageId.OK_GO)){
                        MainActivity.getActivity().ok_go_message_id = key;
                    }

                }
                if (pack.getAskAck()) {
                    synchronized (_packWaitAck) {
                        _packWaitAck.put(pack.getMsgID(), pack);
                    }
                }
            } else {
                // A failed send of an ack-asking package is still filed, so the ack-check thread
                // resends it once it is overdue.
                if (pack.getAskAck()) {
                    // Add it to queue to wait retry
                    synchronized (_packWaitAck) {
                        _packWaitAck.put(pack.getMsgID(), pack);
                    }
                }
            }
        }
    }

    public void SendAlarm(byte alarm,byte value) {
        Pack_Sensors pack = new Pack_Sensors(BasePack.cm_SEN_Alarm);
        pack.AlarmID = alarm;
        pack.AlarmVal = value;
        pack.NavInfo = getNav();
        pack.setAskAck(true);
        SendPacket(pack,null);
    }

    public void SendMessage(String message,TaxiMessage.MessageId message_id) {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_Dev2Base);
        // The serial set here is written again by SendPacket.
        pack.setSerial(Serial);
        pack.txtMsg = message;
        pack.AnswerType = 0;
        pack.NavInfo = getNav();
        pack.setAskAck(true);
        SendPacket(pack,message_id);
    }

    private void SendLogin() {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_Login);
        pack.setSerial(Serial);
        pack.LoginPassword = LoginPassword;
        pack.NavInfo = getNav();
        pack.setAskAck(false);
        String version = MainActivity.getActivity().getString(R.string.version);
        // The app version without its dots travels in CallID. For example, "2.1.5" becomes 215,
        // and a value that does not parse leaves 0.
        version = version.replace(".","");
        pack.CallID = 0;
        try{
            pack.CallID = Integer.valueOf(version);
        }catch(Exception e){
            e.printStackTrace();
        }

        SendPacket(pack,null);
    }

    private void intSendLogout() {

        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_LogOut);
        pack.setSerial(Serial);
        pack.NavInfo = getNav();
        pack.setAskAck(true);

        pack.CallID = 0;

        SendPacket(pack,null);
    }

    public void SendGPS() {
        if(!MainActivity.getActivity().inDemo()){
            Pack_GPS pack = new Pack_GPS(BasePack.cm_GPS_Continous);
            pack.NavInfo = getNav();
            SendPacket(pack,null);
        }

    }

    public void RequestPharmsInfo() {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Pharm_Info);
        pack.Answer = 4;

        pack.setAskAck(true);
        pack.NavInfo = getNav();

        Location loc = MainActivity.last_known_location;
        if(loc != null){
            pack.vehX = loc.getLongitude();
            pack.vehY = loc.getLatitude();
        }else{
            // vehX carries longitude and vehY latitude, and both are 0 when no location is known.
            pack.vehX = pack.vehY = 0;
        }
        SendPacket(pack,null);
    }

    public void RequestPiastaOrder() {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_PiatsaInform);
        pack.AnswerType	= 1;
        pack.setAskAck(true);
        pack.CallID		= 0;
        pack.NavInfo	= getNav();

        SendPacket(pack,null);
    }

    public void RequestTaxisInPiasta(boolean getAll) {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Piatsa_GetInfo);
        lastPiatsaRequest = getAll;
        // Answer 1 asks for all taxis and 2 for the narrower set. The choice is kept for
        // getLastPiatsaRequest.
        pack.Answer		= (byte)(getAll ? 1 : 2);
        pack.NavInfo	= getNav();
        pack.setAskAck(true);

        SendPacket(pack,null);
    }

    public void SendCallResponse(int callID,byte answer, double distToCustomer){
        Log.d("SendCallResponse","SendCallResponse for callid:"+callID+" answer:"+answer+" distance :"+distToCustomer);
        // The command id comes from globals.lastCallCmdID, so the answer matches the call command
        // last received.
        Pack_Nav pack = new Pack_Nav(globals.lastCallCmdID);
        pack.setAskAck(true);
        pack.CallID		= callID;
        // The distance is scaled by 1000. For example, 2.5 is sent as 2500.
        pack.maxDist	= distToCustomer * 1000;
        pack.NavInfo	= getNav();
        pack.Answer		= answer;
        pack.vehX = globals.LastVehX;
        pack.vehY = globals.LastVehY;
        pack.X0	= globals.LastCallX;
        pack.Y0	= globals.LastCallY;
        SendPacket(pack,null);
    }

    public void SendPiatsaEnterLeave(boolean enter) {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_DataMsg);
        pack.setAskAck(true);
        pack.NavInfo = getNav();
        pack.AnswerType = (byte)(enter ? 1 : 2);	// Enter : Leave
        SendPacket(pack,null);
    }

    public void SendCallCancel() {

        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_DataMsg);
        pack.setAskAck(true);
        pack.NavInfo = getNav();
        // Cancel, no-show and pick-up share cm_Msg_DataMsg and differ only by AnswerType: 244, 243
        // and 255.
        pack.AnswerType = 244;
        pack.setAskAck(true);
        pack.CallID = getInstance().globals.LastCallID;
        SendPacket(pack,null);
    }

    public void SendCustNoShow()
    {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_DataMsg);
        pack.setAskAck(true);
        pack.NavInfo = getNav();
        pack.AnswerType = 243;
        pack.setAskAck(true);
        pack.CallID = getInstance().globals.LastCallID;
        SendPacket(pack,null);
    }

    public void SendCallContAskAck(int callID) {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Call_Cont);
        pack.setAskAck(true);
        pack.CallID = callID;
        SendPacket(pack,null);
    }

    public void SendCustPickUp() {
        Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_DataMsg);
        pack.NavInfo = getNav();
        pack.AnswerType = 255;
        pack.setAskAck(true);
        pack.CallID = getInstance().globals.LastCallID;
        // The CUST_PICK_UP tag makes SendPacket store this message id in customer_pick_up_id.
        SendPacket(pack,TaxiMessage.MessageId.CUST_PICK_UP);
    }

    public void SendMsgAckPack(Pack_Nav pkg) {
        // Only messages with a non-zero MsgID are acknowledged. The PREDEFINED tag matches none of
        // SendPacket's id fields.
        if (pkg.MsgID != 0) {
            Pack_Nav pack = new Pack_Nav(BasePack.cm_Msg_Ack);
            pack.setAskAck(true);
            pack.MsgID = pkg.MsgID;
            SendPacket(pack, TaxiMessage.MessageId.PREDEFINED);
        }
    }

    public void RequestFOR() {
        // Without a location, the search centre stays at 0,0. X is longitude and Y latitude.
        double X = 0.0;
        double Y = 0.0;
        Location loc = MainActivity.last_known_location;
        if(loc != null){
            X = loc.getLongitude();
            Y = loc.getLatitude();
        }
        Pack_Nav pack = new Pack_Nav(BasePack.cm_NAV_ASK_FOR);
        pack.NavInfo	= getNav();
        pack.X0			= X;
        pack.Y0			= Y;
        // g_FOR_Dist is 5000.0 after Init.
        pack.maxDist	= globals.g_FOR_Dist;
        pack.setAskAck(true);
        SendPacket(pack,null);
    }

    /**
     * Shared settings and last-call state. The call methods read it through getInstance().globals.
     */
    public Globals globals = new Globals();


    public boolean getLastPiatsaRequest(){
        return this.lastPiatsaRequest;
    }

}
