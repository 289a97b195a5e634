/*
 * Checks a parameter value against a regular expression taken from the qualifier's value, and
 * rejects text that does not match it in full. validateObject resolves the qualifier value in
 * remote conversion mode, splits off an optional custom error message, compiles the pattern and
 * then tests the value's string form. Pattern syntax and value conversion failures become
 * TypeQualifierValidationException naming the parameter. The other methods describe the qualifier
 * to editors with a localized name and description.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies on Strings.
 * <p>The value  defines the  regexp pattern to use.</p>
 *
 */
public class TQRegexp implements TypeQualifier {
    
    /**
     * The display name and description come from the TypeQualifiers resource bundle, loaded with
     * this class's loader.
     */
    private static final Localizator _localizator = new Localizator(
            TQRegexp.class.getClassLoader(),
            "ch.dunes.model.type.qualifier.TypeQualifiers");

    protected static final Logger log = LoggerFactory.getLogger(TQMaxNumberValue.class);


    /** Returns Regexp. */
    
    public String getEditorType(String base) {
        return "Regexp";
    }

    
    public TypeQualifierValue[] getEditorQualifierValues() {
        // No predefined choices are given to the editor, so callers get null rather than an empty
        // array.
        return null;
    }
    
    
    public String getDisplayName() {
        return _localizator.getResourceString("TQRegexp.display");
    }

    
    public String getName() {
        return "regexp";
    }

    
    public String getDescription() {
        return _localizator.getResourceString("TQRegexp.description");
    }

    
    public void validateObject(TypeQualifierValue value, IParameter param, Object val, IObjectFactory factory, Map<String, ?> ognlContext) throws TypeQualifierValidationException {
        Pattern pattern = null;
        String message = "Non matching regexp";
        try {
            Object regexp =
                value.getValue(factory, ognlContext, false, new ConvertorContext(ConvertorContext.Mode.Remote));
            // A null result leaves pattern null, so any value passes the match step below.
            if (regexp != null) {
                // An optional error message may follow the pattern after "##ERR##"
                String[] parts = regexp.toString().split("##ERR##");
                // For "\\d+##ERR##Digits only" the parts are "\\d+" and "Digits only", and text
                // after a second marker is dropped; a trailing marker with no message gives one
                // part, so the marker stays in the compiled pattern.
                if (parts.length > 1) {
                    regexp = parts[0];
                    message = parts[1];
                }
                // Compiling comes before the empty-value check, so a bad pattern is reported even
                // when the value is empty.
                pattern = Pattern.compile(regexp.toString());
            }
        } catch (PatternSyntaxException ex) {
            throw new TypeQualifierValidationException(
                "regexp pattern syntax error",
                "regexp pattern syntax error",
                param.getName());
        } catch (ValueConvertionException e) {
            throw new TypeQualifierValidationException(
                "regexp pattern syntax error",
                "regexp pattern OGNL error",
                param.getName());
        }
        // Null, the converter's null marker and the empty string skip matching.
        if (val == null || TypeConverter.NULL_OBJECT.equals(val) || val.equals("")) {
            return;
        }
        try {
            // matches() needs the whole string to fit the pattern; with the default empty pattern
            // any non-empty value fails.
            if (pattern != null && !pattern.matcher(val.toString()).matches()) {
                throw new TypeQualifierValidationException(message, message, param.getName());
            } else {
                return;
            }
        } catch (PatternSyntaxException ex) {
            IgnoredException.ignore(ex);
            return; // do not raise errors for bad regexp
        }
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
        return true;
    }

}
