/*
 * Checks that an entered date falls after a reference date taken from the qualifier value, and
 * presents itself to editors as a Date qualifier with no editor sub-values. validateObject
 * resolves the reference in Remote conversion mode. It keeps the last non-null reference in an
 * instance field, so later calls that resolve none reuse it. Every failure is reported as a
 * TypeQualifierValidationException carrying the parameter name.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TQAfterDate implements TypeQualifier {

  private static final Localizator _localizator = new Localizator(TQMaxNumberValue.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");
  public static final String TQ_NAME = "afterDate";
  protected final static Logger log = LoggerFactory.getLogger(TQAfterDate.class);


  public String getEditorType(String base) {
    return "Date";
  }


  public TypeQualifierValue[] getEditorQualifierValues() {
    return QUALIFIERS;
  }

  private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] {};

  /**
   * Holds the last non-null reference date seen by validateObject; it starts as the time this
   * instance was built, so until a reference resolves, entries must be later than that moment.
   */
  private Date refSaved = new Date();

  public String getDisplayName() {
    return _localizator.getResourceString("TQAfterDate.display");
  }

  public String getName() {
    return TQ_NAME;
  }

  public String getDescription() {
    return _localizator.getResourceString("TQAfterDate.description");
  }


  public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue,
      IObjectFactory factory, Map<String, ?> ognlMap) throws TypeQualifierValidationException {
    Date editorDate = null;
    try {
      // The reference is resolved before the entered value is checked for null, so even an empty
      // entry updates the remembered reference.
      Date ref = (Date) value.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
      if (ref != null) {
        this.refSaved = ref;
      } else {
        ref = this.refSaved;
      }
      // An empty entry, either null or the converter's null marker, passes this check.
      if ((enteredValue == null) || TypeConverter.NULL_OBJECT.equals(enteredValue)) {
        return;
      }

      if (enteredValue instanceof Date) {
        editorDate = (Date) enteredValue;
      }
      // Because after is strict, an entry equal to the reference passes: with a reference of 10
      // March, an entry of 10 March is accepted and one of 9 March is rejected.
      if ((enteredValue != null) && ((ref == null) || (ref.after(editorDate)))) {
        throw new TypeQualifierValidationException("Entered date must be set after " + ref, // log.error
                                                                                      // message
            "Entered date must be set after " + ref, // display message
            parameter.getName());
      }
    } catch (NumberFormatException ex) {
      throw new TypeQualifierValidationException("Not a date", "Not a date", parameter.getName());
    } catch (TypeQualifierValidationException e) {
      throw e;
    } catch (Exception e) {
      throw new TypeQualifierValidationException("OGNL invocation error : " + e.getMessage(), "OGNL error : " + e.getMessage(),
          parameter.getName());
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
    return TypeQualifierValue.createStaticTypeQualifierValue(this, null);
  }

  @Override
  public boolean isValidator() {
    return true;
  }

}
