package com.vmware.o11n.messaging.workflow.jms;

import java.io.Serializable;

/**
 * A signal about a workflow token waiting on a timer, a plug-in watcher or a user interaction.
 * Each message has a message type (what happened) and a signal type (what the token waits on);
 * they are also the "type" and "signalType" properties of the JMS message carrying it.
 */
public abstract class WorkflowSignalMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the signal came: the waiting token is to be resumed */
	public static final int TYPE_WAKEUP = 122;
	/** the signal timed out: the waiting token is to be failed or resumed from its exception */
	public static final int TYPE_TIMEOUT = 123;
	/** the user interaction of a token was answered */
	public static final int TYPE_INPUT_ANSWERED = 124;
	/** the condition of the plug-in watcher of a token was reached */
	public static final int TYPE_WATCHER_REACHED = 125;

	public static final int SIGNAL_TIMER = 310;
	public static final int SIGNAL_WATCHER = 311;
	public static final int SIGNAL_USER_INTERACTION = 312;

	private final String m_wfTokenId;
	private final int m_messageType;
	private final int m_signalType;

	protected WorkflowSignalMessage(String wfTokenId, int messageType, int signalType) {
		m_wfTokenId = wfTokenId;
		m_messageType = messageType;
		m_signalType = signalType;
	}

	protected String wfTokenId() {
		return m_wfTokenId;
	}

	public int getMessageType() {
		return m_messageType;
	}

	public int getSignalType() {
		return m_signalType;
	}

	public static WorkflowResumeMessage timerMessage(String wfTokenId) {
		return timerMessage(wfTokenId, false);
	}

	/**
	 * A timer has no time-out: its date reached is its signal, even late.
	 *
	 * @param late true when the timer's date was already past when it was added (e.g. reached while
	 *            the server was stopped): the token wakes at once all the same
	 */
	public static WorkflowResumeMessage timerMessage(String wfTokenId, boolean late) {
		return new WorkflowResumeMessage(wfTokenId, TYPE_WAKEUP, SIGNAL_TIMER);
	}

	public static WorkflowResumeMessage watcherMessage(String wfTokenId) {
		return watcherMessage(wfTokenId, false);
	}

	public static WorkflowResumeMessage watcherMessage(String wfTokenId, boolean timeout) {
		return new WorkflowResumeMessage(wfTokenId, timeout ? TYPE_TIMEOUT : TYPE_WAKEUP, SIGNAL_WATCHER);
	}

	public static WorkflowResumeMessage inputMessage(String wfTokenId) {
		return inputMessage(wfTokenId, false);
	}

	public static WorkflowResumeMessage inputMessage(String wfTokenId, boolean timeout) {
		return new WorkflowResumeMessage(wfTokenId, timeout ? TYPE_TIMEOUT : TYPE_WAKEUP, SIGNAL_USER_INTERACTION);
	}

	public static WorkflowInputAnsweredSignalMessage inputAnsweredMessage(String wfTokenId, String wfInputId) {
		return new WorkflowInputAnsweredSignalMessage(wfTokenId, wfInputId);
	}

	/**
	 * The user interaction of a token was answered.
	 */
	public static class WorkflowInputAnsweredSignalMessage extends WorkflowSignalMessage {

		private static final long serialVersionUID = 1L;

		private final String m_wfInputId;

		public WorkflowInputAnsweredSignalMessage(String wfTokenId, String wfInputId) {
			super(wfTokenId, TYPE_INPUT_ANSWERED, SIGNAL_USER_INTERACTION);
			m_wfInputId = wfInputId;
		}

		public String getWorkflowTokenId() {
			return wfTokenId();
		}

		public String getWorkflowInputId() {
			return m_wfInputId;
		}
	}

	/**
	 * The condition of a plug-in watcher was reached; the watcher id is the id of the waiting token.
	 */
	public static class WorkflowWatcherSignalMessage extends WorkflowSignalMessage {

		private static final long serialVersionUID = 1L;

		public WorkflowWatcherSignalMessage(String watcherId) {
			super(watcherId, TYPE_WATCHER_REACHED, SIGNAL_WATCHER);
		}

		public String getSignalId() {
			return wfTokenId();
		}
	}
}
