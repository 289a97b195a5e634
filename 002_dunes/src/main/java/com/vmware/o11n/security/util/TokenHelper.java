package com.vmware.o11n.security.util;

import ch.dunes.util.UserToken;
import ch.dunes.util.security.PasswordTokenUtils;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;

/**
 * Turns the running user and password saved with a workflow token back into a user token.
 */
public final class TokenHelper {

	private TokenHelper() {
	}

	/**
	 * @param password a password, or a session id in the form of
	 *        {@link PasswordTokenUtils#prepare(String)}
	 * @return the token of the session, or of a new session for the authenticated user; null when
	 *         the session is gone or the credentials are refused
	 */
	public static IVcoUserToken userTokenFrom(String userName, String password, VcoSecurityService securityService) {
		String sessionId = PasswordTokenUtils.extractSessionId(password);
		if (sessionId != null) {
			return securityService.loadTokenForSession(sessionId);
		}
		if (userName == null || password == null) {
			return null;
		}
		return securityService.authenticate(new UserToken(userName, password));
	}
}
