package lanvorix.taxi.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sun.SunsetSunriseCalculator;
import sun.SunsetSunriseCalculator.SUNSET_OR_SUNRISE;
import sun.SunsetSunriseCalculator.ZENITH;

/**
 * Job 19's rule: the sun's times at the taxi's position, which set the automatic brightness.
 * (Robolectric keeps the app's package sun out of its sandbox, so this runs as plain JUnit.)
 */
public class SunTest {

	static double utcHours(int month, double dayOfYear, SUNSET_OR_SUNRISE which) throws Exception {
		return SunsetSunriseCalculator.calculate(month, 2026, 37.9838, 23.7275, dayOfYear, which, ZENITH.OFFICAL) / 3600000.0;
	}

	@Test
	public void athensSunTimesFollowTheSeasons() throws Exception {
		// 21 June: about 02:58 and 17:51 UTC; 21 December: about 05:37 and 15:09 UTC
		assertEquals(2.97, utcHours(6, 172, SUNSET_OR_SUNRISE.SUNRISE), 0.1);
		assertEquals(17.85, utcHours(6, 172, SUNSET_OR_SUNRISE.SUNSET), 0.1);
		assertEquals(5.62, utcHours(12, 355, SUNSET_OR_SUNRISE.SUNRISE), 0.1);
		assertEquals(15.15, utcHours(12, 355, SUNSET_OR_SUNRISE.SUNSET), 0.1);
	}
}
