package com.vmware.o11n.service.cluster;

import ch.dunes.ejb.client.VSOInternalServerFactoryClient;
import ch.dunes.model.IModelObject;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.workflow.engine.mbean.WorkflowResumeProcessor;

import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * The one node of a server that runs alone: its id is made at start and it runs from the end of
 * the server's start until its stop begins. Once the server has started, it takes over the runs of
 * workflows that an earlier start left running or waiting, and has them resumed (or failed, as
 * their workflows say).
 */
public class NodeService implements INodeService, ApplicationListener<ApplicationContextEvent> {

	private final String m_instanceId = UUID.randomUUID().toString();
	private volatile boolean m_running;

	@Override
	public String getInstanceId() {
		return m_instanceId;
	}

	@Override
	public boolean isNodeRunning() {
		return m_running;
	}

	/**
	 * Once the server has started, adopts each orphaned run for this node and hands it to the
	 * {@link WorkflowResumeProcessor}; runs until the server's stop begins.
	 */
	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
		if (event instanceof ContextClosedEvent) {
			m_running = false;
		}
		if (!(event instanceof ContextRefreshedEvent)) {
			return;
		}
		ApplicationContext context = event.getApplicationContext();
		VSOInternalServerFactoryClient runs = context.getBean("internalFactory", VSOInternalServerFactoryClient.class);
		WorkflowResumeProcessor resumer = context.getBean(WorkflowResumeProcessor.class);
		for (IModelObject orphan : runs.getWorkflowTokensOrphaned()) {
			WorkflowToken token = (WorkflowToken) orphan;
			if (runs.adoptWorkflowToken(token.getId(), m_instanceId, token.getRunningInstanceId())) {
				resumer.resumeWorkflow(token);
			}
		}
		m_running = true;
	}
}
