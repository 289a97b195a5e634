package ch.dunes.model.client;

/**
 * LocalTopicSubscriber extends VSOTopicSubscriber to be able to return the jndi name 
 * of the topic factory and the server's url in a local way
 * 
 *
 */
public class LocalTopicSubscriber extends VSOTopicSubscriber 
{

	public LocalTopicSubscriber(String topicName, VSOTopicSubscriberDelegate ml) 
	{
		super(topicName, ml);

	}
	public LocalTopicSubscriber(String topicName, VSOTopicSubscriberDelegate ml,  String connId, String subscriberName) 
	{
		// Unlike the queue variant, the subscriber name is forwarded here.
		super(topicName, ml, connId, subscriberName);

	}
	@Override
	protected String getTopicConnectionFactoryJndiName() 
	{
		// Local connection factory, looked up inside the server.
		return "java:/ConnectionFactory";
	}
	@Override
	protected String getServerUrl() 
	{
		// No URL: connect through the local naming context.
		return null;
	}
	
}
