package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the server's context as Bootstrap.main does, over the content and users file that ship in
 * the server home ("../server"), with a keystore, a temporary folder and a port of its own. Test
 * classes call {@link #start()} before and {@link #stop()} after their tests.
 */
public class RunningServer {

	private static final String[] PROPERTIES = { "server.temp.dir", "ch.dunes.https-server.port",
			"ch.dunes.https-server.keystore", "ch.dunes.https-server.keystore.password", "o11n.content.dir",
			"o11n.users.file", "o11n.plugins.dir", "http.client.sslTrustStorePath", "http.client.sslTrustStorePassword",
			"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

	private static final TemporaryFolder home = new TemporaryFolder();

	static ConfigurableApplicationContext context;
	static int port;
	static String user;
	static String password;

	static void start() throws Exception {
		home.create();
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

	static void stop() {
		if (context != null) {
			context.close();
		}
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
		home.delete();
	}
}
