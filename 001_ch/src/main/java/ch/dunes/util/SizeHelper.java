package ch.dunes.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats sizes for display, in steps of 1024 with one decimal.
 */
public class SizeHelper {

	private static final BigDecimal STEP = new BigDecimal(1024);

	private SizeHelper() {
	}

	/**
	 * Formats a byte count, e.g. 1536 gives "1.5 KB".
	 */
	public static String formatBytesSize(BigDecimal bytes) {
		return format(bytes, new String[] { "bytes", "KB", "MB", "GB", "TB" });
	}

	/**
	 * Formats a byte count in bits, e.g. 1536 bytes give "12 Kb".
	 */
	public static String formatBitsSize(BigDecimal bytes) {
		return format(bytes.multiply(new BigDecimal(8)), new String[] { "bits", "Kb", "Mb", "Gb", "Tb" });
	}

	private static String format(BigDecimal size, String[] units) {
		int unit = 0;
		while (size.compareTo(STEP) >= 0 && unit < units.length - 1) {
			size = size.divide(STEP);
			unit++;
		}
		return size.setScale(unit == 0 ? 0 : 1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + " "
				+ units[unit];
	}
}
