package com.vmware.o11n.messaging.workflow.jms;

/**
 * Wakes a token waiting on a signal: {@link #TYPE_WAKEUP} when the signal came,
 * {@link #TYPE_TIMEOUT} when it timed out.
 */
public class WorkflowResumeMessage extends WorkflowSignalMessage {

	private static final long serialVersionUID = 1L;

	public WorkflowResumeMessage(String wfTokenId, int messageType, int signalType) {
		super(wfTokenId, messageType, signalType);
	}

	public String getWfTokenId() {
		return wfTokenId();
	}
}
