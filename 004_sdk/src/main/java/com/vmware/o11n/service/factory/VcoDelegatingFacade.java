/*
 * Signs remote clients in against the security service and runs their factory calls as the user of
 * their session. The three authenticate overloads end in one check: a missing token, or one
 * wrapping the server's InternalUserToken, raises LoginException, and any other token gives the
 * client its VSOUser and session id. invokeOperation repeats that check on the session's token,
 * resolves the called method, refuses @LocalRestricted ones and hands the rest to
 * LocalVSOFactoryInvocationHandler with that user.
 */
package com.vmware.o11n.service.factory;

import ch.dunes.model.ILogFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.Authentication;
import com.vmware.o11n.model.support.IVcoDelegatingFacade;
import com.vmware.o11n.model.support.MethodInvocationData;
import com.vmware.o11n.model.support.SecurityContext;
import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.annotations.LocalRestricted;
import com.vmware.o11n.security.auth.IVcoUserToken;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * The entry point of remote clients: signs users in against the user directory and runs their
 * factory calls on the repository in their session. The server's internal user is never accepted
 * from outside, neither as credentials nor as a session.
 */
public class VcoDelegatingFacade implements IVcoDelegatingFacade {

	private final VcoSecurityService m_security;

	public VcoDelegatingFacade(VcoSecurityService security) {
		m_security = security;
	}

	@Override
	public Authentication authenticate(IUserToken user, String clientId, boolean isInternal) throws LoginException {
		// A caller that names no access point is treated as a client.
		return authenticate(user, AccessPointType.client, clientId, isInternal);
	}

	@Override
	public Authentication authenticate(IUserToken user, AccessPointType accessPointType, String clientId,
			boolean isInternal) throws LoginException {
		// Internal user credentials never reach the security service: passing null makes
		// authentication() refuse them.
		return authentication(user instanceof InternalUserToken ? null : m_security.authenticate(user));
	}

	@Override
	public Authentication authenticate(String sessionId, AccessPointType accessPointType, String clientId,
			boolean isInternal) throws LoginException {
		return authentication(m_security.loadTokenForSession(sessionId));
	}

	/**
	 * @throws DunesServerException
	 *             when the session is unknown or the method is not one of the factory
	 */
	@Override
	public Object invokeOperation(MethodInvocationData methodInvocationData, SecurityContext securityContext)
			throws DunesServerException, RemoteException {
		IVcoUserToken user = m_security.loadTokenForSession(securityContext.getSessionId());
		// An unknown session and a session of the internal user fail alike, with the same message.
		if (!isOutsideUser(user)) {
			throw new DunesServerException("Not signed in, or the session has ended");
		}
		Method method = method(methodInvocationData);
		// The annotation is read on the interface's declaration resolved above, so marking only an
		// implementing method would not restrict the call.
		if (method.isAnnotationPresent(LocalRestricted.class)) {
			throw new NotAuthorizedException("'" + method.getName() + "' may only be called inside the server");
		}
		try {
			return LocalVSOFactoryInvocationHandler.invokeRepository(user, method, methodInvocationData.getMethodParams());
		} catch (DunesServerException | RemoteException | RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new DunesServerException(e.getMessage(), e);
		}
	}

	private static Method method(MethodInvocationData data) throws DunesServerException {
		// IVSOFactory is searched first, so a signature that both interfaces declare resolves to
		// its declaration.
		for (Class<?> type : new Class<?>[] { IVSOFactory.class, ILogFactory.class }) {
			try {
				return type.getMethod(data.getMethodName(), data.getParameterTypes());
			} catch (NoSuchMethodException e) {
				// not a method of this interface: try the next one
			}
		}
		// Name and parameter types must match exactly, as Class.getMethod requires, so a call with
		// the right name but other types ends here.
		throw new DunesServerException("No factory method '" + data.getMethodName() + "'");
	}

	private static Authentication authentication(IVcoUserToken user) throws LoginException {
		if (!isOutsideUser(user)) {
			throw new LoginException("Authentication refused");
		}
		return new Authentication(user.getVcoUser(), user.getSessionId());
	}

	/**
	 * A null token and a token wrapping an InternalUserToken both count as not signed in from
	 * outside.
	 */
	private static boolean isOutsideUser(IVcoUserToken user) {
		return user != null && !(user.getToken() instanceof InternalUserToken);
	}
}
