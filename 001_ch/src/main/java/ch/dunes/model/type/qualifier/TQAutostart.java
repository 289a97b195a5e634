/*
 * Marker qualifier whose setting is edited as a boolean but never checked: validateObject accepts
 * every value, isValidator and isValidInArray are false and the edition mask is 0. Its default
 * value carries only the name "autostart", and its display text comes from the TypeQualifiers
 * resource bundle.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Autostart" type qualifier.
 * 
 * @see TypeQualifier
 */
public class TQAutostart implements TypeQualifier {

  private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");
  protected final static Logger log = LoggerFactory.getLogger(TQSDKExpression.class);

  public String getEditorType(String base) {
    return "boolean";
  }

  public TypeQualifierValue[] getEditorQualifierValues() {
    return null;
  }

  public String getDisplayName() {
    return _localizator.getResourceString("TQAutostart.display");
  }

  public String getName() {
    return "autostart";
  }

  public String getDescription() {
    return _localizator.getResourceString("TQAutostart.description");
  }

  /**
   * No check is made, so null or any other entered value passes.
   */
  public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory,
      Map<String, ?> ognlMap) throws TypeQualifierValidationException {
    return;
  }

  public boolean isValidInArray() {
    return false;
  }

  public int getEditionModeMask() {
    return 0;
  }

  /**
   * Holds only the qualifier name, with no static value attached.
   */
  public TypeQualifierValue createDefaultValue() {
    return new TypeQualifierValue(getName());
  }

  public boolean isValidator() {
    return false;
  }

}
