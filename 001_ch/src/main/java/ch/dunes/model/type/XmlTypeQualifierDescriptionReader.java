/*
 * SAX handler that builds a table of type descriptions keyed by lowercased type name. A type
 * element opens a new description that becomes current; qualifier elements add names to it, and
 * derived-list or derived-attribute elements create a derived entry at their start that is
 * attached to the current description at their end. Qualifier and derived elements must therefore
 * appear after a type element.
 */
package ch.dunes.model.type;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlTypeQualifierDescriptionReader extends BasicXmlReader {

   protected static final Logger log = LoggerFactory.getLogger(TypeQualifierValue.class);

   private Hashtable<String, TypeQualifierDescription> qualifierDescTable = new Hashtable<String, TypeQualifierDescription>();
   private TypeQualifierDescription currentQualifierDescription;
   private TypeDerivedAttribute currentDerived;

   @Override
   protected void processStartElement(String elm, Attributes att) throws SAXException {
      if (elm.equalsIgnoreCase("type")) {
         // The name is lowercased before the duplicate check, so "Foo" and "foo" count as the same
         // type and the second raises a SAXException.
         String name = att.getValue("name").toLowerCase();
         if (qualifierDescTable.get(name) != null) {
            throw new SAXException("Type '" + name + "' is deffined twice");
         }
         currentQualifierDescription = new TypeQualifierDescription();
         qualifierDescTable.put(name, currentQualifierDescription);
      }
      else if (elm.equalsIgnoreCase("qualifier")) {
         String name = att.getValue("name");
         currentQualifierDescription.addQualifierName(name);
      }
      else if (elm.equalsIgnoreCase("derived-list")) {
         String name = att.getValue("name");
         String display = att.getValue("display");
         String invocation = att.getValue("invocation");
         String type = att.getValue("type");
         // Attributes missing from the element reach the constructor as null; the entry is kept in
         // currentDerived until its end tag.
         currentDerived = new TypeDerivedList(name, type, invocation, display);
      }
      else if (elm.equalsIgnoreCase("derived-attribute")) {
         String name = att.getValue("name");
         String display = att.getValue("display");
         String invocation = att.getValue("invocation");
         String type = att.getValue("type");
         currentDerived = new TypeDerivedAttribute(name, type, invocation, display);
      }
   }

   @Override
   protected void processEndElement(String elm) throws SAXException {
      if (elm.equalsIgnoreCase("type")) {
      }
      else if (elm.equalsIgnoreCase("qualifier")) {
      }
      else if (elm.equalsIgnoreCase("derived-list")) {
         // The entry created at the start tag is attached here, so children between the tags
         // cannot replace it.
         currentQualifierDescription.addTypeDerivedAttribute(currentDerived);
      }
      else if (elm.equalsIgnoreCase("derived-attribute")) {
         currentQualifierDescription.addTypeDerivedAttribute(currentDerived);
      }
   }

   @Override
   protected void postProcessDocument() throws SAXException {
   }

   @Override
   protected void preProcessDocument() throws SAXException {
   }

   /**
    * Returns the live table, not a copy.
    */
   public Hashtable<String, TypeQualifierDescription> getQualifierDescriptionTable() {
      return qualifierDescTable;
   }
}
