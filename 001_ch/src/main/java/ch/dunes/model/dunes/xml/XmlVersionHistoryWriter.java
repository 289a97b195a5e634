/*
 * Serializes a VersionHistory as indented XML in the layout XmlVersionHistoryReader parses: an
 * items element with one item per entry, then an optional Base64 last-content-signature.
 * getXmlContentFromVersionHistory builds the full string with a header, appendContent writes the
 * items element into a given stream, and appendXmlContentFromVersionHistoryItem writes one entry.
 * includeContent decides whether each entry's content text is written, while appendXmlContent
 * always includes it. Stream errors are wrapped in XmlModelWriterException.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.login.Base64;
import ch.dunes.model.BaseXmlModelWriter;
import ch.dunes.model.NullSafeXmlStreamWriter;
import ch.dunes.model.XmlModelWriterException;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.xml.XmlIndentFormatStreamWriter;

import java.io.StringWriter;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML serializer for {@link VersionHistory}
 * 
 */
public class XmlVersionHistoryWriter extends BaseXmlModelWriter {

    protected final static Logger log = LoggerFactory.getLogger(XmlPolicyContentWriter.class);

    /**
     * Wraps a StringWriter in a null-safe writer indented by 2 and returns the text only after
     * flushing.
     */
    public String getXmlContentFromVersionHistory(VersionHistory versionHistory, boolean includeContent) {
        StringWriter bos = new StringWriter();
        try {
            XMLStreamWriter xmlStremWriter = new XmlIndentFormatStreamWriter(
                    NullSafeXmlStreamWriter.newNullSafeXMLStreamWriter(bos), 2);
            appendXmlHeader(xmlStremWriter);
            appendContent(xmlStremWriter, versionHistory, includeContent);
            xmlStremWriter.flush();
            return bos.toString();
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }
    }

    public XMLStreamWriter appendXmlContentFromVersionHistoryItem(XMLStreamWriter xmlStreamWriter,
            VersionHistoryItem versionHistoryItem, boolean includeContent) {
        try {
            xmlStreamWriter.writeStartElement("item");

            // The content element and its initialized flag are always written, even when
            // includeContent is false, so the reader still passes the flag to readContent, with
            // empty text.
            xmlStreamWriter.writeStartElement("content");
            xmlStreamWriter.writeAttribute("initialized", Boolean.toString(versionHistoryItem.isContentInitialized()));
            if (includeContent) {
                String content = versionHistoryItem.writeContent();
                // An empty content string writes no characters, leaving an empty content element.
                if (StringUtils.isNotEmpty(content)) {
                    xmlStreamWriter.writeCharacters(versionHistoryItem.writeContent());
                }
            }
            xmlStreamWriter.writeEndElement();

            xmlStreamWriter.writeStartElement("ver");
            xmlStreamWriter.writeCharacters(versionHistoryItem.getVersion());
            xmlStreamWriter.writeEndElement();

            // The date is written with TimeHelper.stringFromDate, the form the reader parses back
            // with dateFromString.
            xmlStreamWriter.writeStartElement("date");
            xmlStreamWriter.writeCharacters(TimeHelper.stringFromDate(versionHistoryItem.getDate()));
            xmlStreamWriter.writeEndElement();

            xmlStreamWriter.writeStartElement("user");
            xmlStreamWriter.writeCharacters(versionHistoryItem.getUsername());
            xmlStreamWriter.writeEndElement();

            xmlStreamWriter.writeStartElement("cm");
            // The comment goes out as CDATA, which the reader's replacement of "]]&gt;" expects.
            xmlStreamWriter.writeCData(versionHistoryItem.getComment());
            xmlStreamWriter.writeEndElement();

            // Closes item; its children come in the order content, ver, date, user, cm.
            xmlStreamWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }
        return xmlStreamWriter;
    }


    @Override
    public XMLStreamWriter appendXmlContent(XMLStreamWriter xmlStreamWriter, Object obj) {
        VersionHistory versionHistory = (VersionHistory) obj;
        return appendContent(xmlStreamWriter, versionHistory, true);
    }

    public XMLStreamWriter appendContent(XMLStreamWriter xmlStreamWriter, VersionHistory versionHistory,
            boolean includeContent) {
        // Items are written in the collection's iteration order.
        Collection<VersionHistoryItem> items = versionHistory.getVersionHistoryItems();
        try {
            xmlStreamWriter.writeStartElement("items");
            for (VersionHistoryItem item : items) {
                appendXmlContentFromVersionHistoryItem(xmlStreamWriter, item, includeContent);
            }
            // The signature element is written only when a signature exists, after all items, with
            // its bytes Base64-encoded.
            if (versionHistory.getLastContentSignature() != null) {
                xmlStreamWriter.writeStartElement("last-content-signature");
                char[] val = Base64.encode(versionHistory.getLastContentSignature());
                xmlStreamWriter.writeCharacters(Base64.encode(versionHistory.getLastContentSignature()), 0, val.length);
                xmlStreamWriter.writeEndElement();
            }
            xmlStreamWriter.writeEndElement();
            return xmlStreamWriter;
        } catch (XMLStreamException e) {
            throw new XmlModelWriterException("Error found while serializing object.", e);
        }
    }
}
