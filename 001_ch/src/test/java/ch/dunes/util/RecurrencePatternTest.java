/*
 * Checks how a recurrence pattern, built from pattern text and a cycle name in GMT, computes its
 * next run from a reference time. It also checks that a formatted pattern reads back unchanged and
 * which inputs the parser refuses. The helper at parses GMT timestamps to milliseconds, and next
 * builds a pattern and asks it for the run at or after a given time. The helper cycle maps mode
 * numbers 0 to 5 to their cycle names in that order.
 */
package ch.dunes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class RecurrencePatternTest {

	private static long at(String time) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.parse(time).getTime();
	}

	private static long next(String cycle, String pattern, String from) throws ParseException {
		return new RecurrencePattern(pattern, cycle, "GMT").computeNextExecution(at(from));
	}

	@Test
	public void nextRunIsTheFirstPatternTimeAtOrAfterTheReference() throws Exception {
		// 2024-05-01 is a Wednesday
		assertEquals(at("2024-05-01 10:00:30"), next("every-minutes", "30", "2024-05-01 10:00:00"));
		// A reference one second past the minute's 30-second mark moves the run to the next
		// minute.
		assertEquals(at("2024-05-01 10:01:30"), next("every-minutes", "30", "2024-05-01 10:00:31"));
		assertEquals(at("2024-05-01 11:15:00"), next("every-hours", "15:00", "2024-05-01 10:20:00"));
		assertEquals(at("2024-05-01 18:00:00"), next("every-days", "08:00:00,18:00:00", "2024-05-01 09:00:00"));
		assertEquals(at("2024-05-02 08:00:00"), next("every-days", "08:00:00,18:00:00", "2024-05-01 18:00:01"));
		assertEquals(at("2024-05-06 09:00:00"), next("every-weeks", "Mon 09:00:00", "2024-05-01 09:00:00"));
		// A run falling exactly at the reference time counts, and day names are read without
		// regard to case.
		assertEquals(at("2024-05-01 09:00:00"), next("every-weeks", "wed 09:00:00", "2024-05-01 09:00:00"));
		// months without a 31st are skipped
		assertEquals(at("2024-05-31 12:00:00"), next("every-months", "31 12:00:00", "2024-04-01 00:00:00"));
		assertEquals(at("2024-06-01 00:00:00"), next("one-time", "2024-06-01 00:00:00", "2024-05-01 00:00:00"));
		// A one-time pattern that is already in the past yields -1.
		assertEquals(-1, next("one-time", "2024-06-01 00:00:00", "2024-06-01 00:00:01"));
	}

	@Test
	public void formattedPatternReadsBackToTheSameTimes() throws Exception {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(at("2024-05-03 07:05:09"));
		for (int mode = 0; mode <= 5; mode++) {
			// The same calendar is passed twice, so the pattern holds two equal times, and for
			// every mode the next run from that instant is the instant itself.
			String pattern = RecurrencePattern.formatPattern(Arrays.asList(cal, cal), mode);
			RecurrencePattern rp = new RecurrencePattern(pattern, cycle(mode), "GMT");
			assertEquals(mode, rp.getMode());
			assertEquals(cycle(mode), rp.getCycle());
			assertEquals(pattern, rp.getPattern());
			assertEquals(cal.getTimeInMillis(), rp.computeNextExecution(at("2024-05-03 07:05:09")));
		}
	}

	private static String cycle(int mode) {
		return new String[] { "one-time", "every-minutes", "every-hours", "every-days", "every-weeks", "every-months" }[mode];
	}

	@Test
	public void badCycleOrPatternIsRefusedAndKeepsTheFormerPattern() throws Exception {
		String[][] bad = { { "every-days", "25:00:00" }, { "every-days", "8:00" }, { "every-weeks", "Xyz 10:00:00" },
				{ "every-months", "00 10:00:00" }, { "every-years", "10" }, { "every-days", "" },
				{ "every-days", null } };
		for (String[] b : bad) {
			try {
				new RecurrencePattern(b[1], b[0]);
				fail("accepted: " + b[0] + "@" + b[1]);
			} catch (ParseException e) {
				// expected
			}
		}
		RecurrencePattern rp = new RecurrencePattern("10:00:00", "every-days");
		try {
			// A refused pattern throws and leaves the earlier pattern text in place.
			rp.setRecurrencePattern(2, "99:00");
			fail("accepted 99:00");
		} catch (ParseException e) {
			assertEquals("10:00:00", rp.getPattern());
		}
		// Setting the same mode and text returns false; a new mode with valid text returns true
		// and changes the cycle.
		assertEquals(false, rp.setRecurrencePattern(3, "10:00:00"));
		assertEquals(true, rp.setRecurrencePattern(2, "10:00"));
		assertEquals("every-hours", rp.getCycleAsString());
	}
}
