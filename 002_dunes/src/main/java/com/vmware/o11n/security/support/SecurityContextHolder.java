package com.vmware.o11n.security.support;

import com.vmware.o11n.security.ServerSecurityContext;

/**
 * The security context of the running thread, set by whoever runs a call for a user.
 */
public final class SecurityContextHolder {

	private static final ThreadLocal<ServerSecurityContext> CONTEXT = new ThreadLocal<ServerSecurityContext>();

	private SecurityContextHolder() {
	}

	/**
	 * @return the context of the running thread, or null
	 */
	public static ServerSecurityContext currentSecurityConext() {
		return CONTEXT.get();
	}

	/**
	 * @param context the context of the running thread from now on; null clears it
	 */
	public static void setCurrentSecurityContext(ServerSecurityContext context) {
		if (context == null) {
			CONTEXT.remove();
		} else {
			CONTEXT.set(context);
		}
	}
}
