/*
 * Internal acknowledgement packet. Each instance takes the shared counter's current value as its
 * packID, and only the sending constructor then advances the counter. Both ack commands carry one
 * little-endian 2-byte ackPackID, read by Parse and written by Build.
 */
package lanvorix.taxi.app.comms.packages;

import java.util.ArrayList;
import java.util.List;

public class Pack_IP extends BasePack
{
    static short lastPackID = 0;
    /**
     * Field initialisers run before the constructor body, so the first packet built for sending
     * gets 0 and the next gets 1; the short counter wraps from 32767 to -32768.
     */
    short packID = lastPackID;
    short ackPackID = 0;

    public Pack_IP(int commandType)
    {
        setPacketType(dev_IP);
        setCommandType(commandType);
        lastPackID++;
    }

    public Pack_IP(byte[] data, int offset, int dataLen)
    {
        Parse(data, offset, dataLen);
    }

    public short getAckPackID()
    {
        return ackPackID;
    }

    public void setAckPackID(short ackPackID)
    {
        this.ackPackID = ackPackID;
    }

    public short getPackID()
    {
        return packID;
    }

    public void setPackID(short packID)
    {
        this.packID = packID;
    }

    @Override
    public int Parse(byte[] data, int offset, int dataLen)
    {
        int ofiss = super.Parse(data, offset, dataLen);
        switch(getCommandType())
        {
            case cm_INT_ASK_ACK:
                ackPackID = Binary.getShort(data, ofiss);
                ofiss +=2;
                break;
            case cm_INT_ANS_ACK:
                ackPackID = Binary.getShort(data, ofiss);
                ofiss +=2;
                break;
        }
        return ofiss;
    }

    @Override
    public byte[] Build()
    {
        List<Byte> bytes = new ArrayList<Byte>();
        switch(getCommandType())
        {
            case cm_INT_ASK_ACK:
                Binary.putBytes(ackPackID, bytes);
                break;
            case cm_INT_ANS_ACK:
                Binary.putBytes(ackPackID, bytes);
                break;
        }
        // Other commands produce an empty array rather than null.
        return getPacket(bytes.toArray(new Byte[bytes.size()]));
    }
}
