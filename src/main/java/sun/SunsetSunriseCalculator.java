package sun;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import sun.DayLightt.COUNTRIES_DST;

public class SunsetSunriseCalculator 
{

	/* Zenith angle of the sun used to define the moment of sunrise or sunset. */
	public static enum ZENITH 
	{
		OFFICAL    (90,  50, 00),
		CIVIL      (96,   0, 00),
		NAUTICAL  (102,   0, 00),
		ASTRONOMICAL(108, 0, 00);
	  
	     private int degrees, minutes, seconds;
	     
	     private ZENITH(int d, int m, int s)
	     {
	    	 this.degrees = d;
	    	 this.minutes = m;
	    	 this.seconds = s;
	     }
	     
	     public double getDegrees() 
	     {
	    	 return decimalDegrees(degrees, minutes, seconds); 
	     }
	 }
	
	public static enum SUNSET_OR_SUNRISE 
	{
		SUNSET,SUNRISE
	}
	
	public static double decimalDegrees(int degrees, int minutes, int seconds) 
	{
		// For example, 90, 50, 0 gives 90.8333 degrees.
		return degrees + (minutes / 60.0) + (seconds / 3600.0);
	}

	/*
	 * Returns the UTC time of sunrise or sunset on the given day of the year as milliseconds since midnight.
	 * Latitude is positive for north, longitude is positive for east.
	 */
	public static long calculate(int month, int year, double latitude, double longitude, double dayOfYear, SUNSET_OR_SUNRISE sunset_or_sunrise, ZENITH zenith) throws SunsetSunriseException 
	{
		final double D2R = Math.PI / 180.0;	// convert degrees to radians
		final double R2D = 180.0 / Math.PI;	// convert radians to degrees
		
		/* Step 1 NOTE: longitude is positive for eastern and negative for western */
		double lnHour = longitude / 15;

		/* if rising time is desired: */
		if (sunset_or_sunrise == SUNSET_OR_SUNRISE.SUNRISE) 				{ dayOfYear += (( 6 - lnHour ) / 24); }
		/* if setting time is desired:*/
		else 																{ dayOfYear += ((18 - lnHour ) / 24); }

		/* Step 2 */
		double M = (0.9856 * dayOfYear) - 3.289;

		/* Step 3 */
		double L = M + ( 1.916 * Math.sin( D2R * M ) ) + ( 0.020 * Math.sin( 2 * D2R * M ) ) + 282.634;
		if ( L > 360.0 )    		    L = L - 360.0;
		else if (L < 0.0)    			L = L + 360.0;

		/* Step 4 */
		double RA = R2D * Math.atan( 0.91764 * Math.tan( D2R * L ) );
		if ( RA > 360.0 ) 				RA = RA - 360.0;
		else if (RA < 0.0) 				RA = RA + 360.0;
		
		double Lquadrant  = ( Math.floor( L / 90.0 ) ) * 90.0;
		double RAquadrant = ( Math.floor( RA / 90.0 ) ) * 90.0;
		// Puts RA into the same quadrant as L, since atan only returns -90 to 90 degrees.
		RA = RA + ( Lquadrant - RAquadrant );
		RA = RA / 15.0;						/* and convert RA into hours */

		/* Step 5 */
		double sinDec = 0.39782 * Math.sin( D2R * L );
		double cosDec = Math.cos( Math.asin( sinDec ) );

		/* Step 6 */
		double cosH = ( Math.cos( D2R * zenith.getDegrees() ) - ( sinDec * Math.sin( D2R * latitude ) ) ) / ( cosDec * Math.cos( D2R * latitude ) );
		// Beyond these bounds the sun stays up (below -1) or down (above 1) all day.
		if (cosH > 1 || cosH < -1) 								{ throw new SunsetSunriseException("The sun does not " + (cosH > 1 ? "rise" : "set") + " on this day"); }
		
		/* finish calculating H and convert into hours */
		double H = 0;
		if (sunset_or_sunrise == SUNSET_OR_SUNRISE.SUNRISE) 	{ H = 360 - R2D * Math.acos( cosH ); }
		else                               						{ H = R2D * Math.acos( cosH ); }

		/* Step 7 */
		H = H / 15;
		double T = H + RA - ( 0.06571 * dayOfYear ) - 6.622;

		/* Step 8 */
		double UT = T - lnHour;
		if (UT > 24) 				{ UT = UT - 24; }
		else if (UT < 0) 			{ UT = UT + 24; }
		
		// For example, UT 6.5 gives 23,400,000 ms.
		return (long) (UT * 3600 * 1000) ; // returned in milliseconds
	}

	public static GregorianCalendar sunsetToday(double latitude, double longitude, Context ctx)
	{
		return todaySunsetOrSunrise(latitude, longitude, SUNSET_OR_SUNRISE.SUNSET, ctx);
	}
	
	public static GregorianCalendar sunriseToday(double latitude, double longitude, Context ctx)
	{
		return todaySunsetOrSunrise(latitude, longitude, SUNSET_OR_SUNRISE.SUNRISE, ctx);
	}
	
	public static GregorianCalendar todaySunsetOrSunrise(double latitude, double longitude, SUNSET_OR_SUNRISE sunsetOrSunrise, Context ctx)
	{
		Geocoder geocoder = new Geocoder(ctx, Locale.US);
		
		GregorianCalendar gc = new GregorianCalendar();
		
		gc.setTimeInMillis(System.currentTimeMillis());
		
		int day = gc.get(Calendar.DAY_OF_YEAR);
		int month = gc.get(Calendar.MONTH);
		int year = gc.get(Calendar.YEAR);
		try 
		{
			// The calendar is reset to the computed UTC time of day, and then today's year, month
			// and day are reapplied.
			gc.clear();
			gc.setTimeInMillis(SunsetSunriseCalculator.calculate(month, year, latitude, longitude, day, sunsetOrSunrise, ZENITH.OFFICAL));
		} catch (SunsetSunriseException e) 
		{
			e.printStackTrace();
		}
		gc.set(Calendar.YEAR, year);
		gc.set(Calendar.MONTH, month);
		gc.set(Calendar.DAY_OF_YEAR, day);
		
		long t = gc.getTimeInMillis();
		
		try 
		{
			// A network lookup, so this method should not run on the main thread. If it fails, no
			// daylight shift is applied.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			
			// Europe is used when the geocoder returns no address; a country whose name and
			// continent match nothing keeps standard time all year.
			COUNTRIES_DST selectedDST  = DayLightt.COUNTRIES_DST.EUROPE;
			if(addresses.size()>0)
			{
				selectedDST = DayLightt.COUNTRIES_DST.NONE;
				String countryName = addresses.get(0).getCountryName(); 	
				
				boolean found = false;
				for( COUNTRIES_DST c_d : DayLightt.COUNTRIES_DST.values() )
				{
					// The loop only matches countries whose name is a substring of an enum
					// constant name, such as "Chile" or "Israel".
					if( c_d.toString().toLowerCase().contains(countryName.toLowerCase()) )
					{
						selectedDST = c_d;
						found = true;
						break;
					}
				}
				
				if(!found)
				{
					// A continent string from the list is matched against the constant names in
					// the same way.
					String continent = Country.continentByCountry(countryName, ctx);
					
					for( COUNTRIES_DST c_d : DayLightt.COUNTRIES_DST.values() )
					{
						if( c_d.toString().toLowerCase().contains(continent.toLowerCase()) )
						{
							selectedDST = c_d;
							break;
						}
					}
				}
			}
			
			if(DayLightt.isInDaylight(t, selectedDST.getDst_datainfo()) )
			{
				// Adds one hour for daylight saving on top of the calendar's own time zone
				// handling.
				gc.add(Calendar.HOUR_OF_DAY, 1);
			}
			
		}  catch (IOException e) {
			e.printStackTrace();
		}
		
		return gc; 
	}
	
	public static boolean isBetweenSunriseAndSunset(double latitude, double longitude, Context ctx)
	{
		GregorianCalendar sunsetgc = sunsetToday(latitude, longitude, ctx);
		GregorianCalendar sunrisegc = sunriseToday(latitude, longitude, ctx);

		Log.d("","Today Sunrise:"+String.format("%02d:%02d",sunrisegc.get(Calendar.HOUR_OF_DAY), sunrisegc.get(Calendar.MINUTE))+
				 " Sunset:"+String.format("%02d:%02d",sunsetgc.get(Calendar.HOUR_OF_DAY), sunsetgc.get(Calendar.MINUTE)));
		
		GregorianCalendar now = new GregorianCalendar();
		
		// True between sunrise and sunset today.
		return (now.compareTo(sunrisegc)>0 && now.compareTo(sunsetgc)<0);
	}

}
