/*
 * Models an item that calls another workflow by id. The linked workflow is loaded at most once
 * through a factory and cached in transient fields together with any load error. setLinkedWorkflow
 * fills the cache directly, and invalidate forces the next fetch to reload. Only the id survives
 * serialization, so after deserializing the cache starts empty and the next getLinkedWorkflow
 * reloads it when the owning workflow has a factory.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.CollectionCopyHelper;

/**
 * Allow to use a subworkflow item.
 * 
 */
public class WorkflowItemLink extends WorkflowItem {

    private static final long serialVersionUID = 1L;

    private String m_linkedWorkflowId;
    private transient boolean m_workflowFetched = false;
    private transient Workflow m_linkedWorkflow;
    private transient Exception fetchError;

    public WorkflowItemLink() {

    }

    public String getLinkedWorkflowId() {
        return m_linkedWorkflowId;
    }

    public void setLinkedWorkflowId(String workflowId) {
        m_linkedWorkflowId = workflowId;
    }

    // sets the workflow directly and marks it as fetched
    public void setLinkedWorkflow(Workflow linkedWorkflow) {
        m_workflowFetched = true;
        m_linkedWorkflow = linkedWorkflow;
        if (m_linkedWorkflow != null) {
            m_linkedWorkflowId = m_linkedWorkflow.getId();
        } else {
            m_linkedWorkflowId = null;
        }
    }

    /**
     * Fetches through the owning workflow's factory when there is one; otherwise returns whatever
     * is cached, possibly null.
     */
    public Workflow getLinkedWorkflow() {
        if (getWorkflow() != null && getWorkflow().getFactory() != null) {
            fetchLinkedWorkflow((IVSOFactory) getWorkflow().getFactory());
        }
        return m_linkedWorkflow;
    }

    // fetch once, storing internally result or error; if error, then call getFetchError
    public void fetchLinkedWorkflow(IVSOFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("The factory parameter is null!");
        }
        // Once a fetch has been attempted, later calls return at once, even if that attempt
        // failed, until invalidate resets the flag.
        if (!m_workflowFetched) {
            fetchError = null;
            if (m_linkedWorkflowId != null) {
                try {
                    m_linkedWorkflow = factory.getWorkflowForId(m_linkedWorkflowId);
                } catch (Exception e) {
                    System.err.println("Cannot fetch Workflow item link : " + e);
                    fetchError = e;
                }
            } else {
                m_linkedWorkflow = null;
            }
        }
        m_workflowFetched = true;
    }

    public void invalidate() {
        m_workflowFetched = false;
    }

    public Exception getFetchError() {
        return fetchError;
    }

    @Override
    public Object clone() {
        WorkflowItemLink newItem = new WorkflowItemLink();
        newItem.setDescription(getDescription());
        newItem.setDisplayName(getDisplayName());
        newItem.setName(getName());
        newItem.setLocation(getGraphX(), getGraphY());
        newItem.setOutName(null);
        // Only the id is copied; the copy fetches the workflow itself when next asked.
        newItem.setLinkedWorkflowId(getLinkedWorkflowId());
        newItem.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
        newItem.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
        newItem.setWorkflow(null);
        newItem.setContentMode(getContentMode());
        newItem.setItemColor(getItemColor());
        newItem.setPrototypeId(getPrototypeId());
        newItem.setExceptionBindingName(getExceptionBindingName());
        return newItem;
    }

}
