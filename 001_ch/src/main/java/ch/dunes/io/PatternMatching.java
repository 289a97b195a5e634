package ch.dunes.io;

/**
 * Matches names against wildcard patterns: '*' stands for any run of characters (also none) and
 * '?' for exactly one; every other character stands for itself.
 */
public class PatternMatching {

	/**
	 * @return true when the whole value matches the pattern
	 */
	public boolean isMatching(String value, String pattern) {
		// Classic greedy match with backtracking to the last '*'.
		int v = 0;
		int p = 0;
		int starPattern = -1;
		int starValue = 0;
		while (v < value.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
				v++;
				p++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				starPattern = p++;
				starValue = v;
			} else if (starPattern >= 0) {
				p = starPattern + 1;
				v = ++starValue;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}
}
