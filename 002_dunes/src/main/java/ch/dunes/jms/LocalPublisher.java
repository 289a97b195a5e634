package ch.dunes.jms;

import java.io.Serializable;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publisher on a topic of the server's own broker. One connection and one session are opened by
 * {@link #connect()} and shared by every publishing thread, one message at a time.
 */
public class LocalPublisher {

	private static final Logger log = LoggerFactory.getLogger(LocalPublisher.class);

	private final Topic m_topic;
	private final boolean m_persistent;
	private TopicConnectionFactory m_connectionFactory;

	private TopicConnection m_connection;
	private TopicSession m_session;
	private TopicPublisher m_publisher;

	/**
	 * @param persistent whether the messages are sent in persistent delivery mode
	 */
	public LocalPublisher(Topic topic, boolean persistent) {
		m_topic = topic;
		m_persistent = persistent;
	}

	public void setTopicConnectionFactory(TopicConnectionFactory connectionFactory) {
		m_connectionFactory = connectionFactory;
	}

	/**
	 * Opens the connection; a failure is logged and leaves the publisher disconnected.
	 */
	public synchronized void connect() {
		if (m_connection != null) {
			return;
		}
		try {
			m_connection = m_connectionFactory.createTopicConnection();
			m_session = m_connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			m_publisher = m_session.createPublisher(m_topic);
			m_publisher.setDeliveryMode(m_persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
		} catch (JMSException e) {
			log.error("Cannot connect publisher to topic : " + m_topic, e);
			disconnect();
		}
	}

	public synchronized void disconnect() {
		if (m_connection != null) {
			try {
				m_connection.close();
			} catch (JMSException e) {
				log.debug("Cannot close connection of publisher on topic : " + m_topic, e);
			}
		}
		m_connection = null;
		m_session = null;
		m_publisher = null;
	}

	/**
	 * Publishes a text message for a String body, an object message for another body and a plain
	 * message for none, with the given message properties (String, Integer, Long, Double,
	 * Boolean...).
	 */
	public synchronized void publish(Serializable body, Map<String, ?> properties) throws JMSException {
		if (m_session == null) {
			throw new javax.jms.IllegalStateException("Publisher on topic " + m_topic + " is not connected");
		}
		Message message;
		if (body instanceof String) {
			message = m_session.createTextMessage((String) body);
		} else if (body != null) {
			message = m_session.createObjectMessage(body);
		} else {
			message = m_session.createMessage();
		}
		if (properties != null) {
			for (Map.Entry<String, ?> property : properties.entrySet()) {
				message.setObjectProperty(property.getKey(), property.getValue());
			}
		}
		m_publisher.publish(message);
	}
}
