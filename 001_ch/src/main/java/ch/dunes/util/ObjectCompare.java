package ch.dunes.util;

/**
 * Equality that accepts nulls.
 */
public class ObjectCompare {

	private ObjectCompare() {
	}

	/**
	 * @return true when both are null or <code>a.equals(b)</code>
	 */
	public static boolean equals(Object a, Object b) {
		return java.util.Objects.equals(a, b);
	}
}
