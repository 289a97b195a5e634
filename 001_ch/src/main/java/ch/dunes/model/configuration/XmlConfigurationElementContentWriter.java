/*
 * Serialises a configuration element to the XML that XmlConfigurationElementContentReader parses,
 * through the XMLStreamWriter passed to appendXmlContent. appendXmlContent locks the element and
 * loads its content. It then writes a config-element tag with optional id and version, followed by
 * the display name, the description and an atts wrapper holding one att per attribute via
 * appendAttribute. Attribute values are written only when writeValues is set. Each value may be
 * encrypted by type when encryptSensitives is set, and is then Unicode-encoded if it holds special
 * characters, with an encoded flag telling the reader to undo that. Every XMLStreamException is
 * rethrown as XmlModelWriterException.
 */
package ch.dunes.model.configuration;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.WorkflowTokenHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XmlConfigurationElementContentWriter extends BaseXmlModelWriter {

	/**
	 * When false, only attribute names, types, read-only flags and descriptions are written, so
	 * the element's values are left out.
	 */
	private final boolean writeValues;
	/**
	 * The one-argument constructor sets it false; when true, each written value passes through
	 * WorkflowTokenHelper.encryptSensitiveValues before encoding.
	 */
	private final boolean encryptSensitives;

	public XmlConfigurationElementContentWriter(boolean writeValues) {
		this(writeValues, false);
	}

	public XmlConfigurationElementContentWriter(boolean writeValues, boolean encryptSensitives) {
		this.writeValues = writeValues;
		this.encryptSensitives = encryptSensitives;
	}

	protected XMLStreamWriter appendXmlContent(XMLStreamWriter xmlStremWriter, Object obj) {
		ConfigurationElement elt = (ConfigurationElement) obj;
		// Holding the element's monitor while loading content and reading its fields keeps other
		// code that synchronizes on the same element from changing it mid-write.
		synchronized (elt) {
			elt.loadContent();
			try {
				xmlStremWriter.writeStartElement("config-element");
				if (elt.getId() != null) {
					xmlStremWriter.writeAttribute("id", elt.getId());
				}
				if (elt.getVersion() != null) {
					xmlStremWriter.writeAttribute("version", elt.getVersion());
				}

				this.appendDisplayName(xmlStremWriter, elt.getName());
				this.appendDescription(xmlStremWriter, elt.getDescription());

				// The atts wrapper is written even when there are no attributes, so the reader
				// always creates an attribute list and an element without attributes reads back
				// with an empty list.
				xmlStremWriter.writeStartElement("atts");
				if (elt.getAttributes() != null && elt.getAttributes().size() > 0) {
					for (Attribute att : elt.getAttributes()) {
						this.appendAttribute(xmlStremWriter, att);
					}
				}
				// The first end call closes atts and the second closes config-element; StAX end
				// calls close the most recently opened tag, so their order matters.
				xmlStremWriter.writeEndElement();

				xmlStremWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new XmlModelWriterException("Error found while serializing object.", e);
			}
		}
		return xmlStremWriter;
	}

	private void appendAttribute(XMLStreamWriter xmlStremWriter, Attribute att) {
		try {
			xmlStremWriter.writeStartElement("att");
			xmlStremWriter.writeAttribute("name", att.getName());
			xmlStremWriter.writeAttribute("type", att.getTypeAsString());
			// read-only is always written as "true" or "false", which the reader parses with
			// Boolean.parseBoolean.
			xmlStremWriter.writeAttribute("read-only", Boolean.toString(att.isReadOnly()));
			
			// A null value, or one whose string form is the literal "null", produces no value tag,
			// so the reader leaves that attribute's value unset.
			if (this.writeValues && att.getStringValue() != null && !att.getStringValue().equals("null")) {
				String val = att.getStringValue();
				if (encryptSensitives)
					try {
						val = WorkflowTokenHelper.encryptSensitiveValues(att.getType(), val);
					} catch (ConvertorException e) {
						throw new RuntimeException("cannot convert value of " + att.getName() + " to decrypt it", e);
					}
				// Checked after encryption, so the flag describes the text actually stored: when
				// hasSpecialCharacters reports true, the value is encoded and flagged "y";
				// otherwise it is written as is with "n".
				boolean encoded = UnicodeHelper.hasSpecialCharacters(val);
				if (encoded)
					val = UnicodeHelper.encodeString(val);
				xmlStremWriter.writeStartElement("value");
				xmlStremWriter.writeAttribute("encoded", encoded ? "y" : "n");
				// CDATA keeps markup characters in the value from being parsed as tags by the
				// reader.
				xmlStremWriter.writeCData(val);
				xmlStremWriter.writeEndElement();
			}

			// Written after the value and inside att, where the reader attaches it to the current
			// attribute rather than to the element.
			if (att.getDescription() != null) {
				this.appendDescription(xmlStremWriter, att.getDescription());
			}

			xmlStremWriter.writeEndElement();
		} catch (XMLStreamException attEx) {
			throw new XmlModelWriterException("Error found while serializing object.", attEx);
		}
	}

	private void appendDescription(XMLStreamWriter xmlStremWriter, String text) {
		// Null or empty text writes no tag, matching the reader, which ignores empty description
		// buffers.
		if (text != null && text.length() > 0)
			try {
				xmlStremWriter.writeStartElement("description");
				xmlStremWriter.writeCData(text);
				xmlStremWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new XmlModelWriterException("Error found while serializing object.", e);
			}
	}

	private void appendDisplayName(XMLStreamWriter xmlStremWriter, String text) {
		if (text != null && text.length() > 0)
			try {
				xmlStremWriter.writeStartElement("display-name");
				xmlStremWriter.writeCData(text);
				xmlStremWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new XmlModelWriterException("Error found while serializing object.", e);
			}
	}

	/**
	 * Prints the XML for three attributes with values, showing the format the reader expects.
	 */
	public static void main(String[] args) {
		try {
			ConfigurationElement cfgElt = new ConfigurationElement(null);
			List<Attribute> atts = new ArrayList<Attribute>();
			Attribute att = null;
			// Add att1
			att = new Attribute("att1", "string", "blabla");
			atts.add(att);
			// Add att2
			att = new Attribute("att2", "boolean", "true");
			atts.add(att);
			// Add att3
			att = new Attribute("att3", "number", "12");
			atts.add(att);
			cfgElt.setAttributes(atts);

			XmlConfigurationElementContentWriter writer = new XmlConfigurationElementContentWriter(true);
			String xmlString = writer.writeAsXml(cfgElt);

			System.out.println(xmlString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
