/*
 * Wraps a mutable collection of workflow token attributes that forms one level of an attribute
 * stack.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class WorkflowTokenAttributeStack implements Serializable {

  private static final long serialVersionUID = 1L;

  private Collection<WorkflowTokenAttribute> m_attributes = new ArrayList<WorkflowTokenAttribute>();

  /**
   * Returns the live collection, so changes made through it show up here.
   */
  public Collection<WorkflowTokenAttribute> getWorkflowAttributes() {
    return m_attributes;
  }

  /**
   * Stores the reference without copying; passing null makes add fail.
   */
  public void setWorkflowAttributes(Collection<WorkflowTokenAttribute> attributes) {
    m_attributes = attributes;
  }

  public void add(WorkflowTokenAttribute attribute) {
    m_attributes.add(attribute);
  }

}
