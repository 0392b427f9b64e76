package lanvorix.taxi.app;

import static org.junit.Assert.*;
import static sun.DayLightt.COUNTRIES_DST.*;

import java.util.GregorianCalendar;

import org.junit.Test;

import sun.DayLightt;
import sun.SunsetSunriseCalculator;
import sun.SunsetSunriseCalculator.SUNSET_OR_SUNRISE;
import sun.SunsetSunriseCalculator.ZENITH;
import sun.SunsetSunriseException;

/**
 * The sun's times at the taxi's position, which set the automatic brightness.
 * (Robolectric keeps the app's package sun out of its sandbox, so this runs as plain JUnit.)
 */
public class SunTest {

	static double utcHours(int month, double dayOfYear, SUNSET_OR_SUNRISE which) throws Exception {
		// Dividing by 3,600,000 gives UTC hours: 2.97 is about 02:58.
		return SunsetSunriseCalculator.calculate(month, 2026, 37.9838, 23.7275, dayOfYear, which, ZENITH.OFFICAL) / 3600000.0;
	}

	@Test
	public void athensSunTimesFollowTheSeasons() throws Exception {
		// 21 June: about 02:58 and 17:51 UTC; 21 December: about 05:37 and 15:09 UTC
		assertEquals(2.97, utcHours(6, 172, SUNSET_OR_SUNRISE.SUNRISE), 0.1);
		assertEquals(17.85, utcHours(6, 172, SUNSET_OR_SUNRISE.SUNSET), 0.1);
		assertEquals(5.62, utcHours(12, 355, SUNSET_OR_SUNRISE.SUNRISE), 0.1);
		assertEquals(15.15, utcHours(12, 355, SUNSET_OR_SUNRISE.SUNSET), 0.1);
		// in the Arctic summer the sun does not set
		assertThrows(SunsetSunriseException.class,
				() -> SunsetSunriseCalculator.calculate(6, 2026, 70, 23.7275, 172, SUNSET_OR_SUNRISE.SUNSET, ZENITH.OFFICAL));
	}

	/** Whether the rule has daylight saving time at the local standard time, in 2026. */
	static boolean summer(DayLightt.COUNTRIES_DST rule, int month, int day, int hour) {
		// month - 1, because GregorianCalendar counts months from 0.
		return DayLightt.isInDaylight(new GregorianCalendar(2026, month - 1, day, hour, 0).getTimeInMillis(), rule.getDst_datainfo());
	}

	@Test
	public void daylightSavingBeginsAndEndsOnTheRulesDays() {
		// Europe: from 3 o'clock on the last Sunday of March, the 29th, to 4 o'clock on that of October, the 25th
		assertFalse(summer(EUROPE, 3, 28, 12));
		// At 2 o'clock on the day itself, the change is still to come.
		assertFalse(summer(EUROPE, 3, 29, 2));
		assertTrue(summer(EUROPE, 3, 29, 14));
		// At 3 o'clock on the last day, summer time still holds, and by 15 it has ended.
		assertTrue(summer(EUROPE, 10, 25, 3));
		assertFalse(summer(EUROPE, 10, 25, 15));
		// America: from the second Sunday of March, the 8th
		assertFalse(summer(AMERICA, 3, 7, 12));
		// The 10th falls after the change on the 8th.
		assertTrue(summer(AMERICA, 3, 10, 12));
		// Australia, in the south: from the first Sunday of October, the 4th, to that of April, the 5th
		assertFalse(summer(AUSTRALIA, 10, 2, 12));
		assertTrue(summer(AUSTRALIA, 10, 10, 12));
		// The 3rd falls before the end on the 5th, and the 8th after it.
		assertTrue(summer(AUSTRALIA, 4, 3, 12));
		assertFalse(summer(AUSTRALIA, 4, 8, 12));
	}
}
