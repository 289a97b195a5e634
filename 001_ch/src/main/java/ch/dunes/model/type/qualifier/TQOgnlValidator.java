/*
 * Validates a parameter value by evaluating the qualifier's OGNL expression with the value bound
 * as __current, on top of a copy of the caller's context. The result decides the outcome: Boolean
 * true passes, Boolean false fails with a generic message, and any other non-empty result becomes
 * the error text. The qualifier is edited as a String, is flagged as a validator, and defaults to
 * an empty OGNL expression of type String.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.HashMap;
import java.util.Map;

/**
 * Validates the input using a OGNL expression.
 *
 */
public class TQOgnlValidator implements TypeQualifier {

    /**
     * Shared by every instance; the display name and description are read from this bundle under
     * keys prefixed TQOgnlValidator.
     */
    private static final Localizator _localizator = new Localizator(
        TQOgnlValidator.class.getClassLoader(),
        "ch.dunes.model.type.qualifier.TypeQualifiers");
    
    /** Returns String. */
    
    public String getEditorType(String base) {
        return "String";
    }

    
    public TypeQualifierValue[] getEditorQualifierValues() {
        return null;
    }
    
    
    public String getDisplayName() {
        return _localizator.getResourceString("TQOgnlValidator.display");
    }

    
    public String getName() {
        return "ognlValidator";
    }

    
    public String getDescription() {
        return _localizator.getResourceString("TQOgnlValidator.description");
    }

    
    public void validateObject(TypeQualifierValue value, IParameter param, Object val, IObjectFactory factory,  Map<String, ?> ognlContext) throws TypeQualifierValidationException {
        try {
            Map<String, Object> newMap = null;
            if (ognlContext != null) {
                // Copying keeps the put of __current below from changing the caller's map; a null
                // context starts from an empty map.
                newMap = new HashMap<String, Object>(ognlContext);
            } else {
                newMap = new HashMap<String, Object>();
            }
            newMap.put("__current", val);
            // Evaluate against the current factory 
            Object error = value.getValue(factory, newMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
            // Results: true returns, false throws "Not valid", a String such as "Too large"
            // becomes both error texts, and null or an empty string lets the value pass.
            if (error != null && error instanceof Boolean) {
                if ((Boolean) error) {
                    return;
                } else {
                    throw new TypeQualifierValidationException("Not valid", "Parameter is not valid", param.getName());
                }
            } else if (error != null && error.toString().length() > 0) {
                throw new TypeQualifierValidationException(error.toString(), error.toString() , param.getName());
            }
        } catch (TypeQualifierValidationException e) {
            // Rethrown unchanged, so the generic handler below does not wrap a validation failure
            // as an OGNL error.
            throw e;
        } catch (Exception e) {
            // Any other failure during evaluation is reported as a validation error for this
            // parameter, with the exception message.
            throw new TypeQualifierValidationException("OGNL invocation error : " + e.getMessage(), "OGNL error : " + e.getMessage(), param.getName());
        }
    }

    
    public boolean isValidInArray() {
        return false;
    }

    
    public int getEditionModeMask() {
        return 2;
    }

    /**
     * Returns an empty string value of type OGNL.
     */
    
    public TypeQualifierValue createDefaultValue() {
        return TypeQualifierValue.createOgnlTypeQualifierValue(this, "String" , "");
    }

    
    public boolean isValidator() {
        return true;
    }

}
