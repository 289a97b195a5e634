package ch.dunes.model.client;

import ch.dunes.log.IgnoredException;

import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMS Topic base implementation for server-based subscribers.
 */
public abstract class VSOTopicSubscriber implements Runnable, MessageListener, ExceptionListener {
	/**
	 * Receives every dispatched message and JMS error; must be non-null once a connection or the
	 * dispatcher thread is running.
	 */
	protected VSOTopicSubscriberDelegate m_subscriberDelegate;
	private String m_topicName;

	protected static final Logger log = LoggerFactory.getLogger(VSOTopicSubscriber.class);

	private transient TopicSession m_topicSession;

	private transient TopicConnection m_topicConnection;

	private transient TopicSubscriber m_topicSubscriber;
	private String m_connectionId;// for durable subscription
	private String m_durableSubscriberName;// for durable subscription
	private String m_selector;

	/**
	 * Shared queue guarded by m_jmsLock: pushMessage inserts at index 0 and popMessage removes the
	 * last element, so messages are delivered in arrival order.
	 */
	private Vector messageList = new Vector();
	private boolean running;
	/**
	 * Monitor used only to wake the dispatcher thread; it is separate from m_jmsLock so run() can
	 * wait without holding the queue lock.
	 */
	private Object m_jmsSynchro = new Object();
	private Object m_jmsLock = new Object();

	private Thread poolThread;

	/**
	 * Create a Subsriber to the specified topic name.
	 */
	public VSOTopicSubscriber(String topicName, VSOTopicSubscriberDelegate ml) {
		this(topicName, ml, null, null);
	}

	/**
	 * Create a durable Subsriber to the specified topic name.
	 *
	 * @param connId connection ID
	 * @param subscriberName durableSubscriberName
	 */
	public VSOTopicSubscriber(String topicName, VSOTopicSubscriberDelegate ml, String connId,
			String subscriberName) {
		m_topicName = topicName;
		m_subscriberDelegate = ml;

		m_connectionId = connId;
		m_durableSubscriberName = subscriberName;
	}

	public void setMessageSelected(String sel) {
		m_selector = sel;
	}

	/**
	 * Connect to JMS topic
	 */
	public void connect() {
		synchronized (m_jmsLock) {
			try {
				createStatePublisherOnTopic();
			} catch (JMSException e) {
				log.error("Cannot connect to topic named : " + m_topicName, e);
			}
		}
	}

	/**
	 * Disconnect from the JMS topic
	 */

	public void disconnect() {
		synchronized (m_jmsLock) {
			// The dispatcher thread is interrupted before the session and connection close, so it
			// stops delivering from a subscription that is going away.
			stop();
			try {
				destoryPublisherOnTopic();
			} catch (JMSException e) {
				log.debug("Cannot disconnect to topic named : " + m_topicName, e);
			}
		}
	}

	/* Abstract part (must be implemented in concrete classes */

	/**
	 * Return the JNDI name of the TopicFactory
	 */
	protected abstract String getTopicConnectionFactoryJndiName();
	protected abstract String getServerUrl() ;


	/**
	 * Return the server JNDI Initial Context (might be communication mode
	 * specific).
	 */
	protected InitialContext getServerJndiContext(String serverURL) throws NamingException {
		return new InitialContext(new Properties());
	}


	/* internal implementation */

	/**
	 * Connect to the specified topic name.
	 */
	private void createStatePublisherOnTopic() throws JMSException {
		log.debug("Create Subscriber on : " + m_topicName);

		try {
			InitialContext jndiContext = getServerJndiContext(getServerUrl());
			TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) jndiContext
					.lookup(getTopicConnectionFactoryJndiName());

			m_topicConnection = topicConnectionFactory.createTopicConnection();

			// create session
			if (m_connectionId != null) {
				m_topicConnection.setClientID(m_connectionId);
			}

			m_topicSession = m_topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = m_topicSession.createTopic(m_topicName);

			// Four ways to subscribe: durable or not, with or without a selector. The selector is
			// only applied if setMessageSelected ran before connect().
			if (m_durableSubscriberName != null) {
				if (m_selector != null) {
					m_topicSubscriber = m_topicSession.createDurableSubscriber(topic,
							m_durableSubscriberName, m_selector, false);
				} else {
					m_topicSubscriber = m_topicSession.createDurableSubscriber(topic,
							m_durableSubscriberName);
				}
			} else {
				if (m_selector != null) {
					m_topicSubscriber = m_topicSession.createSubscriber(topic, m_selector, false);
				} else {
					m_topicSubscriber = m_topicSession.createSubscriber(topic);
				}
			}

			// Listeners are registered before start() so no message or connection error arrives
			// while no listener is set.
			m_topicSubscriber.setMessageListener(this);
			m_topicConnection.setExceptionListener(this);
			m_topicConnection.start();

			log.debug("Message Dispatcher hooked on : " + m_topicName);
		} catch (NamingException e) {
			log.error(
					"Cannot create subscriber, Topic not found : topic/" + m_topicName + " JBoss config is wrong !",
					e);
		}
	}

	protected void manageTopIcConnection(TopicConnection tc) {
	}

	/**
	 * Disconnect from the topic.
	 */
	private void destoryPublisherOnTopic() throws JMSException {
		log.debug("Stop subscription on " + m_topicName);

		// A subscriber that never connected, or is already disconnected, has a null connection, so
		// repeated disconnects do nothing.
		if (m_topicConnection != null) {
			try {
				if (m_topicSession != null) {
					m_topicSession.close();
				}
			} catch (JMSException e1) {
				IgnoredException.ignore(e1);
			}
			try {
				m_topicConnection.close();
			} catch (JMSException e) {
				IgnoredException.ignore(e);
			}
			// Clearing the fields lets start() and getSession() see the subscriber as disconnected
			// and connect again.
			m_topicSession = null;
			m_topicSubscriber = null;
			m_topicConnection = null;
		}
	}

	/**
	 * Get notified of JMS connection exceptions when they occur.
	 */
	public void onException(JMSException exception) {
		log.warn("JMS Exception : " + exception.getLocalizedMessage() + "\n" + exception.getCause());

		// test for socket exception
		Throwable cause = exception.getCause();
		boolean notifyDisconnect = false;
		// Only socket or I/O causes count as a lost link (SocketException is itself an
		// IOException). Other JMS errors are just logged.
		if (cause instanceof SocketException) {
			notifyDisconnect = true;
		} else if (cause instanceof IOException) {
			notifyDisconnect = true;
		}

		if (notifyDisconnect) {
			log.warn("JMS SocketException -> Disconnected !");
			// Disconnect runs before the delegate is told, so the delegate can reconnect without
			// stale resources left behind.
			disconnect();
			log.debug("JMS SocketException -> notify listener");
			m_subscriberDelegate.notifyJMSDisconnected(this, exception);
		}
	}

	/**
	 * Return the actual connection session.
	 */
	protected TopicSession getSession() {
		// Connects lazily. The result can still be null if the JNDI lookup failed.
		if (m_topicSession == null)
			connect();
		return m_topicSession;
	}

	/**
	 * Start the asynchronous pool.
	 */
	protected void start() {
		synchronized (m_jmsLock) {
			// At most one dispatcher thread is started. stop() resets poolThread, so after a stop,
			// start() starts a new thread.
			if (poolThread == null) {
				if (m_topicConnection == null) {
					connect();
				}
				running = true;
				poolThread = new Thread(this, "JMS Message Dispatcher thread (" + m_topicName + ")");
				poolThread.start();
			}
		}
	}

	/**
	 * Stop the asynchronous pool.
	 */
	protected void stop() {
		synchronized (m_jmsLock) {
			if (poolThread != null) {
				poolThread.interrupt();
				poolThread = null;
			}
			running = false;
		}
	}

	/**
	 * Inherit from MessageListener
	 *
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public void onMessage(Message message) {
		try {
			pushMessage(message);
		} catch (Exception ex) {
			m_subscriberDelegate.notifyJMSErrorOccured(this, ex);
		}
	}

	/**
	 * Push a message to the pool.
	 */
	private void pushMessage(Message m) {
		synchronized (m_jmsLock) {
			// The delegate is never called here on the JMS delivery thread; the message is queued
			// and handed over on the dispatcher thread.
			messageList.add(0, m);
			// m_jmsSynchro is taken inside m_jmsLock only to call notify(); run() never holds
			// m_jmsLock while it waits, so the two locks cannot deadlock.
			synchronized (m_jmsSynchro) {
				m_jmsSynchro.notify();
			}
		}
	}

	/**
	 * Pop a message from the list.
	 */
	private Message popMessage() {
		Message result = null;

		synchronized (m_jmsLock) {
			int index = messageList.size() - 1;
			// For an empty queue the index is -1 and null is returned.
			if (index > -1) {
				result = (Message) messageList.remove(index);
			}
		}

		return result;
	}

	/**
	 * Return <CODE>true</CODE> if there is a complete message waiting for a
	 * sink
	 */
	private boolean hasNewMessage() {
		boolean result = false;

		synchronized (m_jmsLock) {
			result = (messageList.size() != 0);
		}
		return result;
	}

	/**
	 * @see Runnable#run()
	 *
	 */
	@Override
	public void run() {
		// Drains every queued message, then waits. The one-second timeout limits how long a
		// message stays queued if a notify arrives before wait() starts.
		while (running) {
			try {
				while (hasNewMessage()) {
					Message m = popMessage();
					m_subscriberDelegate.notifyJMSMessageReceived(this, m);
				}

				synchronized (m_jmsSynchro) {
					m_jmsSynchro.wait(1000);
				}
			} catch (InterruptedException ex) {
				break;
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
				m_subscriberDelegate.notifyJMSErrorOccured(this, ex);
			}
		}
	}

}
