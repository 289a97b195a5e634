package ch.dunes.model.type;

/**
 * If the class of a bean property returns an instance of this type, then
 * this interface is used in order to get a textualrepresentation of any
 * defaultvalue.
 * 
 */
public interface DefaultValueProvider {
    /**
     * The default value in text form.
     */
    String getDefaultValueAsString();
}
