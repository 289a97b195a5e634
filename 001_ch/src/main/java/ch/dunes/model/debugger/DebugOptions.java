package ch.dunes.model.debugger;

import java.io.Serializable;

/**
 * Options to be used in the debugger.
 */
public class DebugOptions implements Serializable {

    private static final long serialVersionUID = 4069753655372429369L;

    /**
     * Immutable, so the shared DEFAULT and SUSPEND_ON_NESTED_DISABLED instances can be reused for
     * any run.
     */
    private final boolean debugEnabled;

    private final boolean suspendOnNestedWorkflowsEnabled;

    /**
     * Constructor
     */
    public DebugOptions(boolean debugEnabled, boolean suspendOnNestedWorkflowsEnabled) {
        this.debugEnabled = debugEnabled;
        this.suspendOnNestedWorkflowsEnabled = suspendOnNestedWorkflowsEnabled;
    }

    /**
     * Is debug enabled?
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Are nested workflows suspended?
     */
    public boolean isSuspendOnNestedWorkflowsEnabled() {
        return suspendOnNestedWorkflowsEnabled;
    }

    
    /**
     * Default debugging options.
     * Debug and nested workflow suspension enabled.
     */
    public static final DebugOptions DEFAULT = new DebugOptions(true, true);
    /**
     * Default debugging options but with suspension of nested workflows disabled. 
     */
    public static final DebugOptions SUSPEND_ON_NESTED_DISABLED = new DebugOptions(true, false);

}
