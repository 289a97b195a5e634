package ch.dunes.model.workflow;

/**
 * Interface defining the bind element.
 * 
 * 
 */
public interface Bindable extends Cloneable {

  /**
   * @return Returns the bindName.
   */
  public String getBindName();

  /**
   * @param bindName
   *          The bindName to set.
   */
  public void setBindName(String bindName);

  /**
   * @return Returns the type.
   */
  public String getType();

  /**
   * @param type
   *          The type to set.
   */
  public void setType(String type);

  /**
   * @return Returns the bindVariable.
   */
  public String getBindVariable();

  /**
   * @param bindVariable
   *          The bindVariable to set.
   */
  public void setBindVariable(String bindVariable);

  /**
   * @return Returns the description.
   */
  public String getDescription();

  /**
   * @param description
   *          The description to set.
   */
  public void setDescription(String description);

  /**
   * @return Returns the explicitlyNotBound.
   */
  public boolean isExplicitlyNotBound();

  /**
   * When true, the element's type must be an array type.
   */
  public boolean isIterator();

  public void setIterator(boolean isIterator);

  /**
   * @param explicitlyNotBound
   *          The explicitlyNotBound to set.
   */
  public void setExplicitlyNotBound(boolean explicitlyNotBound);

  /**
   * Redeclared without a checked exception so callers need no try block.
   */
  public Object clone();

  /**
   * Copies the state of another instance onto this one; implementations reject a different
   * concrete class.
   */
  public void apply(Bindable bindable);

}
