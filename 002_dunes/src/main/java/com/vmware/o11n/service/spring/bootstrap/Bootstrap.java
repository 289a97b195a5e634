package com.vmware.o11n.service.spring.bootstrap;

import org.springframework.context.ApplicationContext;

/**
 * Gives code that Spring does not create access to the beans of the running server's context. The
 * start sets the context before it is refreshed, so beans may use this while they are created.
 */
public final class Bootstrap {

	private static volatile ApplicationContext context;

	private Bootstrap() {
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
