/*
 * Converts between model objects and their URI text for the type-conversion layer. toObject parses
 * the text and resolves it through URIGenerator with the given factory; a reference that cannot be
 * resolved becomes a NotFoundObject that keeps the original text, and toString writes that text
 * back so the reference round-trips. toDisplayValue turns URI text into "service : id", or an
 * object into its displayable name.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.URIGenerator;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;

public class URIConvertor implements Convertor, Displayable {

   @Override
   public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
      if (value == null) {
         return null;
      }

      String type = null;
      try {
         URI objectUri = new URI(value);
         type = objectUri.getDunesObjectName();

         Object ret = URIGenerator.fromUri(objectUri, factory, context);
         if (ret != null) {
            return ret;
         }
         else {
            return new NotFoundObject(type, value);
         }
      }
      catch (MalformedURIException e) {
         // Text that is not a valid URI gives null rather than an exception.
         return null;
      }
      catch (DunesServerException e) {
         // Server errors are treated like a missing object; type is still null if the failure came
         // before the object name was read.
         return new NotFoundObject(type, value);
      }
      catch (Exception e) {
         throw new ConvertorException("Cannot convert URI : " + value, e);
      }
   }

   @Override
   public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException {
      if (value == null) {
         return;
      }
      try {
         // Writing the original string back lets an unresolved reference be saved unchanged.
         if (value instanceof NotFoundObject) {
            buffer.append(((NotFoundObject) value).getOriginalStringRepresentation());
         }
         else {
            URI uri = URIGenerator.toUri(value);
            buffer.append(uri.toString());
         }
      }
      catch (UnsupportedEncodingException e) {
         throw new ConvertorException("Cannot convert object to URI : " + value, e);
      }
   }

   @Override
   public String toDisplayValue(String value) {
      URI uri = null;
      try {
         uri = new URI(value);
      }
      catch (MalformedURIException e) {
         uri = null;
      }
      if (uri != null) {
         // Valid URI text is shown as "service : id"; invalid text is returned as given.
         return uri.getServiceName() + " : " + uri.getId();
      }
      else {
         return value;
      }
   }

   @Override
   public String toDisplayValue(Object value) {
      return ModelObjectInfo.getSharedInfo().getDisplayableName(value);
   }
}
