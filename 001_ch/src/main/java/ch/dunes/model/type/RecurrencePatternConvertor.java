/*
 * Converts RecurrencePattern values to the text cycle@pattern and back, splitting at the first "@"
 * when reading.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.RecurrencePattern;

import java.text.ParseException;

public class RecurrencePatternConvertor implements Convertor {

  public RecurrencePatternConvertor() {
  }

  public Object toObject(String value, IObjectFactory factory,
      ConvertorContext context) throws ConvertorException {
    if (value == null) {
      return null;
    }
    // Only the first "@" splits, so the cycle cannot contain one but the pattern can; text with
    // none is rejected, and a ParseException from building the pattern is reported with its
    // message only.
    int index = value.indexOf("@");
    try {
      String pattern;
      String cycle;
      if (index != -1) {
        cycle = value.substring(0, index);
        pattern = value.substring(index + 1);
      } else {
        throw new ConvertorException("Wrong pattern, no cycle found");
      }
      return new RecurrencePattern(pattern, cycle);
    } catch (ParseException e) {
      throw new ConvertorException("Wrong pattern : " + e.getMessage());
    }
  }

  public void toString(StringBuffer buffer, Object value,
      ConvertorContext context) {
    if (value instanceof RecurrencePattern) {
      String pattern = ((RecurrencePattern) value).getPattern();
      String cycle = ((RecurrencePattern) value).getCycle();
      buffer.append(cycle + "@" + pattern);
    } else {
      // Values of other types are written as a space, "@" and a space, which reads back as a
      // single-space cycle and a single-space pattern.
      buffer.append(" @ ");
    }
  }

}
