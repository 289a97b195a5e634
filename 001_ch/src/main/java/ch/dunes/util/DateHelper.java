package ch.dunes.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads dates written in plain English relative to a reference date: "now", "today", "tomorrow",
 * "yesterday", "in 10 days", "2 hours ago".
 */
public class DateHelper {

	private static final Pattern RELATIVE = Pattern
			.compile("(in\\s+)?(\\d{1,9})\\s*(second|minute|hour|day|week|month|year)s?(\\s+ago)?");
	private static final int[] FIELDS = { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
			Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };
	private static final String[] UNITS = { "second", "minute", "hour", "day", "week", "month", "year" };

	private DateHelper() {
	}

	/**
	 * @param input
	 *            the text; null or empty gives the reference date
	 * @param refDate
	 *            the reference date; null means now
	 * @return the date, or null when the text is not understood
	 */
	public static Date naturalInputDate(String input, Date refDate) {
		Calendar cal = Calendar.getInstance();
		if (refDate != null) {
			cal.setTime(refDate);
		}
		String text = (input == null) ? "" : input.trim().toLowerCase(Locale.ENGLISH);
		if (text.isEmpty() || text.equals("now") || text.equals("today")) {
			return cal.getTime();
		}
		if (text.equals("tomorrow") || text.equals("yesterday")) {
			cal.add(Calendar.DAY_OF_MONTH, text.equals("tomorrow") ? 1 : -1);
			return cal.getTime();
		}
		Matcher m = RELATIVE.matcher(text);
		// "in" and "ago" exclude each other
		if (!m.matches() || (m.group(1) != null && m.group(4) != null)) {
			return null;
		}
		int amount = Integer.parseInt(m.group(2));
		for (int i = 0; i < UNITS.length; i++) {
			if (UNITS[i].equals(m.group(3))) {
				cal.add(FIELDS[i], m.group(4) != null ? -amount : amount);
			}
		}
		return cal.getTime();
	}
}
