/*
 * Qualifier that holds a parameter's default value instead of checking input. The editor type
 * echoes the base type, validateObject does nothing and isValidator is false. It is not allowed in
 * arrays, uses edition mask 3, and its static default value is null.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * "default value" type qualifier.
 * 
 * This type qualifier is not used as a validator.
 * 
 * @see TypeQualifier
 */
public class TQDefaultValue implements TypeQualifier {

  public final static String TQ_NAME = "defaultValue";
  private static final Localizator _localizator = new Localizator(TQDefaultValue.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");

  public String getDisplayName() {
    return _localizator.getResourceString("TQDefaultValue.display");
  }

  public String getName() {
    return TQ_NAME;
  }

  public String getDescription() {
    return _localizator.getResourceString("TQDefaultValue.description");
  }

  /**
   * Echoing base gives the default the parameter's own editor; for example, a Number parameter
   * gets a Number editor for its default.
   */
  public String getEditorType(String base) {
    return base;
  }

  public TypeQualifierValue[] getEditorQualifierValues() {
    return null;
  }

  /**
   * The empty body means no entered value is ever rejected here.
   */
  public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory,
      Map<String, ?> ognlMap) throws TypeQualifierValidationException {}

  public boolean isValidInArray() {
    return false;
  }

  public int getEditionModeMask() {
    return 3;
  }

  public TypeQualifierValue createDefaultValue() {
    return TypeQualifierValue.createStaticTypeQualifierValue(this, null);
  }

  public boolean isValidator() {
    return false;
  }

}
