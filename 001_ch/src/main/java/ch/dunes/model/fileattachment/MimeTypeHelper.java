package ch.dunes.model.fileattachment;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Collection;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Service for file to mimetype translation. Background is a named "mime-types.xml" file containing
 * association betwin mimetypes and extensions. Singleton pattern is used.
 * 
 */
public class MimeTypeHelper 
{
   /**
    * Kept in file order, so earlier entries win the first-match lookups.
    */
   private Vector<MimeElement> elements = new Vector<MimeElement>();
   private MimeElement currentElement;
   
   /** Singleton instance of the helper */
   private static MimeTypeHelper _shared;
   
   /**
    * Private construtor as singleton pattern is used
    */
   private MimeTypeHelper()
   {
      readXml();
   }
   
   /**
    * Shared unique instance of the mime type helper
    * @return
    */
   public static MimeTypeHelper getSharedHelper()
   {
      // Lazy creation without synchronization; two threads racing here may each build and load an
      // instance.
      if (_shared == null)
         _shared = new MimeTypeHelper();
      return _shared;
   }
   
   /**
    * Load the mime-types.xml file. File is loaded by ressource
    */
   private void readXml() 
   {
      try 
      {
         XmlReader reader = new XmlReader();
         // A missing resource or bad XML is ignored, leaving the list empty so every lookup
         // returns its default.
         reader.loadByStream(this.getClass().getResourceAsStream("mime-types.xml"), "utf-8");
      } 
      catch (Exception e) 
      {
         IgnoredException.ignore(e);
      }
   }
   
   /**
    * Get the first mimetype which fit with the given file (extension)
    * @param ext the file extension
    * @return the first matching mime type
    */
   public String getMimeTypeForFileExtension(String ext) 
   {
      for (MimeElement element : elements) 
      {
         // An entry with no ext attribute holds null here and throws NullPointerException during
         // the lookup.
         if (element.ext.equalsIgnoreCase(ext))
            return element.type;
      }
      return "application/octet-stream";
   }

   /**
    * Get the possible file extension for the mime-type
    * @param mimeType the mime type
    * @return list of possible extension
    */
   public Collection<String> getPossibleExtensions(String mimeType) 
   {
      Vector<String> result = new Vector<String>();
      for (MimeElement element : elements) 
      {
         if (element.type.equalsIgnoreCase(mimeType))
            result.add(element.ext);
      }
      return result;
   }
   
   /**
    * Get the best extension for the given mime type
    * @param mimeType the given mime type
    * @return first extensions available
    */
   public String getFirstPossibleExtensions(String mimeType) 
   {
      for (MimeElement element : elements) 
      {
         if (element.type.equalsIgnoreCase(mimeType))
            return element.ext;
      }
      // "*" is the result when no entry has this mime type.
      return "*";
   }
   
   /**
    * Private class to represent a mime-type records in the xml file.
    */
   class MimeElement 
   {
      /** the extension */
      public String ext;
      
      /** the mimetype */
      public String type;
      
   }
   
   /**
    * Internal help class for XML processing. Very very basic XML base reading.
    * 
    */
   class XmlReader extends BasicXmlReader 
   {
      protected void processStartElement(String elm, Attributes att) throws SAXException 
      {
         if ("mime-type".equals(elm)) 
         {
            String type = att.getValue("type");
            String ext = att.getValue("ext");

            // Only the attributes are read; the record is added to the list when its end tag
            // closes.
            currentElement = new MimeElement();
            currentElement.type = type;
            currentElement.ext = ext;
         }
      }

      protected void processEndElement(String elm) throws SAXException 
      {
         if ("mime-type".equals(elm)) 
         {
            // Relies on start and end tags pairing up; nested mime-type elements would add a null
            // entry.
            elements.add(currentElement);
            currentElement = null;
         }
      }

      protected void postProcessDocument() throws SAXException 
      {
         // Nothing to do
      }

      protected void preProcessDocument() throws SAXException 
      {
         // Nothing to do
      }
   }

   /**
    * Standard entry point for debug only purposes. Simply prints the mime type associated with the bmp extension
    * @param args ignored
    */
   public static void main(String[] args) 
   {
      MimeTypeHelper.getSharedHelper();
      
      System.out.println("bmp -> " + MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension("bmp"));
   }
   
   /**
    * Indicate if the mime-type is an image format (for instance image/png).
    * 
    * @param mimeType
    * @return
    */
   public boolean isImage(String mimeType) 
   {
      // Case-sensitive, unlike the lookups above, and throws on a null mime type.
      return mimeType.startsWith("image/");
   }

}
