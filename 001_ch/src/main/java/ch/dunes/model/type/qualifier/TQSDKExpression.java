/*
 * Marks a parameter as holding an SDK expression without checking its content: validateObject
 * accepts every value and isValidator returns false. Its editor type is boolean whatever the base
 * type. It is valid in arrays, and its default is an OGNL-typed value of type string with an empty
 * expression. The display name and description come from the shared TypeQualifiers bundle under
 * keys prefixed TQSDKExpression.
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
 * Identifies the object as an SDK expression.
 *
 */
/*
    Purpose : do not validate the expression
*/
public class TQSDKExpression implements TypeQualifier {
    private static final Localizator _localizator = new Localizator(
            TQSDKExpression.class.getClassLoader(),
            "ch.dunes.model.type.qualifier.TypeQualifiers");

    protected static final Logger log = LoggerFactory.getLogger(TQSDKExpression.class);

    /** Returns boolean. */
    
    public String getEditorType(String base) {
        return "boolean";
    }

    
    public TypeQualifierValue[] getEditorQualifierValues() {
        return null;
    }
    
    
    public String getDisplayName() {
        return _localizator.getResourceString("TQSDKExpression.display");
    }

    
    public String getName() {
        return "sdkExpression";
    }

    
    public String getDescription() {
        return _localizator.getResourceString("TQSDKExpression.description");
    }

    
    /**
     * Empty body: any entered value, including null, passes without an exception.
     */
    public void validateObject(TypeQualifierValue value,
                               IParameter parameter,
                               Object enteredValue,
                               IObjectFactory factory,
                               Map<String, ?> ognlMap)
        throws TypeQualifierValidationException {
    }

    
    public boolean isValidInArray() {
        return true;
    }

    
    public int getEditionModeMask() {
        return 2;
    }

    
    /**
     * The default is an OGNL value rather than a static one, with an empty expression and the
     * lowercase type name string.
     */
    public TypeQualifierValue createDefaultValue() {
        return TypeQualifierValue.createOgnlTypeQualifierValue(this, "string" , "");
    }

    
    public boolean isValidator() {
        return false;
    }

}
