/*
 * Round-trips one configuration element through the XML writer and reader and checks that every
 * attribute comes back with its declared type. The element carries difficult values: text with a
 * non-ASCII letter, a CDATA end marker and markup, a number, a read-only boolean, a string array
 * whose item looks like a separator, a date, a secure string and an attribute with no value.
 * Writing the element that was read must give identical XML. Written with values turned off, the
 * element must still hold all seven declarations.
 */
package ch.dunes.model.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.Attribute;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * A configuration element written by XmlConfigurationElementContentWriter(true).writeAsXml and read
 * by XmlConfigurationElementContentReader.readFromXml, as the package import and export do; its
 * attribute values come back as typed objects.
 */
public class XmlConfigurationElementContentTest {

	/**
	 * Sets the value through setValue after construction, so typed objects such as Boolean, Date
	 * or Object[] can be passed.
	 */
	private static Attribute attribute(String name, String type, Object value) throws Exception {
		Attribute attribute = new Attribute(name, type);
		attribute.setValue(value);
		return attribute;
	}

	@Test
	public void configurationElementReadsBackWithTypedValues() throws Exception {
		ConfigurationElement element = new ConfigurationElement(null, "ce-1");
		element.initContent();
		element.setName("Settings");
		element.setDescription("server settings");
		element.setVersion("1.0.1");
		// The value holds both ]]> and <x>, so the writer must escape or split it to keep the XML
		// well formed, and the é checks the character encoding.
		Attribute host = attribute("host", "string", "h\u00e9st ]]> <x>");
		host.setDescription("host name");
		Attribute secure = attribute("secure", "boolean", Boolean.TRUE);
		secure.setReadOnly(true);
		// "b#;#c" looks like a list separator inside a single item; the array must still read back
		// as exactly two items.
		element.setAttributes(Arrays.asList(host, attribute("port", "number", 8281.0), secure,
				attribute("names", "Array/string", new Object[] { "a", "b#;#c" }),
				attribute("since", "Date", new Date(1700000000000L)), attribute("password", "SecureString", "s3cret"),
				new Attribute("unset", "string", null)));

		String xml = new XmlConfigurationElementContentWriter(true).writeAsXml(element);
		ConfigurationElement read = (ConfigurationElement) new XmlConfigurationElementContentReader().readFromXml(xml);
		// Identical XML on a second write shows that the reader keeps everything the writer puts
		// out.
		assertEquals(xml, new XmlConfigurationElementContentWriter(true).writeAsXml(read));

		assertEquals("ce-1", read.getId());
		assertEquals("Settings", read.getName());
		assertEquals("1.0.1", read.getVersion());
		assertEquals("server settings", read.getDescription());
		assertEquals("h\u00e9st ]]> <x>", read.get("host"));
		assertEquals("host name", read.getAttributeWithKey("host").getDescription());
		// The number comes back as the Double 8281.0, not as an integer.
		assertEquals(8281.0, read.get("port"));
		assertEquals(Boolean.TRUE, read.get("secure"));
		assertTrue(read.getAttributeWithKey("secure").isReadOnly());
		assertFalse(read.getAttributeWithKey("port").isReadOnly());
		assertArrayEquals(new Object[] { "a", "b#;#c" }, (Object[]) read.get("names"));
		assertEquals(new Date(1700000000000L), read.get("since"));
		assertEquals("s3cret", read.get("password"));
		// An attribute built with a null value reads back with a null string value, not an empty
		// string.
		assertNull(read.getAttributeWithKey("unset").getStringValue());

		// without values only the attribute declarations are written
		ConfigurationElement declarations = (ConfigurationElement) new XmlConfigurationElementContentReader()
				.readFromXml(new XmlConfigurationElementContentWriter(false).writeAsXml(element));
		// All seven attributes survive the round trip, including the one with no value.
		assertEquals(7, declarations.getAttributes().size());
		assertEquals("Array/string", declarations.getAttributeWithKey("names").getType());
		// A writer built with false drops values, so host keeps its declaration but has no value.
		assertNull(declarations.getAttributeWithKey("host").getStringValue());
	}
}
