package com.vmware.o11n.service.spring.bootstrap;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The server's start, and the access of code that Spring does not create to the beans of the
 * running server's context. The start sets the context before it is refreshed, so beans may use
 * this while they are created.
 */
public final class Bootstrap {

	private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);

	/** The server's context, a resource of the plug-in loader module, which sees every class it names. */
	public static final String CONTEXT_RESOURCE = "server-context.xml";

	private static volatile ApplicationContext context;

	private Bootstrap() {
	}

	/**
	 * Starts the server whose home is the working directory and leaves it running until the JVM is
	 * stopped. The settings that the server's classes read as system properties and that are not
	 * given point into the home: "server.temp.dir" at "tmp" (else the plug-in loader empties
	 * java.io.tmpdir), the HTTPS keystore at "conf/keystore.p12".
	 */
	public static void main(String[] args) {
		setDefault("server.temp.dir", "tmp");
		setDefault("ch.dunes.https-server.keystore", "conf/keystore.p12");
		try {
			start().registerShutdownHook();
		} catch (RuntimeException e) {
			log.error("The server could not start", e);
			System.exit(1);
		}
		log.info("Server started");
	}

	/**
	 * Loads and refreshes the server's context, set as the context of this class before its beans
	 * are created.
	 */
	public static ConfigurableApplicationContext start() {
		ClassPathXmlApplicationContext started = new ClassPathXmlApplicationContext(new String[] { CONTEXT_RESOURCE },
				false);
		setContext(started);
		started.refresh();
		return started;
	}

	private static void setDefault(String property, String path) {
		if (System.getProperty(property) == null) {
			System.setProperty(property, new File(path).getAbsolutePath());
		}
	}

	public static void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/**
	 * @throws IllegalStateException
	 *             when no context is set
	 * @throws org.springframework.beans.BeansException
	 *             when the context has no single bean of the type
	 */
	public static <T> T getBean(Class<T> type) {
		return getContext().getBean(type);
	}

	public static <T> T getBean(String name, Class<T> type) {
		return getContext().getBean(name, type);
	}

	private static ApplicationContext getContext() {
		final ApplicationContext current = context;
		if (current == null) {
			throw new IllegalStateException("The server's Spring context is not started");
		}
		return current;
	}
}
