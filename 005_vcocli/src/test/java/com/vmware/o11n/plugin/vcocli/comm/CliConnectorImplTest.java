/*
 * Checks the plug-in's Thrift server end to end: the test builds an SSL setup and a free port,
 * starts the Spring context that serves the connector, registers one session directly in the
 * SessionManager bean, and then calls the server over a real SSL socket. The server must be
 * listing sessions and answering eval before the client connects, so the setup steps come first.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.o11n.plugin.vcocli.config.Configuration;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CliConnector;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.GetAvailableSessionsRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ProtoSession;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the plug-in's Thrift server as its Spring context does (SSL, on a free port of this machine)
 * and talks to it with a real Thrift client.
 */
public class CliConnectorImplTest {

    @Test
    public void listsSessionsAndAnswersEvalOnUnknownSession() throws Exception {
        File keystore = File.createTempFile("cli", ".p12");
        // Removes the empty temp file, because keytool would otherwise try to load it as an
        // existing keystore.
        keystore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit",
                "-alias", "cli", "-dname", "CN=localhost", "-keyalg", "RSA", "-validity", "1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        keystore.deleteOnExit();
        System.setProperty("javax.net.ssl.keyStore", keystore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        // The same keystore serves as trust store, so the client accepts the server's self-signed
        // certificate for CN=localhost.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("o11n.plugin.cli.port", String.valueOf(port));

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Configuration.class,
                SessionManager.class, CommandHandlerImpl.class, CliConnectorImpl.class, ServerFactoryBean.class);
        try {
            Date start = new Date();
            // The session is created in the bean, not over Thrift, so the listing below must show
            // exactly this one.
            context.getBean(SessionManager.class).createSession("s1", "Shell", "admin", "127.0.0.1", start);

            TSocket socket = TSSLTransportFactory.getClientSocket("localhost", port, 10000);
            try {
                CliConnector.Client client = new CliConnector.Client(new TBinaryProtocol(socket));
                List<ProtoSession> sessions = client.getAvailableSessions(new GetAvailableSessionsRequest()).getSessions();
                assertEquals(1, sessions.size());
                // The start date travels as the string from Date.toString(), so the expected value
                // is built the same way.
                assertEquals(new ProtoSession("s1", "Shell", "admin", "127.0.0.1", start.toString()), sessions.get(0));

                EvalRequest eval = new EvalRequest();
                // No session "unknown" was created, so eval returns an error and leaves the result
                // unset.
                eval.setSessionId("unknown");
                eval.setCode("1 + 1");
                EvalResponse response = client.eval(eval);
                assertNull(response.getResult());
                assertEquals("Session was terminated. Possible reasons are session expiration or the workflow was canceled.",
                        response.getError().getMessage());
            } finally {
                socket.close();
            }
        } finally {
            // Closing the context after the socket stops the server only once the client has
            // disconnected.
            context.close();
        }
    }
}
