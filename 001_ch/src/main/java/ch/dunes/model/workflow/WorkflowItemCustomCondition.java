/*
 * Copies a condition item with a user-written script: clone carries over texts, position, script,
 * content mode, prototype id and bindings, but leaves both outgoing names and the workflow unset
 * so the copy starts unlinked.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

/**
 * A condition workflow item whose script content is user-defined.
 */
@SuppressWarnings("serial")
public class WorkflowItemCustomCondition extends WorkflowItemCondition {

    private static final long serialVersionUID = 2L;

    /**
     * @see ch.dunes.model.workflow.WorkflowItem#clone()
     */
    public Object clone() {
        WorkflowItemCustomCondition copy = new WorkflowItemCustomCondition();
        copy.setDescription(getDescription());
        copy.setDisplayName(getDisplayName());
        copy.setName(getName());
        copy.setLocation(getGraphX(), getGraphY());
        copy.setOutName(null);
        copy.setScriptContent(getScriptContent());
        // Bindings pass through CollectionCopyHelper.deepCopy before assignment; fields not set
        // here, such as catch name and error level, keep their defaults in the copy.
        copy.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
        copy.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
        copy.setAltOutName(null);
        copy.setWorkflow(null);
        copy.setContentMode(this.getContentMode());
        copy.setPrototypeId(getPrototypeId());

        return copy;
    }
}
