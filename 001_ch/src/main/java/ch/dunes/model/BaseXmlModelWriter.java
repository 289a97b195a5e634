/*
 * Template for writers that turn a model object into an indented UTF-8 XML string. writeAsXml
 * fixes the steps (header, subclass content, flush), and subclasses supply only appendXmlContent.
 */
package ch.dunes.model;

import ch.dunes.util.xml.XmlIndentFormatStreamWriter;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseXmlModelWriter implements XmlModelWriter {

	private static final String ENCODING_UTF8 = "UTF-8";

	protected static final Logger log = LoggerFactory.getLogger(BaseXmlModelWriter.class);
	
		
	public final String writeAsXml(Object obj) {
		try {
			StringWriter bos = new StringWriter();
			// Output is indented by two spaces and passes through the null-safe writer.
			XMLStreamWriter xmlStremWriter = new XmlIndentFormatStreamWriter(NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(bos), 2);
			appendXmlHeader(xmlStremWriter);
			appendXmlContent(xmlStremWriter, obj);
			xmlStremWriter.flush();

	
			return bos.toString();
		} catch (XMLStreamException xmlEx) {
			throw new XmlModelWriterException("Error found while serializing object.", xmlEx);
		} catch (Exception e) {
			throw new XmlModelWriterException("Error found while serializing object.", e);
		}

	
	}

	protected static XMLStreamWriter  appendXmlHeader(XMLStreamWriter xmlStremWriter) throws XMLStreamException {
		// Declares UTF-8 in the header even though the result is returned as a Java String.
		xmlStremWriter.writeStartDocument(ENCODING_UTF8, "1.0");
		return xmlStremWriter;
	}

	protected abstract XMLStreamWriter appendXmlContent(XMLStreamWriter writer, Object obj);
}
