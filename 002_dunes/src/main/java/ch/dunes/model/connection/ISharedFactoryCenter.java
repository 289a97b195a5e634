package ch.dunes.model.connection;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import javax.security.auth.login.LoginException;

/**
 * Hands out connected server-side factory clients by user, so that policies and scripts of one
 * user share one connection. A {@link SharedVSOFactoryClient} is handed out retained: the holder
 * releases it when done.
 */
public interface ISharedFactoryCenter {

	/**
	 * @return a client connected for the user on the access point
	 * @throws LoginException if the user cannot sign in
	 */
	IVSOFactoryClient findFactory(IUserToken user, AccessPointType accessPointType)
		throws LoginException, DunesServerException;

	/**
	 * @param notificationEnabled whether the client receives the server's change messages
	 * @param cacheEnabled whether the client caches the objects it returns
	 * @return a client connected for the user on the access point
	 * @throws LoginException if the user cannot sign in
	 */
	IVSOFactoryClient findFactory(IUserToken user, AccessPointType accessPointType, boolean notificationEnabled, boolean cacheEnabled)
		throws LoginException, DunesServerException;
}
