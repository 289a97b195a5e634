/*
 * Rebuilds a ResourceElement from a zip archive. unarchive scans the entries, keeping the bytes of
 * the data entry and turning each attribute_ entry into a UTF-8 property named by its suffix;
 * unarchiveResourceElement then copies those properties onto a new element. Each call overwrites
 * both fields, so they only hold the most recent archive.
 */
package ch.dunes.model.resource;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;

public class ResourceElementUnarchiver {

   private Properties resourceElementProperties;
   private byte[] resourceDatas;
   
   
   /**
    * Returns null when the archive has no attribute_id entry or datas is null, because the element
    * is built only once an id exists.
    */
   public ResourceElement unarchiveResourceElement(byte[] datas) throws IOException {
      unarchive(datas);
      ResourceElement re = null;
      if (resourceElementProperties.getProperty("id") != null) {
         re = new ResourceElement(resourceElementProperties.getProperty("id"));
         re.initContent();
         re.setName(resourceElementProperties.getProperty("name"));
         re.setDescription(resourceElementProperties.getProperty("description"));
         
         re.setVersion(resourceElementProperties.getProperty("version"));
         re.setMimeType(resourceElementProperties.getProperty("mimetype"));
         // resourceDatas is null when the archive has no data entry.
         re.getResourceElementContent().setContent(resourceDatas);
         re.setAllowedOperations(resourceElementProperties.getProperty("allowedOperations"));
      }
      return re;
   }
   
   /**
    * The Base64 text is decoded with commons-codec and then parsed like any other archive.
    */
   public ResourceElement unarchiveBase64ResourceElement(String base64) throws IOException {
      byte[] decoded = Base64.decodeBase64(base64);
      return unarchiveResourceElement(decoded);
   }
   
   private void unarchive(byte[] datas) throws IOException {
      // Resetting both fields first stops values from an earlier archive leaking into this one.
      resourceElementProperties = new Properties();
      resourceDatas = null;
      if (datas != null) {
         ByteArrayInputStream in = new ByteArrayInputStream(datas);

         ZipInputStream zin=new ZipInputStream(in);
         ZipEntry entry;

         entry = null;
         while((entry = zin.getNextEntry()) != null) {

            if (entry.getName().equals("VSO-RESOURCE-INF/data")) {
               ByteArrayOutputStream out = new ByteArrayOutputStream();

                  
               ByteArrayHelper.fillOutputStream(zin, out, 1024);

               out.close();
               resourceDatas = out.toByteArray();

            } else if (entry.getName().startsWith("VSO-RESOURCE-INF/attribute_")) {
            
               // For example, the entry "VSO-RESOURCE-INF/attribute_name" becomes the property
               // "name".
               String attName = entry.getName().substring("VSO-RESOURCE-INF/attribute_".length());
               resourceElementProperties.setProperty(attName, readAttribute(zin, (int) entry.getSize()));
            }
            zin.closeEntry();
         }

         zin.close();
      }
   }

   private String readAttribute(ZipInputStream zin, int size) throws IOException {
      // A ZipEntry reports -1 when its size is unknown, so 1024 is used instead; the size only
      // sets the initial buffer capacity, as ByteArrayOutputStream grows as needed.
      if (size < 0) {
         size = 1024;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(size);
      ByteArrayHelper.fillOutputStream(zin, out, 1024);
      return new String(out.toByteArray(), "UTF-8");
   }
}
