/*
 * Carries the identity, tracing ids and arguments of one workflow execution for the engine. Every
 * field is set once in the constructor and none has a setter; the getters return the stored values
 * as they are. Any of the ids may be null, since the constructor checks none of them. The argument
 * list is the only mutable part: it is copied on the way in but handed out directly by
 * getArguments.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.WorkflowTokenAttribute;

import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The execution context the engine builds itself: for a new execution, a resumed one, or a workflow
 * that an item calls.
 */
public class ExecutionContext implements IExecutionContext {

	private static final long serialVersionUID = 1L;

	private final String principalSessionId;
	private final String principal;
	private final String workflowId;
	private final String traceId;
	private final String ancestorIdentifier;
	private final String executionIdentifier;
	private final String tenantId;
	private final ArrayList<WorkflowTokenAttribute> arguments;

	/**
	 * The arguments are copied into a list of their own; a null collection stays null.
	 */
	public ExecutionContext(String principalSessionId, String principal, String workflowId, String traceId,
			String ancestorIdentifier, String executionIdentifier, String tenantId,
			Collection<? extends WorkflowTokenAttribute> arguments) {
		this.principalSessionId = principalSessionId;
		this.principal = principal;
		this.workflowId = workflowId;
		this.traceId = traceId;
		this.ancestorIdentifier = ancestorIdentifier;
		this.executionIdentifier = executionIdentifier;
		this.tenantId = tenantId;
		// The copy is shallow, so later adds or removes on the caller's collection do not reach
		// this context, but the attribute objects themselves are shared with the caller.
		this.arguments = arguments != null ? new ArrayList<WorkflowTokenAttribute>(arguments) : null;
	}

	@Override
	public String getPrincipalSessionId() {
		return principalSessionId;
	}

	@Override
	public String getPrincipal() {
		return principal;
	}

	@Override
	public String getWorkflowId() {
		return workflowId;
	}

	@Override
	public String getTraceId() {
		return traceId;
	}

	@Override
	public String getAncestorIdentifier() {
		return ancestorIdentifier;
	}

	@Override
	public String getExecutionIdentifier() {
		return executionIdentifier;
	}

	@Override
	public String getTenantId() {
		return tenantId;
	}

	/**
	 * Returns the internal list rather than a copy, so a change made through it shows in this
	 * context. It is null when the constructor got null arguments, so callers must check before
	 * iterating.
	 */
	@Override
	public Collection<WorkflowTokenAttribute> getArguments() {
		return arguments;
	}
}
