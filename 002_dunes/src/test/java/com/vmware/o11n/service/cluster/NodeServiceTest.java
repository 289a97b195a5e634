/*
 * Checks the running flag of a NodeService that listens on a Spring context: it is false before
 * refresh, true once refresh ends, and false again after close.
 */
package com.vmware.o11n.service.cluster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dunes.ejb.client.VSOInternalServerFactoryClient;
import ch.dunes.model.IModelObject;
import ch.dunes.workflow.engine.mbean.WorkflowResumeProcessor;

import java.util.Collection;
import java.util.Collections;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The node in a Spring context as the server's start makes it.
 */
public class NodeServiceTest {

	@Test
	public void runsFromTheEndOfTheStartUntilTheStop() {
		NodeService node = new NodeService();
		StaticApplicationContext context = new StaticApplicationContext();
		// If this stub's orphaned-token lookup is called, it fails the test when the node already
		// counts as running. It returns no tokens, so nothing gets resumed.
		context.getBeanFactory().registerSingleton("internalFactory", new VSOInternalServerFactoryClient() {
			@Override
			public Collection<? extends IModelObject> getWorkflowTokensOrphaned() {
				assertFalse("runs while the server starts", node.isNodeRunning());
				return Collections.emptyList();
			}
		});
		context.getBeanFactory().registerSingleton("resumer", new WorkflowResumeProcessor());
		context.addApplicationListener(node);
		assertFalse(node.isNodeRunning());
		// Refresh publishes the context-refreshed event to the listener, and the node counts as
		// running only after that.
		context.refresh();
		assertTrue(node.isNodeRunning());
		// Closing the context publishes the closed event, which must clear the running flag.
		context.close();
		assertFalse(node.isNodeRunning());
	}
}
