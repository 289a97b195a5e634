/*
 * Checks three things about XML reading and its escaping. An action written by the indenting
 * writer reads back with its script unchanged. The reader's hooks fire in document order, and
 * failures are reported through the return value and getError. The Unicode helper encodes text
 * into printable ASCII and refuses bad escapes when decoding.
 */
package ch.dunes.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;

public class BasicXmlReaderTest {

	/**
	 * The indenting writer and the encoding must give back the script exactly: carriage returns,
	 * non-ASCII text, backslashes and a CDATA end marker included.
	 */
	@Test
	public void actionWrittenIndentedReadsBackUnchanged() {
		String script = "var s = 'caf\u00e9 \\u00e9';\r\n\tif (a]]>b) {\n  return \"x\";\n}";
		ScriptModule module = new ScriptModule("id-1");
		module.setName("myAction");
		module.setResultType("string");
		module.setDescription("does things");
		List<ScriptModuleParameter> parameters = new ArrayList<ScriptModuleParameter>();
		parameters.add(new ScriptModuleParameter(0, "first", "string", "the first one"));
		parameters.add(new ScriptModuleParameter(1, "second", "number", null));
		module.setParameters(parameters);
		module.initScriptModuleContent();
		module.getScriptModuleContent().setScript(script);

		String xml = XmlScriptModuleWriter.getXmlString(module);
		// The parameter element starts on a new line indented by two spaces, which shows the
		// indenting writer was used.
		assertTrue(xml, xml.contains("\n  <param"));

		ScriptModule read = (ScriptModule) new XmlScriptModuleReader().readFromXml(xml);
		assertEquals("myAction", read.getName());
		assertEquals("string", read.getResultType());
		assertEquals("does things", read.getDescription());
		assertEquals("id-1", read.getId());
		assertEquals(script, read.getScriptModuleContent().getScript());
		List<ScriptModuleParameter> readParameters = new ArrayList<ScriptModuleParameter>(read.getParameters());
		assertEquals(2, readParameters.size());
		assertEquals("first", readParameters.get(0).getName());
		assertEquals("string", readParameters.get(0).getType());
		assertEquals("the first one", readParameters.get(0).getDescription());
		assertEquals("second", readParameters.get(1).getName());
		// A null parameter description stays null rather than becoming empty text.
		assertNull(readParameters.get(1).getDescription());
	}

	@Test
	public void hooksSeeElementsInOrderAndFailureIsReported() {
		final StringBuilder events = new StringBuilder();
		// The anonymous reader records each hook as a marker: [ and ] for document start and end,
		// < plus the name and any a attribute for a start tag, / plus the name for an end tag, and
		// character data as it arrives.
		BasicXmlReader reader = new BasicXmlReader() {
			@Override
			protected void processStartElement(String elm, Attributes att) {
				events.append("<").append(elm).append(att.getValue("a") == null ? "" : "@" + att.getValue("a"));
			}

			@Override
			protected void processEndElement(String elm) {
				events.append("/").append(elm);
			}

			@Override
			protected void preProcessDocument() {
				events.append("[");
			}

			@Override
			protected void postProcessDocument() {
				events.append("]");
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				events.append(ch, start, length);
			}
		};
		assertEquals(0, reader.parseWithContent("<?xml version='1.0' encoding='UTF-8'?><r a='1'><c>t&amp;x</c></r>"));
		assertNull(reader.getError());
		// The entity in the text arrives already decoded.
		assertEquals("[<r@1<ct&x/c/r]", events.toString());

		events.setLength(0);
		// On malformed input, the remaining end hooks and the post-processing hook do not run;
		// parseWithContent returns -1 and getError is set.
		assertEquals(-1, reader.parseWithContent("<r><c></r>"));
		assertNotNull(reader.getError());
		assertEquals("[<r<c", events.toString());
		// A resource that does not exist is reported the same way.
		assertEquals(-1, reader.parseWithResource("/no/such/resource.xml"));
		assertNotNull(reader.getError());
	}

	@Test
	public void encodingRoundTripsAndRefusesBadEscapes() throws IOException {
		// Tab, newline and a lone backslash do not count as special characters.
		assertTrue(!UnicodeHelper.hasSpecialCharacters("plain\ttext\n with \\ backslash"));
		// The sample mixes non-ASCII text, a line separator, text that looks like an escape, a
		// carriage return, a CDATA end marker and a surrogate pair.
		String value = "\u00e9\u2028\\u0041\r]]>\uD83D\uDE00";
		assertTrue(UnicodeHelper.hasSpecialCharacters(value));
		String encoded = UnicodeHelper.encodeString(value);
		// Every encoded character must be printable ASCII, from space to tilde.
		for (char c : encoded.toCharArray()) {
			assertTrue(encoded, c >= 0x20 && c <= 0x7e);
		}
		assertTrue(encoded, !encoded.contains("]]>"));
		assertEquals(value, UnicodeHelper.decodeString(encoded));
		try {
			UnicodeHelper.decodeString("\\u12g4");
			fail("invalid escape accepted");
		} catch (IOException e) {
			// expected
		}
		try {
			UnicodeHelper.decodeString("end\\");
			fail("dangling backslash accepted");
		} catch (IOException e) {
			// expected
		}
	}
}
