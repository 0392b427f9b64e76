/*
 * Holds the six integers of one daylight-saving rule, which DayLightt reads directly through
 * package access.
 */
package sun;

public class DST_DataInfo 
{
	int MonthStart, WeekStart, DayStart, MonthEnd, WeekEnd, DayEnd; //Start/end month/week/day. Ignored if MonthStart == 0
	
	public DST_DataInfo(int SM, int SW, int SD, int EM, int EW, int ED) {
		MonthStart = SM;
		WeekStart = SW;
		DayStart = SD;
		MonthEnd = EM;
		WeekEnd = EW;
		DayEnd = ED;
	} 
}
