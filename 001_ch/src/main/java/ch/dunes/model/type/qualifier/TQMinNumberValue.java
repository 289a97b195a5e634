/*
 * Validator that rejects numbers below a limit resolved from the qualifier value through the
 * factory and OGNL map. Entered values are parsed as doubles from their text, and null counts as
 * 0. Parse failures, values under the limit and any error while resolving the limit all become a
 * TypeQualifierValidationException with the parameter name. The limit is edited as a Number and
 * defaults to 0; the qualifier is not allowed in arrays.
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

/**
 * "Min number value" type qualifier.
 * 
 * @see TypeQualifier
 */
public class TQMinNumberValue implements TypeQualifier {

  public final static String TQ_NAME = "minNumberValue";
  private static final Localizator _localizator = new Localizator(TQMinNumberValue.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");

  public String getEditorType(String base) {
    return "Number";
  }

  public TypeQualifierValue[] getEditorQualifierValues() {
    return QUALIFIERS;
  }

  private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] {};

  public String getDisplayName() {
    return _localizator.getResourceString("TQMinNumberValue.display");
  }

  public String getName() {
    return TQ_NAME;
  }

  public String getDescription() {
    return _localizator.getResourceString("TQMinNumberValue.description");
  }


  public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory,
      Map<String, ?> ognlMap) throws TypeQualifierValidationException {
    double val = 0;
    try {
      // If resolving the limit throws, the generic catch below reports it as an OGNL error.
      double min = value.getDoubleValue(factory, ognlMap);

      // Null or the converter's null marker counts as 0, so a minimum of 5 rejects an empty value
      // as too low.
      if ((enteredValue == null) || TypeConverter.NULL_OBJECT.equals(enteredValue)) {
        val = 0;
      } else {
        // Parsed from toString, so "7" and 7.5 work, while "abc" throws NumberFormatException and
        // is reported as not a number.
        val = Double.parseDouble(enteredValue.toString());
      }
      // Strict comparison: with minimum 0, an entered 0 passes and -0.1 fails.
      if (val < min) {
        throw new TypeQualifierValidationException("This field must be equal to or greater than " + min, // log.error
                                                                                                            // message
            "Value too low, minimum value is " + min, // display message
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
    return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(0));
  }

  @Override
  public boolean isValidator() {
    return true;
  }
}
