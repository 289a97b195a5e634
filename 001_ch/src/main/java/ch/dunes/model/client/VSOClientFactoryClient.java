package ch.dunes.model.client;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;

import com.vmware.o11n.model.support.proxy.RemoteHttpVSOFactoryInvocationHandler;
import com.vmware.o11n.model.support.proxy.VSOFactoryInvocationHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Client of a remote server, as the client access point. It always connects over HTTPS, also
 * inside a server where the local handler could be loaded.
 */
public class VSOClientFactoryClient extends VSOAccessPointAwareFactoryClient
{
    /**
     * System properties naming the trust store that holds the server certificate.
     */
    private static final String SSL_TRUST_STORE_PATH = "http.client.sslTrustStorePath";

    private static final String SSL_TRUST_STORE_PASSWORD = "http.client.sslTrustStorePassword";

    public VSOClientFactoryClient()
    {
        super(true, AccessPointType.client, new InVMJmsClient());
    }

    @Override
    protected VSOFactoryInvocationHandler initHandler(boolean internal, Properties properties)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            DunesServerException
    {
        VSOFactoryInvocationHandler handler = new RemoteHttpVSOFactoryInvocationHandler(getConnectionUrl(),
                System.getProperty(SSL_TRUST_STORE_PATH), System.getProperty(SSL_TRUST_STORE_PASSWORD));

        handler.init();

        return handler;
    }
}
