/*
 * Keeps a project description as a DOM document and edits it in place. The constructor starts an
 * empty document with an o11nProject root, while loadXml or loadFromEclipseProjectFile replace it
 * with a parsed file whose root name is checked. Accessors for name, id, version, dependencies and
 * plugins all go through getOrCreateElement, so reading a missing value adds an empty element to
 * the document. storeXml serialises the current document unless a load has set readOnly. The
 * dependency, plugin and name accessors are synchronized on the instance; the id, version, load
 * and store methods are not.
 */
package com.vmware.o11n.model.loader.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProjectInformation {

	private static Logger log = LoggerFactory.getLogger(ProjectInformation.class);
	
	/**
	 * Root element name required by loadXml and used for documents built by the constructor.
	 */
	protected static final String ROOT_NAME = "o11nProject";

	/**
	 * Root element name required by loadFromEclipseProjectFile.
	 */
	private static final String ROOT_ECLIPSE_NAME = "projectDescription";

	public ProjectInformation() {
		try
		{
			// Only the constructor assigns the generator, so every instance holds a
			// SimpleUUIDGenerator, whether or not a file is loaded later.
			uuidGenerator = new SimpleUUIDGenerator();
			xmlDocument = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();
			Element root = xmlDocument.createElement(ROOT_NAME);
			// Appending with a null reference node makes root the document element.
			xmlDocument.insertBefore(root, null);
			readOnly = false;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("XML parser not installed, reason : "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Disables resolution of external entities and DTDs.
	 */
	private static void secureFactory(DocumentBuilderFactory factory) throws ParserConfigurationException {
		// setFeature throws ParserConfigurationException when the parser lacks a feature, and both
		// load methods turn that into an IOException, so loading fails instead of parsing with
		// these features left on.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
	}

	public void loadXml(URL location) throws IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The stream is opened before the try, so a failure in openStream propagates directly;
		// once it is open, the finally block closes it on every path.
		InputStream in = location.openStream();
		// Only file: URLs make the project read-only; a jar: or http: URL leaves readOnly as it
		// was, and nothing here resets it to false.
		if ("file".equals(location.getProtocol())) {
			this.readOnly = true;
		}

		try {
			secureFactory(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The field is assigned before the root check, so when the root is not o11nProject the
			// IOException is thrown with the rejected document already in place.
			this.xmlDocument = builder.parse(in);
			// Check if the document is a valid project file. Else, throw an
			// exception
			if (this.xmlDocument.getDocumentElement() == null
					|| !(ROOT_NAME.equals(this.xmlDocument
							.getDocumentElement().getNodeName()))) {
				throw new IOException("Not a valide project file");

			}

		} catch (ParserConfigurationException e) {

			throw new IOException("Error while reading config, xml parser exception : " + e.getMessage(),
					e);
		} catch (SAXException e) {

			throw new IOException("Error while reading xml config : " + e.getMessage(), e);
		} finally {
			if (in != null) {
				in.close();
			}
		}

	}

	/**
	 * Writes to the given file whatever the load source was, indented and encoded as UTF-8; a
	 * TransformerException is rethrown as IOException.
	 */
	public void storeXml(File location) throws IOException {
		if (readOnly) {
			throw new IOException("Read only info");
		}

		try {
			Source source = new DOMSource(xmlDocument);
			Result result = new StreamResult(location);

			// Transfomer object to transforme a document in xml file
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer trans = factory.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			trans.transform(source, result);

		} catch (TransformerException e) {

			throw new IOException("Unable to store xml file, reason : " + e.getMessage(), e);
		}

	}

	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * @return the xmlDocument
	 */
	public Document getXmlDocument() {
		return xmlDocument;
	}

	/**
	 * Reading goes through getOrCreateElement, so on a project without dependencies it adds an
	 * empty dependencies element and returns an empty array. getElementsByTagName matches
	 * descendants at any depth, in document order. A type attribute other than project or file
	 * makes ProjectDependency throw IllegalArgumentException.
	 */
	public synchronized ProjectDependency[] getDependencies()
			throws MalformedURLException, DOMException {
		Element elm = getOrCreateElement("dependencies");
		NodeList list = elm.getElementsByTagName("dependency");
		ProjectDependency[] result = new ProjectDependency[list.getLength()];
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			result[i] = new ProjectDependency(element);
		}
		return result;
	}

	/**
	 * Existing entries are cleared first, then the new ones are appended in array order. A null
	 * array throws NullPointerException after the clearing, which leaves the list empty.
	 */
	public synchronized void setDependencies(ProjectDependency[] dependencies) {
		Element elm = getOrCreateElement("dependencies");
		NodeList list = elm.getElementsByTagName("dependency");
		// The node list is live, so remove from the end
		for (int i = list.getLength() - 1; i >= 0; i--) {
			elm.removeChild(list.item(i));
		}
		for (ProjectDependency projectDependency : dependencies) {
			Element element = xmlDocument.createElement("dependency");
			projectDependency.fillElement(element);
			elm.insertBefore(element, null);
		}
	}

	/**
	 * Appends at the end without checking for an equal entry, so duplicates are kept.
	 */
	public synchronized void addDependency(ProjectDependency dependency) {
		Element elm = getOrCreateElement("dependencies");
		Element newDependency = xmlDocument.createElement("dependency");
		dependency.fillElement(newDependency);
		elm.insertBefore(newDependency, null);
	}

	/**
	 * This will remove the first element with the same dependency's location
	 */
	public synchronized void removeDependency(ProjectDependency dependency) {
		Element elm = getOrCreateElement("dependencies");
		NodeList list = elm.getElementsByTagName("dependency");
		for (int i = 0; i < list.getLength(); i++) {
			Element dep = (Element) list.item(i);
			if (dep.getTextContent().equals(dependency.getLocation())) {
				elm.removeChild(dep);
				return;
			}
		}
	}

	/**
	 * Same on-demand creation as getDependencies, for the plugins element and its plugin entries.
	 */
	public synchronized ProjectPluginUsage[] getPluginUsages()
			throws MalformedURLException, DOMException {
		Element elm = getOrCreateElement("plugins");
		NodeList list = elm.getElementsByTagName("plugin");
		ProjectPluginUsage[] result = new ProjectPluginUsage[list.getLength()];
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			result[i] = new ProjectPluginUsage(element);
		}
		return result;
	}

	/**
	 * Overload of setDependencies that replaces plugin entries, not dependencies; the argument
	 * type picks the overload. Clearing and null handling match the dependency version.
	 */
	public synchronized void setDependencies(ProjectPluginUsage[] usages) {
		Element elm = getOrCreateElement("plugins");
		NodeList list = elm.getElementsByTagName("plugin");
		// The node list is live, so remove from the end
		for (int i = list.getLength() - 1; i >= 0; i--) {
			elm.removeChild(list.item(i));
		}
		for (ProjectPluginUsage usage : usages) {
			Element element = xmlDocument.createElement("plugin");
			usage.fillElement(element);
			elm.insertBefore(element, null);
		}
	}

	/**
	 * Appends a plugin entry; duplicates are kept.
	 */
	public synchronized void addPluginUsage(ProjectPluginUsage usage) {
		Element elm = getOrCreateElement("plugins");
		Element newUsage = xmlDocument.createElement("plugin");
		usage.fillElement(newUsage);
		elm.insertBefore(newUsage, null);
	}

	/**
	 * This will remove the first element with the same plugin location
	 */
	public synchronized void removePluginUsage(ProjectPluginUsage dependency) {
		Element elm = getOrCreateElement("plugins");
		NodeList list = elm.getElementsByTagName("plugin");
		for (int i = 0; i < list.getLength(); i++) {
			Element dep = (Element) list.item(i);
			if (dep.getTextContent().equals(dependency.getPluginLocation())) {
				elm.removeChild(dep);
				return;
			}
		}
	}

	/**
	 * Returns the first element of that name anywhere below the root, in document order, or else
	 * appends an empty one to the root. For example, getName on a new instance adds an empty name
	 * element and returns its empty text content.
	 */
	private Element getOrCreateElement(String elementName) {
		Element root = xmlDocument.getDocumentElement();
		NodeList list = root.getElementsByTagName(elementName);
		Element eName = null;
		if (list == null || list.getLength() == 0) {
			eName = xmlDocument.createElement(elementName);
			root.insertBefore(eName, null);
		} else {
			eName = (Element) list.item(0);
		}

		return eName;
	}

	public synchronized String getName() {
		return getOrCreateElement("name").getTextContent();
	}

	public synchronized void setName(String value) {
		getOrCreateElement("name").setTextContent(value);
	}

	/**
	 * Set by loadXml for file: URLs and by loadFromEclipseProjectFile, and checked only by
	 * storeXml.
	 */
	private boolean readOnly;

	private Document xmlDocument;
	
	private IUUIDGenerator uuidGenerator;

	/**
	 * readOnly is set before parsing, so even a failed load leaves the project read-only. After a
	 * successful load the root is projectDescription, so the accessors find or create their
	 * elements under that root.
	 */
	public void loadFromEclipseProjectFile(File infoEclipse) throws IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		InputStream in = new FileInputStream(infoEclipse);
		this.readOnly = true;

		try {
			secureFactory(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			this.xmlDocument = builder.parse(in);
			// Check if the document is a valid eclipse project file. Else,
			// throw an exception
			if (this.xmlDocument.getDocumentElement() == null
					|| !(ROOT_ECLIPSE_NAME.equals(this.xmlDocument
							.getDocumentElement().getNodeName()))) {
				throw new IOException("Not a valide eclipse project file");

			}

		} catch (ParserConfigurationException e) {

			throw new IOException(
					"Error while reading config, xml parser exception : "
							+ e.getMessage(), e);
		} catch (SAXException e) {

			throw new IOException("Error while reading xml config : "
					+ e.getMessage(), e);
		} finally {
			if (in != null) {
				in.close();
			}
		}

	}
	
	/**
	 * Unlike getName, the id and version accessors are not synchronized.
	 */
	public String getId(){
		return getOrCreateElement("id").getTextContent();
	}

	public void setId(String value){
		getOrCreateElement("id").setTextContent(value);
	}

	public String getVersion(){
		return getOrCreateElement("version").getTextContent();
	}
	
	public void setVersion(String value){
		getOrCreateElement("version").setTextContent(value);
	}
	
	/**
	 * Returns the generator created in the constructor.
	 */
	public IUUIDGenerator getUUIDGenerator(){
		return uuidGenerator;
	}
	
}
