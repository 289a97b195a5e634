/*
 * Declares the sameValues qualifier, whose value is a Boolean that defaults to true and is edited
 * as a boolean. validateObject has an empty body and isValidator returns false, so this class
 * itself rejects no input. It only describes the qualifier, which is valid in arrays. Its texts
 * come from the shared TypeQualifiers bundle under keys prefixed TQSameValues.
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
 * Checks that all values entered for this object are identicals.
  *
 */
public class TQSameValues implements TypeQualifier {


    private final static Localizator _localizator = new Localizator(
            TQSDKExpression.class.getClassLoader(),
            "ch.dunes.model.type.qualifier.TypeQualifiers");

    /**
     * Public, so other code can refer to this qualifier by the same name that getName returns.
     */
    public final static String TQ_NAME = "sameValues";

    protected static final Logger log = LoggerFactory.getLogger(TQSDKExpression.class);

    
    public String getEditorType(String baseType) {
        return "boolean";
    }

    
    public TypeQualifierValue[] getEditorQualifierValues() {
        return null;
    }
              
    
    public String getDisplayName() {
        return _localizator.getResourceString("TQSameValues.display");
    }

    
    public String getName() {
        return TQ_NAME;
    }

    
    public String getDescription() {
        return _localizator.getResourceString("TQSameValues.description");
    }
            
    
    public TypeQualifierValue createDefaultValue() {
        // A static Boolean true, which matches the boolean editor type returned above.
        return TypeQualifierValue.createStaticTypeQualifierValue(this, new Boolean(true));
    }

    
    public int getEditionModeMask() {
        return 3;
    }

    
    public boolean isValidInArray() {
        return true;
    }

    
    public boolean isValidator() {
        return false;
    }

    
    /**
     * Empty body: whatever values are entered, no validation exception is thrown here.
     */
    public void validateObject(TypeQualifierValue value,
                               IParameter parameter,
                               Object enteredValue,
                               IObjectFactory factory,
                               Map<String, ?> ognlMap)
        throws TypeQualifierValidationException {
    }
}
