package ch.dunes.util.jdbc;

import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the datasource settings file shipped with the server, the resource
 * {@value #DATASOURCE_RESOURCE}:
 * 
 * <pre>
 * &lt;datasource driver="org.postgresql.Driver" url="jdbc:postgresql://localhost:5432/vmo" user="vmo" password="..."/&gt;
 * </pre>
 */
public final class DatasourceConnectionUtil {

	public static final String DATASOURCE_RESOURCE = "/ch/dunes/util/jdbc/datasource.xml";

	private DatasourceConnectionUtil() {
	}

	/**
	 * @return the settings, or null when no settings file is shipped
	 * @throws IOException when the settings file cannot be read or has no datasource element
	 */
	public static DatasourceInformation getDatasourceInformation() throws IOException {
		try (InputStream in = DatasourceConnectionUtil.class.getResourceAsStream(DATASOURCE_RESOURCE)) {
			if (in == null) {
				return null;
			}
			DatasourceReader reader = new DatasourceReader();
			if (reader.parseFromInputStream(in, "UTF-8") != 0) {
				throw new IOException("Unable to read " + DATASOURCE_RESOURCE, reader.getError());
			}
			if (reader.information == null) {
				throw new IOException("No datasource element in " + DATASOURCE_RESOURCE);
			}
			return reader.information;
		}
	}

	private static class DatasourceReader extends BasicXmlReader {

		private DatasourceInformation information;

		@Override
		protected void processStartElement(String elm, Attributes att) throws SAXException {
			if (elm.equals("datasource")) {
				information = new DatasourceInformation(att.getValue("driver"), att.getValue("url"), att.getValue("user"),
						att.getValue("password"));
			}
		}

		@Override
		protected void processEndElement(String elm) throws SAXException {
		}

		@Override
		protected void preProcessDocument() throws SAXException {
		}

		@Override
		protected void postProcessDocument() throws SAXException {
		}
	}
}
