/*
 * Contract for a protocol packet: header fields, payload, a caller-owned tag, retry and
 * acknowledgement timing driven by caller-supplied timestamps, and Build producing the bytes to
 * send.
 */
package lanvorix.taxi.app.comms.packages;

public interface IPackage {
    int getPacketType();
    void setPacketType(int v);

    int getCommandType();
    void setCommandType(int v);

    boolean getAskAck();
    void setAskAck(boolean v);

    short getMsgID();
    void setMsgID(short v);

    int getSerial();
    void setSerial(int v);

    int getRetries();
    void Retry(long now);
    boolean isAckTimePassed(long now);

    byte[] getData();
    void setData(byte[] v);

    Object getTag();
    void setTag(Object v);

    byte[] Build();
}
