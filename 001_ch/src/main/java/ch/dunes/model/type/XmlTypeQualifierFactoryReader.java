/*
 * SAX handler that creates one TypeQualifier per qualifier element by loading the class named in
 * its class attribute and calling its no-argument constructor. Finished qualifiers are collected
 * in document order; a class that cannot be found or created is logged and skipped.
 */
package ch.dunes.model.type;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.Collection;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlTypeQualifierFactoryReader extends BasicXmlReader {

   protected static final Logger log = LoggerFactory.getLogger(TypeQualifierValue.class);
  
   private Collection<TypeQualifier>      qualifiers = new Vector<TypeQualifier>();
   private TypeQualifier         currentQualifier;

   @Override
   protected void processStartElement(String elm, Attributes att) throws SAXException {
      if (elm.equalsIgnoreCase("qualifier")) {
         String className = att.getValue("class");
         try {
            Class clazz = Class.forName(className);
            // Needs an accessible no-argument constructor; otherwise currentQualifier stays null
            // and only a warning is logged.
            this.currentQualifier = (TypeQualifier) clazz.newInstance();
         }
         catch (ClassNotFoundException e) {
            log.warn("Unable to find TypeQualifier Class : " + className, e);
         }
         catch (InstantiationException e) {
            log.warn("Unable to create TypeQualifier Class : " + className, e);
         }
         catch (IllegalAccessException e) {
            log.warn("Unable to create TypeQualifier Class : " + className, e);
         }
      }
   }

   @Override
   protected void processEndElement(String elm) throws SAXException {
      if (elm.equalsIgnoreCase("qualifier")) {
         // A null here means creation failed at the start tag, so that element adds nothing;
         // resetting afterwards keeps a failure from reusing the previous qualifier.
         if (this.currentQualifier != null) {
            this.qualifiers.add(this.currentQualifier);
         }
         this.currentQualifier = null;
      }
   }

   @Override
   protected void postProcessDocument() throws SAXException {
   }

   @Override
   protected void preProcessDocument() throws SAXException {
   }

   /**
    * Returns the live collection, not a copy.
    */
   public Collection<TypeQualifier> getTypeQualifiers() {
      return this.qualifiers;
   }
}
