package com.vmware.o11n.security.auth.ldap;

import ch.dunes.model.users.VSOUser;
import ch.dunes.util.UserToken;

import com.vmware.o11n.security.auth.impl.AbstractVcoUserAuthenticationToken;

/**
 * The token of a user of the user directory, made from a user name and a password.
 */
public class VcoUserAuthenticationToken extends AbstractVcoUserAuthenticationToken {

	private static final long serialVersionUID = 1L;

	/**
	 * A request to authenticate the credentials.
	 */
	public VcoUserAuthenticationToken(UserToken token) {
		this(token, null, null);
	}

	/**
	 * The credentials of an authenticated user, in the session (or null).
	 */
	public VcoUserAuthenticationToken(UserToken token, VSOUser vcoUser, String sessionId) {
		super(token, vcoUser, sessionId);
	}
}
