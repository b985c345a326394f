/*
 * Checks that a timestamp in seconds, given as text, becomes its day as day/month/year text.
 */
package it.garnerix.unitadicrisi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PMAserviceMethodTest {

	@Test
	public void timestampBecomesItsDay() {
		// 2023-11-15 12:00 UTC
		assertEquals("15/11/2023", PMAserviceMethod.convertTimestampToNSDateFormat("1700049600"));
	}
}
