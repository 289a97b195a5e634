/*
 * Holds one workflow's id, name, description and three arrays of WorkflowParameterData, and is
 * Serializable so it can travel as an argument or result of the remote IVSOWebControlFactory calls
 * such as echoWorkflow and getAllWorkflows. The full constructor sets every field at once, while
 * the empty constructor plus setters allows filling it step by step. Arrays are stored and
 * returned by reference, so changing an array obtained from a getter changes this object too.
 */
package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * Data Helper-Class for handling a workflow
 */
public class WorkflowData implements Serializable {
	/**
	 * Kept fixed so both ends of a remote call must hold compatible versions of this class for
	 * deserialization to succeed.
	 */
	private static final long serialVersionUID = 1L;
	
	private String id;
    private String name;
    private String description;
    private WorkflowParameterData[] inParameters;
    private WorkflowParameterData[] outParameters;
    private WorkflowParameterData[] attributes;
    
    /**
     * Leaves every field null, including the three arrays, so readers must handle null rather than
     * empty arrays.
     */
    public WorkflowData() {
    }
    
    public WorkflowData(String id, String name, String description, WorkflowParameterData[] inParameters, WorkflowParameterData[] outParameters, WorkflowParameterData[] attributes) {
	    this.id = id;
	    this.name = name;
	    this.description = description;
	    this.inParameters = inParameters;
	    this.outParameters = outParameters;
	    this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WorkflowParameterData[] getInParameters() {
        return inParameters;
    }

    public void setInParameters(WorkflowParameterData[] inParameters) {
        this.inParameters = inParameters;
    }

    public WorkflowParameterData[] getOutParameters() {
        return outParameters;
    }

    public void setOutParameters(WorkflowParameterData[] outParameters) {
        this.outParameters = outParameters;
    }

    public WorkflowParameterData[] getAttributes() {
        return attributes;
    }

    public void setAttributes(WorkflowParameterData[] attributes) {
        this.attributes = attributes;
    }
}
