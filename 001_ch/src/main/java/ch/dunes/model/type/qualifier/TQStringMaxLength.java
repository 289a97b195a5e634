/*
 * Checks that the text form of a value is no longer than a maximum read from the qualifier value.
 * The limit is evaluated as a double with the caller's context and truncated to a whole number,
 * and a null value counts as length zero. A failure carries an English text and a localized one
 * built from the TQStringMaxLength.error key, and other exceptions become OGNL error messages. The
 * limit is edited as a Number and defaults to 256.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * Applies on Strings.
 * Checks that the length of the entered value does not exceed the defined maximum.
 *
 */
public class TQStringMaxLength implements TypeQualifier {
    
 
    private final static Localizator _localizator = new Localizator(
        TQStringMaxLength.class.getClassLoader(),
        "ch.dunes.model.type.qualifier.TypeQualifiers");
    
    
    /** Name of the TQ. */
    public static final String TQ_NAME = "maxStringLength";
    
    
    /** Array of qualifiers to modify the range for the numbers. */
    private static TypeQualifierValue[] QUALIFIERS = {
        TypeQualifierValue.createStaticTypeQualifierValue("minNumberValue", "number", "0"),
        TypeQualifierValue.createStaticTypeQualifierValue("numberFormat", "string", "#")};
        
    /** Returns Number. */
    
    public String getEditorType(String base) {
        return "Number";
    }

    
    /**
     * Static editor settings for the limit field, supplied as qualifiers on the number editor: a
     * minNumberValue of 0 and a numberFormat of #.
     */
    public TypeQualifierValue[] getEditorQualifierValues() {
        return QUALIFIERS;
    }
    
    
    public String getDisplayName() {
        return _localizator.getResourceString("TQStringMaxLength.display");
    }

    
    public String getName() {
        return TQ_NAME;
    }

    
    public String getDescription() {
        return _localizator.getResourceString("TQStringMaxLength.description");
    }

    
    public void validateObject(final TypeQualifierValue value, 
                               final IParameter param, 
                               final Object val, 
                               final IObjectFactory factory, 
                               final Map<String, ?> ognlContext) throws TypeQualifierValidationException {
        double val2 = 0;
        try {
            val2 =  value.getDoubleValue(factory, ognlContext);
            // The cast truncates toward zero, so a limit of 10.9 becomes 10. After this, val2 is
            // reused to hold the value's length.
            final long max = (long) val2;
            if (val == null || TypeConverter.NULL_OBJECT.equals(val))  {
                val2 = 0;
            } else {
                val2 = val.toString().length();
            }          
            
            // Example: with max 5, "abcdef" has length 6 and fails, while "abcde" passes. A null
            // value has length 0 and passes any limit of zero or more.
            if (val2 > max) {
                throw new TypeQualifierValidationException(
                    "The maximum number of characters allowed for this field is " + max,
                     _localizator.getResourceString("TQStringMaxLength.error", new Object[]{String.valueOf(max)}), 
                     param.getName());
            }
        } catch (TypeQualifierValidationException e) {
            throw e;
        } catch (Exception e) {
            // Errors such as a failing getDoubleValue are wrapped here, while the rethrow above
            // keeps length failures from being wrapped as well.
            throw new TypeQualifierValidationException(
                 "OGNL invocation error : " + e.getMessage(), 
                    "OGNL error : " + e.getMessage(), param.getName());
        }
    }

    
    public boolean isValidInArray() {
        return false;
    }

    
    public int getEditionModeMask() {
        return 3;
    }

    
    public TypeQualifierValue createDefaultValue() {
        return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(256));
    }    

    
    public boolean isValidator() {
        return true;
    }
}
