package ch.dunes.model.connection;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.util.security.AccessPointType;

/**
 * Server-side factory client shared by several holders. Each holder retains it while using it and
 * releases it after; the last release disconnects it.
 */
public class SharedVSOFactoryClient extends VSOServerFactoryClient
{
	private int m_references;

	public SharedVSOFactoryClient(AccessPointType accessPointType)
	{
		super(accessPointType);
	}

	/**
	 * @return false when the last holder has released it already: it stays disconnected and is not
	 *         retained
	 */
	public synchronized boolean retain()
	{
		if (!isConnected())
		{
			return false;
		}
		m_references++;
		return true;
	}

	/**
	 * A failed disconnect is only logged, since holders release in cleanup code.
	 */
	public synchronized void release()
	{
		if (m_references > 0)
		{
			m_references--;
		}
		if (m_references == 0 && isConnected())
		{
			try
			{
				disconnect();
			}
			catch (Exception e)
			{
				log.warn("Cannot disconnect shared factory client", e);
			}
		}
	}
}
