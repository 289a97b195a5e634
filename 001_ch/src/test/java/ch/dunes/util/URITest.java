/*
 * Checks that the URI class parses its object reference form into a service name, an id, a type
 * name and decoded query values, and prints back exactly the text it was given. It also checks
 * that malformed input is refused with MalformedURIException.
 */
package ch.dunes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class URITest {

	@Test
	public void generatedUriParsesAndPrintsBackUnchanged() throws Exception {
		String name = "my name, 100% <odd> 'quoted' & = #x";
		// as URIGenerator.createUriForScriptModule("42", name, "com.acme") writes it
		String text = "dunes://service.dunes.ch/Action?id='42'&dunesName='Action'"
				+ "&name='my%20name%2C%20100%25%20%3Codd%3E%20'quoted'%20%26%20%3D%20%23x'&category='com.acme'";
		// Quoted values are percent-decoded when read, while the single quotes inside the name
		// stay unescaped and still parse.
		URI uri = new URI(text);
		assertEquals("Action", uri.getServiceName());
		assertEquals("42", uri.getId());
		assertEquals("Action", uri.getDunesObjectName());
		assertEquals(name, uri.getQuery().get("name"));
		assertEquals("com.acme", uri.getQuery().get("category"));
		assertEquals("service.dunes.ch", uri.getURI().getHost());

		URI again = new URI(uri.toString());
		assertEquals(text, again.toString());
		assertEquals(uri, again);
		assertEquals(uri.hashCode(), again.hashCode());
	}

	@Test
	public void uriWithoutTypeHasNoDunesName() throws Exception {
		URI uri = new URI("dunes://service.dunes.ch/FileAttachment?id='7'&name='a%20b'");
		// Without a dunesName entry in the query, the object name is null.
		assertNull(uri.getDunesObjectName());
		assertEquals("a b", uri.getQuery().get("name"));
		assertEquals("dunes://service.dunes.ch/FileAttachment?id='7'&name='a%20b'", uri.toString());
	}

	@Test
	public void malformedTextIsRefused() {
		// The refused forms include null, another scheme, a missing or empty path, an empty host,
		// an unquoted id, a trailing ampersand, a broken percent escape and a host containing a
		// space.
		String[] bad = { null, "plain text", "http://service.dunes.ch/Workflow?id='1'", "dunes://service.dunes.ch",
				"dunes://service.dunes.ch/", "dunes:///Workflow", "dunes://service.dunes.ch/Workflow?id=1",
				"dunes://service.dunes.ch/Workflow?id='1'&", "dunes://service.dunes.ch/Workflow?id='%2'",
				"dunes://bad host/Workflow?id='1'" };
		for (String text : bad) {
			try {
				new URI(text);
				fail("accepted: " + text);
			} catch (MalformedURIException e) {
				// expected
			}
		}
	}
}
