/*
 * Decodes and encodes navigation packets: Parse reads the header through BasePack, then switches
 * on the command type and fills only the fields that command carries. Build does the reverse for
 * outgoing commands, appending each command's payload to a byte list that getPacket wraps. The
 * same public fields serve both directions, so which fields hold meaningful values depends on the
 * command last parsed or about to be built. Several outgoing commands append NavInfo, so it must
 * be set before Build runs for them.
 */
package lanvorix.taxi.app.comms.packages;

import java.util.ArrayList;
import java.util.List;

/**
 * Pachetul de navigatie
 *
 */

public class Pack_Nav extends BasePack {

    /**
     * One entry of a cm_Pharm_Info list, holding coordinates already scaled back from integers and
     * a text of up to 64 characters; as a non-static inner class, each instance belongs to the
     * Pack_Nav that creates it.
     */
    public class st_PharmInfo
    {
        public double X;
        public double Y;
        public String PharmInfo;
    }

    /**
     * One vehicle entry of a cm_NAV_ANS_FOR, 244 or 246 reply, taking 38 bytes on the wire: a
     * 20-byte name, two 8-byte doubles and a 2-byte short.
     */
    public class st_FORInfo
    {
        public String VehName;
        public double X;
        public double Y;
        public short Orient;
        public boolean Occuppied;
    }


    /**
     * X0, Y0 and maxDist are only written by Build, never filled by Parse.
     */
    public double X0;
    public double Y0;
    public double maxDist;

    /**
     * Count of entries in FORInfo; Parse resets it to 0 when the announced list is rejected,
     * leaving FORInfo as it was.
     */
    public int FORNo;
    public st_FORInfo[] FORInfo;
    public short Year;

    public int FirmVersion;

    public byte Month;
    public byte Day;
    public byte Hour;
    public byte Min;
    public byte Sec;

    /**
     * One short per entry of a cm_Piatsa_Info reply; an empty array when the announced count does
     * not fit before end.
     */
    public short[] piatsaValues;
    public String txtMsg;

    public NavInfo NavInfo;

    public byte[] FirmData;
    public int DataSize;
    public int FirmCommand;
    public short FirmPackID;

    public int CallID;
    public int Answer;
    public int AnswerType;
    public String[] MsgLines;

    public int MsgID;

    public short LoginPassword;

    /**
     * Filled by Parse from a call step message, as floats, unlike the double X0/Y0 that Build
     * sends.
     */
    public float X, Y;
    public st_PharmInfo[] Pharms;

    /**
     * Vehicle position sent by Build for the call step and cm_Pharm_Info commands.
     */
    public double vehX, vehY;

    /**
     * Constructor din sir de bytes
     * @param data
     * @param start
     * @param end
     */
    public Pack_Nav(byte[] data, int start, int end)
    {
        // Header and payload are both decoded here, so the packet type and command type come from
        // the bytes, not from the caller.
        Parse(data, start, end);
    };

    public Pack_Nav(int commandType)
    {
        // Outgoing packets start with only their type set; the fields their command needs must be
        // assigned before Build.
        setPacketType(dev_Navigator);
        setCommandType(commandType);
    };

    /**
     * Functia parseaza pachetul primit din bytes
     * @param data
     * @param start
     * @param end
     */
    public int Parse(byte[] data, int start, int end)
    {
        // myIndex is the first payload byte after the BasePack header, and each case advances it
        // by exactly the bytes it consumes, so the returned value points just past the decoded
        // data.
        int myIndex = super.Parse(data, start, end);

        switch (this.getCommandType())
        {
            case cm_Msg_Base2Dev:
                this.Year = Binary.getShort(data, myIndex);
                myIndex += 2;

                this.Month = data[myIndex];
                myIndex++;

                this.Day = data[myIndex];
                myIndex++;

                this.Hour = data[myIndex];
                myIndex++;

                this.Min = data[myIndex];
                myIndex++;

                this.Sec = data[myIndex];
                myIndex++;

                // The message text occupies 160 bytes plus one terminator byte, hence the step of
                // 161.
                this.txtMsg = Binary.getOEMString(data, myIndex, 160);
                myIndex += 161;

                // MsgID is optional: it is read only when four more bytes remain before end,
                // otherwise it is 0.
                if (end >= myIndex + 4)
                    this.MsgID = Binary.getInt(data, myIndex);
                else
                    this.MsgID = 0;
                break;

            case cm_Piatsa_Info:
                // The count is one unsigned byte, so at most 255 entries of two bytes each.
                this.DataSize = Binary.BtoI(data[myIndex]);
                myIndex++;

                if (myIndex + 2 * DataSize > end)
                    DataSize = 0;

                this.piatsaValues = new short[DataSize];
                for (int i = 0; i < DataSize; i++)
                {
                    this.piatsaValues[i] = Binary.getShort(data, myIndex);
                    myIndex += 2;
                }
                break;

            case cm_Pharm_Info:
                this.DataSize = Binary.BtoI(data[myIndex]);
                myIndex++;

                // Each entry takes 73 bytes: 4 for X, 4 for Y and 65 for the text with its
                // terminator; 3 entries need 219 bytes after the count.
                if (myIndex + 73 * DataSize > end)
                    DataSize = 0;

                this.Pharms = new st_PharmInfo[DataSize];
                for (int i = 0; i < DataSize; i++)
                {
                    this.Pharms[i] = new st_PharmInfo();

                    // coordonatele vin ca intregi inmultiti cu 1e6
                    this.Pharms[i].X = Binary.getInt(data, myIndex);
                    myIndex += 4;
                    // Dividing by 1E06 turns the integer back into degrees, e.g. 44432100 becomes
                    // 44.4321.
                    this.Pharms[i].X /= 1E06;

                    this.Pharms[i].Y = Binary.getInt(data, myIndex);
                    myIndex += 4;
                    this.Pharms[i].Y /= 1E06;

                    this.Pharms[i].PharmInfo = Binary.getOEMString(data, myIndex, 64);
                    myIndex += 65;
                }
                break;

            case cm_NAV_ANS_FOR:
                // An empty payload leaves FORNo and FORInfo untouched.
                if (myIndex < end)
                {
                    this.FORNo = Binary.getShort(data, myIndex);
                    myIndex += 2;
                    // Example: FORNo 3 needs 114 bytes; the list is rejected if those bytes reach
                    // end or if 20 or more entries are announced.
                    int DSize = 38 * FORNo;
                    if ((myIndex + DSize >= end) || (FORNo >= 20))
                    {
                        FORNo = 0;
                        break;
                    }

                    this.FORInfo = new st_FORInfo[FORNo];
                    for (int i = 0; i < FORNo; i++)
                    {
                        this.FORInfo[i] = new st_FORInfo();
                        this.FORInfo[i].VehName = Binary.getWinString(data, myIndex, 19);
                        myIndex += 20;

                        this.FORInfo[i].X = Binary.getDouble(data, myIndex);
                        myIndex += 8;

                        this.FORInfo[i].Y = Binary.getDouble(data, myIndex);
                        myIndex += 8;

                        this.FORInfo[i].Orient = Binary.getShort(data, myIndex);
                        myIndex += 2;

                        // The occupied flag is packed into Orient by adding 1000: a raw 1045 gives
                        // Occuppied true and Orient 45, while 45 gives false and 45.
                        this.FORInfo[i].Occuppied = (FORInfo[i].Orient >= 1000);
                        FORInfo[i].Orient = (short) (FORInfo[i].Orient % 1000);
                    }
                }
                break;

            // Only the vehicle count is read; FORInfo is not built for this command.
            case 243://Pack_CMD_Vehicules
                this.FORNo = Binary.getShort(data, myIndex);
                myIndex += 2;
                break;

            // Codes 244 and 246 share one layout, which adds a 4-byte CallID after the count and
            // before the 38-byte entries.
            case 244://Pack_CMD_MultipleVehicules
            case 246://Pack_CMD_MultipleVehicules2

                if (myIndex < end)
                {
                    this.FORNo = Binary.getShort(data, myIndex);
                    myIndex += 2;
                    this.CallID = Binary.getInt(data, myIndex);
                    myIndex += 4;

                    int DSize = 38 * FORNo;
                    if ((myIndex + DSize >= end) || (FORNo >= 20))
                    {
                        FORNo = 0;
                        break;
                    }

                    this.FORInfo = new st_FORInfo[FORNo];
                    for (int i = 0; i < FORNo; i++)
                    {
                        this.FORInfo[i] = new st_FORInfo();
                        // Unlike the cm_NAV_ANS_FOR case, names here are decoded with getOEMString
                        // and Orient is kept as read, without splitting out an occupancy flag.
                        this.FORInfo[i].VehName = Binary.getOEMString(data, myIndex, 19);
                        myIndex += 20;

                        this.FORInfo[i].X = Binary.getDouble(data, myIndex);
                        myIndex += 8;

                        this.FORInfo[i].Y = Binary.getDouble(data, myIndex);
                        myIndex += 8;

                        this.FORInfo[i].Orient = Binary.getShort(data, myIndex);
                        myIndex += 2;
                    }
                }
                break;

            case 245://Pack_Req_MultipleVehicules
                // Only the CallID is carried.
                this.CallID = Binary.getInt(data, myIndex);
                myIndex += 4;
                break;

            case cm_Msg_Login:
                this.Answer = Binary.BtoI(data[myIndex]);
                myIndex++;

                // The login reply holds two text lines of up to 20 characters each.
                MsgLines = new String[2];
                for (int i = 0; i < 2; i++)
                {
                    MsgLines[i] = Binary.getOEMString(data, myIndex, 20);
                    // The cursor moves by the decoded string's length plus its terminator, so each
                    // line takes only as many bytes as its text.
                    myIndex += MsgLines[i].length() + 1;
                }

                // FirmVersion is read only when more than four bytes remain; otherwise it is set
                // to 0.
                if (end > myIndex + 4)
                {
                    this.FirmVersion = Binary.getInt(data, myIndex);
                    myIndex += 4;
                }
                else
                    this.FirmVersion = 0;
                break;

            case cm_Msg_CallStep1:
            case cm_Msg_CallStep2:

                this.CallID = Binary.getInt(data, myIndex);
                myIndex += 4;

                // Both call steps share this layout, except that only step 1 carries the
                // AnswerType byte before Answer.
                if (this.getCommandType() == cm_Msg_CallStep1)
                {
                    this.AnswerType = Binary.BtoI(data[myIndex]);
                    myIndex++;
                }
                else
                    this.AnswerType = 0;

                this.Answer = Binary.BtoI(data[myIndex]);
                myIndex++;

                this.Year = Binary.getShort(data, myIndex);
                myIndex += 2;

                this.Month = data[myIndex];
                myIndex++;

                this.Day = data[myIndex];
                myIndex++;

                this.Hour = data[myIndex];
                myIndex++;

                this.Min = data[myIndex];
                myIndex++;

                this.Sec = data[myIndex];
                myIndex++;



                // Seven variable-length text lines follow the timestamp, each advancing the cursor
                // by its length plus one.
                MsgLines = new String[7];
                for (int i = 0; i < 7; i++)
                {
                    MsgLines[i] = Binary.getOEMString(data, myIndex, 20);
                    myIndex += MsgLines[i].length() + 1;
                }

                // Two 4-byte floats give the position that follows the text lines.
                this.X = Binary.getFloat(data, myIndex);
                myIndex += 4;

                this.Y = Binary.getFloat(data, myIndex);
                myIndex += 4;

                // Optional trailing text of up to 90 characters is read when at least two bytes
                // remain, and is appended to the seventh line instead of getting a line of its
                // own.
                if (end >= myIndex + 2)// text suplimentar, adaugat la ultima linie
                {
                    String s = Binary.getOEMString(data, myIndex, 90);
                    MsgLines[6] += s;
                }

                break;

            // Four variable-length text lines follow the one-byte AnswerType.
            case cm_Msg_CallInform:
                this.AnswerType = Binary.BtoI(data[myIndex]);
                myIndex++;

                MsgLines = new String[4];
                for (int i = 0; i < 4; i++)
                {
                    MsgLines[i] = Binary.getOEMString(data, myIndex, 20);
                    myIndex += MsgLines[i].length() + 1;
                }

                break;

            case cm_Call_Cont:
                this.AnswerType = Binary.BtoI(data[myIndex]);
                myIndex++;
                break;

            case cm_Msg_DataMsg:
                this.AnswerType = Binary.BtoI(data[myIndex]);
                myIndex++;
                break;

            // AnswerType comes first, then a 4-byte CallID.
            case cm_Msg_PiatsaInform:
                this.AnswerType = Binary.BtoI(data[myIndex]);
                myIndex++;

                this.CallID = Binary.getInt(data, myIndex);
                myIndex += 4;
                break;

        }//switch

        // Commands with no case here consume nothing beyond the header.
        return myIndex;
    }

    public byte[] Build()
    {
        // Collects the payload one byte at a time; its order must match what the receiving side
        // expects for each command.
        List<Byte> b = new ArrayList<Byte>();

        switch (this.getCommandType())
        {
            // The text is written to a fixed length of 160, then position data, then a single
            // AnswerType byte.
            case cm_Msg_Dev2Base:	//realizare comanda

            {
                Binary.putOEMString(this.txtMsg, 160, b);
                this.NavInfo.AddToBytes(b);
                b.add((byte) this.AnswerType);
                break;
            }

            case cm_Piatsa_GetInfo:
                b.add((byte) Answer);
                break;

            case cm_Msg_PiatsaInform:
                b.add((byte) this.AnswerType);
                this.NavInfo.AddToBytes(b);
                break;

            case cm_Msg_DataMsg:
                b.add((byte) this.AnswerType);
                // CallID is appended only for answer types above 240, so e.g. 241 adds it and 240
                // does not, which changes the payload length.
                if (this.AnswerType > 240)
                    Binary.putBytes(CallID, b);
                this.NavInfo.AddToBytes(b);
                break;

            // Password, then position data, then CallID.
            case cm_Msg_Login://Pack_CMD_Dotari
                Binary.putBytes(this.LoginPassword, b, false);
                this.NavInfo.AddToBytes(b);
                Binary.putBytes(this.CallID, b);
                break;

            case cm_Call_Cont//Pack_CMD_GPS_Unit
                    :
                Binary.putBytes(this.CallID, b);
                break;

            // Both steps send the same fields, in the order CallID, Answer, maxDist, NavInfo,
            // start point X0/Y0 and vehicle position vehX/vehY.
            case cm_Msg_CallStep1:
            case cm_Msg_CallStep2:
                Binary.putBytes(this.CallID, b);
                b.add((byte) this.Answer);

                Binary.putBytes(this.maxDist, b);

                this.NavInfo.AddToBytes(b);

                Binary.putBytes(this.X0, b);
                Binary.putBytes(this.Y0, b);
                Binary.putBytes(this.vehX, b);
                Binary.putBytes(this.vehY, b);
                break;

            case cm_Msg_Ack:
                Binary.putBytes(this.MsgID, b);
                break;
            case cm_Pharm_Info://Pack_CMD_SendCoordinates
                Binary.putBytes(this.vehX, b);
                Binary.putBytes(this.vehY, b);
                break;
            case cm_Msg_SetDest:
                Binary.putBytes(this.X0, b);
                Binary.putBytes(this.Y0, b);
                break;
            case cm_NAV_ASK_FOR:
                Binary.putBytes(this.X0, b);
                Binary.putBytes(this.Y0, b);
                Binary.putBytes(this.maxDist, b);
                break;

            // 0xf4 is the same code, 244, that Parse decodes as a multiple vehicle reply; here the
            // outgoing form carries CallID and one Answer byte.
            case 0xf4://Pack_CMD_RequestMultipleVehicules
                Binary.putBytes(this.CallID, b);
                b.add((byte) this.Answer);
                break;
        }

        // A command with no payload case reaches getPacket with null rather than an empty array.
        if (b.size() == 0)
            return this.getPacket(null);

        return getPacket(b.toArray(new Byte[b.size()]));
    };

    public double getX0() {
        return X0;
    }

    public void setX0(double x0) {
        X0 = x0;
    }

    public double getY0() {
        return Y0;
    }

    public void setY0(double y0) {
        Y0 = y0;
    }

    public double getMaxDist() {
        return maxDist;
    }

    public void setMaxDist(double maxDist) {
        this.maxDist = maxDist;
    }

    public int getFORNo() {
        return FORNo;
    }

    public void setFORNo(int fORNo) {
        FORNo = fORNo;
    }

    /**
     * Returns the array itself, so changes made by the caller are seen by this packet.
     */
    public st_FORInfo[] getFORInfo() {
        return FORInfo;
    }

    public void setFORInfo(st_FORInfo[] fORInfo) {
        FORInfo = fORInfo;
    }

    public short getYear() {
        return Year;
    }

    public void setYear(short year) {
        Year = year;
    }

    public int getFirmVersion() {
        return FirmVersion;
    }

    public void setFirmVersion(int firmVersion) {
        FirmVersion = firmVersion;
    }

    public byte getMonth() {
        return Month;
    }

    public void setMonth(byte month) {
        Month = month;
    }

    public byte getDay() {
        return Day;
    }

    public void setDay(byte day) {
        Day = day;
    }

    public byte getHour() {
        return Hour;
    }

    public void setHour(byte hour) {
        Hour = hour;
    }

    public byte getMin() {
        return Min;
    }

    public void setMin(byte min) {
        Min = min;
    }

    public byte getSec() {
        return Sec;
    }

    public void setSec(byte sec) {
        Sec = sec;
    }

    public short[] getPiatsaValues() {
        return piatsaValues;
    }

    public void setPiatsaValues(short[] piatsaValues) {
        this.piatsaValues = piatsaValues;
    }

    public String getTxtMsg() {
        return txtMsg;
    }

    public void setTxtMsg(String txtMsg) {
        this.txtMsg = txtMsg;
    }

    public NavInfo getNavInfo() {
        return NavInfo;
    }

    public void setNavInfo(NavInfo navInfo) {
        NavInfo = navInfo;
    }

    public byte[] getFirmData() {
        return FirmData;
    }

    public void setFirmData(byte[] firmData) {
        FirmData = firmData;
    }

    public int getDataSize() {
        return DataSize;
    }

    public void setDataSize(int dataSize) {
        DataSize = dataSize;
    }

    public int getFirmCommand() {
        return FirmCommand;
    }

    public void setFirmCommand(int firmCommand) {
        FirmCommand = firmCommand;
    }

    public short getFirmPackID() {
        return FirmPackID;
    }

    public void setFirmPackID(short firmPackID) {
        FirmPackID = firmPackID;
    }

    public int getCallID() {
        return CallID;
    }

    public void setCallID(int callID) {
        CallID = callID;
    }

    public int getAnswer() {
        return Answer;
    }

    public void setAnswer(int answer) {
        Answer = answer;
    }

    public int getAnswerType() {
        return AnswerType;
    }

    public void setAnswerType(int answerType) {
        AnswerType = answerType;
    }

    /**
     * Its length depends on the last parsed command: 2 for login, 7 for call steps, 4 for
     * cm_Msg_CallInform.
     */
    public String[] getMsgLines() {
        return MsgLines;
    }

    public void setMsgLines(String[] msgLines) {
        MsgLines = msgLines;
    }

    public short getLoginPassword() {
        return LoginPassword;
    }

    public void setLoginPassword(short loginPassword) {
        LoginPassword = loginPassword;
    }

    public float getX() {
        return X;
    }

    public void setX(float x) {
        X = x;
    }

    public float getY() {
        return Y;
    }

    public void setY(float y) {
        Y = y;
    }

    /**
     * Null unless a cm_Pharm_Info packet was parsed into this object.
     */
    public st_PharmInfo[] getPharms() {
        return Pharms;
    }

    public void setPharms(st_PharmInfo[] pharms) {
        Pharms = pharms;
    }

    public double getVehX() {
        return vehX;
    }

    public void setVehX(double vehX) {
        this.vehX = vehX;
    }

    public double getVehY() {
        return vehY;
    }

    public void setVehY(double vehY) {
        this.vehY = vehY;
    }

}
