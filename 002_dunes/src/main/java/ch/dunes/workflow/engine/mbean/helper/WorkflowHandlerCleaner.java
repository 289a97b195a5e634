package ch.dunes.workflow.engine.mbean.helper;

/**
 * Removes completed workflow handlers from the {@link WorkflowsHolder}.
 *
 */
public class WorkflowHandlerCleaner {

    private WorkflowsHolder workflowsHolder;

    /**
     * Set the private field.
     *
     * @param workflowsHolder
     *            the holder to remove handlers from
     */
    public void setWorkflowsHolder(WorkflowsHolder workflowsHolder) {
        // If this is never set, removeHandler silently does nothing.
        this.workflowsHolder = workflowsHolder;
    }

    /**
     * Remove the {@link WorkflowHandler} instance from the {@link WorkflowsHolder}.
     *
     * @param tokenId
     *            the token identifier of the handler
     * @param interrupt
     *            true if the running handler should be terminated
     */
    public void removeHandler(String tokenId, boolean interrupt) {
        // Removing the DebugWorkflowHandler as well happend from this class.
        if (workflowsHolder != null) {
            // When interrupt is true, the holder also terminates the handler if it is still
            // running.
            workflowsHolder.removeWorkflowHandler(tokenId, interrupt);
        }
    }
}
