/*
 * Holds what a workflow token run needs (the execution context, the in-same-thread flag and the
 * debug options), all fixed at construction and read back by the getters.
 */
package com.vmware.o11n.messaging.workflow.jms;

import ch.dunes.model.debugger.DebugOptions;

import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.io.Serializable;

/**
 * A request to run a workflow token; sent over JMS, its execution context must be serializable.
 */
public class WorkflowExecutionMessage implements Serializable {

	/**
	 * Fixed at 1, so a changed field layout makes serialized messages from the old layout
	 * unreadable unless this value is kept compatible with it.
	 */
	private static final long serialVersionUID = 1L;

	private final IExecutionContext m_executionContext;
	private final boolean m_inSameThread;
	private final DebugOptions m_debugOptions;

	public WorkflowExecutionMessage(IExecutionContext executionContext, boolean inSameThread, DebugOptions debugOptions) {
		m_executionContext = executionContext;
		m_inSameThread = inSameThread;
		m_debugOptions = debugOptions;
	}

	public IExecutionContext getExecutionContext() {
		return m_executionContext;
	}

	public boolean isInSameThread() {
		return m_inSameThread;
	}

	public DebugOptions getDebugOptions() {
		return m_debugOptions;
	}
}
