package com.vmware.o11n.security;

import ch.dunes.login.ldap.LdapUser;
import ch.dunes.login.ldap.UsersFileDirectory;
import ch.dunes.model.users.VSOInternalUser;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.session.SessionKeyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates users against the user directory and keeps their sessions: a session belongs to
 * one user token and may be forked into child sessions of the same user. Sessions live in memory
 * until invalidated.
 * <p>
 * The server's own internal user ({@link InternalUserToken}) is accepted without a password: entry
 * points reached from outside the server must not hand such a token on.
 */
public class VcoSecurityService {

	private static final Logger log = LoggerFactory.getLogger(VcoSecurityService.class);

	private final UsersFileDirectory m_users;
	private final SessionKeyFactory m_sessionKeyFactory;

	private final Map<String, VcoUserAuthenticationToken> m_sessions = new ConcurrentHashMap<String, VcoUserAuthenticationToken>();
	/** the session each forked session was forked from */
	private final Map<String, String> m_parentSessions = new ConcurrentHashMap<String, String>();

	public VcoSecurityService(UsersFileDirectory users, SessionKeyFactory sessionKeyFactory) {
		m_users = users;
		m_sessionKeyFactory = sessionKeyFactory;
	}

	/**
	 * Authenticates the credentials and opens a session for the user.
	 *
	 * @return the token of the session, or null when the credentials are refused
	 */
	public IVcoUserToken authenticate(IUserToken token) {
		if (!(token instanceof UserToken)) {
			return null;
		}
		IVcoUserToken authenticated = authenticateStateless(new VcoUserAuthenticationToken((UserToken) token));
		return authenticated == null ? null : openSession(authenticated, null);
	}

	/**
	 * Authenticates the credentials of the request without opening a session.
	 *
	 * @return the token of the user, or null when the credentials are refused
	 */
	public IVcoUserToken authenticateStateless(VcoUserAuthenticationToken request) {
		UserToken credentials = (UserToken) request.getToken();
		VSOUser user;
		if (credentials instanceof InternalUserToken) {
			user = new VSOInternalUser();
		} else {
			LdapUser ldapUser = m_users.authenticate(credentials.getUserName(), credentials.getPassword());
			if (ldapUser == null) {
				log.info("Authentication refused for user '" + credentials.getUserName() + "'");
				return null;
			}
			user = new VSOUser(ldapUser, credentials, VSOUser.Rights.USER, null);
		}
		return new VcoUserAuthenticationToken(credentials, user, null);
	}

	/**
	 * @return the token under which a workflow runs for the user, in a session of its own: a fork
	 *         of the user's session, or a new one for credentials
	 * @throws NotAuthorizedException when the token has no open session and its credentials are
	 *         refused
	 */
	public IVcoUserToken createWorkflowTokenAuthentication(IUserToken userToken) throws NotAuthorizedException {
		IVcoUserToken token = null;
		if (userToken instanceof IVcoUserToken) {
			token = loadTokenForSession(forkSession(((IVcoUserToken) userToken).getSessionId()));
		} else {
			token = authenticate(userToken);
		}
		if (token == null) {
			throw new NotAuthorizedException("User '" + (userToken == null ? null : userToken.getPrincipal())
					+ "' is not authorized to run a workflow");
		}
		return token;
	}

	/**
	 * @return the token of the session, or null when there is no such session
	 */
	public IVcoUserToken loadTokenForSession(String sessionId) {
		return sessionId == null ? null : m_sessions.get(sessionId);
	}

	/**
	 * @return the tokens of the open sessions
	 */
	public Collection<IVcoUserToken> getSessions() {
		return new ArrayList<IVcoUserToken>(m_sessions.values());
	}

	/**
	 * @return the credentials the user of the session authenticated with, or null
	 */
	public IUserToken runningTokenFor(String sessionId) {
		IVcoUserToken token = loadTokenForSession(sessionId);
		return token == null ? null : token.getToken();
	}

	/**
	 * @return the id of a new session of the same user, child of the given one; null when there is
	 *         no such session
	 */
	public String forkSession(String sessionId) {
		IVcoUserToken parent = loadTokenForSession(sessionId);
		if (parent == null) {
			return null;
		}
		return openSession(parent, sessionId).getSessionId();
	}

	/**
	 * @return the token of a new session of the user of the given one, which the caller closes; null
	 *         when there is no such session
	 */
	public IUserToken requestNewUnmanageTokenForSession(String sessionId) {
		return loadTokenForSession(forkSession(sessionId));
	}

	/**
	 * @return the session the given one was forked from, or null
	 */
	public String getParentSessionId(String sessionId) {
		return sessionId == null ? null : m_parentSessions.get(sessionId);
	}

	/**
	 * Closes the session; its forks stay open. Does nothing for a null or unknown session.
	 *
	 * @param reason why, for the log; may be null
	 */
	public void invalidateUserSession(String sessionId, String reason) {
		if (sessionId == null) {
			return;
		}
		if (m_sessions.remove(sessionId) != null) {
			log.debug("Session '" + sessionId + "' invalidated" + (reason == null ? "" : " (" + reason + ")"));
		}
		m_parentSessions.remove(sessionId);
	}

	private IVcoUserToken openSession(IVcoUserToken authenticated, String parentSessionId) {
		String sessionId = m_sessionKeyFactory.createPrincipalKey(authenticated, AccessPointType.internal);
		VcoUserAuthenticationToken token = new VcoUserAuthenticationToken((UserToken) authenticated.getToken(),
				authenticated.getVcoUser(), sessionId);
		m_sessions.put(sessionId, token);
		if (parentSessionId != null) {
			m_parentSessions.put(sessionId, parentSessionId);
		}
		return token;
	}
}
