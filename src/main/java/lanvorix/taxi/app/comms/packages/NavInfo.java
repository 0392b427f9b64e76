/*
 * Holds one position fix in the field layout the device protocol expects and serialises it
 * big-endian. The Location constructor fills it from an Android fix plus the global taxi and panic
 * flags; the no-argument constructor keeps the defaults. Coordinates are stored as degrees times
 * 100 plus whole minutes, with the minute fraction in ten-thousandths.
 */
package lanvorix.taxi.app.comms.packages;

import android.location.Location;

import lanvorix.taxi.app.comms.NaviTaxi;

import java.util.Date;
import java.util.List;

public class NavInfo
{
    public short phi_Hole = 0;
    public int phi_Frac = 0;
    public short lamda_Hole = 0;
    public int lamda_Frac = 0;
    public short height = 0;
    public short velocity = 0;
    public float orient = 0;
    public byte hour = 0;
    public byte min = 0;
    public byte sec = 0;
    public byte year =12;
    public byte month = 1;
    public byte day = 1;
    public byte Valid=0;
    public byte SVs = 0;
    public int mSecs = 0;

    public NavInfo()
    {
        ;
    }

    public NavInfo(Location loc)
    {
        // Date's deprecated getters give local-time fields; getMonth is zero-based, hence the +1,
        // and getYear counts from 1900, so %100 leaves two digits.
        Date dt = new Date(loc.getTime());
        day = (byte)dt.getDate();
        height = (short)loc.getAltitude();
        hour = (byte)dt.getHours();
        min = (byte)dt.getMinutes();
        month = (byte)(dt.getMonth()+1); 
        mSecs = (int)(loc.getTime() % 1000);
        orient = loc.getBearing();
        sec = (byte)dt.getSeconds();
        SVs = 4;
        Valid = 1;
        // Speed arrives in metres per second; multiplying by 3.6 gives km/h, e.g. 10 m/s becomes
        // 36.
        velocity = (short)((loc.getSpeed()*3.6));
        year = (byte)(dt.getYear()%100);
        DecimalToFracDegrees(loc.getLongitude(), false);
        DecimalToFracDegrees(loc.getLatitude(), true);

        // SVs starts at 4; bit 0x80 mirrors TaxiFlag and bit 0x40 is set when PanicButton is zero,
        // so with both bits set SVs is 0xC4.
        if(NaviTaxi.getInstance().globals.sensValues.TaxiFlag !=0)
            SVs = (byte) (SVs | 0x0080);
        else
            SVs = (byte) (SVs & (~0x0080));

        if(NaviTaxi.getInstance().globals.sensValues.PanicButton ==0)
            SVs = (byte) (SVs | 0x0040);
        else
            SVs = (byte) (SVs & (~0x0040));
    }

    void DecimalToFracDegrees(double val, boolean isPhi)
    {
        // fok*100 + perc, a perc tört része tízezredekben
        short sign = (short)(val > 0?1:-1);
        // Example: 47.5125 gives degrees 47, dmins 30.75, hmins 30, hole 4730 and frac 7500; the
        // sign goes only on hole, and frac stays positive.
        val = Math.abs(val);
        // fok
        short degrees = (short)Math.floor(val);
        // perc
        double dmins = (val-degrees) * 60;
        // egész perc
        short hmins = (short)Math.floor(dmins);
        // out
        short hole = (short)(degrees*100 + hmins);
        int frac = (int)((dmins-hmins)*10000);
        if(isPhi)
        {
            phi_Hole = (short) (sign*hole);
            phi_Frac = frac;
        }
        else
        {
            lamda_Hole = (short) (sign*hole);
            lamda_Frac = frac;
        }
    }

    public void AddToBytes(List<Byte> bytes)
    {
        // Writes 28 bytes big-endian: latitude before longitude, each fraction as its low two
        // bytes, then height, velocity, the 4-byte bearing, eight single bytes and four zeros;
        // mSecs is not written.
        Binary.putBytes(phi_Hole, bytes, false);
        Binary.putBytesUShort(phi_Frac, bytes, false);
        Binary.putBytes(lamda_Hole, bytes, false);
        Binary.putBytesUShort(lamda_Frac, bytes, false);
        Binary.putBytes(height, bytes, false);
        Binary.putBytes(velocity, bytes, false);
        Binary.putBytes(orient, bytes, false);
        bytes.add(hour);
        bytes.add(min);
        bytes.add(sec);
        bytes.add(year);
        bytes.add(month);
        bytes.add(day);
        bytes.add(Valid);
        bytes.add(SVs);
        for(int i=0;i<4;i++) bytes.add((byte)0);
    }
}
