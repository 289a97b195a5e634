package ch.dunes.vso.sdk.api;

import javax.security.auth.login.LoginException;

/**
 * Adaptor of a plug-in that logs in with the user's token instead of a user name and password.
 */
public interface ITokenPluginAdaptor extends IPluginAdaptor {

	void setAuthenticationService(IAuthenticationService authenticationService);

	/**
	 * Creates the plug-in factory of a session.
	 *
	 * @param sessionId id of the session
	 * @param token token of the user, null for an anonymous login
	 * @param handler handler the factory notifies inventory changes to
	 * @return the factory of the session
	 */
	IPluginFactory createPluginFactory(String sessionId, IUserToken token, IPluginNotificationHandler handler)
			throws SecurityException, LoginException, PluginLicenseException;
}
