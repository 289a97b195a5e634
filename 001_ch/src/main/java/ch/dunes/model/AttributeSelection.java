/*
 * Carries attributes on the clipboard as a single XML string built when the selection is created,
 * with an "attributes" root around each Attribute.toXmlElement output. getTransferData returns
 * that string for the attribute flavor, matching flavors by MIME type only. fromXml parses such a
 * string back into attributes with the nested SAX reader.
 */
package ch.dunes.model;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.xml.BasicXmlReader;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AttributeSelection implements Transferable, ClipboardOwner, Serializable {

   private static Logger log = LoggerFactory.getLogger(AttributeSelection.class);

   private static final long serialVersionUID = 1;

   /**
    * A DataFlavor built from a representation class gets a Java serialized-object MIME type that
    * names that class. Both flavor checks below compare only that MIME string.
    */
   public static final DataFlavor attributeValueDataFlavor = new DataFlavor(AttributeSelection.class, "Dunes VS-O Attribute");

   private String xmlContent;

   /**
    * The array is copied into a Vector so the collection-based toXml can be reused. A null array
    * gives an "attributes" element with no children.
    */
   public AttributeSelection(Attribute[] attributes) {
      Vector values = new Vector();
      if (attributes != null) {
         for (Attribute value : attributes) {
            values.add(value);
         }
      }
      xmlContent = toXml(values);
   }

   /**
    * A null collection leaves xmlContent null, so getTransferData then returns null for the
    * supported flavor.
    */
   public AttributeSelection(Collection<Attribute> tqv) {
      if (tqv != null) xmlContent = toXml(tqv);
   }

   public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{attributeValueDataFlavor};
   }

   public boolean isDataFlavorSupported(DataFlavor flavor) {
      if (flavor.getMimeType().equals(attributeValueDataFlavor.getMimeType())) {
         return true;
      }
      return false;
   }

   /**
    * For two attributes the result is "<attributes>\n", then the two attribute elements back to
    * back, then "</attributes>", with no XML header. The collection itself must not be null.
    */
   public static String toXml(Collection<Attribute> values) {
      StringBuffer buffer = new StringBuffer("<attributes>\n");

      for (Attribute attribute : values) {

         buffer.append(attribute.toXmlElement());
      }

      buffer.append("</attributes>");

      return buffer.toString();
   }

   /**
    * Null input gives null. Otherwise it returns the list the reader built, in document order,
    * which is empty if the text has no attribute elements.
    */
   public static List<Attribute> fromXml(String xml) {

      if (xml != null) {

         XmlAttributeReader reader = new XmlAttributeReader();
         reader.parseWithContent(xml);

         return reader.attributes;
      }

      return null;
   }

   public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor.getMimeType().equals(attributeValueDataFlavor.getMimeType())) {
         return xmlContent;
      } else {
         throw new UnsupportedFlavorException(flavor);
      }
   }

   public void lostOwnership(Clipboard clipboard, Transferable contents) {
   }

   /**
    * A SAX handler whose state spans several callbacks. currentAttribute is created at an
    * attribute start tag and added at its end tag. readingBuffer collects text inside description
    * and value elements. bufferEncoded remembers the value's encoded flag until the value's end
    * tag.
    */
   public static class XmlAttributeReader extends BasicXmlReader {

      private Attribute currentAttribute;

      private List<Attribute> attributes;

      private StringBuffer readingBuffer;

      private boolean bufferEncoded;

      public XmlAttributeReader() {
         attributes = new Vector<Attribute>();
      }

      /**
       * Elements other than attributes, attribute, description and value are ignored at their
       * start.
       */
      public void processStartElement(String elm, Attributes att) throws SAXException {

         if (!elm.equals("attributes")) {

            if (elm.equals("attribute")) {
               try {
                  currentAttribute = Attribute.newFromXmlAttributes(att);
               } catch (UnsupportedTypeException e) {
                  throw new SAXException("Attribute type not supported : " + att.getValue("type"), e);
               }
            } else if (elm.equals("description")) {
               readingBuffer = new StringBuffer("");
            } else if (elm.equals("value")) {

               // Accepts "true" or "y" in any case as encoded. Any other value, or a missing
               // attribute, means the text is stored as written.
               String encoded = att.getValue("encoded");

               // Attribute.toXmlElement marks encoded values with "y"
               if (encoded != null && (encoded.equalsIgnoreCase("true") || encoded.equalsIgnoreCase("y"))) {
                  bufferEncoded = true;
               } else {
                  bufferEncoded = false;
               }

               readingBuffer = new StringBuffer();
            }
         }
      }

      public void processEndElement(String elm) throws SAXException {

         // End tags named type-qualifiers are skipped.
         if (!elm.equals("type-qualifiers")) {
            if (elm.equals("description")) {
               // An empty description is not applied, so the attribute keeps whatever description
               // it already had.
               if (readingBuffer != null && readingBuffer.length() > 0) {
                  String desc = readingBuffer.toString();
                  if (currentAttribute != null) {
                     currentAttribute.setDescription(desc);
                  }
                  readingBuffer = null;
               }
            } else if (elm.equals("value")) {

               // The value's text replaces the str-val or type default set when the attribute
               // started, and is decoded first if it was flagged.
               if (readingBuffer != null && currentAttribute != null) {
                  String value = readingBuffer.toString();

                  // Decode the value if it was written encoded
                  if (bufferEncoded) {
                     try {
                        value = UnicodeHelper.decodeString(value);
                     } catch (IOException e) {
                        throw new SAXException("Unable to decode script ", e);
                     }
                  }
                  currentAttribute.setValueAsString(value);
               }
            } else if (elm.equals("attribute")) {
               // Attributes are added in the order their end tags arrive.
               attributes.add(currentAttribute);
               currentAttribute = null;
            }
         }
      }

      protected void postProcessDocument() throws SAXException {
      }

      protected void preProcessDocument() throws SAXException {
      }

      /**
       * SAX delivers CDATA content through this callback as well. Text is kept only while a
       * description or value buffer is open.
       */
      public void characters(char[] chars, int start, int length) throws SAXException {
         if (readingBuffer != null) {
            readingBuffer.append(chars, start, length);
         }
      }
   }
}
