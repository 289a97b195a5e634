package com.vmware.o11n.security.auth;

import ch.dunes.model.users.VSOUser;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * The token of an authenticated user: the credentials it was given, the user they stand for and
 * the session opened for it (none for a stateless authentication).
 */
public interface IVcoUserToken extends IUserToken {

	/**
	 * @return the id of the session, or null
	 */
	String getSessionId();

	/**
	 * @return the tenant of the user, or null for none
	 */
	String getTenant();

	VSOUser getVcoUser();

	/**
	 * @return the credentials the user authenticated with
	 */
	IUserToken getToken();
}
