/*
 * Models the terminal item of a workflow graph. It keeps an end mode chosen from the two constants
 * below, and reports no successor, no out binding and an empty display name.
 */
package ch.dunes.model.workflow;

import java.util.Collection;

public class WorkflowItemEnd extends WorkflowItemRunnable {

    private static final long serialVersionUID = 2L;

    /**
     * End modes stored in endMode; setEndMode accepts any int, so nothing limits the value to
     * these two.
     */
    public static final int END_MODE_NORMAL = 0;
    public static final int END_MODE_EXCEPTION = 1;

    @Override
    public Object clone() {
        WorkflowItemEnd newItem = new WorkflowItemEnd();
        newItem.setDescription(getDescription());
        newItem.setPrototypeId(getPrototypeId());
        newItem.setDisplayName(getDisplayName());
        newItem.setName(getName());
        newItem.setLocation(getGraphX(), getGraphY());
        // The copy starts detached, with no out name and no owning workflow until one is set on
        // it.
        newItem.setOutName(null);
        newItem.setWorkflow(null);
        newItem.setContentMode(getContentMode());
        newItem.setEndMode(getEndMode());
        newItem.setInBinding(getInBinding());
        newItem.setExceptionBindingName(getExceptionBindingName());
        return newItem;
    }

    public WorkflowItemEnd() {
    }

    /**
     * end item has no out binding
     */
    @Override
    public Collection<BindingElement> getOutBinding() {
        return null;
    }

    /**
     * display name for end item is always empty string
     */
    @Override
    public String getDisplayName() {
        return "";
    }

    private int endMode;

    public int getEndMode() {
        return endMode;
    }

    public void setEndMode(int endMode) {
        this.endMode = endMode;
    }

    /**
     * Return always null; this is the end !
     */
    @Override
    public WorkflowItem findItemFor(TransitionType type) {
        return null;
    }

}
