package ch.dunes.workflow.engine.mbean.notification.jms;

import ch.dunes.model.IModelObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.notification.WorkflowNotificationHandler;
import ch.dunes.workflow.engine.mbean.notification.WorkflowTokenExecutionMessage;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes object changes on the changes topic that the clients listen to (see
 * <code>VSOFactoryClient.onMessage</code>): an object message of type 100 whose payload is the
 * changed object, with the properties <code>ownerId</code> and <code>changeType</code>, and
 * <code>ClientID</code>, by which a client skips the changes it caused itself. The clients read
 * every such message as an object message, so one is sent also when there is no object to carry.
 */
public class DunesObjectJMSNotificationHelper implements WorkflowNotificationHandler {

	private static final Logger log = LoggerFactory.getLogger(DunesObjectJMSNotificationHelper.class);

	private static final int OBJECT_CHANGE_TYPE = 100;
	private static final String EDIT = "edit";

	private final ConnectionFactory connectionFactory;
	private final Topic topic;

	private Connection connection;
	private Session session;
	private MessageProducer producer;

	public DunesObjectJMSNotificationHelper(ConnectionFactory connectionFactory, Topic topic) {
		this.connectionFactory = connectionFactory;
		this.topic = topic;
	}

	/**
	 * Tells the clients that the object changed; they take its new state from the message.
	 * 
	 * @param persistent
	 *            whether the message must survive a restart of the broker
	 */
	public void notifyDunesObjectUpdated(IModelObject object, boolean persistent) throws DunesServerException {
		publish(object.getId(), EDIT, object, null, persistent);
	}

	/**
	 * Tells the clients that the object with the given id changed, e.g. that a workflow token got a
	 * new debug location; they reload what they hold of it.
	 */
	public void notifyDunesParentObjectUpdated(String parentId, boolean persistent) throws DunesServerException {
		publish(parentId, EDIT, null, null, persistent);
	}

	@Override
	public void postNotification(WorkflowTokenExecutionMessage message) {
		try {
			publish(message.getToken().getId(), message.getAction(), message.getToken(), message.getClientId(), false);
		} catch (DunesServerException e) {
			log.warn("Unable to notify the change of workflow token '" + message.getToken().getId() + "'", e);
		}
	}

	/**
	 * The connection is opened on first use and kept; after a failure it is closed and opened again
	 * by the next call.
	 */
	private synchronized void publish(String ownerId, String changeType, Serializable object, String clientId,
			boolean persistent) throws DunesServerException {
		try {
			if (connection == null) {
				connection = connectionFactory.createConnection();
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				producer = session.createProducer(topic);
			}
			ObjectMessage message = session.createObjectMessage(object);
			message.setIntProperty("type", OBJECT_CHANGE_TYPE);
			message.setStringProperty("ownerId", ownerId);
			message.setStringProperty("changeType", changeType);
			// a message without the property would not pass the clients' selector
			message.setStringProperty("ClientID", clientId != null ? clientId : "");
			producer.send(message, persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT,
					Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
		} catch (JMSException e) {
			close();
			throw new DunesServerException("Unable to publish the change of '" + ownerId + "'", e);
		}
	}

	private void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				log.debug("Unable to close the notification connection", e);
			}
		}
		connection = null;
		session = null;
		producer = null;
	}
}
