/*
 * Carries type qualifier values through the clipboard as one XML string under a single custom data
 * flavor. The constructors serialize the values once with toXml, getTransferData hands that string
 * out, and fromXml rebuilds the values by running the string through XmlTypeQualifierReader. The
 * reader creates one TypeQualifierValue per p-qual element and passes nested elements and
 * character data on to the value currently being built.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.xml.BasicXmlReader;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TQValueSelection implements Transferable, ClipboardOwner, Serializable {
    private static final long   serialVersionUID                = 8L;
    /**
     * Incoming flavors are matched against this one by MIME type string, not by DataFlavor.equals.
     */
    public static final DataFlavor   typeQualifierValueDataFlavor = new DataFlavor(TQValueSelection.class,
                                                           "Dunes VS-O Presentation Attribute");
    private String              xmlContent;

    /**
     * A null array still yields XML: an empty type-qualifiers root element.
     */
    public TQValueSelection(TypeQualifierValue[] tqv) {
        Vector<TypeQualifierValue> values = new Vector<TypeQualifierValue>();
        if (tqv != null) {
            for (TypeQualifierValue value : tqv) {
                values.add(value);
            }
        }
        this.xmlContent = toXml(values);
    }

    /**
     * A null collection leaves xmlContent null, so getTransferData then returns null for the
     * supported flavor.
     */
    public TQValueSelection(Collection<TypeQualifierValue> tqv) {
        if (tqv != null) {
            this.xmlContent = toXml(tqv);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { typeQualifierValueDataFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor.getMimeType().equals(typeQualifierValueDataFlavor.getMimeType())) {
            return true;
        }
        return false;
    }

    /**
     * Each value appends its own XML between the root tags; for two values the result is
     * "<type-qualifiers>\n", both fragments, then "</type-qualifiers>". The collection must not be
     * null.
     */
    public static String toXml(Collection<TypeQualifierValue> values) {
        StringBuffer buffer = new StringBuffer("<type-qualifiers>\n");
        Iterator<TypeQualifierValue> iter = values.iterator();
        while (iter.hasNext()) {
            TypeQualifierValue tqv = iter.next();
            tqv.appendXml(buffer);
        }
        buffer.append("</type-qualifiers>");
        return buffer.toString();
    }

    /**
     * Returns null for null input; otherwise each call uses a fresh reader, so the returned list
     * holds only values from this string.
     */
    public static Vector<TypeQualifierValue> fromXml(String xml) {
        if (xml != null) {
            XmlTypeQualifierReader reader = new XmlTypeQualifierReader();
            reader.parseWithContent(xml);
            return reader.tqvs;
        }
        return null;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Matches the check in isDataFlavorSupported, so any flavor that check accepts returns the
        // stored XML.
        if (flavor.getMimeType().equals(typeQualifierValueDataFlavor.getMimeType())) {
            return xmlContent;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Do nothing
    }

    public static class XmlTypeQualifierReader extends BasicXmlReader {
        /**
         * Non-null only between a p-qual start tag and its end tag; character data outside that
         * span is dropped.
         */
        private TypeQualifierValue         currentQualifierValue;
        private Vector<TypeQualifierValue> tqvs = new Vector<TypeQualifierValue>();

        @Override
        public void processStartElement(String elm, Attributes att) throws SAXException {
            if (elm.equals("type-qualifiers")) {
                // root element, nothing to do
            } else if (elm.equals("p-qual")) {
                String name = att.getValue("name");
                this.currentQualifierValue = new TypeQualifierValue(name);
                // Every attribute, name included, is also copied into the value as a property.
                for (int i = 0; i < att.getLength(); i++) {
                    String key = att.getQName(i);
                    String val = att.getValue(i);
                    this.currentQualifierValue.setProperty(key, val);
                }
            } else {
                // pass to elementhandler
                this.currentQualifierValue.processStartElement(elm, att);
            }
        }

        @Override
        public void processEndElement(String elm) throws SAXException {
            if (elm.equals("type-qualifiers")) {
                // root element, nothing to do
            } else if (elm.equals("p-qual")) {
                // The finished value is appended here, so the list keeps the order of the p-qual
                // elements in the document.
                this.tqvs.add(this.currentQualifierValue);
                this.currentQualifierValue = null;
            } else {
                // pass to elementhandler
                this.currentQualifierValue.processEndElement(elm);
            }
        }

        @Override
        protected void postProcessDocument() throws SAXException {
        }

        @Override
        protected void preProcessDocument() throws SAXException {
        }

        @Override
        public void characters(char[] chars, int offset, int length) throws SAXException {
            if (this.currentQualifierValue != null) {
                this.currentQualifierValue.characters(chars, offset, length);
            }
        }
    }
}
