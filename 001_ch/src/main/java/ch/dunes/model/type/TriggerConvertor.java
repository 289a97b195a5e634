/*
 * Stores any serializable object as Base64 text of its Java serialization and rebuilds it by
 * decoding and deserializing.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jboss.util.Base64;

public class TriggerConvertor implements Convertor {

	public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
		
		// Null text reads as null; undecodable Base64 is reported as bad data, and stream or
		// missing-class failures during deserialization are wrapped in a ConvertorException.
		if (value == null) {
			return null;
		}
		try {
			// Decode BASE64 to get the serialized object
			byte[] datas = Base64.decode(value);
			if (datas == null) {
				throw new ConvertorException("Bad POJO datas");
			} else {
				ByteArrayInputStream in = new ByteArrayInputStream(datas);
				ObjectInputStream objectInput = new ObjectInputStream(in);
				return objectInput.readObject();
			}
		} catch (NumberFormatException e) {
			throw new ConvertorException("Bad Base64 file format", e);
		} catch (IOException e) {
			throw new ConvertorException("Unable to re-create object from datas", e);
		} catch (ClassNotFoundException e) {
			throw new ConvertorException("Missing class to decode object", e);
		}
	}

	public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(out);
			objectStream.writeObject(value);
			// Flushing the object stream pushes its buffered data into the byte array before that
			// array is read, so the encoded bytes are complete.
			objectStream.flush();
			out.flush();
			// Use BASE64 to store the serialized object
			String encoded = Base64.encodeBytes(out.toByteArray());
			buffer.append(encoded);
		} catch (IOException e) {
			// A value that is not serializable fails here as an IOException and is reported with
			// its class name.
			throw new ConvertorException("Unable to serialize object of class : " + value.getClass().getName(), e);
		}
	}

}
