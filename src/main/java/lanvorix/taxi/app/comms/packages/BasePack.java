/*
 * Frames commands for the taxi link, numbers each packet and tracks when it was sent for ack
 * retries, and finds frames in received bytes. A frame with N data bytes is N + 10 bytes long:
 * start byte 204, then N, a 4-byte serial at 2 to 5, the packet type at 6 and the command at 7.
 * The data starts at 8, end byte 170 sits at 8 + N and an XOR checksum at 9 + N. getPacket writes
 * this layout and GetPackage finds it, choosing the subclass from the packet type; Build here
 * returns null.
 */
package lanvorix.taxi.app.comms.packages;

import lanvorix.taxi.app.comms.NaviTaxi;

public class BasePack implements IPackage { 
    public static final int cm_GPS_Continous	= 1;
    public static final int cm_GPS_ReadContinous  	= 2;
    public static final int cm_GPS_Ping  	= 3;
    public static final int cm_GPS_RSS  	= 4;
    public static final int cm_GPS_RSSRead  	= 5;
    public static final int cm_SEN_Alarm	= 3;
    
    public static final int dev_GPS	= 1;
    public static final int dev_Sensors	= 3;
    public static final int dev_IP	= 7;
    public static final int dev_Navigator	= 32;
    
    public static final int cm_Msg_Base2Dev = 1;
    public static final int cm_Msg_Dev2Base = 2;
    public static final int cm_Msg_FirmStart = 3;
    public static final int cm_Msg_FirmUpld = 4;
    public static final int cm_Msg_FirmUpdate = 5;
    public static final int cm_Msg_Ack = 0x50;
    public static final int cm_Msg_DataMsg	    = 0x20;
    public static final int cm_Msg_CallStep1	   = 16;
    public static final int cm_Msg_CallStep2	   = 17;
    public static final int cm_Call_Cont	   = 81;
    public static final int cm_Msg_CallInform	= 18;
    
    public static final int cm_Msg_SetDest	    = 64;
    public static final int cm_Msg_CallCancel  = 65;
    
    public static final int cm_Msg_Login	    = 48;
    public static final int cm_Msg_LogOut	    = 49;
    
    public static final int cm_NAV_ASK_FOR  = 241;
    public static final int cm_NAV_ANS_FOR  = 242;
    public static final int cm_NAV_ANS_END  = 243;
    public static final int cm_NAV_ALARM_PCK  = 244;
    public static final int cm_NAV_ALARM_END  = 245;
    public static final int cm_NAV_ALARM_INF  = 246;
    
    public static final int cm_INT_ASK_ACK  = 3;
    public static final int cm_INT_ANS_ACK  = 4;


    public static final int cm_Piatsa_GetInfo  = 6;
    public static final int cm_Piatsa_Info  = 7;
    public static final int cm_Msg_PiatsaInform  = 33;
    public static final int cm_Pharm_Info  = 8;
    
    
	
    /**
     * The size of a frame with no data: start, length, four serial bytes, type, command, end and
     * checksum.
     */
    static final int minPackLen 		= 10;
	static final int StartByte 		= 204;
	static final int EndByte 		= 170;
	/**
	 * Shared by all packets; as a short it runs past 32767 to -32768.
	 */
	private static short g_msgID = 0;
	
	
	private int serial = 0;
	private int packetType = 0;
	private int cmdType = 0;
	private short msgID = 0;
	private boolean askAck = false;
	private byte[] data = null;
	private long timeSent = 0;
	private int retries = 0;
	private Object tag = null;
	
	public BasePack() {
		msgID = ++g_msgID;
	}
	
	
	public boolean isAckTimePassed(long t) {
		return (t - timeSent) > NaviTaxi.TCP_ACK_TIMEOUT;
	}
	
	public int getSerial() {
		return serial;
	}

	public void setSerial(int v) {
		serial = v;
	}
	public int getRetries() {
		return retries;
	}
	public void Retry(long t) {
		timeSent = t;
		retries++;
	}

	public Object getTag() {
		return tag;
	}
	public void setTag(Object v) {
		tag = v;
	}
	

	public int getPacketType() {
		return packetType;
	}

	public void setPacketType(int v) {
		packetType = v;
	}
	

	public int getCommandType() {
		return cmdType;
	}

	public void setCommandType(int v) {
		cmdType = v;
	}

	public boolean getAskAck() {
		return askAck;
	}

	public void setAskAck(boolean v) {
		askAck = v;
	}
	
	/**
	 * Reading the ID also stamps timeSent, so isAckTimePassed counts from the last call here or to
	 * Retry.
	 */
	public short getMsgID() {
		timeSent = System.currentTimeMillis();
		return msgID;
	}

	public void setMsgID(short v) {
		msgID = v;
	}
	
	public byte[] getData() { return data;	}
	public void setData(byte[] bts) { data = bts;	}
	
	
	/**
	 * Returns null for null data or when fewer than 10 bytes remain from the start byte; otherwise
	 * getBytesRead says how many bytes from the given offset the caller can drop. Example: a start
	 * byte at index 3 of a 30-byte buffer read from 0, with N = 5, needs 18 bytes, finds the end
	 * byte at 16 and reports 18 read.
	 */
	public static PackageResult GetPackage(byte[] data, int packLen, int offset) {
       PackageResult res = null;
       if (data == null)
    	   return null;
       int len = packLen;
       int oldOffset = offset;
       while ((offset < len) && (Binary.BtoI(data[offset]) != StartByte))
            offset++;

       res = new PackageResult(); 
       res.setBytesRead(offset - oldOffset);
       
       if ((len - offset) < minPackLen)
           return null;

       int dataLen = Binary.BtoI(data[offset + 1]);
       // The frame is not all there yet: only the skipped bytes are reported and no package is
       // set.
       if ((offset + 10 + dataLen) > len)
           return res;
       
       // Bad end byte: the count stops at that byte, so the next scan starts from it.
       if (Binary.BtoI(data[offset + 8 + dataLen]) != EndByte) {
    	   res.setBytesRead(8 + dataLen + offset - oldOffset);
           return res;
       }
       	       	
       res.setBytesRead(10 + dataLen + offset - oldOffset);
       // The packets parse up to the frame's end byte, not past it into the next frame.
       int frameEnd = offset + 9 + dataLen;
       int packetType = Binary.BtoI(data[offset + 6]);
      
       IPackage pack = null;
       
       // An unknown packet type still consumes the whole frame but leaves the package null.
       switch (packetType)
       {
           case dev_GPS:
                pack = new Pack_GPS(data, offset + 1, frameEnd);
                break;
           case dev_IP:
                pack = new Pack_IP(data, offset + 1, frameEnd);
                break;
           case dev_Sensors:
               pack = new Pack_Sensors(data, offset + 1, frameEnd);
               break;
           case dev_Navigator:
        	   pack = new Pack_Nav(data, offset + 1, frameEnd);
        	   break;
           default:       
       }
       res.setPackage(pack);
       return res;
   }
	
	
    /**
     * Expects offset at the length byte, as GetPackage passes it; reads the serial, type and
     * command and returns offset + 7, the index of the first data byte.
     */
    public int Parse(byte[] data, int offset, int len) {
      int idx = offset + 1;
      serial = Binary.getInt(data, idx);
      idx += 4;
      packetType = Binary.BtoI(data[idx++]);
      cmdType = Binary.BtoI(data[idx++]);
      return idx;
    }	
    
    public byte[] Build() {
    	return null;
    }    
    
    protected byte[] getPacket(Byte[] data) {
      int dataLen = 0;
      if (data != null)
    	  dataLen = data.length;
      int ackLenReq = 0;
      if (askAck)
    	  ackLenReq = BasePack.minPackLen + 2;
      // With askAck, 12 more bytes hold a following frame that asks for an ack.
      byte[] res = new byte[dataLen + minPackLen + ackLenReq];
      res[0] = (byte) StartByte;
      // Only the low 8 bits of the data length fit here.
      res[1] = (byte) dataLen;

      Binary.putBytes(serial, res, 2);
      res[6] = (byte)packetType;
      res[7] = (byte)cmdType;
      int i = 0;
      if (dataLen > 0) {
	      for (i = 0; i < dataLen; i++) {
	          res[i + 8] = data[i];
	      }
      }
      res[dataLen + 8] = (byte)EndByte;
      
      // CRC
      int crc = 0;
      // XOR of every byte from the start byte through the end byte.
      for (i = 0; i < dataLen + 9; i++) {
          crc ^= Binary.BtoI(res[i]);
      }
      res[dataLen + 9] = (byte)crc;
      
      // Build ACK
      if (ackLenReq > 0) {
    	  // The appended frame carries this packet's serial and message ID, and getMsgID starts
    	  // the ack timer.
    	  Pack_IP p = new Pack_IP(cm_INT_ASK_ACK);
    	  p.setSerial(serial);
    	  p.ackPackID = getMsgID();
        byte[] btsAck = p.Build();
        System.arraycopy(btsAck, 0, res, dataLen + BasePack.minPackLen, btsAck.length);
      }
      return res;	
	}
	
}
