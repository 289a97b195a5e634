package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.io.Serializable;
import java.util.Collection;

/**
 * What the engine needs to run one workflow execution: the workflow, the token that identifies the
 * execution, the user session it runs under and its input arguments. It travels inside execution
 * messages, hence serializable.
 */
public interface IExecutionContext extends Serializable {

	/**
	 * @return the id of the workflow to run
	 */
	String getWorkflowId();

	/**
	 * @return the session of the user the execution runs as
	 */
	String getPrincipalSessionId();

	/**
	 * @return the name of the user the execution runs as
	 */
	String getPrincipal();

	/**
	 * @return the id of the workflow token of this execution
	 */
	String getExecutionIdentifier();

	/**
	 * @return the input arguments of the workflow
	 */
	Collection<? extends WorkflowTokenAttribute> getArguments();

	String getTenantId();

	/**
	 * @return the id of the top-level token of the execution tree
	 */
	String getAncestorIdentifier();

	/**
	 * @return the trace id shared by all executions of one request
	 */
	String getTraceId();
}
