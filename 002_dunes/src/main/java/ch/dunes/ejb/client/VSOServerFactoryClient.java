package ch.dunes.ejb.client;

import ch.dunes.model.client.InVMJmsClient;
import ch.dunes.model.client.VSOAccessPointAwareFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * Factory client used inside the server. It connects in the same JVM, through the local
 * invocation handler, as an internal connection: objects it returns are copies of the
 * repository's, and no keep-alive runs.
 */
public class VSOServerFactoryClient extends VSOAccessPointAwareFactoryClient
{
    /**
     * Connection URL of in-JVM clients; the local handler needs no address.
     */
    private static final String LOCAL_URL = "localhost";

    public VSOServerFactoryClient()
    {
        this(AccessPointType.internal);
    }

    protected VSOServerFactoryClient(AccessPointType accessPointType)
    {
        super(false, accessPointType, new InVMJmsClient());
    }

    /**
     * Opens a new session for the user.
     */
    public void connect(IUserToken user) throws RemoteException, LoginException, DunesServerException
    {
        connectInternal(LOCAL_URL, user);
    }

    /**
     * Joins the existing session with that id.
     */
    public void connect(String sessionId) throws RemoteException, LoginException, DunesServerException
    {
        connectInternal(LOCAL_URL, sessionId);
    }
}
