/*
 * SAX handler that builds LicenseElement objects from license XML. A license start tag opens a new
 * element, child text elements are captured through a buffer, and the license end tag appends the
 * element to the list returned by getLicenseElements. License strings tagged with the DunesGen1
 * decoder are decoded into the element as soon as they are read.
 */
package ch.dunes.model.license;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.Collection;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Read an XML file containing license elements
 */
public class XmlLicenseFileReader extends BasicXmlReader {
	
	private LicenseElement currentLicense; 
	private Vector<LicenseElement> licenses = new Vector<LicenseElement>();
	/**
	 * Non-null only between the start and end of a captured text element, so characters outside
	 * them are dropped.
	 */
	private StringBuffer buffer;
	/**
	 * Decoder attribute of the last license-string start tag; null when the attribute is absent,
	 * which skips decoding.
	 */
	private String licenseDecoderTag;

	protected void processStartElement(String elm, Attributes att) throws SAXException {
		if ("license".equals(elm)) {
			currentLicense = new LicenseElement();
		} else if ("license-owner".equals(elm)) {
			startReadingBuffer();
		} else if ("target-plugin".equals(elm)) {
			startReadingBuffer();
		} else if ("license-string".equals(elm)) {
			licenseDecoderTag = att.getValue("decoder");
			startReadingBuffer();
		} else if ("description".equals(elm)) {
			startReadingBuffer();
		}
	}
	
	/**
	 * Child end tags write into currentLicense, so they must be nested inside a license element;
	 * outside one, currentLicense is null.
	 */
	protected void processEndElement(String elm) throws SAXException {
		if ("license".equals(elm)) {
			licenses.add(currentLicense);
			currentLicense = null;
		} else if ("license-owner".equals(elm)) {
			currentLicense.setOwner(dumpReadingBuffer());
		} else if ("target-plugin".equals(elm)) {
			currentLicense.setPluginTarget(dumpReadingBuffer());
		} else if ("license-string".equals(elm)) {
			currentLicense.setLicenseString(dumpReadingBuffer());
			
			//Decode license string with code depending on decoder attribute
			if ("DunesGen1".equals(licenseDecoderTag)) {
				//Here the string is encoded and is decoded into the license element
				try {
					GenericLicenseManager.readLicenseString(currentLicense);
				} catch (Exception e) {
					// Turns any decoding failure into a SAXException so the parse stops.
					throw new SAXException("Unable to decode license string, reader : " + e.getMessage());
				}
			}
		} else if ("description".equals(elm)) {
			currentLicense.setLicenseDescription(dumpReadingBuffer());
		}
	}
	
	protected void postProcessDocument() throws SAXException { }
	protected void preProcessDocument() throws SAXException { }
	
	private void startReadingBuffer() {
		buffer = new StringBuffer();
	}
	
	/**
	 * Returns the captured text and clears the buffer, so text between elements is not appended;
	 * returns null when no capture was started.
	 */
	private String dumpReadingBuffer() {
		if (buffer != null) {
			String ret = buffer.toString();
			buffer = null;
			return ret;
		} else {
			return null;
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (this.buffer != null) {
			this.buffer.append(ch, start, length);
		}
	}
	
	public Collection<LicenseElement> getLicenseElements() {
		// The internal list itself is returned, not a copy.
		return licenses;
	}
	
}
