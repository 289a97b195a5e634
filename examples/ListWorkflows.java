import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * Connects to the server over HTTPS as a user of the server's users file and lists the root
 * workflow categories and their workflows.
 *
 * <pre>
 * java -cp "$(cat server/tmp/classpath)" -Dhttp.client.sslTrustStorePath=server/conf/keystore.p12 \
 *   -Dhttp.client.sslTrustStorePassword=changeit examples/ListWorkflows.java admin admin [localhost:8281]
 * </pre>
 */
public class ListWorkflows {

	public static void main(String[] args) throws Exception {
		// the client finds the endpoint's path with a request that trusts what the JVM trusts
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("http.client.sslTrustStorePath"));
		System.setProperty("javax.net.ssl.trustStorePassword", System.getProperty("http.client.sslTrustStorePassword"));

		VSOClientFactoryClient client = new VSOClientFactoryClient();
		client.connect(args.length > 2 ? args[2] : "localhost:8281", (IUserToken) new UserToken(args[0], args[1]));
		try {
			System.out.println("Connected as " + client.getVSOUser().getDisplayName());
			for (Object root : client.getRootWorkflowCategorys()) {
				WorkflowCategory category = (WorkflowCategory) root;
				System.out.println(category.getName().isEmpty() ? "Category (content root)" : "Category " + category.getName());
				for (Workflow workflow : category.getWorkflows()) {
					System.out.println("  " + workflow.getName() + " (" + workflow.getId() + ")");
				}
			}
		} finally {
			client.disconnect();
		}
	}
}
