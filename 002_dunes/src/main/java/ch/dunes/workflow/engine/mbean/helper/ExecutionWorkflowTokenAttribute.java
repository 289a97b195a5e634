package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.IArgument;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

/**
 * Workflow attribute with more information about its execution stack.
 */
public class ExecutionWorkflowTokenAttribute extends WorkflowTokenAttribute {

    /** Sirial number */
    private static final long serialVersionUID = 7458787445134793051L;
    /** Flag if This attribute is from the iterator */
    private boolean isIterator;

    /**
     * The scope is left as the superclass sets it; only the four-argument constructor with a scope
     * sets it explicitly.
     */
    public ExecutionWorkflowTokenAttribute(String attributeName, String attributeType) {
        super(attributeName, attributeType);
        isIterator = false;
    }

    /**
     * The scope is applied after the superclass constructor, so it overrides whatever default that
     * constructor set.
     */
    public ExecutionWorkflowTokenAttribute(String attributeName, String attributeType, boolean isIterator, IArgument.Scope scope) {
        super(attributeName, attributeType);
        setScope(scope);
        this.isIterator = isIterator;
    }

    public ExecutionWorkflowTokenAttribute(String attributeName, String attributeType, String value) {
        super(attributeName, attributeType);
        this.setValue(value);
        isIterator = false;
    }

    /**
     * Marks the attribute as coming from an iterator while also giving it an initial value.
     */
    public ExecutionWorkflowTokenAttribute(String attributeName, String attributeType, boolean isIterator, String value) {
        super(attributeName, attributeType);
        this.setValue(value);
        this.isIterator = isIterator;
    }

    /**
     * Set if the attribute is iterator.
     *
     * @param newValue
     *            true if the attribute is iterator, false if not.
     */
    public void setIterator(boolean newValue) {
        this.isIterator = newValue;
    }

    /**
     * @return true if the attribute is iterator, false if not.
     */
    public boolean isIterator() {
        return isIterator;
    }
}
