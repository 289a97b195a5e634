package ch.dunes.model.workflow;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.Type;

import java.io.Serializable;

/**
 * POJO holding binding information for a specific IO element.
 * 
 * 
 */
public class BindingElement implements Bindable, IParameter, Serializable {

  /**
   * Name used to mark an element that is deliberately left unbound.
   */
  public final static String EXPLICITLY_NOT_BOUND_NAME = "NULL";

  private static final long serialVersionUID = 1L;

  private String localName;
  private String exportName;
  private String type;
  private String description;
  private boolean explicitlyNotBound;
  private boolean isIterator;

  public BindingElement(String type) {
    this(null, null, type, false);
  }

  public BindingElement(String local, String export, String type) {
    this(local, export, type, false);
  }

  public BindingElement(String local, String export, String type, boolean isIterator) {
    localName = local;
    exportName = export;
    this.isIterator = isIterator;
    // Called after isIterator is set so that the array-type check in setType applies during
    // construction.
    setType(type);
  }

  /**
   * @return Returns the variableName.
   */
  public String getExportName() {
    return exportName;
  }

  /**
   * @param variableName
   *          The variableName to set.
   */
  public void setExportName(String variableName) {
    exportName = variableName;
  }

  /**
   * @return Returns the bindName.
   */
  public String getLocalName() {
    return localName;
  }

  /**
   * @param bindName
   *          The bindName to set.
   */
  public void setLocalName(String bindName) {
    localName = bindName;
  }

  /**
   * @return Returns the type.
   */
  public String getType() {
    return type;
  }

  /**
   * @param type
   *          The type to set.
   */
  public void setType(String type) {
    // An iterator element accepts only array types; a non-array type is rejected and the previous
    // type is kept.
    if (isIterator && !Type.isArray(type)) {
      throw new IllegalArgumentException("Cannot assign non-array type to an iterator binding element");
    }
    this.type = type;
  }

  /**
   * @return Returns the description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description
   *          The description to set.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return Returns the explicitlyNotBound.
   */
  public boolean isExplicitlyNotBound() {
    return explicitlyNotBound;
  }

  /**
   * @param explicitlyNotBound
   *          The explicitlyNotBound to set.
   */
  public void setExplicitlyNotBound(boolean explicitlyNotBound) {
    this.explicitlyNotBound = explicitlyNotBound;
  }

  public void setIterator(boolean isIterator) {
    // Returning early when nothing changes stops the type from being wrapped or unwrapped twice.
    if (this.isIterator == isIterator) {
      return;
    }

    this.isIterator = isIterator;
    if (this.isIterator) {
      // Switching modes converts the type between T and its array form so it stays consistent with
      // the flag.
      if (!Type.isArray(type)) {
        type = Type.createArrayType(type);
      }
    } else {
      if (Type.isArray(type)) {
        type = Type.getElementType(type);
      }
    }
  }

  @Override
  public boolean isIterator() {
    return isIterator;
  }

  /**
   * Creates a <i>new</i> BindingElement with <b>same</b> values
   * 
   * @return Object
   */
  @Override
  public Object clone() {
    BindingElement element = new BindingElement(getType());
    element.setDescription(getDescription());
    element.setExportName(getExportName());
    element.setLocalName(getLocalName());
    element.setExplicitlyNotBound(isExplicitlyNotBound());
    // Set directly, bypassing setIterator, so the copied type is not converted a second time.
    element.isIterator = isIterator;
    return element;
  }

  /**
   * Applies all data from the passed argument to this element
   * 
   * @param bindable
   *          Bindable
   */
  @Override
  public void apply(Bindable bindable) {
    if (bindable instanceof BindingElement) {
      BindingElement elem = (BindingElement) bindable;
      setDescription(elem.getDescription());
      setExportName(elem.getExportName());
      setLocalName(elem.getLocalName());
      // The iterator flag is copied before setType, so the incoming type is checked against the
      // incoming flag rather than the current one.
      this.isIterator = ((BindingElement) bindable).isIterator;
      setType(elem.getType());
      setExplicitlyNotBound(elem.isExplicitlyNotBound());
    } else {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public String getBindName() {
    return getLocalName();
  }

  @Override
  public String getBindVariable() {
    return getExportName();
  }

  @Override
  public void setBindVariable(String name) {
    setExportName(name);
  }

  @Override
  public void setBindName(String name) {
    setLocalName(name);
  }

  @Override
  public void setName(String name) {
    setLocalName(name);
  }

  @Override
  public String getName() {
    return getLocalName();
  }
}
