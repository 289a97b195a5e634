/*
 * Reports a value that failed a qualifier's validation. It carries the failing text, a description
 * and the name of the parameter, all set once in the constructor.
 */
package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Thrown when a value fails the validation of a type qualifier.
 */
public class TypeQualifierValidationException extends Exception implements Serializable {
    
    static final long serialVersionUID = 1;

    private String description;
    private String text;
    private String parameterName;

    /**
     * Note the argument order: text, description, then parameter name. No message is passed to
     * Exception, so getMessage returns null.
     */
    public TypeQualifierValidationException (String text, String description, String parameterName) {
        this.parameterName = parameterName;
        this.text = text;
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getParameterName() {
        return parameterName;
    }
    
    public String getText() {
        return text;
    }
    
}
