/*
 * Marker qualifier registered under the name "contextualParameter": it has a void editor, accepts
 * every entered value, is not a validator, is not allowed in arrays and has edition mask 0.
 * createDefaultValue returns a value that holds only that name, while localized display text is
 * looked up under TQCallerParameter keys.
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
 * "callerParameter" type qualifier.
 * 
 * @see TypeQualifier
 */
public class TQCallerParameter implements TypeQualifier {

  private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");

  protected final static Logger log = LoggerFactory.getLogger(TQSDKExpression.class);

  public final static String WORKFLOW_ATTRIBUTE_NAME = ":caller";

  public String getEditorType(String base) {
    return "void";
  }

  public TypeQualifierValue[] getEditorQualifierValues() {
    return null;
  }

  public String getDisplayName() {
    return _localizator.getResourceString("TQCallerParameter.display");
  }

  /**
   * The registered name differs from the TQCallerParameter prefix of the resource keys, so lookups
   * by qualifier name must use "contextualParameter".
   */
  public String getName() {
    return "contextualParameter";
  }

  public String getDescription() {
    return _localizator.getResourceString("TQCallerParameter.description");
  }

  /**
   * Returns at once, so no entered value is ever rejected.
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

  public TypeQualifierValue createDefaultValue() {
    return new TypeQualifierValue(getName());
  }

  public boolean isValidator() {
    return false;
  }

}
