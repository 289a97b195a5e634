package ch.dunes.model.client;

/**
 * LocalQueueReceiver extends VSOQueueReceiver to be able to return the jndi name 
 * of the queue factory and the server's url in a local way
 * 
 *
 */
public class LocalQueueReceiver extends VSOQueueReceiver
{
	public LocalQueueReceiver(String topicName, VSOQueueReceiverDelegate ml)
	{
		super(topicName, ml);
	}
	public LocalQueueReceiver(String topicName, VSOQueueReceiverDelegate ml,  String connId, String subscriberName)
	{
		// The subscriber name is not passed on; the parent constructor takes only the connection
		// id.
		super(topicName, ml, connId);
	}

	@Override
	protected String getQueueConnectionFactoryJndiName()
	{
		// In-server JNDI name of the connection factory.
		return "java:/ConnectionFactory";
	}

	@Override
	protected String getServerUrl()
	{
		// Null server URL means the local JNDI context is used.
		return null;
	}

}
