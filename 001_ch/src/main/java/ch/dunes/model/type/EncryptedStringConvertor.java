/*
 * Stores EncryptedString values as text by running the plain text through the encodeString and
 * decodeString methods inherited from SecureStringConvertor.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.EncryptedString;

/**
 * Converts an {@link EncryptedString} to and from its encoded string form.
 */
public class EncryptedStringConvertor extends SecureStringConvertor {


    @Override
    public Object toObject(final String value, final IObjectFactory factory,final ConvertorContext context) throws ConvertorException {

        // The decoded text is wrapped rather than returned, so a successful call yields an
        // EncryptedString.
        final String decoded = decodeString(value);
        return new EncryptedString(decoded);
    }

    @Override
    public void toString(final StringBuffer buffer, final Object value, final ConvertorContext context) {

        String encoded = null;
        if (value instanceof EncryptedString) {
            final EncryptedString es = (EncryptedString) value;
            // Both an EncryptedString and a bare String are accepted. An EncryptedString is
            // encoded from its plain text.
            encoded = encodeString(es.getPlainText());
        } else if (value instanceof String) {
            encoded = encodeString((String) value);
        }

        buffer.append(encoded);
    }
}
