/*
 * Declares access to a list of WorkflowTokenAttributeStack objects and to a current attribute
 * collection. It also provides push and pop of whole WorkflowTokenAttribute collections, plus
 * storeAttributes.
 */
package ch.dunes.model.workflow;

import java.util.Collection;
import java.util.List;

public interface IWorkflowTokenAttributeStackHolder {

    public List<WorkflowTokenAttributeStack> getAttributeStacks();

    public Collection<WorkflowTokenAttribute> getCurrentAttributeStack();

    public void storeAttributes();

    public void pushAttributesInStack(Collection<WorkflowTokenAttribute> attrs);

    public Collection<WorkflowTokenAttribute> popAttributesFromStack();

}
