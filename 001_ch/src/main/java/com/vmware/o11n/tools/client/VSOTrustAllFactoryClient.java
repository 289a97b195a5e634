/*
 * Builds a factory client whose remote HTTP invocation handler uses a socket factory that accepts
 * all SSL certificates. Notifications are switched off in the constructor and stay off.
 * initHandler creates an anonymous handler from the connection URL that overrides HTTP client
 * creation, then initializes it before returning it.
 */
package com.vmware.o11n.tools.client;

import ch.dunes.model.client.VSOAccessPointAwareFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.util.security.AllowAllSSLSocketFactory;

import com.vmware.o11n.model.support.proxy.RemoteHttpVSOFactoryInvocationHandler;
import com.vmware.o11n.model.support.proxy.VSOFactoryInvocationHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.apache.http.client.HttpClient;

/**
 * Factory client whose remote HTTP handler accepts any SSL certificate;
 * notifications are always disabled.
 */
public class VSOTrustAllFactoryClient extends VSOAccessPointAwareFactoryClient {

    public VSOTrustAllFactoryClient() {
        super(true, AccessPointType.client, null);
        // Calls the superclass setter directly, because this class's override always throws.
        super.setNotificationEnabled(false);
    }

    @Override
    public void setNotificationEnabled(boolean notificationEnabled) {
        // Any later call fails, including one that passes false.
        throw new UnsupportedOperationException();
    }

    @Override
    protected VSOFactoryInvocationHandler initHandler(boolean internal,
        Properties props) throws InstantiationException,
        IllegalAccessException, InvocationTargetException,
        NoSuchMethodException, DunesServerException {

        // The connection URL comes from the superclass; the other two arguments are empty strings.
        RemoteHttpVSOFactoryInvocationHandler handler = new RemoteHttpVSOFactoryInvocationHandler(
            getConnectionUrl(), "", "") {

            @Override
            protected HttpClient createHttpClient() {
                try {
                 // The overriding method declares no checked exceptions, so any failure is printed
                 // and rethrown wrapped in a RuntimeException.
                 return this.createHttpClient(new AllowAllSSLSocketFactory());   
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }

        };

        // The handler is initialized here, so callers receive it ready to use.
        handler.init();

        return handler;
    }
}
