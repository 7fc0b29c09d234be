/*
 * Checks StringUtils date conversions, a day to seconds and back, a colon-separated time 8.5 hours
 * into that day, and signed day differences across a 31-day month, as plain JUnit without
 * Robolectric.
 */
package com.melmezo.travel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {
	@Test
	public void daysConvertBothWaysAndCountAcrossMonths() {
		long seconds = StringUtils.convertYYMMDDtoSeconds("2013-05-01");
		// The formatters take milliseconds, as their callers pass them.
		assertEquals("2013-05-01", StringUtils.convertSecondsToYYMMDDString(seconds * 1000));
		assertEquals(seconds + 8 * 3600 + 30 * 60, StringUtils.convertYYMMDDHHMMSStoSeconds("2013:05:01 08:30:00"));
		assertEquals(31, StringUtils.dayDiff("2013-03-01", "2013-04-01"));
		assertEquals(-1, StringUtils.dayDiff("2013-05-02", "2013-05-01"));
	}
}
