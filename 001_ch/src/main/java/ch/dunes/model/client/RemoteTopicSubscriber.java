package ch.dunes.model.client;

/**
 * RemoteTopicSubscriber extends VSOTopicSubscriber to be able to return the jndi name 
 * of the topic factory and the server's url in a remote way
 * 
 *
 */
public class RemoteTopicSubscriber extends VSOTopicSubscriber{
	private String serverUrl;

	public RemoteTopicSubscriber(String url, String topicName, VSOTopicSubscriberDelegate ml)
	{
		super(topicName, ml);
		// Remote server URL returned by getServerUrl for the JNDI lookup.
		this.serverUrl=url;
	}
	public RemoteTopicSubscriber(String url, String topicName, VSOTopicSubscriberDelegate ml,  String connId, String subscriberName)
	{
		super(topicName, ml, connId, subscriberName);
		this.serverUrl=url;
	}
	@Override
	protected String getTopicConnectionFactoryJndiName()
	{
		// Factory name used when subscribing from outside the server.
		return "UIL2ConnectionFactory";
	}

	@Override
	protected String getServerUrl()
	{
		return serverUrl;
	}

}
