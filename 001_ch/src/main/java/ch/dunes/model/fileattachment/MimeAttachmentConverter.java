package ch.dunes.model.fileattachment;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Displayable;
import ch.dunes.util.SizeHelper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;

import org.apache.commons.codec.binary.Base64;

/**
 * Converter for MimeAttachement. The string form is a header line
 * "[name,mimeType,size]" followed by the full content encoded in B64.
 * 
 * Display value will be the original name, the mime type and the size.
 * 
 */
public class MimeAttachmentConverter implements Convertor, Displayable {

   /**
    * File header format.
    */
   private static MessageFormat headerFormat = new MessageFormat("[{0},{1},{2,number,#}]");

   /**
    * Default constructor
    */
   public MimeAttachmentConverter() {}

   /**
    * Create a MimeAttachement object from the given string. Check {@see
    * Convertor.toObject}(){@link Convertor#toObject(String, IObjectFactory, ConvertorContext)}
    */
   public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
      if (value != null && value.length() > 0) {
         try 
         {
            // The header ends at the first newline; Base64 output from encodeBase64String has no
            // line breaks, so the rest is all payload.
            int index = value.indexOf('\n');

            // With no newline, index is -1 and substring throws, which ends in the "?" result
            // below.
            Object[] vals = parseValues(value.substring(0, index));
            byte[] data = Base64.decodeBase64(value.substring(index + 1));

            String name = (String) vals[0];
            String mimeType = (String) vals[1];
            long size = ((Number) vals[2]).longValue();
            // A size mismatch is only printed; the decoded data is kept anyway.
            if (data.length != size) {
               System.out.println("Not good size");
            }

            MimeAttachment ma = new MimeAttachment();
            ma.setName(name);
            ma.setMimeType(mimeType);
            ma.setContent(data);
            return ma;
         } 
         catch (Exception e) 
         {
            IgnoredException.ignore(e);
            // On any parse failure a String "?" is returned instead of a MimeAttachment, so
            // callers must not cast the result blindly.
            return "?";
         }
      }
      return null;
   }

   /**
    * Given a MimeAttachement object store it into the buffer. Check {@see
    * Convertor.toString}(){@link Convertor#toString(StringBuffer, Object, ConvertorContext)}
    */
   public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException 
   {
      if (value instanceof MimeAttachment) 
      {
         MimeAttachment ma = (MimeAttachment) value;
         byte[] data = ma.getContent();
         // Example: name "a.txt", type "text/plain", 12 bytes gives the header
         // "[a.txt,text/plain,12]".
         String header = headerFormat.format(new Object[] { ma.getName(), ma.getMimeType(), Integer.valueOf(data.length) });

         String v = header + "\n" + Base64.encodeBase64String(data);
         buffer.append(v);
      } 
      else 
      {
         // Anything that is not a MimeAttachment, null included, is written as the literal
         // "__NULL__".
         buffer.append("__NULL__");
      }
   }

   /**
    * Create the "fake" display value for the given value.
    * Check {@see Displayable.toDisplayValue}(){@link Displayable#toDisplayValue(String)}
    */
   public String toDisplayValue(String value) {
      int index = value.indexOf('\n');

      try 
      {
         Object vals[] = MimeAttachmentConverter.parseValues(value.substring(0, index));
         // The size field is given to SizeHelper as a BigDecimal built from its string form.
         return vals[0] + " (" + vals[1] + ") " + SizeHelper.formatBitsSize(new BigDecimal(vals[2].toString()));
      } 
      catch (Exception e) 
      {
         IgnoredException.ignore(e);
         return "?";
      }
   }

   /**
    * Create the "fake" display value for the given value.
    * Check {@see Displayable.toDisplayValue}(){@link Displayable#toDisplayValue(Object)}
    */
   public String toDisplayValue(Object value) {
      if (value instanceof MimeAttachment) 
      {
         MimeAttachment ma = (MimeAttachment) value;
         // Throws NullPointerException when the attachment has no content.
         return ma.getName() + " (" + ma.getMimeType() + ") " + SizeHelper.formatBitsSize(new BigDecimal(ma.getContent().length));
      }
      return null;
   }

   private static Object[] parseValues(String header) throws ParseException {
      if (header == null || !header.startsWith("[") || !header.endsWith("]")) {
         throw (new ParseException("Invalid format", 0));
      }
      try 
      {
         header = header.substring(1, header.length() - 1);
         Object[] values = new Object[3];

         // Split from the end so the name may itself contain commas
         int pos = header.lastIndexOf(',');
         // Example: "a,b.txt,text/plain,12" gives size 12, then type "text/plain" and name
         // "a,b.txt"; a comma in the mime type would be misread.
         values[2] = new Long(header.substring(pos + 1));
         header = header.substring(0, pos);

         pos = header.lastIndexOf(',');
         values[1] = header.substring(pos + 1);
         values[0] = header.substring(0, pos);

         return values;

      } 
      catch (Exception e) 
      {
         // Every inner failure, such as a missing comma or a non-numeric size, is reported as the
         // same ParseException.
         throw (new ParseException("Invalid format", 0));
      }
   }
}
