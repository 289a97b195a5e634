/*
 * Rebuilds a configuration element from the XML that the content writer produces, using SAX
 * callbacks from the base reader. processStartElement reacts to config-element, atts, att, value,
 * description and display-name, and for the last three it opens a fresh readingBuffer. characters
 * appends text only while that buffer exists. processEndElement then turns the collected text into
 * an attribute value, a description or the display name. Results live in instance fields
 * (attribute list, current attribute, id, version, name, description), so a parse through
 * fillConfigurationElement or readFromXml must run before those fields or the getters hold
 * anything. readFromXml wraps the whole sequence: it parses, copies the header fields onto a new
 * element and stores the raw XML as its content.
 */
package ch.dunes.model.configuration;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlConfigurationElementContentReader extends BasicXmlReader implements XmlModelReader {

	private static Logger log = LoggerFactory.getLogger(XmlConfigurationElementContentReader.class);

	/**
	 * Null until an atts start tag is seen; each closing att appends the current attribute to it.
	 */
	private List<Attribute> attributes;
	/**
	 * Created anew at each value, description or display-name start tag; the description and
	 * display-name end tags reset it to null, and while it is null characters() drops text.
	 */
	private StringBuffer readingBuffer;
	/**
	 * Set at each att start and cleared at its end, it decides where a description goes: inside an
	 * att it becomes that attribute's description, outside one it becomes the element's.
	 */
	private Attribute currentAttribute;
	/**
	 * Set per value tag from its encoded flag and read when that value closes, to decide whether
	 * to decode.
	 */
	private boolean bufferEncoded;
	private String elementName;
	private String elementDescription;
	private String elementId;
	private String elementVersion;
	/**
	 * When true, attribute values go through WorkflowTokenHelper.decryptSensitiveValues after
	 * decoding; the no-argument constructor leaves it false.
	 */
	private final boolean decryptSensitives;

	public XmlConfigurationElementContentReader() {
		this(false);
	}

	public XmlConfigurationElementContentReader(boolean decryptSensitives) {
		this.decryptSensitives = decryptSensitives;
	}

	/**
	 * Fill the given configuration element with informations resulting
	 * from the parse of the given XML content.
	 */
	public void fillConfigurationElement(ConfigurationElement cfgElt, String  xmlContent) {
		// A null document leaves the element untouched, not even setting its attribute list.
		if (xmlContent != null) {
			this.parseWithContent(xmlContent);
			// Parse failures are only printed; whatever attribute list the fields hold at that
			// point is still set on the element.
			if (this.getError() != null)
				this.getError().printStackTrace();
			cfgElt.setAttributes(this.attributes);
		}
	}

	protected void preProcessDocument() throws SAXException {
	}

	protected void postProcessDocument() throws SAXException {
	}

	protected void processStartElement(String elm, Attributes att) throws SAXException {
		if (elm.equals("atts")) {
			this.attributes = new ArrayList<Attribute>();
		} else if (elm.equals("config-element")) {
			// Only id and version come from this tag; name and description come from child
			// elements.
			this.elementId = att.getValue("id");
			this.elementVersion = att.getValue("version");
		} else if (elm.equals("att")) {
			String type = att.getValue("type");
			String name = att.getValue("name");
			String readOnlyString = att.getValue("read-only");
			
			this.currentAttribute = new Attribute(name, type);
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
			// become false; with no read-only attribute at all, setReadOnly is not called.
			if (readOnlyString != null)
				try {
					this.currentAttribute.setReadOnly(Boolean.parseBoolean(readOnlyString));					
				} catch (Exception ex){
					this.currentAttribute.setReadOnly(false);
				}
		} else if (elm.equals("value")) {
			// Check if the value is encoded ("y" is what the writer emits).
			String encoded = att.getValue("encoded");
			// Accepts "true" or "y" in any case; the writer's "n" or a missing flag leaves the
			// value undecoded.
			if (encoded != null && (encoded.equalsIgnoreCase("true") || encoded.equalsIgnoreCase("y")))
				this.bufferEncoded = true;
			else
				this.bufferEncoded = false;
			// Create buffer.
			this.readingBuffer = new StringBuffer();
		} else if (elm.equals("description")) {
			this.readingBuffer = new StringBuffer();
		} else if (elm.equals("display-name")) {
			this.readingBuffer = new StringBuffer();
		}
	}

	protected void processEndElement(String elm) throws SAXException {
		if (elm.equals("att")) {
			this.attributes.add(this.currentAttribute);
			this.currentAttribute = null;
		} else if (elm.equals("value")) {
			// An empty value tag sets nothing, so the attribute keeps whatever value its
			// constructor gave it.
			if (this.readingBuffer != null && this.readingBuffer.length() > 0) {
				// Get the buffer content.
				String val = this.readingBuffer.toString();
				// Decode if necessary.
				if (this.bufferEncoded)
					try {
						// Decoding comes before decryption, the reverse of the writer, which
						// encrypts first and then encodes; swapping them would hand encoded text
						// to the decryptor.
						val = UnicodeHelper.decodeString(val);
					} catch (IOException e) {
						throw new SAXException("Unable to decode attribute value, reason", e);
					}
				// Set value.
				if (this.currentAttribute != null) {
					if (decryptSensitives)
						try {
							// Decryption is chosen by the attribute's type, taken from the
							// enclosing att tag.
							val = WorkflowTokenHelper.decryptSensitiveValues(currentAttribute.getType(), val);
						} catch (ConvertorException e) {
							throw new SAXException("cannot convert value of " + currentAttribute.getName() + " to decrypt it", e);
						}
					this.currentAttribute.setValueAsString(val);
				}
			}
		} else if (elm.equals("description")) {
			if (this.readingBuffer != null && this.readingBuffer.length() > 0) {
				String desc = this.readingBuffer.toString();
				// The writer emits the element description before atts, while currentAttribute is
				// null, and each attribute's description inside its att, so the same tag fills
				// either field.
				if (this.currentAttribute != null)
					this.currentAttribute.setDescription(desc);
				else
					this.elementDescription = desc;
			}
			this.readingBuffer = null;
		} else if (elm.equals("display-name")) {
			if (this.readingBuffer != null && this.readingBuffer.length() > 0) {
				String name = this.readingBuffer.toString();
				this.elementName = name;
			}
			this.readingBuffer = null;
		}
	}

	public Object readFromXml(String xml) {
		// Id, version, name and description are copied on after the parse because
		// fillConfigurationElement only sets the attributes.
		ConfigurationElement cfgElt = new ConfigurationElement(null, null);
		cfgElt.initContent();
		this.fillConfigurationElement(cfgElt, xml);
		cfgElt.setName(this.elementName);
		cfgElt.setVersion(this.elementVersion);
		cfgElt.setId(this.elementId);
		cfgElt.setDescription(this.elementDescription);
		// Keeps the unparsed input as the element's content alongside the parsed attributes.
		cfgElt.getConfigurationElementContent().setXmlContent(xml);
		return cfgElt;
	}
	
	/**
	 * Always null; the id and version found in the document are exposed through getElementId and
	 * getElementVersion instead.
	 */
	public String getExportedId() {
		return null;
	}
	
	public String getExportedVersion() {
		return null;
	}

	public void characters(char[] chars, int start, int length) throws SAXException {
		if (this.readingBuffer != null) {
			this.readingBuffer.append(chars, start, length);
		}
	}

	/**
	 * Round-trip demo: writes three attributes with values through the writer, reads the XML back
	 * and prints each attribute's name and type.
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

			XmlConfigurationElementContentReader reader = new XmlConfigurationElementContentReader();
			ConfigurationElement cfgElt2 = (ConfigurationElement) reader.readFromXml(xmlString);
			for (Attribute currAtt : cfgElt2.getAttributes()) {
				System.out.println("Name:'" + currAtt.getName() + "' - Type:'" + currAtt.getType() + "'");
			}
		} catch (Exception ex) {
		}
	}

	public String getElementDescription() {
		return elementDescription;
	}

	public String getElementId(){
		return elementId;
	}
	
	public String getElementName() {
		return elementName;
	}
	
	public String getElementVersion() {
		return elementVersion;
	}
}
