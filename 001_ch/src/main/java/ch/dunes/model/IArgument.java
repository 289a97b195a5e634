package ch.dunes.model;

/**
 * interface for the definition of argument elements
 */
public interface IArgument {
    /**
     * declares the name of an argument
     * @param name String
     */
    public void setName(String name);

    /**
     * returns the name of an argument
     * @return String
     */
    public String getName();

    /**
     * declares the type of an argument
     * @param type String
     */
    public void setType(String type);

    /**
     * returns the type of an argument
     * @return String
     */
    public String getType();

    /**
     * declares the value of an argument
     * @param stringValue String
     */
    public void setStringValue(String stringValue);

    /**
     * returns the value of an argument
     * @return String
     */
    public String getStringValue();

    /**
     * this enumeration gives a scoping information for an argument
     */
    public enum Scope {TOKEN, LOCAL};

    /**
     * returns the scope of an argument
     * @return Scope
     */
    public Scope getScope();

    /**
     * defines the scope of an argument
     * @param scope Scope
     */
    public void setScope(Scope scope);
}
