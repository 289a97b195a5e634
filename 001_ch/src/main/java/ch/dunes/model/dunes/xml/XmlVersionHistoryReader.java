/*
 * Rebuilds a VersionHistory from its XML form through SAX callbacks. The items element creates the
 * history, and each item element creates a fresh entry that is added to the history when it
 * closes. The child elements in between fill that entry from a text buffer that each opening child
 * resets and characters appends to. readFromXml runs the parse and returns the history that was
 * built.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.login.Base64;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Deserializer for {@link VersionHistory}
 * 
 */
public class XmlVersionHistoryReader extends BasicXmlReader implements XmlModelReader {

    /**
     * Collects text for the child element opened most recently; each such start replaces it, and
     * ends do not clear it.
     */
    private StringBuffer readingBuffer = null;

    private VersionHistory versionHistory = null;

    private VersionHistoryItem item = null;

    /**
     * The content element's initialized attribute, kept until the element's end so readContent
     * receives it.
     */
    private boolean contentInitialized;

    protected final static Logger log = LoggerFactory.getLogger(XmlVersionHistoryReader.class);

    @Override
    protected void processStartElement(String elm, Attributes att) throws SAXException {
        try {
            if (elm.equals("items")) {
                versionHistory = new VersionHistory("");
                versionHistory.setVersionHistoryItems(new ArrayList<VersionHistoryItem>());
            } else if (elm.equals("item")) {
                item = new VersionHistoryItem();
            } else if (elm.equals("content")) {
                // Boolean.valueOf gives true only for a case-insensitive "true"; a missing
                // attribute gives false.
                contentInitialized = Boolean.valueOf(att.getValue("initialized"));
                readingBuffer = new StringBuffer();
            } else if (elm.equals("ver")) {
                readingBuffer = new StringBuffer();
            } else if (elm.equals("date")) {
                readingBuffer = new StringBuffer();
            } else if (elm.equals("user")) {
                readingBuffer = new StringBuffer();
            } else if (elm.equals("cm")) {
                readingBuffer = new StringBuffer();
            } else if (elm.equals("last-content-signature")) {
                readingBuffer = new StringBuffer();
            }
        } catch (Exception e) {
            // Errors are logged and the element is skipped, so parsing goes on.
            log.error("Error while parsing");
            e.printStackTrace();
        }
    }

    @Override
    protected void processEndElement(String elm) throws SAXException {
        try {
            if (elm.equals("items")) {
            } else if (elm.equals("item")) {
                // Child elements must appear inside an item, because their end handlers write to
                // the current item.
                versionHistory.addVersionHistoryItem(item);
            } else if (elm.equals("content")) {
                item.readContent(readingBuffer.toString(), contentInitialized);
            } else if (elm.equals("contentInitialized")) {
                item.setContentInitialized();
            } else if (elm.equals("ver")) {
                item.setVersion(readingBuffer.toString());
            } else if (elm.equals("date")) {
                item.setDate(TimeHelper.dateFromString(readingBuffer.toString()));
            } else if (elm.equals("user")) {
                item.setUsername(readingBuffer.toString());
            } else if (elm.equals("cm")) {
                // Turns an escaped "]]&gt;" in the comment text back into "]]>".
                item.setComment(readingBuffer.toString().replaceAll("]]&gt;", "]]>"));
            } else if (elm.equals("last-content-signature")) {
                // The signature text is Base64-decoded into the history's bytes.
                versionHistory.setLastContentSignature(Base64.decode(readingBuffer.toString().toCharArray()));
            }
        } catch (Exception e) {
            // A failure in one handler is only logged, leaving that field unset while parsing
            // continues.
            log.error("Error while parsing");
            e.printStackTrace();
        }
    }

    @Override
    protected void postProcessDocument() throws SAXException {
        //nothing to do
    }

    @Override
    protected void preProcessDocument() throws SAXException {
        //nothing to do
    }

    @Override
    public VersionHistory readFromXml(String xml) {
        // Returns null when the document has no items element and no earlier parse built a
        // history.
        parseWithContent(xml);
        return versionHistory;
    }

    /**
     * Version histories carry no exported id or version, so both getters return null.
     */
    @Override
    public String getExportedId() {
        return null;
    }

    @Override
    public String getExportedVersion() {
        return null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (readingBuffer != null) {
            readingBuffer.append(ch, start, length);
        }
    }

    public VersionHistory getVersionHistory() {
        return versionHistory;
    }
}
