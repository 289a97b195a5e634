package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.service.script.IScriptLauncher;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the server's context as Bootstrap.main does, over the content and users file that ship in
 * the server home ("../server"), with a keystore, a temporary folder and a port of its own.
 */
public class ServerStartTest {

	private static final String GREET = "b2d4c6e8-0001-4a5b-9c7d-000000000001";

	private static final String[] PROPERTIES = { "server.temp.dir", "ch.dunes.https-server.port",
			"ch.dunes.https-server.keystore", "ch.dunes.https-server.keystore.password", "o11n.content.dir",
			"o11n.users.file", "o11n.plugins.dir", "http.client.sslTrustStorePath", "http.client.sslTrustStorePassword",
			"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

	@ClassRule
	public static final TemporaryFolder home = new TemporaryFolder();

	private static ConfigurableApplicationContext context;
	private static int port;
	private static String user;
	private static String password;

	@BeforeClass
	public static void start() throws Exception {
		File keystore = new File(home.getRoot(), "keystore.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias",
				"server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-noprompt").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File users = new File("../server/conf/users.properties");
		Properties entries = new Properties();
		try (InputStream in = new FileInputStream(users)) {
			entries.load(in);
		}
		user = entries.stringPropertyNames().iterator().next();
		password = entries.getProperty(user);

		String[] values = { home.newFolder("tmp").getPath(), String.valueOf(port), keystore.getPath(), "secret",
				"../server/content", users.getPath(), home.newFolder("plugins").getPath(), keystore.getPath(), "secret",
				keystore.getPath(), "secret" };
		for (int i = 0; i < PROPERTIES.length; i++) {
			System.setProperty(PROPERTIES[i], values[i]);
		}
		context = Bootstrap.start();
	}

	@AfterClass
	public static void stop() {
		if (context != null) {
			context.close();
		}
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
	}

	@Test
	public void remoteClientListsTheContentAndWrongPasswordIsRefused() throws Exception {
		VSOClientFactoryClient client = new VSOClientFactoryClient();
		client.connect("localhost:" + port, (IUserToken) new UserToken(user, password));
		try {
			assertEquals(user, client.getVSOUser().getDisplayName());
			List<String> names = new ArrayList<String>();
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
			new VSOClientFactoryClient().connect("localhost:" + port, (IUserToken) new UserToken(user, password + "x"));
			fail("signed in with a wrong password");
		} catch (Exception e) {
			assertTrue(String.valueOf(e), e instanceof LoginException || e.getCause() instanceof LoginException);
		}
	}

	@Test
	public void workflowRunsOnTheEngineAndSetsItsOutput() throws Exception {
		WorkflowTokenAttribute name = new WorkflowTokenAttribute("name", "string");
		name.setValue("World");
		WorkflowToken token = Bootstrap.getBean(WorkflowEngine.class).executeNewWorkflow(GREET,
				Collections.singletonList(name), new WorkflowExecutionSecurityContext(new UserToken(user, password), null, null));

		VSOServerFactoryClient factory = new VSOServerFactoryClient();
		factory.connect(new UserToken(user, password));
		try {
			String state = factory.getWorkflowTokenStateForId(token.getId());
			for (int i = 0; i < 100 && "running".equals(state); i++) {
				Thread.sleep(100);
				state = factory.getWorkflowTokenStateForId(token.getId());
			}
			assertEquals("completed", state);
			String greeting = null;
			for (WorkflowTokenAttribute attribute : factory.getWorkflowTokenContent(token).getCurrentAttributeStack()) {
				if (attribute.getName().equals("greeting")) {
					greeting = attribute.getValue();
				}
			}
			assertEquals("Hello, World!", greeting);
		} finally {
			factory.disconnect();
		}
	}

	/**
	 * Given the repository rather than a client, the launcher runs the script through a client the
	 * shared factory center connects for the owner.
	 */
	@Test
	public void scriptCallsAnActionOfTheContent() throws Exception {
		ScriptProperty a = new ScriptProperty("a", "number");
		a.setValue("2");
		ScriptProperty[] outputs = Bootstrap.getBean(IScriptLauncher.class).executeScript(
				Bootstrap.getBean("repository", IVSOFactory.class), new UserToken(user, password),
				"result = System.getModule('com.example.math').add(a, 3);", new ScriptProperty[] { a },
				new String[] { "result" });
		assertEquals("result", outputs[0].getName());
		assertEquals(5.0, Double.parseDouble(outputs[0].getValue()), 0.0);
	}
}
