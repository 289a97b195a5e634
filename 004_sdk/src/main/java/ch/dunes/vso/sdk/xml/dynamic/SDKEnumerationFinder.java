package ch.dunes.vso.sdk.xml.dynamic;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.vso.sdk.SDKDatasource;
import ch.dunes.vso.sdk.SDKFinder;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.SDKSession;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.query.QuerySpec;
import ch.dunes.vso.sdk.xml.datasource.JdbcDynamicEnumerationDatasource;
import ch.dunes.vso.sdk.xml.datasource.XmlDynamicEnumerationDatasource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Finder of a dynamic enumeration: its objects are the entries of an XML document or the rows of a
 * JDBC query, read (and read again when they change) by an {@link SDKDynamicEnumerationDatasource},
 * not objects of the plug-in. The finder's "enumeration" attribute names the source, its children
 * configure it:
 *
 * <pre>
 * &lt;finder type="Color" datasource="main-datasource" enumeration="xml"&gt;
 *   &lt;enumeration-source file="colors.xml" root="color" id-element="code"/&gt;   or url="..." or resource="..."
 *   &lt;enumeration-entry name="name" element-name="label"/&gt;          element-name: the element of the entry
 * &lt;/finder&gt;
 * &lt;finder type="Country" datasource="main-datasource" enumeration="jdbc"&gt;
 *   &lt;enumeration-source driver="org.postgresql.Driver" connection-string="jdbc:postgresql://localhost:5432/vmo"
 *         username="vmo" password="vmo" select="SELECT code, name FROM country" refetch-timeout="60" id-element="code"/&gt;
 *   &lt;enumeration-entry name="code" element-name="code"/&gt;     element-name: the column
 *   &lt;enumeration-entry name="name" element-name="name"/&gt;
 * &lt;/finder&gt;
 * </pre>
 *
 * An entry's attributes are named as in "name"; the finder's query is not applied, all entries are
 * found. The refetch time-out is in seconds.
 */
public class SDKEnumerationFinder extends SDKFinder {

	private final SDKDynamicEnumerationDatasource m_source;

	/**
	 * @param kind "xml" or "jdbc"
	 */
	public SDKEnumerationFinder(SDKModuleDescription module, String type, SDKDatasource datasource, String kind) throws SAXException {
		super(module, type, datasource);
		if ("xml".equals(kind)) {
			m_source = new XmlDynamicEnumerationDatasource();
		} else if ("jdbc".equals(kind)) {
			m_source = new JdbcDynamicEnumerationDatasource();
		} else {
			throw new SAXException("Finder '" + type + "' : unknown enumeration '" + kind + "'");
		}
	}

	@Override
	public void processStartElement(String elm, Attributes att) throws SAXException {
		if (elm.equals("enumeration-source")) {
			if (m_source instanceof XmlDynamicEnumerationDatasource) {
				XmlDynamicEnumerationDatasource xml = (XmlDynamicEnumerationDatasource) m_source;
				if (att.getValue("file") != null) {
					xml.setFile(new File(att.getValue("file")));
				}
				if (att.getValue("url") != null) {
					try {
						xml.setURL(new URL(att.getValue("url")));
					} catch (MalformedURLException e) {
						throw new SAXException("Finder '" + getType() + "' : bad enumeration URL", e);
					}
				}
				xml.setResourceName(att.getValue("resource"));
			} else {
				JdbcDynamicEnumerationDatasource jdbc = (JdbcDynamicEnumerationDatasource) m_source;
				jdbc.setDriverClass(att.getValue("driver"));
				jdbc.setConnectionString(att.getValue("connection-string"));
				jdbc.setUsername(att.getValue("username"));
				jdbc.setPassword(att.getValue("password"));
				jdbc.setSelectStatement(att.getValue("select"));
				if (att.getValue("refetch-timeout") != null) {
					jdbc.setRefetchTimeout(Integer.parseInt(att.getValue("refetch-timeout")));
				}
			}
			m_source.setIdInformation(att);
		} else if (elm.equals("enumeration-entry")) {
			m_source.setDatasourceEntry(att);
		}
	}

	@Override
	public void initialize() {
		m_source.initialize(getModule());
	}

	/**
	 * @return the entry of that id, typed as this finder's objects, or null
	 */
	@Override
	public Object fetchObject(SDKSession session, String id) throws SDKFinderException {
		Object entry = m_source.getEnumerationEntryTable().get(id);
		return entry == null ? null : convertToResult(entry);
	}

	@Override
	public Object fetchObject(SDKSession session, String id, QuerySpec qs) throws SDKFinderException {
		return fetchObject(session, id);
	}

	@Override
	public QueryResult fetchAll(SDKSession session, String query) throws SDKFinderException {
		List<FinderResult> entries = new ArrayList<FinderResult>();
		for (Object entry : m_source.getEnumerationEntryTable().values()) {
			entries.add(convertToResult(entry));
		}
		return new QueryResult(entries);
	}

	@Override
	public QueryResult fetchAll(SDKSession session, String query, QuerySpec qs) throws SDKFinderException {
		return fetchAll(session, query);
	}
}
