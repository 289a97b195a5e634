package ch.dunes.model.connection;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * Keeps one connected client per user token, access point and options: the holders of the same
 * token share it until the last one releases it, after which the next request connects a new one.
 */
public class SharedFactoryCenter implements ISharedFactoryCenter {

	private final Map<List<Object>, SharedVSOFactoryClient> m_clients = new HashMap<List<Object>, SharedVSOFactoryClient>();

	@Override
	public IVSOFactoryClient findFactory(IUserToken user, AccessPointType accessPointType)
			throws LoginException, DunesServerException {
		return findFactory(user, accessPointType, false, true);
	}

	@Override
	public synchronized IVSOFactoryClient findFactory(IUserToken user, AccessPointType accessPointType,
			boolean notificationEnabled, boolean cacheEnabled) throws LoginException, DunesServerException {
		// clients released by all their holders are disconnected: they are not handed out again
		m_clients.values().removeIf(c -> !c.isConnected());
		List<Object> key = Arrays.<Object> asList(user, accessPointType, notificationEnabled, cacheEnabled);
		SharedVSOFactoryClient client = m_clients.get(key);
		if (client == null || !client.retain()) {
			client = new SharedVSOFactoryClient(accessPointType);
			client.setNotificationEnabled(notificationEnabled);
			client.setCacheEnabled(cacheEnabled);
			try {
				client.connect(user);
			} catch (RemoteException e) {
				throw new DunesServerException(e);
			}
			m_clients.put(key, client);
			client.retain();
		}
		return client;
	}
}
