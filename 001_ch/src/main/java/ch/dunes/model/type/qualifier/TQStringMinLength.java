/*
 * Checks that the text form of a value is at least as long as a minimum, which is read from the
 * qualifier value as a double with the caller's context. Null and NULL_OBJECT count as length
 * zero, so they fail any positive minimum. A failure carries an English text with the raw double
 * and a localized text from the TQStringMinLength.error key with the rounded minimum. Other
 * exceptions become OGNL errors. The minimum is edited as a Number and defaults to 0, which every
 * value meets.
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
 * Checks that the length of the entered value is at least the defined minimum.
 *
 */
public class TQStringMinLength implements TypeQualifier {
    
    private final static Localizator _localizator = new Localizator(
        TQStringMinLength.class.getClassLoader(),
        "ch.dunes.model.type.qualifier.TypeQualifiers");
    
    
    /** Name of the TQ. */
    public static final String TQ_NAME = "minStringLength";
 
    
    /** Array of qualifiers to modify the range for the numbers. */
    private static TypeQualifierValue[] QUALIFIERS = {
        TypeQualifierValue.createStaticTypeQualifierValue("minNumberValue", "number", "0"),
        TypeQualifierValue.createStaticTypeQualifierValue("numberFormat", "string", "#")};
        
    /** Returns Number. */
    
    public String getEditorType(String base) {
        return "Number";
    }

    
    /**
     * Editor settings for the minimum field: a minNumberValue of 0 and a numberFormat of #.
     */
    public TypeQualifierValue[] getEditorQualifierValues() {
        return QUALIFIERS;
    }
    
    
    public String getDisplayName() {
        return _localizator.getResourceString("TQStringMinLength.display");
    }

    
    public String getName() {
        return TQ_NAME;
    }

    
    public String getDescription() {
        return _localizator.getResourceString("TQStringMinLength.description");
    }

    
    public void validateObject(final TypeQualifierValue value, 
                               final IParameter param, 
                               final Object val, 
                               final IObjectFactory factory, 
                               final Map<String, ?> ognlContext) throws TypeQualifierValidationException {
        double val2 = 0;
        try {
            val2 =  value.getDoubleValue(factory, ognlContext);
            // Unlike the maximum qualifier, the minimum is not truncated, so 2.5 requires a length
            // of 3. After this, val2 is reused for the value's length.
            final double min = val2;
            if (val == null || TypeConverter.NULL_OBJECT.equals(val))  {
                val2 = 0;
            } else {
                val2 = val.toString().length();
            }          
            
            // Example: with min 3, "ab" has length 2 and fails. The English text reads 3.0, and
            // the localized one receives "3" from Math.round.
            if (val2 < min) {
                throw new TypeQualifierValidationException(
                    "The minimum number of characters allowed for this field is " + min,
                     _localizator.getResourceString("TQStringMinLength.error", new Object[]{String.valueOf(Math.round(min))}), 
                     param.getName());
            }
        } catch (TypeQualifierValidationException e) {
            throw e;
        } catch (Exception e) {
            // Exceptions other than the validation failure rethrown above, such as one from
            // getDoubleValue, are reported as OGNL errors for this parameter.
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
        return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(0));
    }    

    
    public boolean isValidator() {
        return true;
    }
}
