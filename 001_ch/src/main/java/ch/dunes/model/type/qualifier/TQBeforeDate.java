/*
 * Validator that accepts a date only if it is not later than a reference date taken from the
 * qualifier value. validateObject resolves the reference in remote conversion mode and falls back
 * to the last non-null reference this instance saw. It reports a failed check, or any error while
 * resolving, as a TypeQualifierValidationException carrying the parameter name. The reference is
 * edited as a Date, and no sub-qualifiers are offered to the editor.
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

public class TQBeforeDate implements TypeQualifier {

  private static final Localizator _localizator = new Localizator(TQMaxNumberValue.class.getClassLoader(),
      "ch.dunes.model.type.qualifier.TypeQualifiers");
  public static final String TQ_NAME = "beforeDate";
  protected final static Logger log = LoggerFactory.getLogger(TQBeforeDate.class);


  public String getEditorType(String base) {
    return "Date";
  }


  public TypeQualifierValue[] getEditorQualifierValues() {
    return QUALIFIERS;
  }

  private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] {};

  /**
   * Starts at construction time and is only replaced by a non-null reference, so ref in
   * validateObject is never null; successive calls on one instance share it.
   */
  private Date refSaved = new Date();

  public String getDisplayName() {
    return _localizator.getResourceString("TQBeforeDate.display");
  }

  public String getName() {
    return TQ_NAME;
  }

  public String getDescription() {
    return _localizator.getResourceString("TQBeforeDate.description");
  }


  public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue,
      IObjectFactory factory, Map<String, ?> ognlMap) throws TypeQualifierValidationException {
    Date editorDate = null;
    try {
      // A null result here means the previously saved reference is reused instead.
      Date ref = (Date) value.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
      if (ref != null) {
        this.refSaved = ref;
      } else {
        ref = this.refSaved;
      }
      if ((enteredValue == null) || TypeConverter.NULL_OBJECT.equals(enteredValue)) {
        editorDate = null;
      }

      if (enteredValue instanceof Date) {
        editorDate = (Date) enteredValue;
      }
      // A Date entered value fails when the reference is strictly before it, so with reference R
      // an entered R passes and R plus one day fails.
      if ((enteredValue == null) || ((ref == null) || (ref.before(editorDate)))) {
        throw new TypeQualifierValidationException("Entered date must be set before " + ref, // log.error
                                                                                      // message
            "Entered date must be set before " + ref, // display message
            parameter.getName());
      }
    } catch (NumberFormatException ex) {
      throw new TypeQualifierValidationException("Not a date", "Not a date", parameter.getName());
    } catch (TypeQualifierValidationException e) {
      // Rethrown as is, so the generic catch below does not rewrap a failed check as an OGNL
      // error.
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
