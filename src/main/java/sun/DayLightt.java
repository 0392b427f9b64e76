package sun;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayLightt 
{
	/**
	 * Index 0 is a placeholder so that month numbers 1 to 12 index directly. February leap days
	 * are added by the caller.
	 */
	static short[] daysInMonth = {0,31,28,31,30,31,30,31,31,30,31,30,31}; // days in each month, index 1 is January

	/**
	 * Same rows, in the same order, as COUNTRIES_DST. Keep both in step when changing a rule.
	 */
	static DST_DataInfo[] DST_Data = {
		new DST_DataInfo(  0,  0,  0,  0,  0,  0),
		new DST_DataInfo(  3,  5,  0, 10,  5,  0),
		new DST_DataInfo(  3,  2,  0, 11,  1,  0),
		new DST_DataInfo( 10,  1,  0,  4,  1,  0),
		new DST_DataInfo(  3,  5, -1, 10,  5, -1),
		new DST_DataInfo(  9,  5,  0,  4,  1,  0),
		new DST_DataInfo( 10,  3,  0,  3,  2,  0),
		new DST_DataInfo(  9,  2,  0,  4,  5,  0),
		new DST_DataInfo( 10,  5,  0,  1,  3,  0),
		new DST_DataInfo(  4,  1,  0, 10,  5,  0),
		new DST_DataInfo( 10,  1,  0,  3,  4,  0),
		new DST_DataInfo( 10,  1,  0,  3,  2,  0),
		new DST_DataInfo(  3,  5,  5, 10,  5,  5),
		new DST_DataInfo(  3,  5, -2, 10,  5,  0),
		new DST_DataInfo(  3,  5,  5,  9,  5,  5),
		new DST_DataInfo(  3,-22,  0,  9,-22,  0),
		new DST_DataInfo(  9,  1,  0,  4,  1,  0)
	};

	/* day of week for a date */
	static short wd (short y, int m, int d)
	{
		// Julian Day Number modulo 7, with 0 meaning Monday. For 1 Jan 2000 the JDN is 2451545,
		// which gives 5, Saturday.
		return (short)((d + ((153 * (m + 12 * ((14 - m) / 12) - 3) + 2) / 5)
						+ (365 * (y + 4800 - ((14 - m) / 12)))
						+ ((y + 4800 - ((14 - m) / 12)) / 4)
						- ((y + 4800 - ((14 - m) / 12)) / 100)
						+ ((y + 4800 - ((14 - m) / 12)) / 400) - 32045) % 7);
	}

	/**
	 * Returns the day of the month of a transition. The weekday is counted as in the rules, with 0
	 * as Sunday and 6 as Saturday.
	 */
	static short getChangeDate(int y, int m, int week, int weekday)
	{
		if(week < 0)
		{
			return (short) Math.abs(week); // a negative week gives a fixed day of the month
		}
		else if(week == 5)
		{
			short lastday = daysInMonth[m];
			
			if(m == 2) lastday += ((y % 4 == 0) && ((y % 100 != 0) || (y % 400 == 0)) ? 1 : 0); //work for Feb of leap year
			
			short wday = (short) ((wd((short)y, m, lastday) + 1) % 7); // get the week day of the last day of the month, 0 as Sunday
			
			// Last Sunday of March 2024 (the 31st is a Sunday, 0): 31 - (0-0+7)%7 = 31. A
			// negative weekday counts whole days back from the last Sunday instead.
			return  (short) (weekday >= 0 ? lastday - (wday - weekday + 7) % 7 : lastday - (wday % 7) + weekday);
		}
		else
		{
			short wday = (short) ((wd((short)y, m, 1) + 1) % 7); // get the week day of the first day of the month, 0 as Sunday
			
			// For week 2, weekday 0 (Sunday), and a month starting on a Wednesday (3): 1 + 7 + 4 = 12.
			return (short) (1 + (week - 1) * 7  + (weekday - wday + 7) % 7); 
		}
	}
	
	public static boolean isInDaylight(long DateTime, DST_DataInfo di) // Give this DateTime according to the standard local time, which of course doesn't consider Daylight Saving Time.
	{
		boolean result = false;                              // Result will be "false" for standard time and "true" for Daylight Saving Time.
		
		if(di.MonthStart != 0)                               // MonthStart 0 means Daylight Saving Time is not used.
		
		{
			GregorianCalendar datetime = new GregorianCalendar();
			datetime.setTimeInMillis(DateTime);
			
			// A start month after the end month means the period spans the year change.
			if(di.MonthStart < di.MonthEnd) // The Northern hemisphere
			{
				if((datetime.get(Calendar.MONTH)+1 > di.MonthStart) && (datetime.get(Calendar.MONTH)+1 < di.MonthEnd)) result = true;
				else if((datetime.get(Calendar.MONTH)+1 < di.MonthStart) || (datetime.get(Calendar.MONTH)+1 > di.MonthEnd)) return false;
			}
			else // The Southern hemisphere
			{
				if((datetime.get(Calendar.MONTH)+1 > di.MonthStart) || (datetime.get(Calendar.MONTH)+1 < di.MonthEnd)) result = true;
				else if((datetime.get(Calendar.MONTH)+1 < di.MonthStart) && (datetime.get(Calendar.MONTH)+1 > di.MonthEnd)) return false;
			}
			
			if(datetime.get(Calendar.MONTH)+1 == di.MonthStart) // Transition month
			{
				// The transition is computed for the calendar year plus 2000.
				short changeDay = getChangeDate(datetime.get(Calendar.YEAR)+2000, di.MonthStart, di.WeekStart, di.DayStart); // The day of the month when the change occurs
				
				// In either hemisphere daylight time begins on the change day's hour.
				if(di.MonthStart < di.MonthEnd) // The Northern hemisphere
				{
					if(datetime.get(Calendar.DAY_OF_MONTH) < changeDay) result = false;
					else if(datetime.get(Calendar.DAY_OF_MONTH) > changeDay) result = true;
					else result = (datetime.get(Calendar.HOUR_OF_DAY) >= 3);
				}
				else // The Southern hemisphere
				{
					if(datetime.get(Calendar.DAY_OF_MONTH) < changeDay) result = false;
					else if(datetime.get(Calendar.DAY_OF_MONTH) > changeDay) result = true;
					else result = (datetime.get(Calendar.HOUR_OF_DAY) >= 4);
				}
			}
			else if(datetime.get(Calendar.MONTH)+1 == di.MonthEnd) // The month of the end of daylight saving shifts
			{
				short changeDay = getChangeDate(datetime.get(Calendar.YEAR)+2000, di.MonthEnd, di.WeekEnd, di.DayEnd); // The day of the month when the change occurs
				
				// In either hemisphere daylight time ends on the change day's hour.
				if(di.MonthStart < di.MonthEnd) // The Northern hemisphere
				{
					if(datetime.get(Calendar.DAY_OF_MONTH) < changeDay) result = true;
					else if(datetime.get(Calendar.DAY_OF_MONTH) > changeDay) result = false;
					else result = (datetime.get(Calendar.HOUR_OF_DAY) < 4);
				}
				else // The Southern hemisphere
				{
					if(datetime.get(Calendar.DAY_OF_MONTH) < changeDay) result = true;
					else if(datetime.get(Calendar.DAY_OF_MONTH) > changeDay) result = false;
					else result = (datetime.get(Calendar.HOUR_OF_DAY) < 3);
				}
			}
		}
		
		return result;
	}
	
	 /**
	  * Country names are matched as substrings of these constant names, so renaming a constant
	  * changes which locations use it.
	  */
	 public enum COUNTRIES_DST 
	 {
		//        ( Sm, Sw, Sd, Em, Ew, Ed)
		NONE         (  0,  0,  0,  0,  0,  0),
		EUROPE       (  3,  5,  0, 10,  5,  0),
		AMERICA      (  3,  2,  0, 11,  1,  0),
		AUSTRALIA    ( 10,  1,  0,  4,  1,  0),
		GREENLAND    (  3,  5, -1, 10,  5, -1),
		OCEANIA      (  9,  5,  0,  4,  1,  0),
		BRASIL       ( 10,  3,  0,  3,  2,  0),
		CHILE        (  9,  2,  0,  4,  5,  0),
		FIJI         ( 10,  5,  0,  1,  3,  0),
		MEXICO       (  4,  1,  0, 10,  5,  0),
		PARAGUAY     ( 10,  1,  0,  3,  4,  0),
		URUGUAY      ( 10,  1,  0,  3,  2,  0),
		JORDAN_SYRIA (  3,  5,  5, 10,  5,  5),
		ISRAEL       (  3,  5, -2, 10,  5,  0),
		PALESTINE    (  3,  5,  5,  9,  5,  5),
		IRAN         (  3,-22,  0,  9,-22,  0),
		NAMIMBIA     (  9,  1,  0,  4,  1,  0);
	  
	     private DST_DataInfo dst_datainfo; 
	     
	     private COUNTRIES_DST(int SM, int SW, int SD, int EM, int EW, int ED)
	     {
	     	this.setDst_datainfo(new DST_DataInfo(SM, SW, SD, EM, EW, ED));
	     }

		public DST_DataInfo getDst_datainfo() {
			return dst_datainfo;
		}

		public void setDst_datainfo(DST_DataInfo dst_datainfo) {
			this.dst_datainfo = dst_datainfo;
		}
	 }
}
