/*
 * Reads package content XML, the same tag layout that XmlPackageContentWriter produces, with SAX
 * callbacks. The start handler opens m_readingBuffer for the element whose text matters.
 * characters appends text only while that buffer is open, and the end handler turns the text into
 * an element URI or a repository URL. loadPackageFromDBContent parses a string and then copies the
 * collected elements, plugin usages and repository data onto a Package. The lists are never
 * cleared, so parsing a second document with the same instance adds to the results of the first.
 */
package ch.dunes.model.pkg;

import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlPackageContentReader extends BasicXmlReader {
    
    final protected static Logger m_log = LoggerFactory.getLogger(XmlPackageContentReader.class);

    /**
     * PackageElements in document order; only those whose text parsed as a URI are added.
     */
    private Vector m_allPackageElements = new Vector();
	private Vector<PackagePluginUsage> pluginUsage = new Vector<PackagePluginUsage>();




    private StringBuffer m_readingBuffer;

    private PackageElement currentPackageElement;

	private String currentRepositoryUrl;
	private long currentRepositoryRevision;


    public XmlPackageContentReader() {
    }

    protected void processStartElement(String elm, Attributes att) throws SAXException {
        if (elm.equalsIgnoreCase("elm")) {
            currentPackageElement = new PackageElement();
            currentPackageElement.setSourceCategory(att.getValue("src-category"));
            // Opening the buffer here makes characters() collect the URI text between this elm's
            // tags.
            m_readingBuffer = new StringBuffer();
        }else if(elm.equalsIgnoreCase("used-plugin")){
        	String name = att.getValue("name");
        	String version = att.getValue("version");
        	PackagePluginUsage usage = new PackagePluginUsage(name,version);
        	pluginUsage.add(usage);
        }else if(elm.equalsIgnoreCase("repository")){
            // The buffer opens only when a revision attribute is present. Long.parseLong throws
            // NumberFormatException if that value is not a whole number.
            String revisionString= att.getValue("revision");
                if(revisionString != null){
                        m_readingBuffer = new StringBuffer();
                        currentRepositoryRevision=Long.parseLong(revisionString);

                }


        }
    }

    protected void processEndElement(String elm) throws SAXException {
        if (elm.equalsIgnoreCase("elm")) {
            String uriString = m_readingBuffer.toString();
            m_readingBuffer = null;
            try {
                // A malformed URI drops the element silently; parsing continues with the next tag.
                URI uri = new URI(uriString);
                currentPackageElement.setUri(uri);
                m_allPackageElements.add(currentPackageElement);
            } catch (MalformedURIException mue) {
            }
        }else if(elm.equalsIgnoreCase("repository")){

        	String urlString = m_readingBuffer.toString();
            m_readingBuffer = null;
			currentRepositoryUrl = urlString;
        }
    }

    protected void postProcessDocument() throws SAXException {
        // nothing to do ...
    }

    protected void preProcessDocument() throws SAXException {
        // nothing to do ...
    }

    /**
     * SAX may deliver one element's text in several chunks, so each chunk is appended; j is the
     * chunk length.
     */
    public void characters(char ac[], int i, int j) throws SAXException {
        if (m_readingBuffer != null) {
            m_readingBuffer.append(ac, i, j);
        }
    }

    public Vector getAllPackageElements() {
        return m_allPackageElements;
    }
    public Vector loadFromXmlContent(String xmlContent) {
        parseWithContent(xmlContent);
        return getAllPackageElements();
    }

    /**
     * Without a repository element the URL stays null, so the package gets a null URL and revision
     * -1.
     */
    public void loadPackageFromDBContent(Package pkg, String xmlContent) {
        Vector elements = loadFromXmlContent(xmlContent);
        pkg.setPackageElements(elements);
        pkg.setUsedPlugin(pluginUsage);

	if(this.currentRepositoryUrl!=null){
	    pkg.setRepositoryUrl(this.currentRepositoryUrl);
	    pkg.setRepositoryRevision(this.currentRepositoryRevision);
	}else{
	    pkg.setRepositoryUrl(null);
	    pkg.setRepositoryRevision(-1);
	}
    }

}
