/*
 * Describes one sub-workflow call: the id of the workflow to run, an optional server URI that
 * makes the call remote, and credentials. The credential mode is derived from which fields are
 * set. A credential parameter name makes it dynamic, a running user name makes it static, and with
 * neither it is inherited.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

import java.io.Serializable;

public class WorkflowItemSubElement extends WorkflowItem implements
		Serializable {

	private static final long serialVersionUID = 1L;
	
	private String serverUri;
	private String linkedWorkflowId;
	private String linkedCredentialParameterName;
	private String runningUserName;
	private String runningPassword;
	
	public String getServerUri() {
		return serverUri;
	}

	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}

	public String getLinkedWorkflowId() {
		return linkedWorkflowId;
	}

	public void setLinkedWorkflowId(String linkedWorkflowId) {
		this.linkedWorkflowId = linkedWorkflowId;
	}

	public String getRunningUserName() {
		return runningUserName;
	}

	public void setRunningUserName(String runningUserName) {
		this.runningUserName = runningUserName;
	}

	public String getRunningPassword() {
		return runningPassword;
	}

	public void setRunningPassword(String runningPassword) {
		this.runningPassword = runningPassword;
	}


	@Override
	public Object clone() {
		WorkflowItemSubElement newItem = new WorkflowItemSubElement();
		newItem.setServerUri(getServerUri());
		newItem.setLinkedWorkflowId(getLinkedWorkflowId());
		// User name and password are carried over into the copy as they are set.
		newItem.setRunningPassword(getRunningPassword());
		newItem.setRunningUserName(getRunningUserName());
		newItem.setDescription(getDescription());
		newItem.setDisplayName(getDisplayName());
		newItem.setName(getName());
		newItem.setLocation(getGraphX(), getGraphY());
		newItem.setOutName(null);
		newItem.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
		newItem.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
		newItem.setWorkflow(null);
		newItem.setContentMode(getContentMode());
		newItem.setExceptionBindingName(getExceptionBindingName());
		// The copy is detached from any workflow and has no out name.
		newItem.setPrototypeId(getPrototypeId());
		return newItem;
	}

	public String getLinkedCredentialParameterName() {
		return linkedCredentialParameterName;
	}

	public void setLinkedCredentialParameterName(
			String linkedCredentialParameterName) {
		this.linkedCredentialParameterName = linkedCredentialParameterName;
	}

	public boolean isRemote() {
		// Remote only for a non-null, non-empty URI; an empty string counts as local.
		return getServerUri() != null ? getServerUri().length() > 0 : false;
	}
	
	/**
	 * Dynamic and static are checked separately, so both can be true when both fields are set;
	 * inherit is true only when neither is.
	 */
	public boolean isCredentialDynamic() {
		return linkedCredentialParameterName != null;
	}
	
	public boolean isCredentialStatic() {
		return runningUserName != null;
	}
	
	public boolean isCredentialInherit() {
		return ! (isCredentialDynamic() || isCredentialStatic());
	}
}
