/*
 * Tests that EncodingUtil.join and split round-trip a list whose names contain dots and non-ASCII
 * letters.
 */
package ch.dunes.model.pkg.impexp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EncodingUtilTest {

	@Test
	public void joinedNamesWithDotsSplitBackUnchanged() {
		List<String> names = Arrays.asList("com.acme.basic", "ünïcode");
		String joined = EncodingUtil.join(names);
		// "com.acme.basic" alone holds two dots, yet the joined text holds only one, so join must
		// encode the names' own dots.
		assertEquals(1, joined.chars().filter(c -> c == '.').count());
		assertEquals(names, EncodingUtil.split(joined));
	}
}
