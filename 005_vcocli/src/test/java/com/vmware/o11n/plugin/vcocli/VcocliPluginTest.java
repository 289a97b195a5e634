/*
 * Starts a whole server once for the class, then runs a workflow that opens a command-line session
 * and drives that session from a Thrift client. start makes a self-signed key, a plug-in archive
 * holding only the description, and two free ports, and sets the system properties the server
 * reads before booting it. The test polls the client's session list until the workflow's session
 * shows up, sends code, completion and close requests, and then checks through a second client
 * that the workflow completed. stop closes the server and clears the properties.
 */
package com.vmware.o11n.plugin.vcocli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CliConnector;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CloseSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.GetAvailableSessionsRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ProtoSession;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ResumeSessionRequest;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The plug-in in the running server: the server loads it from its archive in the plug-ins folder
 * (its description; its classes are on the test class path, which the plug-in's class loader asks
 * first), the workflow "CLI session" of the content folder opens a session, and a Thrift client
 * talks to it over SSL on the plug-in's port, trusting the server's keystore.
 */
public class VcocliPluginTest {

    /**
     * Id of the workflow in the content folder that the test starts; it must match the workflow
     * stored there.
     */
    private static final String CLI_SESSION = "5c1e0a7d-3b8f-4e21-9d64-c11000000001";

    /**
     * Each name is paired by index with the values array in start, so the two must keep the same
     * order and length.
     */
    private static final String[] PROPERTIES = { "server.temp.dir", "ch.dunes.https-server.port",
            "ch.dunes.https-server.keystore", "ch.dunes.https-server.keystore.password", "o11n.content.dir",
            "o11n.users.file", "o11n.plugins.dir", "o11n.plugin.cli.port" };

    /**
     * The folder is created before start runs and deleted after stop.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static ConfigurableApplicationContext server;
    private static File keystore;
    private static int cliPort;

    @BeforeClass
    public static void start() throws Exception {
        // One file is both the server's key, through the keystore property, and the client's trust
        // store.
        keystore = new File(home.getRoot(), "keystore.p12");
        // Runs keytool from the running JDK to make an RSA key pair for CN=localhost under alias
        // "server". The password "secret" is also used by the server property and by the client's
        // trust store.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-noprompt").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File plugins = home.newFolder("plugins");
        // The archive needs only the plug-in description; the plug-in's classes are loaded from
        // the test class path.
        try (ZipOutputStream dar = new ZipOutputStream(new FileOutputStream(new File(plugins, "cli.dar")))) {
            dar.putNextEntry(new ZipEntry("VSO-INF/vso.xml"));
            dar.write(Files.readAllBytes(new File("src/main/dar/VSO-INF/vso.xml").toPath()));
        }
        // Binding to port 0 makes the system pick a free port; the socket is closed at once so the
        // server can bind that port itself. ports[0] goes to HTTPS and ports[1] to the
        // command-line server.
        int[] ports = new int[2];
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket free = new ServerSocket(0)) {
                ports[i] = free.getLocalPort();
            }
        }
        cliPort = ports[1];
        // "secret" is the keystore password given to keytool above.
        String[] values = { home.newFolder("tmp").getPath(), String.valueOf(ports[0]), keystore.getPath(), "secret",
                "../server/content", "../server/conf/users.properties", plugins.getPath(), String.valueOf(cliPort) };
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.setProperty(PROPERTIES[i], values[i]);
        }
        // Runs only after the properties are set, because the server reads them while it starts.
        server = Bootstrap.start();
    }

    @AfterClass
    public static void stop() {
        // server stays null when start failed before the boot completed.
        if (server != null) {
            server.close();
        }
        // Cleared so that later test classes in the same JVM do not inherit this server's
        // settings.
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    /**
     * The session keeps its variables, runs actions and returns script errors; completions come from
     * the plug-in documentation; closing it ends the workflow, and the session answers no more.
     */
    @Test
    public void workflowAnswersItsSessionUntilTheClientClosesIt() throws Exception {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream("../server/conf/users.properties")) {
            users.load(in);
        }
        // Uses a user of the file, with its value as the second argument of the token, as the
        // owner who runs the workflow.
        String user = users.stringPropertyNames().iterator().next();
        UserToken owner = new UserToken(user, users.getProperty(user));
        // The workflow opens its session on its own thread, so it may not be listed yet when this
        // call returns.
        WorkflowToken token = Bootstrap.getBean(WorkflowEngine.class).executeNewWorkflow(CLI_SESSION,
                Collections.emptyList(), new WorkflowExecutionSecurityContext(owner, null, null));
        String id = token.getId();

        TSSLTransportFactory.TSSLTransportParameters trust = new TSSLTransportFactory.TSSLTransportParameters();
        trust.setTrustStore(keystore.getPath(), "secret", null, "PKCS12");
        // Connects with a 30000 ms timeout.
        TSocket socket = TSSLTransportFactory.getClientSocket("localhost", cliPort, 30000, trust);
        try {
            CliConnector.Client client = new CliConnector.Client(new TBinaryProtocol(socket));
            ProtoSession session = null;
            // Polls up to 100 times every 100 ms, about ten seconds. If the session never shows
            // up, session stays null and the next line fails with NullPointerException.
            for (int i = 0; i < 100 && session == null; i++) {
                Thread.sleep(100);
                for (ProtoSession open : client.getAvailableSessions(new GetAvailableSessionsRequest()).getSessions()) {
                    // A later session with another id leaves an earlier match in place.
                    session = open.getId().equals(id) ? open : session;
                }
            }
            // The session's name is the workflow's title, and its running user is the owner who
            // started it.
            assertEquals("CLI session", session.getName());
            assertEquals(user, session.getRunningUser());
            assertEquals(id, client.resumeSession(new ResumeSessionRequest(id)).getSessionId());

            assertEquals("2", eval(client, id, "1 + 1").getResult());
            // The variable lives in the session's own scope, so the next request can still read
            // it.
            eval(client, id, "var a = 20");
            assertEquals("21", eval(client, id, "a + 1").getResult());
            // Calls an action of the content folder's module, which sees System because the
            // session's scope sits below the workflow script's scope.
            assertEquals("5", eval(client, id, "System.getModule('com.example.math').add(2, 3)").getResult());
            // A syntax error gives no result and a non-empty error message.
            EvalResponse error = eval(client, id, "1 +");
            assertNull(error.getResult());
            assertTrue(error.getError().getMessage(), error.getError().getMessage().length() > 0);

            // Without a "Type." prefix the candidates are the sorted type names that start with
            // the word.
            assertEquals(Arrays.asList("VcocliManager", "VcocliSession"), completions(client, id, "Vcocli"));
            // Only the text after the last "VcocliSession." counts, since the pattern is anchored
            // at the end of the code; "x = " is ignored.
            assertEquals(Arrays.asList("answerNextRequest"), completions(client, id, "x = VcocliSession.ans"));

            // Once the session is closed, a later eval is answered with an error because the
            // session no longer exists.
            assertFalse(client.closeSession(new CloseSessionRequest(id)).isSetError());
            assertEquals("Session was terminated. Possible reasons are session expiration or the workflow was canceled.",
                    eval(client, id, "1 + 1").getError().getMessage());
        } finally {
            socket.close();
        }

        // A second client, logged in as the owner, reads the workflow's state.
        VSOServerFactoryClient factory = new VSOServerFactoryClient();
        factory.connect(owner);
        try {
            String state = factory.getWorkflowTokenStateForId(id);
            // Waits up to about ten seconds while the workflow is still running. It should finish
            // once answerNextRequest returns false after the close request.
            for (int i = 0; i < 100 && "running".equals(state); i++) {
                Thread.sleep(100);
                state = factory.getWorkflowTokenStateForId(id);
            }
            assertEquals("completed", state);
        } finally {
            factory.disconnect();
        }
    }

    private static EvalResponse eval(CliConnector.Client client, String session, String code) throws TException {
        return client.eval(new EvalRequest(session, code));
    }

    private static List<String> completions(CliConnector.Client client, String session, String code) throws TException {
        return client.codeCompletion(new CodeCompletionRequest(session, code)).getCandidates();
    }
}
