package ch.dunes.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text forms: the stored form read and written by the model, the log form and durations.
 */
public class TimeHelper {

	/** Stored form, with milliseconds and the zone offset so that it reads back to the same instant. */
	private static final String STORED_FORMAT = "yyyyMMddHHmmssSSSZ";
	private static final String LOG_FORMAT = "yyyy/MM/dd HH:mm:ss Z";

	private TimeHelper() {
	}

	/**
	 * @return the stored form of a Date, or "" for anything else (null included)
	 */
	public static String stringFromDate(Object date) {
		if (!(date instanceof Date)) {
			return "";
		}
		return new SimpleDateFormat(STORED_FORMAT).format((Date) date);
	}

	/**
	 * Reads the form written by {@link #stringFromDate(Object)}.
	 *
	 * @return the date, or null for null, empty or badly formatted text
	 */
	public static Date dateFromString(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT);
		format.setLenient(false);
		try {
			return format.parse(value.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @return the time as "yyyy/MM/dd HH:mm:ss Z" for log lines
	 */
	public static String formatLogDate(long time) {
		return new SimpleDateFormat(LOG_FORMAT).format(new Date(time));
	}

	/**
	 * Formats a duration as days, hours, minutes and seconds, e.g. 3723000 gives "1h 2m 3s".
	 *
	 * @param showMillis
	 *            also show the milliseconds
	 * @param showZeros
	 *            also show the leading units that are zero ("0d 1h 2m 3s")
	 */
	public static String formatDuration(long millis, boolean showMillis, boolean showZeros) {
		long[] values = { millis / 86400000L, millis / 3600000L % 24, millis / 60000L % 60, millis / 1000L % 60 };
		String[] units = { "d", "h", "m", "s" };
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0 || showZeros || result.length() > 0 || i == values.length - 1) {
				result.append(result.length() > 0 ? " " : "").append(values[i]).append(units[i]);
			}
		}
		if (showMillis) {
			result.append(' ').append(millis % 1000).append("ms");
		}
		return result.toString();
	}
}
