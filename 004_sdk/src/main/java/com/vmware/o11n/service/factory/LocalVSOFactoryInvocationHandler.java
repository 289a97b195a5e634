package com.vmware.o11n.service.factory;

import ch.dunes.model.ILogFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.proxy.VSOFactoryInvocationHandler;
import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import javax.security.auth.login.LoginException;

/**
 * Connects the factory clients of the server itself to the repository in the same JVM: each call
 * of the factory it hands back runs the repository's method of the same name for the signed-in
 * user. The server's factory client loads this class by name.
 */
public class LocalVSOFactoryInvocationHandler implements VSOFactoryInvocationHandler, InvocationHandler {

	private final String m_clientId = UUID.randomUUID().toString();

	private VcoSecurityService m_security;

	private IVcoUserToken m_user;

	@Override
	public void init() {
		m_security = Bootstrap.getBean("securityService", VcoSecurityService.class);
	}

	@Override
	public IVSOFactory connect(IUserToken user, boolean isInternal) throws LoginException {
		return connect(user, AccessPointType.internal, isInternal);
	}

	/**
	 * A user already signed in (e.g. the user a workflow runs as) gets a session forked from his
	 * own, which the client may end without ending the user's.
	 */
	@Override
	public IVSOFactory connect(IUserToken user, AccessPointType accessPointType, boolean isInternal)
			throws LoginException {
		if (user instanceof IVcoUserToken) {
			return open(m_security.loadTokenForSession(m_security.forkSession(((IVcoUserToken) user).getSessionId())));
		}
		return open(m_security.authenticate(user));
	}

	@Override
	public IVSOFactory connect(String sessionId, AccessPointType accessPointType, boolean isInternal)
			throws LoginException {
		return open(m_security.loadTokenForSession(sessionId));
	}

	@Override
	public String getClientId() {
		return m_clientId;
	}

	private IVSOFactory open(IVcoUserToken user) throws LoginException {
		if (user == null) {
			throw new LoginException("Authentication refused");
		}
		m_user = user;
		return (IVSOFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IVSOFactory.class, ILogFactory.class }, this);
	}

	/**
	 * Answers the user, the session and the methods of Object itself; sends everything else to the
	 * repository.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "getVSOUser":
			return m_user.getVcoUser();
		case "getSessionID":
			return m_user.getSessionId();
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "LocalFactory:[clientId=" + m_clientId + "]";
		default:
			return invokeRepository(m_user, method, args);
		}
	}

	/**
	 * Runs the method on the repository (the store for the {@link ILogFactory} methods) for the
	 * user, set as the thread's security context during the call, if his access rights allow it;
	 * its result keeps what they let him see (see {@link AuthorizationStore}).
	 */
	static Object invokeRepository(IVcoUserToken user, Method method, Object[] args) throws Throwable {
		Object repository = Bootstrap.getBean("repository", IVSOFactory.class);
		if (!method.getDeclaringClass().isInstance(repository)) {
			repository = Bootstrap.getBean("storeProxy", ILogFactory.class);
		}
		ServerSecurityContext previous = SecurityContextHolder.currentSecurityConext();
		SecurityContextHolder.setCurrentSecurityContext(new ServerSecurityContext(user));
		try {
			AuthorizationStore rights = Bootstrap.getBean(AuthorizationStore.class);
			rights.check(user.getVcoUser(), method, args);
			return rights.filter(user.getVcoUser(), method, method.invoke(repository, args));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			SecurityContextHolder.setCurrentSecurityContext(previous);
		}
	}
}
