/*
 * Serializes LicenseElement objects into a licenses-file XML document that XmlLicenseFileReader
 * can read back. The XML string is rebuilt from the full list at construction and after each added
 * element, and saveToFile writes the current string as UTF-8.
 */
package ch.dunes.model.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Vector;

/**
 * Write an XML file containing license elements
 */
public class XmlLicenseFileWriter {
	
	private Collection<LicenseElement> elements;
	private String xml;
	
	public XmlLicenseFileWriter() {
		elements = new Vector<LicenseElement>();
		generateXml();
	}
	
	public XmlLicenseFileWriter(Collection<LicenseElement> elements) {
		// Copies the given collection, so later changes to it do not affect this writer.
		this.elements = new Vector<LicenseElement>(elements);
		generateXml();
	}
	
	public XmlLicenseFileWriter(LicenseElement element) {
		elements = new Vector<LicenseElement>();
		elements.add(element);
		generateXml();
	}
	
	private void generateXml() {
		StringBuffer buffer = new StringBuffer();
		
		//Header
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		buffer.append("<?xml-stylesheet type=\"text/xsl\" href=\"http://www.vendor.example/vs-o/license.xsl\"?>\n");
		buffer.append("<licenses-file>\n");
		
		//Add all license elements
		for (LicenseElement element : elements) {
			generateLicenseElementXml(buffer, element);
		}
		
		buffer.append("</licenses-file>");
		
		xml = buffer.toString();
	}
	
	/**
	 * Regenerates the whole document, so adding n elements one at a time costs n rebuilds.
	 */
	public void addLicenseElement(LicenseElement element) {
		elements.add(element);
		generateXml();
	}
	
	/**
	 * Owner and target are escaped, while description and license string go into CDATA unescaped;
	 * a null owner or target is written as the text "null".
	 */
	private void generateLicenseElementXml(StringBuffer buffer, LicenseElement element) {
		buffer.append("	<license>\n");
		
		buffer.append("		<license-owner>" + escapeXml(element.getOwner()) + "</license-owner>\n");
		buffer.append("		<target-plugin>" + escapeXml(element.getPluginTarget()) + "</target-plugin>\n");
		if (element.getLicenseDescription() != null) {
			buffer.append("		<description><![CDATA[" + element.getLicenseDescription() + "]]></description>\n");
		}
		// The fixed decoder attribute makes XmlLicenseFileReader decode this string when the file
		// is read back.
		buffer.append("		<license-string decoder='DunesGen1'><![CDATA[" + element.getLicenseString() + "]]></license-string>\n");
		
		buffer.append("	</license>\n");
	}
	
	//Escape markup characters in element text
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The "&" is replaced first; replacing it later would turn the "&" of "&lt;" into
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Overwrites f with the XML; the string is encoded as UTF-8 before writing, so the bytes match
	 * the encoding declared in the header.
	 */
	public void saveToFile(File f) throws UnsupportedEncodingException, IOException {
		FileOutputStream outStream = new FileOutputStream(f);
		outStream.write(xml.getBytes("UTF-8"));
		outStream.flush();
		outStream.close();
	}
	
	
	
}
