/*
 * GPS device packet. One constructor sets the type and command for sending; the other parses
 * received bytes. Parse reads command-specific fields after the BasePack header, and Build lays
 * out the payload per command before wrapping it with getPacket. NavInfo must be assigned before
 * Build for the commands that carry a position.
 */
package lanvorix.taxi.app.comms.packages;

import java.util.ArrayList;
import java.util.List;

public class Pack_GPS extends BasePack
{
    public NavInfo NavInfo;
    public short Period = 60;
    public byte ContOnOff = 1; //ON
    public byte Channel = 2;
    public byte RejectZero = 1;
    public byte RejectIllegal = 1;
    public byte RejectSpeed = 1;

    public Pack_GPS(int commandType)
    {
        setPacketType(dev_GPS);
        setCommandType(commandType);
    }

    public Pack_GPS(byte[] data, int offset, int dataLen)
    {
        Parse(data, offset, dataLen);
    }

    @Override
    public int Parse(byte[] data, int offset, int dataLen)
    {
        int ofiss = super.Parse(data, offset, dataLen);
        // Skips one byte after what super.Parse consumed, before the command fields.
        ofiss++;
        switch(getCommandType())
        {
            case cm_GPS_Continous:
                // Seven bytes: on/off, little-endian period, channel and the three reject flags;
                // Build for cm_GPS_ReadContinous writes the same layout.
                ContOnOff = data[ofiss++];
                Period = Binary.getShort(data, ofiss);
                ofiss +=2;
                Channel = data[ofiss++];
                RejectZero = data[ofiss++];
                RejectIllegal = data[ofiss++];
                RejectSpeed = data[ofiss++];
                break;
            case cm_GPS_ReadContinous:
                Channel= data[ofiss++];
                break;
            case cm_GPS_Ping:
                Channel= data[ofiss++];
                break;
            case cm_GPS_RSS:
                ContOnOff = data[ofiss++];
                break;
            case cm_GPS_RSSRead:
                Channel = data[ofiss++];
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
            case cm_GPS_Continous:
            {
                NavInfo.AddToBytes(bytes);
                // AddToBytes appends 28 bytes; removing three at index 24 keeps one of the four
                // trailing zeros, leaving 25.
                int len = bytes.size()-4;
                for(int i=0;i<3;i++)bytes.remove(len);
                break;
            }
            case cm_GPS_ReadContinous:
            {
                bytes.add(ContOnOff);
                Binary.putBytes(Period, bytes);
                bytes.add(Channel);
                bytes.add(RejectZero);
                bytes.add(RejectIllegal);
                bytes.add(RejectSpeed);
                break;
            }
            case cm_GPS_Ping:
            {
                NavInfo.AddToBytes(bytes);
                break;
            }
            case cm_GPS_RSSRead:
            {
                bytes.add(ContOnOff);
                break;
            }
        }
        // Commands with no case here leave the list empty and get getPacket(null).
        return bytes.size()==0?getPacket(null):getPacket(bytes.toArray(new Byte[bytes.size()]));
    }
}
