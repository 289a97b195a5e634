/*
 * Carries the details of one workflow log event from the engine to a WorkflowLogHandler. Token
 * URI, current step, workflow id, user and tenant are fixed at construction. The short and long
 * descriptions are optional and set afterwards. Writers read them only when they run. A null short
 * description falls back to the action's text, and a null long description falls back to the
 * resolved short one.
 */
package ch.dunes.workflow.engine.mbean.logging;

public class WorkflowLogMessage {

	private final String currentStep;
	private final String tokenURI;
	private final String workflowId;
	private String longDescription;
	private String shortDescription;
	private final String userName;

	private final String tenantId;

	public WorkflowLogMessage(String tokenURI, String currentStep, String workflowId, String userName, String tenantId) {
		super();
		this.tokenURI = tokenURI;
		this.currentStep = currentStep;
		this.workflowId = workflowId;
		this.userName = userName;
		this.tenantId = tenantId;
	}

	public String getTokenURI() {
		return tokenURI;
	}

	public String getCurrentStep() {
		return currentStep;
	}

	public String getWorkflowId() {
		return workflowId;
	}
 
	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getUserName() {
		return userName;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getTenantId() {
		return tenantId;
	}
}
