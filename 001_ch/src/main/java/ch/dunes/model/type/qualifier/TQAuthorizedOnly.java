/*
 * Marker qualifier with no check: validateObject accepts every value, isValidator and
 * isValidInArray are false, the edition mask is 0 and the editor type is "void", so there is
 * nothing to edit. Display name and description come from the shared TypeQualifiers resource
 * bundle, and createDefaultValue builds a value that carries only the name "authorizedOnly".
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
 * "Authorized only" type qualifier.
 * 
 * @see TypeQualifier
 */
public class TQAuthorizedOnly implements TypeQualifier {

  private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");
  protected final static Logger log = LoggerFactory.getLogger(TQSDKExpression.class);

  public String getEditorType(String base) {
    return "void";
  }

  public TypeQualifierValue[] getEditorQualifierValues() {
    return null;
  }

  public String getDisplayName() {
    return _localizator.getResourceString("TQAuthorizedOnly.display");
  }

  public String getName() {
    return "authorizedOnly";
  }

  public String getDescription() {
    return _localizator.getResourceString("TQAuthorizedOnly.description");
  }

  /**
   * Returns at once, so any entered value, null included, is accepted.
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
   * Holds just the qualifier name, unlike the static defaults that the validating qualifiers
   * build.
   */
  public TypeQualifierValue createDefaultValue() {
    return new TypeQualifierValue(getName());
  }

  public boolean isValidator() {
    return false;
  }

}
