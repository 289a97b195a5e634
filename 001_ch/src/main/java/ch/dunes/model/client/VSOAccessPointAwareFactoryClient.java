package ch.dunes.model.client;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.proxy.VSOFactoryInvocationHandler;

import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * Factory client that signs in for one access point type, with a user token or with an existing
 * session.
 */
public class VSOAccessPointAwareFactoryClient extends VSOFactoryClient
{
    private final AccessPointType m_accessPointType;

    public VSOAccessPointAwareFactoryClient(boolean remote, AccessPointType accessPointType, IMessagingClient jmsClient)
    {
        super(remote, jmsClient);
        this.m_accessPointType = accessPointType;
    }

    @Override
    protected IVSOFactory connectWithToken(IUserToken user, boolean isInternal, VSOFactoryInvocationHandler handler)
            throws RemoteException, LoginException, DunesServerException
    {
        return handler.connect(user, m_accessPointType, isInternal);
    }

    /**
     * A session of the internal access point is joined as an internal connection.
     */
    @Override
    protected IVSOFactory connectWithSession(String sessionId, VSOFactoryInvocationHandler handler)
            throws RemoteException, LoginException, DunesServerException
    {
        return handler.connect(sessionId, m_accessPointType, m_accessPointType == AccessPointType.internal);
    }
}
