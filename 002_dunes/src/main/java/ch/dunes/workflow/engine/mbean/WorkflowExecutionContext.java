package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.WorkflowToken;

import org.slf4j.MDC;

/**
 * Marks the current thread as running a workflow execution: while it runs, the token id, trace id,
 * ancestor token id and running user are in the logging context (slf4j MDC) of the thread, so the
 * log lines it writes can show them.
 */
public final class WorkflowExecutionContext {

	private static final String TOKEN_ID = "workflowTokenId";
	private static final String TRACE_ID = "traceId";
	private static final String ANCESTOR_TOKEN_ID = "ancestorTokenId";
	private static final String USER_NAME = "userName";

	private WorkflowExecutionContext() {
	}

	public static void enter(WorkflowToken token, String traceId, String ancestorTokenId) {
		put(TOKEN_ID, token.getId());
		put(TRACE_ID, traceId);
		put(ANCESTOR_TOKEN_ID, ancestorTokenId);
		put(USER_NAME, token.getRunningUserName());
	}

	/**
	 * The execution goes on under another user, e.g. after its credentials were changed.
	 */
	public static void updateUsername(String userName) {
		put(USER_NAME, userName);
	}

	public static void exit() {
		MDC.remove(TOKEN_ID);
		MDC.remove(TRACE_ID);
		MDC.remove(ANCESTOR_TOKEN_ID);
		MDC.remove(USER_NAME);
	}

	/**
	 * Some logging back ends refuse null values, so a null value removes the key.
	 */
	private static void put(String key, String value) {
		if (value != null) {
			MDC.put(key, value);
		} else {
			MDC.remove(key);
		}
	}
}
