/*
 * Converts between raw packet bytes and Java values. It reads and writes little-endian values at
 * fixed offsets in byte arrays, appends values to growable byte lists in a selectable order, and
 * translates single-byte code-page strings through lookup tables. InitOEM fills those tables from
 * an asset, so the string helpers depend on it having run first. The list writers reuse static
 * scratch arrays: they encode into them and then copy the bytes into the list.
 */
package lanvorix.taxi.app.comms.packages;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Binary
{
    /**
     * Scratch buffers shared by every list writer of the matching width; each call overwrites them
     * before copying out.
     */
    static byte[] buf8b = new byte[8];
    static byte[] buf4b = new byte[4];
    static byte[] buf2b = new byte[2];
    /**
     * Code-page byte to character, indexed by the unsigned byte value.
     */
    static char[] LU_oemToChar = new char[256];
    static byte[] bt_oemToChar = new byte[256];
    static byte[] bt_charToOem = new byte[256];
    /**
     * Reverse of LU_oemToChar; if a character appears twice in the table, the higher index wins.
     */
    static Map<Character, Byte> LU_charToOem = new HashMap<Character, Byte>();

    public static void InitOEM(Context ctx, String OEMcvtFilePath)
    {
        // Asset layout used below: 256 bytes for bt_charToOem, 256 for bt_oemToChar, then 512
        // bytes of UTF-16LE text giving 256 characters.
        byte[] buffer = new byte[1024];
        //Read OEM Tables
        try
        {
            InputStream is;
            is = ctx.getAssets().open(OEMcvtFilePath);
            is.read(buffer, 0, buffer.length);
            is.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        String str = null;
        try {
            // 512 bytes of UTF-16LE decode to 256 chars, so the loop index stays within 0..255 and
            // i+256 stays inside the first 512 bytes.
            str = new String(buffer, 512, 512, "UTF-16LE");
            char []chars = str.toCharArray();
            for(int i=0;i<chars.length;i++)
            {
                byte bt1 = buffer[i];
                byte bt2 = buffer[i+256];
                bt_charToOem[i] = bt1;
                bt_oemToChar[i] = bt2;

                LU_charToOem.put(chars[i], (byte)(i));
                LU_oemToChar[i] = chars[i];
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    public static int BtoI(byte val)
    {
        // Masks to the unsigned value so it can index the 256-entry tables, e.g. (byte)0xC8, which
        // is -56, becomes 200.
        return val & 0xFF;
    }

    public static String getOEMString(byte[] buf,int ofiss, int maxlen)
    {
        StringBuilder sb = new StringBuilder();
        // Stops at the first zero byte or after maxlen bytes, whichever comes first; e.g. maxlen
        // 10 with a zero at offset 3 yields three characters.
        for(int i=0;i<maxlen && buf[ofiss+i] != 0;i++)
        {
            int val = BtoI(buf[ofiss+i]);
            sb.append(LU_oemToChar[val]);
        }
        return sb.toString();
    }

    public static String getWinString(byte[] buf,int ofiss, int maxlen)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<maxlen && buf[ofiss+i] != 0;i++)
        {
            int val = BtoI(buf[ofiss+i]);
            // Unlike getOEMString, each byte first passes through bt_oemToChar, and the result is
            // then looked up in LU_oemToChar.
            val = BtoI(bt_oemToChar[val]);
            sb.append(LU_oemToChar[val]);
        }
        return sb.toString();
    }

    public static int getInt(byte[] buf, int ofiss)
    {
        // wrap sets the position to ofiss, so getInt reads buf[ofiss..ofiss+3] low byte first,
        // e.g. 01 00 00 00 gives 1; wrap throws IndexOutOfBoundsException if fewer than four bytes
        // remain.
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 4);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getInt();
    }

    public static short getShort(byte[] buf, int ofiss)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 2);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getShort();
    }

    public static float getFloat(byte[] buf, int ofiss)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 4);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getFloat();
    }

    public static double getDouble(byte[] buf, int ofiss)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 8);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getDouble();
    }

    public static void putOEMString(String txt, int size, List<Byte> buf)
    {
        char[] chars = txt.toCharArray();
        int txtlen = chars.length;
        // The field is fixed width: exactly size bytes are appended. Text longer than size is cut,
        // characters missing from LU_charToOem become 0, and the rest is zero-padded, e.g. "AB"
        // with size 5 gives two mapped bytes and three zeros.
        int len = Math.min(txtlen, size);
        for(int i=0;i<len;i++)
        {
            Character ch = chars[i];
            if(LU_charToOem.containsKey(ch))
                buf.add(LU_charToOem.get(ch));
            else
                buf.add((byte)0);
        }
        for(int i=len;i<size;i++)
             buf.add((byte)0);
    }

    public static void putBytes(short val, byte[] buf, int ofiss)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 2);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.putShort(val);
    }

    public static void putBytes(int val, byte[] buf, int ofiss)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 4);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.putInt(val);
    }

    public static void putBytesUShort(int val, byte[] buf, int ofiss)
    {
        // Only the low two bytes of the little-endian int are copied, so values wrap modulo 65536,
        // e.g. 70000 is stored as 4464.
        byte[] bts = new byte[4];
        ByteBuffer bf = ByteBuffer.wrap(bts, 0, 4);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.putInt(val);
        buf[ofiss] = bts[0];
        buf[ofiss+1] = bts[1];
    }

    public static void putBytes(float val, byte[] buf, int ofiss)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 4);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.putFloat(val);
    }

    public static void putBytes(double val, byte[] buf, int ofiss)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf, ofiss, 8);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.putDouble(val);
    }

    public static void putBytes(short val, List<Byte> buf)
    {
        // The two-argument list writers all default to little-endian.
        putBytes(val, buf, true);
    }
    public static void putBytes(short val, List<Byte> buf, boolean LittleEndian)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf2b, 0, 2);
        bf.order(LittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);
        bf.putShort(val);
        for(int i=0;i<2;i++) buf.add(buf2b[i]);
    }

    public static void putBytes(int val, List<Byte> buf)
    {
        putBytes(val, buf, true);
    }
    public static void putBytes(int val, List<Byte> buf, boolean LittleEndian)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf4b, 0, 4);
        bf.order(LittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);
        bf.putInt(val);
        for(int i=0;i<4;i++) buf.add(buf4b[i]);
    }

    public static void putBytesUShort(int val, List<Byte> buf)
    {
        putBytesUShort(val, buf, true);
    }
    public static void putBytesUShort(int val, List<Byte> buf, boolean LittleEndian)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf4b, 0, 4);
        bf.order(LittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);
        bf.putInt(val);
        // Big-endian order puts the low 16 bits in bytes 2 and 3, so either branch emits the low
        // half in the requested order, e.g. 0x1234 gives 34 12 or 12 34.
        if(LittleEndian)
        {
            buf.add(buf4b[0]);
            buf.add(buf4b[1]);
        }
        else
        {
            buf.add(buf4b[2]);
            buf.add(buf4b[3]);
        }
    }

    public static void putBytes(float val, List<Byte> buf)
    {
        putBytes(val, buf, true);
    }
    public static void putBytes(float val, List<Byte> buf, boolean LittleEndian)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf4b, 0, 4);
        bf.order(LittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);
        bf.putFloat(val);
        for(int i=0;i<4;i++) buf.add(buf4b[i]);
    }

    public static void putBytes(double val, List<Byte> buf)
    {
        putBytes(val, buf, true);
    }
    public static void putBytes(double val, List<Byte> buf, boolean LittleEndian)
    {
        ByteBuffer bf = ByteBuffer.wrap(buf8b, 0, 8);
        bf.order(LittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);
        bf.putDouble(val);
        for(int i=0;i<8;i++) buf.add(buf8b[i]);
    }
}
