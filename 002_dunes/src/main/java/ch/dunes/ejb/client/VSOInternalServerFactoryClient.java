package ch.dunes.ejb.client;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.InternalUserToken;

/**
 * The server's own factory client, shared as a bean: it signs in as the internal user the first
 * time it is used, and again after a disconnect.
 */
public class VSOInternalServerFactoryClient extends VSOServerFactoryClient
{
    /** Set while connecting, so the calls made during the connect do not connect again. */
    private boolean m_connecting;

    @Override
    public IVSOFactory getProxy()
    {
        IVSOFactory proxy = super.getProxy();
        if (proxy != null)
        {
            return proxy;
        }

        synchronized (getLocker())
        {
            if (super.getProxy() == null && !m_connecting)
            {
                m_connecting = true;
                try
                {
                    connect(new InternalUserToken());
                }
                catch (Exception e)
                {
                    throw new IllegalStateException("Cannot connect the internal factory client: " + e.getMessage(), e);
                }
                finally
                {
                    m_connecting = false;
                }
            }
        }

        return super.getProxy();
    }
}
