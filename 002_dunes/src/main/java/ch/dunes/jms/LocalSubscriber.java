package ch.dunes.jms;

import ch.dunes.model.client.VSOTopicSubscriber;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Subscriber to a topic of the server's own broker, through a connection factory given instead of
 * looked up. Messages are handed to the listener on the JMS delivery thread, so
 * {@link #connect()} and {@link #disconnect()} may follow each other any number of times.
 */
public class LocalSubscriber extends VSOTopicSubscriber {

	private final TopicConnectionFactory m_connectionFactory;
	private final MessageListener m_listener;

	public LocalSubscriber(TopicConnectionFactory connectionFactory, Topic topic, MessageListener listener) {
		super(topicName(topic), null);
		m_connectionFactory = connectionFactory;
		m_listener = listener;
	}

	private static String topicName(Topic topic) {
		try {
			return topic.getTopicName();
		} catch (JMSException e) {
			throw new IllegalArgumentException("Topic without a name", e);
		}
	}

	@Override
	protected String getTopicConnectionFactoryJndiName() {
		return "localConnectionFactory";
	}

	@Override
	protected String getServerUrl() {
		return null;
	}

	/**
	 * A context that answers the given connection factory for any name.
	 */
	@Override
	protected InitialContext getServerJndiContext(String serverURL) throws NamingException {
		return new InitialContext(true) {
			@Override
			public Object lookup(String name) {
				return m_connectionFactory;
			}
		};
	}

	@Override
	public void onMessage(Message message) {
		m_listener.onMessage(message);
	}

	/**
	 * No delegate is told: the error is only logged, the subscription stays as it is.
	 */
	@Override
	public void onException(JMSException exception) {
		log.warn("JMS Exception on local subscriber : " + exception.getLocalizedMessage(), exception);
	}
}
