/*
 * Queue receiver that keeps the server URL given at construction. Its two overridden hooks return
 * that URL and the fixed JNDI name java:/ConnectionFactory.
 */
package ch.dunes.model.client;

public class RemoteQueueReceiver extends VSOQueueReceiver  {

	private String serverUrl;
	
    public RemoteQueueReceiver(String url, String topicName, VSOQueueReceiverDelegate ml) {
    	super(topicName, ml);
    	serverUrl = url;
    }

    public RemoteQueueReceiver(String url, String topicName, VSOQueueReceiverDelegate ml, String connId) {
    	super(topicName, ml, connId);
    	serverUrl = url;
    }

    @Override
	protected String getQueueConnectionFactoryJndiName() {
		return "java:/ConnectionFactory";
	}

	@Override
	protected String getServerUrl() {
		return serverUrl;
	}

}
