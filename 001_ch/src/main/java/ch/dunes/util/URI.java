package ch.dunes.util;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reference to an object of the server, in the form URIGenerator writes:
 * <code>dunes://service.dunes.ch/Workflow?id='42'&amp;dunesName='Workflow'</code>, that is the
 * protocol, a provider host, the service name and attributes whose values are quoted and have
 * special characters escaped as "%XX". {@link #toString()} gives the text back as it was read.
 */
public class URI implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROTOCOL = "dunes";
	private static final String PREFIX = PROTOCOL + "://";

	private final String m_text;
	private final String m_serviceName;
	private final java.net.URI m_uri;
	private final Map<String, String> m_query = new LinkedHashMap<String, String>();

	/**
	 * @throws MalformedURIException
	 *             when the text is not in the form above
	 */
	public URI(String uri) throws MalformedURIException {
		if (uri == null || !uri.startsWith(PREFIX)) {
			throw new MalformedURIException("Not a '" + PREFIX + "' URI : " + uri);
		}
		m_text = uri;
		String rest = uri.substring(PREFIX.length());
		int queryStart = rest.indexOf('?');
		String path = (queryStart == -1) ? rest : rest.substring(0, queryStart);
		int slash = path.indexOf('/');
		if (slash <= 0 || slash == path.length() - 1 || path.indexOf('/', slash + 1) != -1) {
			throw new MalformedURIException("No provider host and service name in URI : " + uri);
		}
		String host = path.substring(0, slash);
		m_serviceName = path.substring(slash + 1);
		if (queryStart != -1) {
			for (String attribute : rest.substring(queryStart + 1).split("&", -1)) {
				int eq = attribute.indexOf('=');
				if (eq <= 0 || attribute.length() - eq < 3 || attribute.charAt(eq + 1) != '\''
						|| !attribute.endsWith("'")) {
					throw new MalformedURIException("Bad attribute '" + attribute + "' in URI : " + uri);
				}
				m_query.put(attribute.substring(0, eq), unescape(attribute.substring(eq + 2, attribute.length() - 1), uri));
			}
		}
		try {
			m_uri = new java.net.URI(PROTOCOL, host, "/" + m_serviceName, null);
		} catch (URISyntaxException e) {
			throw new MalformedURIException("Bad provider host or service name in URI : " + uri, e);
		}
	}

	private static String unescape(String value, String uri) throws MalformedURIException {
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%') {
				int high = (i + 2 < value.length()) ? Character.digit(value.charAt(i + 1), 16) : -1;
				int low = (high != -1) ? Character.digit(value.charAt(i + 2), 16) : -1;
				if (low == -1) {
					throw new MalformedURIException("Bad escape in URI : " + uri);
				}
				c = (char) (high * 16 + low);
				i += 2;
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * @return the service name, the path after the host, e.g. "Workflow" or "CustomSDKObject"
	 */
	public String getServiceName() {
		return m_serviceName;
	}

	/**
	 * @return the "id" attribute, or null
	 */
	public String getId() {
		return m_query.get("id");
	}

	/**
	 * @return the "dunesName" attribute, the object's type, or null
	 */
	public String getDunesObjectName() {
		return m_query.get("dunesName");
	}

	/**
	 * @return the attributes by name, with their values unescaped, in their order in the URI
	 */
	public Map<String, String> getQuery() {
		return Collections.unmodifiableMap(m_query);
	}

	/**
	 * @return the protocol, host and service name as a <code>java.net.URI</code>
	 */
	public java.net.URI getURI() {
		return m_uri;
	}

	@Override
	public String toString() {
		return m_text;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof URI && m_text.equals(((URI) other).m_text);
	}

	@Override
	public int hashCode() {
		return m_text.hashCode();
	}
}
