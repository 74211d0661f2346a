/*
 * Checks Helper's date parsing and formatting, including what it gives for null and empty input.
 */
package com.b2.livewants.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.b2.livewants.AppTest;
import com.b2.livewants.data.DataFormatException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class HelperTest extends AppTest {

	@Test
	public void parsesServerTimesAsUtcAndDatesAsLocalDays() throws Exception {
		// 1359864306000 ms is 2013-02-03 04:05:06 UTC, so the trailing Z is read as UTC whatever
		// the default zone.
		assertEquals(1359864306000L, Helper.parseDateTime("2013-02-03T04:05:06Z").getTime());
		Date day = Helper.parseDate("2013-02-03");
		// A date alone gives midnight in the default time zone.
		assertEquals(new GregorianCalendar(2013, Calendar.FEBRUARY, 3).getTime(), day);
		assertNull(Helper.parseDate(""));
		assertNull(Helper.parseDateTime(null));
		try {
			Helper.parseDateTime("2013-02-03");
			fail("a date without time must not pass as a server time");
		} catch (DataFormatException e) {
			// expected
		}
	}

	@Test
	public void formatsDatesForServerAndScreen() {
		// Local 17:05; the readable forms use a three-letter month and a two-digit day.
		Date d = new GregorianCalendar(2013, Calendar.MARCH, 9, 17, 5).getTime();
		assertEquals("2013-03-09", Helper.formatDate(d));
		assertEquals("", Helper.formatDate(null));
		assertEquals("Mar 09 2013 17:05", Helper.getReadableDateTime(d));
		assertEquals("Mar 09 2013", Helper.getReadableDate(d));
		assertEquals("", Helper.getReadableDate(null));
	}
}
