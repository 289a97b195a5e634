package ch.dunes.vso.sdk.api;

import java.security.PrivateKey;

/**
 * Service offered to plug-ins to get tokens for sessions and users.
 */
public interface IAuthenticationService {

	/**
	 * @return the SAML token running for the session, or null
	 */
	ISamlToken getTokenForSession(String sessionId);

	/**
	 * @return the SAML token of the authenticated user, or null when authentication fails
	 */
	ISamlToken authenticate(IUsernamePasswordToken usernameToken);

	/**
	 * @return a new token for the session that the server does not manage
	 */
	IUserToken newUnmanagedTokenForSession(String sessionId);

	/**
	 * @return the private key of the solution user
	 */
	PrivateKey getSolutionUserPk();
}
