/*
 * Bundles what a running activity needs: the workflow handler, the script logging service, the
 * client factory, the sub-workflow flag and the execution context. Principal, session id, tenant,
 * trace id and ancestor token id are read from the execution context on every call rather than
 * stored here. The sub-workflow flag and the services are fixed at construction.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

/**
 * A context for a certain activity running.
 */
public class ActivityContext {

	private final boolean subWorkflow;
	private final IVSOFactoryClient factory;
	private final WorkflowHandler handler;
	private final IExecutionContext executionContext;
	private final ILoggingService scriptLogginService;

	public ActivityContext(WorkflowHandler handler, ILoggingService scriptLogginService, IExecutionContext executionContext, IVSOFactoryClient factory, boolean subWorkflow) {
		super();
		this.subWorkflow = subWorkflow;
		this.scriptLogginService = scriptLogginService;
		this.handler = handler;
		this.factory = factory;
		this.executionContext = executionContext;
	}

	/**
	 * Gets the factory.
	 * 
	 * @return the factory
	 */
	public IVSOFactoryClient getFactory() {
		return factory;
	}

	public VcoSecurityService getSecurityService() {
		throw new UnsupportedOperationException("Not implemented yet!!!");
	}

	public WorkflowHandler getHandler() {
		return handler;
	}

	public boolean isSubWorkflow() {
		return subWorkflow;
	}

	public ILoggingService getScriptLogginService() {
		return scriptLogginService;
	}

	public String getPrincipalSessionId() {

		return executionContext.getPrincipalSessionId();
	}

	public String getPrincipal() {
		return executionContext.getPrincipal();
	}

	/**
	 * Asks the handler on each call, so the answer changes once the handler is shut down.
	 */
	public boolean isShutdown() {
		return handler.isShutdown();
	}

	public String getTenantId() {
		return executionContext.getTenantId();
	}

	public String getTraceId() {
		return executionContext.getTraceId();
	}

	public String getAncestorTokenId() {
		return executionContext.getAncestorIdentifier();
	}
}
