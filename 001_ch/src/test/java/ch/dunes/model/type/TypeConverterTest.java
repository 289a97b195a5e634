/*
 * Exercises the shared type converter. Scalars, nested arrays and property tables are written to
 * text through a helper, read back and compared. Further tests check four more things: the
 * max-number qualifier accepts its bound and rejects a value above it; an after-date qualifier
 * accepts an unset value; a recurrence pattern is written as cycle and pattern; a type description
 * keeps derived lists apart from derived attributes.
 */
package ch.dunes.model.type;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.Attribute;
import ch.dunes.model.type.qualifier.TQAfterDate;
import ch.dunes.util.RecurrencePattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Typed values to strings and back through the shared TypeConverter, a qualifier checking a value,
 * and the type descriptions that name qualifiers and derived values.
 */
public class TypeConverterTest {

	private final TypeConverter converter = TypeConverter.getSharedConverter();

	/**
	 * Appends the converter's text for the value to a new buffer, with a fresh context on each
	 * call.
	 */
	private String write(String type, Object value) throws Exception {
		StringBuffer buffer = new StringBuffer();
		converter.toString(buffer, type, value, new ConvertorContext());
		return buffer.toString();
	}

	@Test
	public void scalarsReadBackAndNullMarkerAndUnknownType() throws Exception {
		// Each scalar must survive a write and a read; 3.5 must come back as a Double equal to
		// 3.5.
		assertEquals(3.5, converter.toObject("number", write("number", 3.5), null));
		assertEquals(Boolean.TRUE, converter.toObject("boolean", write("boolean", Boolean.TRUE), null));
		assertEquals("a b", converter.toObject("Text", write("Text", "a b"), null));
		// The null marker string reads as the converter's shared null object itself, checked by
		// identity rather than by equality.
		assertSame(TypeConverter.NULL_OBJECT, converter.toObject("number", TypeConverter.NULL_VALUE, null));
		try {
			converter.toObject("number", "abc", null);
			fail("not a number");
		} catch (NumberFormatException e) {
			// expected
		}
		try {
			// An unknown type name is reported through the exception, which carries that name.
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
		// Three entries show that no key or value was split on the markers inside it.
		assertEquals(3, read.size());
		assertEquals("a#+#b#=#c", read.get("text"));
		assertEquals("v#]#", ((Map<?, ?>) read.get("inner")).get("k"));
		Object[] list = (Object[]) read.get("list");
		// Comparing the deepToString output checks the nested array and the null entry in one
		// step.
		assertEquals(Arrays.deepToString(array), Arrays.deepToString(list));

		Object[] strings = (Object[]) converter.toObject("Array/string", write("Array/string", new String[] { "p", "q#;#r" }), null);
		assertArrayEquals(new Object[] { "p", "q#;#r" }, strings);
	}

	@Test
	public void maxNumberAndAfterDateQualifiersCheckValues() throws Exception {
		List<TypeQualifier> forNumber = Arrays.asList(converter.getAvailableTypeQualifierForType("number"));
		TypeQualifier max = TypeQualifierFactory.getDefaultFactory().getTypeQualifier("maxNumberValue");
		assertNotNull(max);
		assertTrue(forNumber.contains(max));

		// The limit is 10, so the value 10 is accepted and 10.5 must be rejected.
		TypeQualifierValue limit = TypeQualifierValue.createStaticTypeQualifierValue(max, "number", "10");
		Attribute parameter = new Attribute("count", "number");
		max.validateObject(limit, parameter, converter.toObject("number", "10", null), null, null);
		try {
			max.validateObject(limit, parameter, converter.toObject("number", "10.5", null), null, null);
			fail("above the maximum");
		} catch (TypeQualifierValidationException e) {
			// The exception names the attribute being validated, here "count".
			assertEquals("count", e.getParameterName());
		}
		// An optional date left unset passes an "after" qualifier.
		TypeQualifier after = TypeQualifierFactory.getDefaultFactory().getTypeQualifier(TQAfterDate.TQ_NAME);
		// Date(0) is the bound, and the value checked is the converter's null object.
		after.validateObject(TypeQualifierValue.createStaticTypeQualifierValue(after, new Date(0)),
				new Attribute("when", "Date"), TypeConverter.NULL_OBJECT, null, null);
	}

	@Test
	public void recurrencePatternReadsBack() throws Exception {
		String text = write("RecurrencePattern", new RecurrencePattern("08:00:00,18:00:00", "every-days"));
		// The text is the cycle, then '@', then the time pattern.
		assertEquals("every-days@08:00:00,18:00:00", text);
		RecurrencePattern read = (RecurrencePattern) converter.toObject("RecurrencePattern", text, null);
		assertEquals("every-days", read.getCycle());
		assertEquals("08:00:00,18:00:00", read.getPattern());
	}

	@Test
	public void typeDescriptionKeepsDerivedListsApartFromDerivedAttributes() {
		XmlTypeQualifierDescriptionReader reader = new XmlTypeQualifierDescriptionReader();
		// A parse result of 0 is expected for this description.
		assertEquals(0, reader.parseWithContent("<type-descriptions><type name='VC:Host'><qualifier name='mandatory'/>"
				+ "<derived-list name='vms' type='[VC:VirtualMachine' invocation='vms' display=':VMs'/>"
				+ "<derived-attribute name='cluster' type='VC:Cluster' invocation='cluster' display=':Cluster'/>"
				+ "</type></type-descriptions>"));
		// The table is keyed by the lower-case type name, so "VC:Host" is found as "vc:host".
		TypeQualifierDescription host = reader.getQualifierDescriptionTable().get("vc:host");
		assertEquals(Arrays.asList("mandatory"), new ArrayList<String>(host.getQualifierNames()));
		Collection<TypeDerivedList> lists = host.getTypeDerivedLists();
		assertEquals(1, lists.size());
		assertEquals("vms", lists.iterator().next().getName());
		Collection<TypeDerivedAttribute> attributes = host.getTypeDerivedAttributeWithType("VC:Cluster");
		assertEquals(1, attributes.size());
		// The display value ":Cluster" is read back as "Cluster".
		assertEquals("Cluster", attributes.iterator().next().getDisplayName());
	}
}
