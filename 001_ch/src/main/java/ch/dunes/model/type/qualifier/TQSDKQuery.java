/*
 * Marks a parameter as holding an SDK query statement, under the name query, without validating
 * it: validateObject has an empty body and isValidator returns false. It is edited as a string
 * whatever the base type, is valid in arrays, and defaults to an empty static value. Its texts are
 * read from the shared TypeQualifiers bundle under keys prefixed TQSDKQuery.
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
 * Identifies the object as an SDK QL statement.
 *
 */
/*
    Purpose : do not validate the statement
*/
public class TQSDKQuery implements TypeQualifier {

    /**
     * Loaded through TQRegexp's class loader, this uses the same bundle name as the other
     * qualifiers in this package.
     */
    private static final Localizator _localizator = new Localizator(
            TQRegexp.class.getClassLoader(),
            "ch.dunes.model.type.qualifier.TypeQualifiers");

    protected static final Logger log = LoggerFactory.getLogger(TQMaxNumberValue.class);


    /** Returns string. */
    
    public String getEditorType(String base) {
        return "string";
    }

    
    public TypeQualifierValue[] getEditorQualifierValues() {
        return null;
    }
    
    
    public String getDisplayName() {
        return _localizator.getResourceString("TQSDKQuery.display");
    }

    
    public String getName() {
        return "query";
    }

    
    public String getDescription() {
        return _localizator.getResourceString("TQSDKQuery.description");
    }

    
    /**
     * No check is made, so any value is accepted, including null or an empty string.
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
        return 3;
    }

    /**
     * Returns an empty string value.
     */
    
    public TypeQualifierValue createDefaultValue() {
        return TypeQualifierValue.createStaticTypeQualifierValue(this, "");
    }

    
    public boolean isValidator() {
        return false;
    }

}
