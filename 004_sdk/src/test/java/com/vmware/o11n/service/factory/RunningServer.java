package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the server's context as Bootstrap.main does, over a copy of the content and the users file
 * that ship in the server home ("../server"), with a keystore, a temporary folder and a port of its
 * own. Test classes call {@link #start()} before and {@link #stop()} after their tests (one that sets
 * "o11n.users.file" before gets that users file, which must hold the shipped user too). The files the
 * server writes in its content folder (imported packages) and its application folder ("user.dir":
 * installed plug-in versions, keys) go to the temporary home.
 */
public class RunningServer {

	private static final String[] PROPERTIES = { "server.temp.dir", "ch.dunes.https-server.port",
			"ch.dunes.https-server.keystore", "ch.dunes.https-server.keystore.password", "o11n.content.dir",
			"o11n.users.file", "o11n.plugins.dir", "http.client.sslTrustStorePath", "http.client.sslTrustStorePassword",
			"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

	private static final TemporaryFolder home = new TemporaryFolder();

	static ConfigurableApplicationContext context;
	/** the server's content folder, a copy in the temporary home */
	static File content;
	static int port;
	static String user;
	static String password;

	private static String userDir;
	private static File keystore;

	/**
	 * @param plugins
	 *            plug-in archives the server loads at its start
	 */
	static void start(File... plugins) throws Exception {
		home.create();
		File pluginsDir = home.newFolder("plugins");
		for (File plugin : plugins) {
			Files.copy(plugin.toPath(), new File(pluginsDir, plugin.getName()).toPath());
		}
		if (keystore == null) {
			// one key a JVM, as for a server: the certificate caches (JSSECACertsCache) read it once
			keystore = new File(Files.createTempDirectory("server-key").toFile(), "keystore.p12");
			keystore.deleteOnExit();
			keystore.getParentFile().deleteOnExit();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias",
					"server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
					"-noprompt").inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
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
		content = new File(home.getRoot(), "content");
		FileUtils.copyDirectory(new File("../server/content"), content);

		String[] values = { home.newFolder("tmp").getPath(), String.valueOf(port), keystore.getPath(), "secret",
				content.getPath(), System.getProperty("o11n.users.file", users.getPath()), pluginsDir.getPath(),
				keystore.getPath(), "secret", keystore.getPath(), "secret" };
		for (int i = 0; i < PROPERTIES.length; i++) {
			System.setProperty(PROPERTIES[i], values[i]);
		}
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", home.getRoot().getPath());
		context = Bootstrap.start();
	}

	/**
	 * @return the state of the workflow run once it no longer runs, or after ten seconds
	 */
	static String awaitEnd(IVSOFactoryClient factory, String tokenId) throws Exception {
		String state = factory.getWorkflowTokenStateForId(tokenId);
		for (int i = 0; i < 100 && "running".equals(state); i++) {
			Thread.sleep(100);
			state = factory.getWorkflowTokenStateForId(tokenId);
		}
		return state;
	}

	/**
	 * Waits, at most twenty seconds, until the workflow run is in that state.
	 */
	static void await(IVSOFactoryClient factory, String tokenId, String state) throws Exception {
		String current = null;
		for (int i = 0; i < 200; i++) {
			current = factory.getWorkflowTokenStateForId(tokenId);
			if (state.equals(current)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("the run is " + current + ", not " + state);
	}

	/**
	 * @return a remote client signed in as {@link #user}
	 */
	static VSOClientFactoryClient connect() throws Exception {
		return connect(user, password);
	}

	/**
	 * @return a remote client signed in as that user of the users file
	 */
	static VSOClientFactoryClient connect(String name, String secret) throws Exception {
		VSOClientFactoryClient client = new VSOClientFactoryClient();
		client.connect("localhost:" + port, (IUserToken) new UserToken(name, secret));
		return client;
	}

	/**
	 * @return the value of the attribute (e.g. an output) of the workflow run, null when it has none
	 */
	static String attribute(IVSOFactoryClient factory, String tokenId, String name) throws Exception {
		WorkflowToken token = factory.getWorkflowTokenForId(tokenId);
		for (WorkflowTokenAttribute attribute : factory.getWorkflowTokenContent(token).getCurrentAttributeStack()) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	static void stop() {
		if (context != null) {
			context.close();
		}
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
		if (userDir != null) {
			System.setProperty("user.dir", userDir);
		}
		home.delete();
	}
}
