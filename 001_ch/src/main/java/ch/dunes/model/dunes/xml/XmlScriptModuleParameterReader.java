package ch.dunes.model.dunes.xml;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX reader for xml parameters description.
 */
public class XmlScriptModuleParameterReader extends BasicXmlReader {

	/**
	 * Holds the parameter being built; after a lone param element with no "parameters" wrapper it
	 * stays set for readFromXml.
	 */
	private ScriptModuleParameter m_currentParameter;

	private StringBuffer m_readingBuffer;

	private Vector m_parameters;

	private int m_position;

	/**
	 * Attributes "n" and "t" match the names written by XmlScriptModuleParameterWriter.
	 */
	protected void processStartElement(String elm, Attributes att) throws SAXException {
		if (elm.equals("parameters")) {
			m_parameters = new Vector();
		} else if (elm.equals("param")) {
			String name = att.getValue("n"); //$NON-NLS-1$
			String type = att.getValue("t"); //$NON-NLS-1$
			m_currentParameter = new ScriptModuleParameter(name, type);
		} else if (elm.equals("description")) { //$NON-NLS-1$
			m_readingBuffer = new StringBuffer();
		}

	}

	protected void processEndElement(String elm) throws SAXException {
		if (elm.equals("description")) { //$NON-NLS-1$
			// An empty description is ignored, leaving any earlier value on the parameter.
			if (m_readingBuffer != null && m_readingBuffer.length() > 0 && m_currentParameter != null) {
				String desc = m_readingBuffer.toString();
				m_currentParameter.setDescription(desc);
			}
			m_readingBuffer = null;

		} else if (elm.equals("param")) { //$NON-NLS-1$
			// Positions count from 0 in document order, and only inside a "parameters" list.
			if (m_parameters != null) {
				m_currentParameter.setPosition(m_position);
				m_parameters.add(m_currentParameter);

				m_position++;

				// a standalone parameter stays available through readFromXml
				m_currentParameter = null;
			}
		}
	}

	protected void postProcessDocument() throws SAXException {

	}

	/**
	 * Resets all state so one reader instance can parse several documents.
	 */
	protected void preProcessDocument() throws SAXException {
		m_parameters = null;
		m_currentParameter = null;
		m_readingBuffer = null;
		m_position = 0;
	}

	public void characters(char[] chars, int start, int length) throws SAXException {
		if (m_readingBuffer != null) {
			m_readingBuffer.append(chars, start, length);
		}
	}

	/**
	 * Read an xml string and get an ScriptModuleParameter instance
	 * 
	 * @param xml
	 *            xml representation of a single parameter
	 * @return the parameter read
	 */
	public ScriptModuleParameter readFromXml(String xml) {
		// Returns the parameter only when the XML has no parameters wrapper; inside a list it is
		// cleared after each param.
		parseWithContent(xml);
		return m_currentParameter;
	}

	/**
	 * Get current readed ScriptModuleParameter
	 * 
	 * @return the current parameter
	 */
	public ScriptModuleParameter getScriptModuleParameter() {
		return m_currentParameter;
	}

	/**
	 * Get parameters vector of current readed ScriptModuleParameter
	 * 
	 * @return the parameters read
	 */
	public Vector getParameters() {
		return m_parameters;
	}

}
