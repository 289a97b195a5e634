/*
 * Checks how query expressions match an Item by the value behind a field name: equality, pattern
 * matching and their conjunction. Item exposes the only two fields a query may name here, and
 * naming any other field fails with a format error.
 */
package ch.dunes.query;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class QueryElementTest {

	public static class Item {
		private final String m_name;
		private final Integer m_size;

		Item(String name, Integer size) {
			m_name = name;
			m_size = size;
		}

		public String getName() {
			return m_name;
		}

		public Integer getSize() {
			return m_size;
		}
	}

	@Test
	public void equalMatchesSameValueNullAndTextOfOtherClasses() throws DunesQueryFormatException {
		Item item = new Item("Report", null);
		assertTrue(new QueryExpressionEqual("name", "Report").matches(item));
		assertFalse(new QueryExpressionEqual("name", "report").matches(item));
		// A null expected value matches only a null field: the null size matches, while the
		// non-null name does not.
		assertTrue(new QueryExpressionEqual("size", null).matches(item));
		assertFalse(new QueryExpressionEqual("name", null).matches(item));
		// The string 12 matches the Integer 12, so values of other classes are compared as text.
		assertTrue(new QueryExpressionEqual("size", "12").matches(new Item("x", 12)));
	}

	@Test
	public void likeIgnoresCaseAndHonoursWildcards() throws DunesQueryFormatException {
		Item item = new Item("Monthly (Report) 2024", 1);
		// Parentheses match literally, * spans any run of characters, ? matches one character, and
		// case is ignored. The pattern must cover the whole value, so report* and monthly without
		// a wildcard both fail.
		assertTrue(new QueryExpressionLike("name", "*(report)*").matches(item));
		assertTrue(new QueryExpressionLike("name", "monthly*").matches(item));
		assertTrue(new QueryExpressionLike("name", "*2024").matches(item));
		assertTrue(new QueryExpressionLike("name", "monthly (report) 202?").matches(item));
		assertTrue(new QueryExpressionLike("name", "*").matches(item));
		assertFalse(new QueryExpressionLike("name", "report*").matches(item));
		assertFalse(new QueryExpressionLike("name", "monthly").matches(item));
		// Even a lone * does not match a null value.
		assertFalse(new QueryExpressionLike("name", "*").matches(new Item(null, 1)));
	}

	@Test
	public void andNeedsBothAndUnknownFieldIsAFormatError() throws DunesQueryFormatException {
		Item item = new Item("Report", 3);
		QueryElement both = new QueryAnd(new QueryExpressionEqual("size", 3), new QueryExpressionLike("name", "rep*"));
		assertTrue(both.matches(item));
		assertFalse(both.matches(new Item("Report", 4)));
		assertFalse(both.matches(new Item("Other", 3)));
		try {
			new QueryExpressionEqual("colour", "red").matches(item);
			fail("unknown field accepted");
		} catch (DunesQueryFormatException e) {
			// expected
		}
	}
}
