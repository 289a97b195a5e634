/*
 * Validator that rejects numbers above a limit resolved from the qualifier value through the
 * factory and OGNL map. Entered values are parsed as doubles from their text, and null counts as
 * 0. Parse failures, values over the limit and any error while resolving the limit all become a
 * TypeQualifierValidationException with the parameter name. The limit is edited as a Number and
 * defaults to 100; the qualifier is not allowed in arrays.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Max number value" type qualifier.
 * 
 * @see TypeQualifier
 */
public class TQMaxNumberValue implements TypeQualifier {

  public static final String TQ_NAME = "maxNumberValue";
  private static final Localizator _localizator = new Localizator(TQMaxNumberValue.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");
  protected final static Logger log = LoggerFactory.getLogger(TQMaxNumberValue.class);

  public String getEditorType(String base) {
    return "Number";
  }

  public TypeQualifierValue[] getEditorQualifierValues() {
    return QUALIFIERS;
  }

  private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] {};

  public String getDisplayName() {
    return _localizator.getResourceString("TQMaxNumberValue.display");
  }

  public String getName() {
    return TQ_NAME;
  }

  public String getDescription() {
    return _localizator.getResourceString("TQMaxNumberValue.description");
  }


  public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory,
      Map<String, ?> ognlMap) throws TypeQualifierValidationException {
    double val = 0;
    try {
      // If resolving the limit throws, the generic catch below reports it as an OGNL error.
      double max = value.getDoubleValue(factory, ognlMap);

      // Null or the converter's null marker counts as 0, so a limit below zero rejects an empty
      // value.
      if ((enteredValue == null) || TypeConverter.NULL_OBJECT.equals(enteredValue)) {
        val = 0;
      } else {
        // Parsed from toString, so an Integer 42 or the string "42.5" both work, while "abc"
        // throws NumberFormatException and is reported as not a number.
        val = Double.parseDouble(enteredValue.toString());
      }
      // Strict comparison: with the default limit 100, an entered 100 passes and 100.5 fails.
      if (val > max) {
        throw new TypeQualifierValidationException("This field must be equal to or lower than " + max, // log.error
                                                                                                                // message
            "Value too high, maximum value is " + max, // display message
            parameter.getName());
      }
    } catch (NumberFormatException ex) {
      throw new TypeQualifierValidationException("Not a number", "Not a number", parameter.getName());
    } catch (TypeQualifierValidationException e) {
      // Rethrown as is, so the generic catch below does not turn a failed check into an OGNL
      // error.
      throw e;
    } catch (Exception e) {
      throw new TypeQualifierValidationException("OGNL invocation error : " + e.getMessage(), "OGNL error : " + e.getMessage(),
          parameter.getName());
    }
  }

  @Override
  public boolean isValidInArray() {
    return false;
  }

  @Override
  public int getEditionModeMask() {
    return 3;
  }

  @Override
  public TypeQualifierValue createDefaultValue() {
    return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(100));
  }

  @Override
  public boolean isValidator() {
    return true;
  }
}
