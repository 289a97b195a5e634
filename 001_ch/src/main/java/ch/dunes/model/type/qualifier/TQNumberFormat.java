/*
 * Validator that checks entered text against a DecimalFormat pattern taken from the qualifier
 * value, then checks that it holds only number characters. Null and the converter's null marker
 * skip every check. Parse failures, a pattern that DecimalFormat rejects and an OGNL value that
 * cannot be converted each map to their own TypeQualifierValidationException. The pattern is
 * edited as a String restricted by a regexp sub-qualifier, and it defaults to "##".
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TQ for Number
 */
public class TQNumberFormat implements TypeQualifier {

  /**
   * Checks the character set only, not the order: any run of digits, E or e, dot, comma and minus
   * matches, including the empty string.
   */
  public static final String NUMBER_PATTERN ="[Ee0-9.,\\-]*";

  private static final Localizator _localizator = new Localizator(TQNumberFormat.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");

  public String getEditorType(String base) {
    return "String";
  }

  public TypeQualifierValue[] getEditorQualifierValues() {
    return QUALIFIERS;
  }

  /**
   * Handed to the editor as a "regexp" sub-qualifier that constrains the pattern text the user may
   * type.
   */
  private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] {TypeQualifierValue.createStaticTypeQualifierValue(
      "regexp", "string", "[#]*+[0]*?[.]?[#]*([E]?[0]?)?"),};

  protected final static Logger log = LoggerFactory.getLogger(TQMaxNumberValue.class);

  public TQNumberFormat() {

  }

  public String getDisplayName() {
    return _localizator.getResourceString("TQNumberFormat.display");
  }

  public String getName() {
    return "numberFormat";
  }

  public String getDescription() {
    return _localizator.getResourceString("TQNumberFormat.description");
  }

  public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory,
      Map<String, ?> ognlMap) throws TypeQualifierValidationException {
    // Classical not null validation
    if ((enteredValue != null) && !TypeConverter.NULL_OBJECT.equals(enteredValue)) {
      Object pattern = null;
      try {
        // Resolved in remote conversion mode; a conversion failure is reported as a bad OGNL
        // value.
        pattern = value.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
        // parsing
        DecimalFormat formater = new DecimalFormat(pattern.toString());
        // DecimalFormat.parse reads from the start and may ignore trailing text, so "12abc" parses
        // as 12, while "abc" throws ParseException.
        formater.parse(enteredValue.toString());
        //////////////////// WORKAROUND for number caracteres /////////////////////////////////
        if ((enteredValue != null) && !enteredValue.toString().matches(TQNumberFormat.NUMBER_PATTERN)) {
          // Catches what the parse above lets through: for example, "12abc" parses but fails the
          // character check because of the letters.
          throw new TypeQualifierValidationException("Bad number format", "Bad number format", parameter.getName());
        }
      } catch (ParseException e) {
        throw new TypeQualifierValidationException("Bad input format",
            "Number Pattern bad format.Expected pattern " + pattern.toString() + ".", parameter.getName());
      } catch (IllegalArgumentException ex) {
        // Raised when DecimalFormat rejects the pattern text; because NumberFormatException is a
        // subclass, this catch handles it too.
        throw new TypeQualifierValidationException("Bad qualifier format", "Check presentation qualifier to correct this error",
            parameter.getName());
      } catch (ValueConvertionException e) {
        throw new TypeQualifierValidationException("Bad input format", "Bad OGNL value", parameter.getName());
      }

    }
  }

  @Override
  public boolean isValidInArray() {
    return true;
  }

  @Override
  public int getEditionModeMask() {
    return 3;
  }

  @Override
  public TypeQualifierValue createDefaultValue() {
    // The default pattern is "##".
    return TypeQualifierValue.createStaticTypeQualifierValue(this, "##");
  }

  @Override
  public boolean isValidator() {
    return true;
  }

  /**
   * Prints regex results for sample strings. The first five print true and "123.4a" prints false,
   * because 'a' is outside the character class.
   */
  public static void main(String[] args) {
    System.out.println("-----True");
    System.out.println("123.4".matches(NUMBER_PATTERN));
    System.out.println("12E14".matches(NUMBER_PATTERN));
    System.out.println("123.4E4".matches(NUMBER_PATTERN));
    System.out.println("-123.4E4".matches(NUMBER_PATTERN));
    System.out.println("-123,4e4".matches(NUMBER_PATTERN));
    System.out.println("-----False");
    System.out.println("123.4a".matches(NUMBER_PATTERN));
  }

}
