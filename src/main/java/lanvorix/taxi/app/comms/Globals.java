/*
 * Holds mutable state for the comms layer: the device id, continuous-GPS options, login status,
 * and the last and pending call with its coordinates. The fields are public and unsynchronized and
 * start at Java's zero values.
 */
package lanvorix.taxi.app.comms;

public class Globals {

	public SenVals sensValues = new SenVals();
	public int g_DeviceID;
	public boolean g_GPS_Cont_Active;
	int g_GPS_Cont_Period;
	public boolean g_GPS_Cont_RejectIllegal;
	public boolean g_GPS_Cont_RejectZero;
	public boolean g_GPS_Cont_ZeroSent;
	public boolean g_UseScreenTaxiFlag;
	public double g_DistToCall;
	public double g_FOR_Dist;
	public int g_ZoomLevelChangePrc;
	public int g_AutoLeavePiatsaSpeed;
	public int TempLastCallID;
	public String TempLastCallInfo;
	public double TempLastCallX;
	public double TempLastCallY;
	public short LoginPass;
	public boolean LoginOK;
	public byte lastCallCmdID;
	public int LastCallID;
	public String LastCallInfo;
	public double LastCallX;
	public double LastCallY;
	public double LastVehX;
	public double LastVehY;
	
	public boolean g_bUserExit;
	
	/**
	 * Sensor flags are kept as bytes; as an inner class, each instance belongs to one Globals
	 * object.
	 */
	public class SenVals
	{
		public byte TaxiFlag;
		public byte PanicButton;
		public byte BatteryLow;
		public byte BatteryOperation;
		public byte OverHeat;
	}
	
	
}
