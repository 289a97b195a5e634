package com.vmware.o11n.plugin.vcocli.proto.thrift;

import com.vmware.o11n.security.JSSECACertsCache;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift's SSL transport factory whose server socket ignores the exceptions of accepting a client.
 * The client timeout is also the accept timeout of the SSL server socket, so an idle server would
 * otherwise end each wait with a transport error; the socket keeps accepting until it is closed.
 */
public class IgnoringExceptionsTSSLTransportFactory extends TSSLTransportFactory {

    private static final Logger log = LoggerFactory.getLogger(IgnoringExceptionsTSSLTransportFactory.class);

    /**
     * SSL server socket on the given port and address, without client authentication, with the
     * server's key: the PKCS12 keystore named by the system properties
     * ch.dunes.https-server.keystore and ch.dunes.https-server.keystore.password, or without them the
     * default SSL context (the javax.net.ssl.keyStore system properties).
     */
    public static TServerSocket getServerSocket(int port, int clientTimeout, InetAddress ifAddress) throws TTransportException {
        String keystore = System.getProperty(JSSECACertsCache.KEYSTORE_PROPERTY);
        TServerSocket ssl;
        if (keystore == null) {
            ssl = getServerSocket(port, clientTimeout, false, ifAddress);
        } else {
            TSSLTransportParameters parameters = new TSSLTransportParameters();
            parameters.setKeyStore(keystore, System.getProperty(JSSECACertsCache.KEYSTORE_PASSWORD_PROPERTY), null, "PKCS12");
            ssl = getServerSocket(port, clientTimeout, ifAddress, parameters);
        }
        final ServerSocket serverSocket = ssl.getServerSocket();
        return new TServerSocket(new TServerSocket.ServerSocketTransportArgs()
                .serverSocket(serverSocket).clientTimeout(clientTimeout)) {
            @Override
            public TSocket accept() throws TTransportException {
                while (true) {
                    try {
                        return super.accept();
                    } catch (TTransportException e) {
                        if (serverSocket.isClosed()) {
                            throw e;
                        }
                        log.debug("Ignoring exception while accepting a client", e);
                    }
                }
            }
        };
    }
}
