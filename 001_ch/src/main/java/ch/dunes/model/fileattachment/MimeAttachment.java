package ch.dunes.model.fileattachment;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.model.type.ConvertorContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Represent a resource in the dunes ecosystem. A resource is simply a pice of 
 * array of bytes plus a file name and a mime-type that permit to understand the
 * data. The resource is a non "live" resource contrary to the DunesObject.
 * 
 */
public class MimeAttachment implements Serializable {

   /**
    * Conventional name for versioning uid. Not really usefull for the moment
    */
   private static final long serialVersionUID = 1L;

   /**
    * Internal constant for maximum size for reporting warning
    */
   public final static transient long MAXIMUM_FILE_SIZE_WARNING = 256 * 1024;

   /**
    * Internal constant for maximum size for reporting a blocking error
    */
   public final static transient long MAXIMUM_FILE_SIZE_ERROR = 2048 * 1024;

   private String name;

   private String mimeType;

   private byte[] content;

   /**
    * Get the mimeType of the attachment. A mime-type is format like
    * [main]/[sub] (like image/png will be a png image.)
    * @return
    */
   public String getMimeType() {
      return mimeType;
   }

   /**
    * Set the mimeType of the attachment. A mime-type is format like
    * [main]/[sub] (like image/png will be a png image.)
    * @param mimeType
    */
   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   /**
    * Returns the name of the Resource ("folder.gif" for instance "lola.txt")
    * @return
    */
   public String getName() {
      return name;
   }

   /**
    * Set the name of the Resource ("folder.gif" for instance "lola.txt")
    * @param name
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the binary content of the attachment
    * @return
    */
   public byte[] getContent() {
      return content;
   }

   /**
    * Store the binary content of the attachement. Not that it's a reference of
    * the given array so after this call any changes to the given array will be
    * reflected inside the resource. Check {@see
    * getContent}(){@link #getContent()}
    * 
    * @param data
    * 
    */
   public void setContent(byte[] data) {
      this.content = data;
   }

   /**
    * Write the attachement content to the given path. If the optional
    * <code>filename</code> is null then the current <code>name</code> will
    * be used. The file will be written and will overwrite existing file if
    * any. The target directory is created if it does not exist.
    * 
    * @param path Path where to write the file. Not null
    * @param filename Name of the file, null im must used the attachement
    *            filename
    * @return The File created
    * @throws IOException
    */
   public File writeToFile(String path, String filename) throws IOException {
      if (filename == null)
         filename = getName();
      String file = FileHelper.appendToPath(path, filename);

      // Both paths are made canonical so that ".." segments and links are resolved before the
      // containment check.
      File baseDir = new File(path).getCanonicalFile();
      File target = new File(file).getCanonicalFile();
      // Path.startsWith compares whole name elements, so "/tmp/ab" is not counted as inside
      // "/tmp/a".
      if (!target.toPath().startsWith(baseDir.toPath())) {
         throw new IOException("File name '" + filename + "' is outside of directory '" + path + "'");
      }

      String dir = FileHelper.getDirectory(file);
      File dirf = new File(dir);
      if (!dirf.exists()) {
         FileHelper.createDirectoryStructure(dir);
      }

      // Written after the check so that nothing is created outside the base directory when the
      // name points elsewhere.
      FileOutputStream fos = new FileOutputStream(file);
      // A null content makes write throw NullPointerException before close, and the stream stays
      // open.
      byte[] dataToWrite = getContent();
      fos.write(dataToWrite);
      fos.flush();
      fos.close();

      // Built from the joined path, not the canonical target, so the returned File keeps the path
      // as given.
      return new File(file);
   }

   /**
    * Load a new resource from the given file. Extension name will be used to
    * find the most probable mime-type. The file is read at once and all its
    * content is stored into the resource.
    * 
    * @param sourceFile
    * @return
    * @throws IOException
    */
   public static MimeAttachment loadFromFile(File sourceFile) throws IOException {
      FileInputStream fis = null;
      try 
      {
         String extension = FileHelper.getExtension(sourceFile);
         // Unknown extensions map to "application/octet-stream" in MimeTypeHelper.
         String mimetype = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(extension);
         String filename = FileHelper.getFileName(sourceFile.getAbsolutePath());

         // The file length only sizes the initial buffer; the cast to int limits that hint to
         // files below 2 GB.
         ByteArrayOutputStream in = new ByteArrayOutputStream((int) sourceFile.length());
         fis = new FileInputStream(sourceFile);
         // Copies in chunks of 10240 bytes until the stream ends.
         ByteArrayHelper.fillOutputStream(fis, in, 10240);

         byte[] rawData = in.toByteArray();
         MimeAttachment resource = new MimeAttachment();
         resource.setName(filename);
         resource.setMimeType(mimetype);
         resource.setContent(rawData);
         return resource;
      } 
      finally 
      {
         // Closing in finally releases the file handle even when reading or the mime lookup
         // throws.
         if (fis != null) {
            fis.close();
         }
      }
   }

   public static void main(String[] args) {
      try {
         long start = System.currentTimeMillis();
         MimeAttachment ma = MimeAttachment.loadFromFile(new File("C:/temp/wow16pe4xw.jpg"));
         long end = System.currentTimeMillis();
         System.out.println("Load : " + (end - start) + "ms");

         start = System.currentTimeMillis();
         MimeAttachmentConverter converter = new MimeAttachmentConverter();
         StringBuffer buffer = new StringBuffer();
         // The timings below measure the Base64 round trip; toObject reads this same
         // header-plus-newline layout back.
         converter.toString(buffer, ma, new ConvertorContext());

         String val = buffer.toString();

         end = System.currentTimeMillis();
         System.out.println("To B64 : " + (end - start) + "ms");

         start = System.currentTimeMillis();
         MimeAttachment ma2 = (MimeAttachment) converter.toObject(val, null, new ConvertorContext());
         end = System.currentTimeMillis();
         System.out.println("From B64 : " + (end - start) + "ms");

         start = System.currentTimeMillis();
         ma2.writeToFile("C:/temp/", "AA_wow16pe4xw.jpg");
         end = System.currentTimeMillis();
         System.out.println("To File : " + (end - start) + "ms");

         System.out.println("OK !");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

}
