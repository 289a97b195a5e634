/*
 * Holds one pending user interaction: the ids of its workflow, token and input, an optional
 * timeout and the assignee list, with getters and a one-line text form.
 */
package ch.dunes.workflow.signal.userinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class UserInteraction implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String workflowTokenId;
    private final String workflowInputId;
    private final Date timeoutDate;
    private List<String> assignees;
    private String workflowId;

    /**
     * Copies the assignee list and the timeout date, so later changes to the caller's objects do
     * not reach this instance. A null list throws NullPointerException. A null timeout stays null,
     * and the engine then never times the interaction out.
     */
    public UserInteraction(String workflowId, String workflowTokenId, String workflowInputId, Date timeoutDate, List<String> assignees) {
        this.workflowId = workflowId;
        this.workflowTokenId = workflowTokenId;
        this.workflowInputId = workflowInputId;
        this.assignees = new ArrayList<String>(assignees);
        this.timeoutDate = timeoutDate != null ? new Date(timeoutDate.getTime()) : null;
    }

    public String getWorkflowTokenId() {
        return workflowTokenId;
    }

    public String getWorkflowInputId() {
        return workflowInputId;
    }

    public Date getTimeoutDate() {
        return timeoutDate;
    }
    
    public String getWorkflowId(){
    	return workflowId;
    }
    public String toString()
    {
    	return "workflowId: "+workflowId+", token: "+workflowTokenId+
    			", inputId: "+workflowInputId+", timeout: "+timeoutDate+
    			", assignees: "+Arrays.toString(assignees.toArray());
    }

	public List<String> getWorkItemFormattedAssignees() {
		return assignees;
	}
}
