/*
 * Checks that the started server serves remote clients and runs workflows. A signed-in client must
 * see exactly Add and Greet under the root categories, and a wrong password must fail with a
 * LoginException. A hand-built HTTP invoker call whose argument is a Spring map must be cut off
 * without an answer. Greet, started straight on the workflow engine, must complete with its
 * greeting.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.model.support.IVcoDelegatingFacade;
import com.vmware.o11n.model.support.MethodInvocationData;
import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The server's start: the remote client and a workflow run.
 */
public class ServerStartTest {

	/**
	 * Id of the Greet workflow, which turns its "name" input into "Hello, " + name + "!".
	 */
	private static final String GREET = "b2d4c6e8-0001-4a5b-9c7d-000000000001";

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
	}

	@Test
	public void remoteClientListsTheContentAndWrongPasswordIsRefused() throws Exception {
		// Signs in with RunningServer's default user; the finally block disconnects even if an
		// assertion fails.
		VSOClientFactoryClient client = RunningServer.connect();
		try {
			assertEquals(RunningServer.user, client.getVSOUser().getDisplayName());
			List<String> names = new ArrayList<String>();
			// Only workflows directly in root categories are collected; sorting keeps the
			// comparison independent of the server's order.
			for (Object root : client.getRootWorkflowCategorys()) {
				for (Workflow workflow : ((WorkflowCategory) root).getWorkflows()) {
					names.add(workflow.getName());
				}
			}
			Collections.sort(names);
			assertEquals("[Add, Greet]", names.toString());
		} finally {
			client.disconnect();
		}

		try {
			// fail throws an AssertionError, which catch (Exception) does not catch, so a sign-in
			// that succeeds still fails the test.
			RunningServer.connect(RunningServer.user, RunningServer.password + "x");
			fail("signed in with a wrong password");
		} catch (Exception e) {
			assertTrue(String.valueOf(e), e instanceof LoginException);
		}

		// a request holding a class of neither the model nor the JDK is refused before it is read
		HttpInvokerProxyFactoryBean remote = new HttpInvokerProxyFactoryBean();
		remote.setServiceInterface(IVcoDelegatingFacade.class);
		remote.setServiceUrl("https://localhost:" + RunningServer.port + RemotingServer.PATH);
		// afterPropertiesSet builds the proxy that getObject returns, so it must run after the
		// interface and URL are set.
		remote.afterPropertiesSet();
		MethodInvocationData call = new MethodInvocationData();
		call.setMethodName("getRootWorkflowCategorys");
		// The method name is a real one; only the argument's class is meant to make the server
		// refuse the request.
		call.setMethodParams(new Object[] { new LinkedMultiValueMap<String, String>() });
		try {
			((IVcoDelegatingFacade) remote.getObject()).invokeOperation(call, null);
			fail("the request was read");
		} catch (RemoteAccessException e) {
			// the server closed the connection without an answer
		}
	}

	@Test
	public void workflowRunsOnTheEngineAndSetsItsOutput() throws Exception {
		WorkflowTokenAttribute name = new WorkflowTokenAttribute("name", "string");
		name.setValue("World");
		// executeNewWorkflow returns the token without waiting; its end is watched through a
		// separate server-side client.
		WorkflowToken token = Bootstrap.getBean(WorkflowEngine.class).executeNewWorkflow(GREET,
				Collections.singletonList(name), new WorkflowExecutionSecurityContext(new UserToken(RunningServer.user, RunningServer.password), null, null));

		VSOServerFactoryClient factory = new VSOServerFactoryClient();
		factory.connect(new UserToken(RunningServer.user, RunningServer.password));
		try {
			// awaitEnd returns the run's final state, so a failed or stuck run shows its state
			// rather than a missing output.
			assertEquals("completed", RunningServer.awaitEnd(factory, token.getId()));
			assertEquals("Hello, World!", RunningServer.attribute(factory, token.getId(), "greeting"));
		} finally {
			factory.disconnect();
		}
	}
}
