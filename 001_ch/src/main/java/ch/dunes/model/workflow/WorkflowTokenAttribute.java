/*
 * Holds one named, typed workflow variable as plain strings, with a scope that defaults to LOCAL,
 * and converts to and from the model Attribute type.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.IArgument;
import ch.dunes.model.type.TypeConverter;

import java.io.Serializable;

public class WorkflowTokenAttribute implements Serializable, IArgument {

  private static final long serialVersionUID = 1L;
  public String name;
  public String type;
  public String value;

  private Scope scope = Scope.LOCAL;

  public Scope getScope() {
    // Never returns null: a null field is reported as LOCAL.
    if (scope == null) {
      return Scope.LOCAL;
    }
    return scope;
  }

  public void setScope(Scope scope) {
    // Null is ignored, so the previous scope is kept.
    if (scope != null) {
      this.scope = scope;
    }
  }

  public WorkflowTokenAttribute(String name, String type) {
    this(name, type, null);
  }

  public WorkflowTokenAttribute(String name, String type, String value) {
    this.name = name;
    this.type = type;
    setValue(value);
  }

  public WorkflowTokenAttribute(Attribute att) {
    // Copies the attribute's type in its string form and its value as its string value.
    this(att.getName(), att.getTypeAsString());
    setValue(att.getStringValue());
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String getStringValue() {
    return getValue();
  }

  @Override
  public void setStringValue(String value) {
    setValue(value);
  }

  public String getDisplayText() {
    // Only a non-empty value goes through the shared TypeConverter; a null or empty value is
    // returned unchanged.
    if (value != null && value.length() > 0) {
      return TypeConverter.getSharedConverter().toDisplayValue(type, value);
    } else {
      return getValue();
    }
  }

  public Attribute toAttribute() {
    return new Attribute(name, type, value);
  }

  @Override
  public String toString() {
    return "WorkflowTokenAttribute [name=" + name + ", type=" + type + ", value=" + value + "]";
  }

}
