package ch.dunes.model.type;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.Attribute;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Typed values to strings and back through the shared TypeConverter, and a qualifier checking a
 * value.
 */
public class TypeConverterTest {

	private final TypeConverter converter = TypeConverter.getSharedConverter();

	private String write(String type, Object value) throws Exception {
		StringBuffer buffer = new StringBuffer();
		converter.toString(buffer, type, value, new ConvertorContext());
		return buffer.toString();
	}

	@Test
	public void scalarsReadBackAndNullMarkerAndUnknownType() throws Exception {
		assertEquals(3.5, converter.toObject("number", write("number", 3.5), null));
		assertEquals(Boolean.TRUE, converter.toObject("boolean", write("boolean", Boolean.TRUE), null));
		assertEquals("a b", converter.toObject("Text", write("Text", "a b"), null));
		assertSame(TypeConverter.NULL_OBJECT, converter.toObject("number", TypeConverter.NULL_VALUE, null));
		try {
			converter.toObject("number", "abc", null);
			fail("not a number");
		} catch (NumberFormatException e) {
			// expected
		}
		try {
			converter.toObject("NoSuchType", "x", null);
			fail("unknown type");
		} catch (UnsupportedTypeException e) {
			assertEquals("NoSuchType", e.getType());
		}
	}

	@Test
	public void nestedArraysAndPropertiesKeepValuesWithMarkers() throws Exception {
		// Values holding the separators of arrays and properties must not split their container.
		Object[] array = new Object[] { "x#;#y", 1.0, new Object[] { "z#}#" }, null };
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("text", "a#+#b#=#c");
		table.put("list", array);
		Hashtable<String, Object> inner = new Hashtable<String, Object>();
		inner.put("k", "v#]#");
		table.put("inner", inner);

		Map<?, ?> read = (Map<?, ?>) converter.toObject("Properties", write("Properties", table), null);
		assertEquals(3, read.size());
		assertEquals("a#+#b#=#c", read.get("text"));
		assertEquals("v#]#", ((Map<?, ?>) read.get("inner")).get("k"));
		Object[] list = (Object[]) read.get("list");
		assertEquals(Arrays.deepToString(array), Arrays.deepToString(list));

		Object[] strings = (Object[]) converter.toObject("Array/string", write("Array/string", new String[] { "p", "q#;#r" }), null);
		assertArrayEquals(new Object[] { "p", "q#;#r" }, strings);
	}

	@Test
	public void maxNumberQualifierChecksValue() throws Exception {
		List<TypeQualifier> forNumber = Arrays.asList(converter.getAvailableTypeQualifierForType("number"));
		TypeQualifier max = TypeQualifierFactory.getDefaultFactory().getTypeQualifier("maxNumberValue");
		assertNotNull(max);
		assertTrue(forNumber.contains(max));

		TypeQualifierValue limit = TypeQualifierValue.createStaticTypeQualifierValue(max, "number", "10");
		Attribute parameter = new Attribute("count", "number");
		max.validateObject(limit, parameter, converter.toObject("number", "10", null), null, null);
		try {
			max.validateObject(limit, parameter, converter.toObject("number", "10.5", null), null, null);
			fail("above the maximum");
		} catch (TypeQualifierValidationException e) {
			assertEquals("count", e.getParameterName());
		}
	}
}
