import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.plugin.vcocli.proto.thrift.CliConnector;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CloseSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.GetAvailableSessionsRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ProtoSession;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ResumeSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.StatusResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;

/**
 * Starts the workflow "CLI session" as a user of the server's users file, then talks to its
 * session through the command-line plug-in's Thrift port: lists the sessions, resumes the new one
 * and sends it each line of the standard input. A line ":complete CODE" asks for the completions of
 * CODE, ":close" closes the session, any other line is evaluated. The plug-in's jars (libthrift and
 * the Thrift classes) are those the server unpacked:
 *
 * <pre>
 * java -cp "$(cat server/tmp/classpath):server/tmp/dars/cli.dar/lib/*" -Dhttp.client.sslTrustStorePath=server/conf/keystore.p12 \
 *   -Dhttp.client.sslTrustStorePassword=changeit examples/CliClient.java admin admin [localhost:8281] [8265]
 * </pre>
 */
public class CliClient {

	/** the workflow that opens and answers a session, server/content/cli/CliSession.workflow */
	private static final String CLI_SESSION = "5c1e0a7d-3b8f-4e21-9d64-c11000000001";

	public static void main(String[] args) throws Exception {
		// the remote client and the Thrift client trust what the JVM trusts
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("http.client.sslTrustStorePath"));
		System.setProperty("javax.net.ssl.trustStorePassword", System.getProperty("http.client.sslTrustStorePassword"));
		String server = args.length > 2 ? args[2] : "localhost:8281";
		IUserToken user = new UserToken(args[0], args[1]);

		VSOClientFactoryClient client = new VSOClientFactoryClient();
		client.connect(server, user);
		String id;
		try {
			id = client.executeWorkflow(CLI_SESSION, null, new ArrayList<Object>(), user).getId();
		} finally {
			client.disconnect();
		}
		System.out.println("Started the workflow CLI session: " + id);

		TSocket socket = TSSLTransportFactory.getClientSocket(server.split(":")[0], args.length > 3 ? Integer.parseInt(args[3]) : 8265, 60000);
		try {
			CliConnector.Client cli = new CliConnector.Client(new TBinaryProtocol(socket));
			List<ProtoSession> sessions = cli.getAvailableSessions(new GetAvailableSessionsRequest()).getSessions();
			for (int i = 0; i < 50 && sessions.stream().noneMatch(s -> s.getId().equals(id)); i++) {
				Thread.sleep(200);
				sessions = cli.getAvailableSessions(new GetAvailableSessionsRequest()).getSessions();
			}
			for (ProtoSession s : sessions) {
				System.out.println("Session " + s.getId() + " '" + s.getName() + "' of " + s.getRunningUser() + " at "
						+ s.getIpAddress() + " since " + s.getStartDate());
			}
			String session = cli.resumeSession(new ResumeSessionRequest(id)).getSessionId();
			System.out.println("Resumed " + session);

			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				System.out.println("> " + line);
				if (line.equals(":close")) {
					StatusResponse status = cli.closeSession(new CloseSessionRequest(session));
					System.out.println(status.isSetError() ? "error: " + status.getError().getMessage() : "closed");
				} else if (line.startsWith(":complete ")) {
					CodeCompletionResponse completions = cli.codeCompletion(new CodeCompletionRequest(session, line.substring(10)));
					System.out.println(completions.isSetError() ? "error: " + completions.getError().getMessage() : completions.getCandidates());
				} else {
					EvalResponse response = cli.eval(new EvalRequest(session, line));
					System.out.println(response.isSetError() ? "error: " + response.getError().getMessage() : response.getResult());
				}
			}
		} finally {
			socket.close();
		}
	}
}
