/*
 * Abstract base for workflow items that carry a script as a string, with a plain getter and setter
 * and no checks.
 */
package ch.dunes.model.workflow;

/**
 * Workflow item holding script content.
 * 
 */
abstract public class WorkflowItemRunnable extends WorkflowItem {

    private static final long serialVersionUID = 1L;

    private String m_scriptContent;

    public WorkflowItemRunnable() {
    }

    public String getScriptContent() {
        return m_scriptContent;
    }

    public void setScriptContent(String scriptContent) {
        m_scriptContent = scriptContent;
    }
}
