/*
 * Converts secure strings to and from a padded hex text form: a decimal length, the letter A, then
 * at least 32 groups of three hex digits, each a random digit followed by two digits of a
 * character or of random filler. The display methods mask the value, and the static helpers move
 * between this form and the EncryptHelper encrypted form.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.EncryptHelper;

import java.util.Random;

public class SecureStringConvertor implements Convertor, Displayable {
  
  public Object toObject(String value, IObjectFactory factory,
      ConvertorContext context) throws ConvertorException {
    String decoded = decodeString(value);
    return decoded;
  }

  public void toString(StringBuffer buffer, Object value,
      ConvertorContext context) {
    String encoded = encodeString(value.toString());
    buffer.append(encoded);
  }

  public String toDisplayValue(String value) {
    // The mask has a fixed length, so it does not show the length of the value.
    return "*****************";
  }

  public String toDisplayValue(Object value) {
    return "*****************";
  }

  public static String encodeString(String pwd) {
    if (pwd == null) {
      return null;
    }

    if (pwd.length() == 0) {
      return "";
    }

    StringBuffer result = new StringBuffer();
    // Seeded from the clock, so the same text usually encodes differently on each call; decoding
    // reads only the length and the real character groups.
    Random rnd = new Random(System.currentTimeMillis());
    int realMax = pwd.length();

    // Padding to 32 groups: "ab" gives "2A" followed by 32 groups, 99 characters in all, of which
    // only the first two groups carry data.
    int nbDigits = realMax;
    if (nbDigits < 32) {
      nbDigits = 32;
    }

    result.append(realMax);
    result.append("A");
    for (int i = 0; i < nbDigits; i++) {
      int value = 0;
      if (i < pwd.length()) {
        value = pwd.charAt(i);
      } else {
        // Filler lies between 0 and 99, so it fits in two hex digits.
        value = Math.abs(rnd.nextInt() % 100);
      }
      String toAdd = Integer.toHexString(value);
      while (toAdd.length() < 2) {
        toAdd = "0" + toAdd;
      }
      result.append(Integer.toHexString(Math.abs(rnd.nextInt() % 16)));
      result.append(toAdd);
    }
    return result.toString().toUpperCase();
  }

  public static String decodeString(String pwd) {
    if (pwd == null) {
      return null;
    }

    if (pwd.length() == 0) {
      return "";
    }

    StringBuffer result = new StringBuffer();
    int pos;

    if (pwd.length() < 32) {
      throw new IllegalArgumentException(
          "SecureString too short or bad encoding !");
    }

    // The decimal length prefix holds no letters, so the first A marks its end, and the
    // uppercasing in encodeString leaves that A unchanged.
    pos = pwd.indexOf('A');
    String cnt = pwd.substring(0, pos);
    int nbChar = Integer.parseInt(cnt);

    pos = pos + 1;
    String val;
    int intVal;
    char c;
    for (int i = 0; i < nbChar; i++) {
      // The first digit of each group is the random one and is skipped; the next two are the
      // character code.
      val = pwd.substring(pos + 1, pos + 3);
      intVal = Integer.parseInt(val, 16);
      c = (char) intVal;
      result.append(c);
      if (pos < pwd.length()) {
        pos += 3;
      } else {
        break;
      }
    }
    return result.toString();
  }

  /**
   * Turns an encoded value into its stored form: the plain text encrypted with the server's
   * EncryptHelper.
   */
  public static String encryptSecureString(String encoded) {
    return EncryptHelper.encrypt(decodeString(encoded));
  }

  /**
   * Turns a stored encrypted value back into its encoded form.
   */
  public static String decryptSecureString(String encrypted) {
    // Re-encoding draws new random digits, so the result decodes to the same text but need not
    // match the encoded string given to encryptSecureString.
    return encodeString(EncryptHelper.decrypt(encrypted));
  }

  public static void main(String[] args) {
    String myString = "This is a single string !";

    String noString = encodeString(myString);

    System.out.println(noString);

    String again = decodeString(noString);

    System.out.println(again);
  }

}
