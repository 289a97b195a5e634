package ch.dunes.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When a task or a scheduled policy item runs: a cycle and a pattern listing the run times within
 * one cycle, separated by commas. The cycles, their mode numbers and the form of one time are:
 * <ul>
 * <li>"one-time" (0): "yyyy-MM-dd HH:mm:ss", e.g. "2024-05-01 08:30:00"</li>
 * <li>"every-minutes" (1): "ss", the second within the minute</li>
 * <li>"every-hours" (2): "mm:ss"</li>
 * <li>"every-days" (3): "HH:mm:ss"</li>
 * <li>"every-weeks" (4): "EEE HH:mm:ss", the English day abbreviation, e.g. "Mon 08:30:00"</li>
 * <li>"every-months" (5): "dd HH:mm:ss", the day of the month; a month without that day is skipped</li>
 * </ul>
 * The times are read in the pattern's time zone, the server's one when none is given.
 */
public class RecurrencePattern {

	private static final String[] CYCLES = { "one-time", "every-minutes", "every-hours", "every-days", "every-weeks",
			"every-months" };
	private static final Pattern[] FORMATS = { Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})"),
			Pattern.compile("(\\d{2})"), Pattern.compile("(\\d{2}):(\\d{2})"),
			Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})"), Pattern.compile("([A-Za-z]{3}) (\\d{2}):(\\d{2}):(\\d{2})"),
			Pattern.compile("(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})") };
	/** The calendar fields of each format's groups, per mode; -1 is the day of the week by name. */
	private static final int[][] FIELDS = {
			{ Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND },
			{ Calendar.SECOND }, { Calendar.MINUTE, Calendar.SECOND },
			{ Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND },
			{ -1, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND },
			{ Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND } };
	/** The calendar field one cycle of each mode adds; one-time does not repeat. */
	private static final int[] CYCLE_FIELDS = { -1, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH,
			Calendar.WEEK_OF_YEAR, Calendar.MONTH };
	private static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	private int m_mode;
	private String m_pattern;
	private final String m_timezoneID;
	/** Per run time, the values of the mode's fields. */
	private List<int[]> m_times;

	public RecurrencePattern(String pattern, String cycle) throws ParseException {
		this(pattern, cycle, null);
	}

	/**
	 * @param timezoneID
	 *            the time zone the times are read in, null for the server's
	 * @throws ParseException
	 *             for an unknown cycle or a pattern not in the cycle's form
	 */
	public RecurrencePattern(String pattern, String cycle, String timezoneID) throws ParseException {
		m_timezoneID = timezoneID;
		for (int mode = 0; mode < CYCLES.length; mode++) {
			if (CYCLES[mode].equals(cycle)) {
				setRecurrencePattern(mode, pattern);
				return;
			}
		}
		throw new ParseException("Unknown recurrence cycle : " + cycle, 0);
	}

	/**
	 * Replaces the mode and the pattern.
	 *
	 * @return true when they differ from the former ones
	 * @throws ParseException
	 *             when the pattern is not in the mode's form; the former values are then kept
	 */
	public boolean setRecurrencePattern(int mode, String pattern) throws ParseException {
		if (mode < 0 || mode >= CYCLES.length) {
			throw new ParseException("Unknown recurrence mode : " + mode, 0);
		}
		if (pattern == null || pattern.trim().isEmpty()) {
			throw new ParseException("Empty recurrence pattern", 0);
		}
		List<int[]> times = new ArrayList<int[]>();
		int offset = 0;
		for (String time : pattern.split(",")) {
			times.add(parseTime(mode, time.trim(), offset));
			offset += time.length() + 1;
		}
		boolean changed = mode != m_mode || !pattern.equals(m_pattern);
		m_mode = mode;
		m_pattern = pattern;
		m_times = times;
		return changed;
	}

	private static int[] parseTime(int mode, String time, int offset) throws ParseException {
		Matcher m = FORMATS[mode].matcher(time);
		if (!m.matches()) {
			throw new ParseException("Bad time '" + time + "' for cycle " + CYCLES[mode], offset);
		}
		int[] values = new int[FIELDS[mode].length];
		Calendar limits = Calendar.getInstance();
		for (int i = 0; i < values.length; i++) {
			int field = FIELDS[mode][i];
			String group = m.group(i + 1);
			values[i] = (field == -1) ? dayOfWeek(group) : Integer.parseInt(group) - (field == Calendar.MONTH ? 1 : 0);
			int min = (field == -1) ? Calendar.SUNDAY : limits.getMinimum(field);
			int max = (field == -1) ? Calendar.SATURDAY : limits.getMaximum(field);
			if (values[i] < min || values[i] > max) {
				throw new ParseException("Bad time '" + time + "' for cycle " + CYCLES[mode], offset);
			}
		}
		return values;
	}

	private static int dayOfWeek(String name) {
		for (int i = 0; i < DAYS.length; i++) {
			if (DAYS[i].equalsIgnoreCase(name)) {
				return Calendar.SUNDAY + i;
			}
		}
		return -1;
	}

	/**
	 * @return the first run time at or after <code>from</code> (milliseconds), or -1 when there is
	 *         none (a one-time pattern whose times are past)
	 */
	public long computeNextExecution(long from) {
		long next = -1;
		for (int[] values : m_times) {
			long time = nextTime(values, from);
			if (time != -1 && (next == -1 || time < next)) {
				next = time;
			}
		}
		return next;
	}

	private long nextTime(int[] values, long from) {
		Calendar cal = Calendar.getInstance(getTimeZone());
		cal.setTimeInMillis(from);
		cal.set(Calendar.MILLISECOND, 0);
		int cycleField = CYCLE_FIELDS[m_mode];
		// a time of the current cycle, or of one of the next (a month may lack the day: try a year)
		for (int cycle = 0; cycle <= 12; cycle++) {
			Calendar candidate = (Calendar) cal.clone();
			if (cycle > 0 && cycleField != -1) {
				candidate.add(cycleField, cycle);
			}
			if (m_mode == 5 && values[0] > candidate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				continue;
			}
			for (int i = 0; i < values.length; i++) {
				int field = FIELDS[m_mode][i];
				if (field == -1) {
					candidate.add(Calendar.DAY_OF_MONTH, values[i] - candidate.get(Calendar.DAY_OF_WEEK));
				} else {
					candidate.set(field, values[i]);
				}
			}
			if (candidate.getTimeInMillis() >= from) {
				return candidate.getTimeInMillis();
			}
			if (cycleField == -1) {
				return -1;
			}
		}
		return -1;
	}

	private TimeZone getTimeZone() {
		return m_timezoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(m_timezoneID);
	}

	/**
	 * Writes the given times in the form of a mode, each in its calendar's time zone.
	 */
	public static String formatPattern(List<Calendar> times, int mode) {
		StringBuilder result = new StringBuilder();
		for (Calendar cal : times) {
			if (result.length() > 0) {
				result.append(',');
			}
			int[] f = FIELDS[mode];
			Object[] values = new Object[f.length];
			for (int i = 0; i < f.length; i++) {
				values[i] = (f[i] == -1) ? DAYS[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]
						: cal.get(f[i]) + (f[i] == Calendar.MONTH ? 1 : 0);
			}
			String format = FORMATS[mode].pattern().replace("(\\d{4})", "%04d").replace("(\\d{2})", "%02d")
					.replace("([A-Za-z]{3})", "%s");
			result.append(String.format(Locale.ENGLISH, format, values));
		}
		return result.toString();
	}

	/**
	 * @return 0 one-time, 1 every minute, 2 every hour, 3 every day, 4 every week, 5 every month
	 */
	public int getMode() {
		return m_mode;
	}

	public String getPattern() {
		return m_pattern;
	}

	/**
	 * @return the cycle's name, e.g. "every-days"
	 */
	public String getCycle() {
		return CYCLES[m_mode];
	}

	/**
	 * @return the cycle's name, as {@link #getCycle()}
	 */
	public String getCycleAsString() {
		return getCycle();
	}

	/**
	 * @return the time zone the times are read in, null for the server's
	 */
	public String getTimezoneID() {
		return m_timezoneID;
	}
}
