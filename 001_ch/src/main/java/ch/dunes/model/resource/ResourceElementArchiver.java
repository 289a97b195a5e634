/*
 * Packs a resource element into an in-memory ZIP: one entry per non-null text attribute, followed
 * by a single data entry holding the content bytes. archiveBase64 wraps the same bytes as Base64
 * text, which is what ResourceElement.getVersionContent returns.
 */
package ch.dunes.model.resource;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;

public class ResourceElementArchiver {

  /**
   * A null element still yields a valid ZIP, but one with no entries.
   */
  public byte[] archive(ResourceElement resourceElement) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream(10000);
    ZipOutputStream zos = new ZipOutputStream(output);
    // The attribute entries are written before the data entry, and the order of attributes is
    // fixed by appendEntry.
    if (resourceElement != null) {
      this.appendEntry(zos, resourceElement);
      this.appendDatas(zos, resourceElement);
    }
    zos.flush();
    // The ZIP stream must be closed before toByteArray; closing writes the trailing directory, and
    // without it the bytes would not form a complete archive.
    zos.close();
    output.close();
    return output.toByteArray();

  }
  
  public String archiveBase64(ResourceElement resourceElement) throws IOException {
    byte[] archive = archive(resourceElement);
    return Base64.encodeBase64String(archive);
  }
  
  private void appendEntry(ZipOutputStream zos, ResourceElement resourceElement) throws IOException {
    storeAttribute(zos, "id", resourceElement.getId());
    storeAttribute(zos, "name", resourceElement.getName());
    storeAttribute(zos, "description", resourceElement.getDescription());
    storeAttribute(zos, "version", resourceElement.getVersion());
    storeAttribute(zos, "mimetype", resourceElement.getMimeType());
    storeAttribute(zos, "allowedOperations", resourceElement.getAllowedOperations());
  }

  /**
   * A null value produces no entry at all. For example, an element with no description has no
   * attribute_description entry, rather than an empty one. Values are encoded as UTF-8 and copied
   * in 1024-byte chunks.
   */
  private void storeAttribute(ZipOutputStream zos, String name, String value) throws IOException {
    if (value != null) {
      ZipEntry entry = new ZipEntry("VSO-RESOURCE-INF/attribute_" + name);
      zos.putNextEntry(entry);
      if (value != null) {
        ByteArrayInputStream in = new ByteArrayInputStream(value.getBytes("UTF-8"));
        ByteArrayHelper.fillOutputStream(in, zos, 1024);
      }
      zos.flush();
    }
  }

  private void appendDatas(ZipOutputStream zos, ResourceElement resourceElement) throws IOException {

    // The data entry is always created, even when the content bytes are null, in which case it is
    // empty.
    ZipEntry entry = new ZipEntry("VSO-RESOURCE-INF/data");
    zos.putNextEntry(entry);

    byte[] contentDatas = resourceElement.getResourceElementContent().getContent();
    if (contentDatas != null) {
      ByteArrayInputStream in = new ByteArrayInputStream(contentDatas);
      ByteArrayHelper.fillOutputStream(in, zos, 1024);
    }

    zos.flush();
  }

}
