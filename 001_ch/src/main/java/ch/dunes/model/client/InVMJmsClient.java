/*
 * Connects a VSOFactoryClient to a JMS broker in the same JVM through the HornetQ in-VM connector.
 * Messages from three topics are handed to the client's onMessage. init stores the client and
 * builds a JNDI context. connectTopics then builds the factory and opens one shared connection,
 * passing "session:/" as user name and the client's session id as password. It attaches one
 * consumer per topic and starts delivery. A JMS exception on that connection reaches
 * handleException. disconnect closes the consumers, then stops and closes the connection.
 */
package ch.dunes.model.client;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.jms.client.HornetQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InVMJmsClient implements IMessagingClient {

	protected static final Logger log = LoggerFactory.getLogger(InVMJmsClient.class);
	
	protected InitialContext jndiContext;
	protected VSOFactoryClient client;
	private HornetQConnectionFactory connectionFactory;

	protected  Connection m_jmsConnection;
	protected  MessageConsumer m_jmsChangesConsumer;
	protected  MessageConsumer m_jmsLogConsumer;
	protected  MessageConsumer m_jmsSdkNotifConsumer;
	protected  boolean remote;
	/* (non-Javadoc)
	 * @see ch.dunes.model.client.IMessagingClient#init(ch.dunes.model.client.VSOFactoryClient, java.util.Properties)
	 */
	@Override
	public void init(VSOFactoryClient client, Properties props) throws RemoteException
	{
		// A NamingException is logged and rethrown as RemoteException; any other exception is only
		// logged, so init returns normally with later fields possibly unset.
		try 
		{
			jndiContext = new InitialContext(props); 
			this.client = client;
			remote = client.isRemote();
		} 
		catch (NamingException e) 
		{
			log.error("Model connection error,Server not started (NamingException : " + e.getMessage() + ")", e);
			throw new RemoteException("Model connection error,Server not started (NamingException : " + e.getMessage() + ")",e);
		}
		catch(Exception e){
			log.error(e.getMessage(),e);
		}
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.model.client.IMessagingClient#connectTopics()
	 */
	@Override
	public void connectTopics() throws DunesServerException
	{
		try
		{
			
			Map<String, Object> connectionParams = new HashMap<String, Object>();
			// Connects to the in-VM server with the broker's default id: the id is a number.
			connectionParams.put("server-id", 0);
			TransportConfiguration transportConfiguration = new TransportConfiguration(
			InVMConnectorFactory.class.getName(), connectionParams);

			
			connectionFactory = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, transportConfiguration);
			connectionFactory.setReconnectAttempts(0); // disable reconnections

			
			// create connection ...
			createConnection((TopicConnectionFactory) connectionFactory,client.getSessionID());
		    
			// Drops messages whose ClientID property equals this client's id; for an id abc the
			// selector is (ClientID <> 'abc'). The log and SDK topics take no selector.
			String notEqualOriginatorSessionId = "ClientID <> '"+ client.getClientId() + "'";
			String messageSelector = "(" + notEqualOriginatorSessionId + ")" ;
			m_jmsChangesConsumer=enableTopicConsumer(client,"PolicyChangesTopic", messageSelector);
			m_jmsLogConsumer=enableTopicConsumer(client,"PolicyLogTopic", null);
			m_jmsSdkNotifConsumer=enableTopicConsumer(client,"SDKNotificationTopic", null);
			
			// Delivery starts only after all three consumers have their listeners, since a JMS
			// connection delivers nothing before start.
			m_jmsConnection.start();
		}
		catch(DunesServerException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new DunesServerException(e);
		}
	}
	
	// create a single topic connection, if necessary
	protected void createConnection(TopicConnectionFactory topicConnectionFactory,String sessionID) throws DunesServerException, RemoteException 
	{
		// An existing connection is reused, and repeated calls keep the first one until disconnect
		// sets the field back to null.
		if (null == m_jmsConnection)
		{
			try
			{
				m_jmsConnection = topicConnectionFactory.createTopicConnection("session:/",sessionID);
				
				// Routes asynchronous connection failures to handleException.
				m_jmsConnection.setExceptionListener(new ExceptionListener()
				{
					public void onException(JMSException ex) 
					{
						handleException(ex);
					}
				});
			} 
			catch (JMSException e)
			{
				throw new DunesServerException(e);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.model.client.IMessagingClient#disconnect()
	 */
	@Override
	public void disconnect()
	{
		closeMessageConsumer(m_jmsChangesConsumer);
		closeMessageConsumer(m_jmsLogConsumer);
		closeMessageConsumer(m_jmsSdkNotifConsumer);
		closeConnection(m_jmsConnection,true);
		m_jmsConnection = null;
	}
	
	/**
	 * Each consumer gets its own non-transacted, auto-acknowledge session on the shared
	 * connection, so createConnection must have run first.
	 */
	protected MessageConsumer enableTopicConsumer(final VSOFactoryClient client, String topicName, String messageSelector) throws JMSException 
	{
		if (m_jmsConnection == null)
		{
			throw new NullPointerException("connection is null, create it first");
		}
		Session session = m_jmsConnection.createSession(false,Session.AUTO_ACKNOWLEDGE);
		
		Destination destination = session.createTopic(topicName);
		MessageConsumer consumer = null;
		if(messageSelector != null) 
			consumer = session.createConsumer(destination, messageSelector, true);
		else 
			consumer = session.createConsumer(destination);
		
		// Every message from every topic goes to the same client.onMessage, called on the JMS
		// provider's delivery thread.
		consumer.setMessageListener(new MessageListener() {
			public void onMessage(Message m) {
				client.onMessage(m);
			}
		});

		return consumer;
	}
	
	/**
	 * A null error code and any code other than FAILOVER, compared case-insensitively, both
	 * disconnect first and then call fireConnectionLost, so listeners see the connection already
	 * closed.
	 */
	void handleException(JMSException exception)
	{
		String errorCode = exception.getErrorCode();
		if(errorCode == null)
		{
			log.warn("JMS Exception : " + exception.getLocalizedMessage() + ". Unknown error, disconnecting...");
			disconnect();
			client.fireConnectionLost(exception);
		}
		else if(errorCode.equalsIgnoreCase("FAILOVER"))
		{
			// failover: only logged, the connection is kept
			log.warn("JMS Exception : " + exception.getLocalizedMessage() + ". Reconnecting...");
		}
		else
		{
			log.warn("JMS Exception : " + exception.getLocalizedMessage() + ". Disconnecting...");
			disconnect();
			client.fireConnectionLost(exception);
		}
	}
	
	/**
	 * Close the given Connection, stopping it first if requested.
	 * Any exception thrown while stopping or closing is logged and ignored.
	 * @param con the Connection to close (may be {@code null})
	 * @param stop whether to call {@link Connection#stop()} before closing
	 */
	private void closeConnection(Connection con, boolean stop) {
		// The finally block closes the connection even when stop throws, and the outer catches
		// then absorb the first exception raised.
		try {
			if (con != null) {
				try {
					if (stop) {
						con.stop();
					}
				}
				finally {
					con.close();
				}
			}
		}
		catch (javax.jms.IllegalStateException ex) {
			log.debug("Ignoring Connection state exception - assuming already closed", ex);
		}
		catch (JMSException ex) {
			log.debug("Could not close JMS Connection", ex);
		}
		catch (Throwable ex) {
			log.debug("Unexpected exception on closing JMS Connection", ex);
		}
	}
	
	/**
	 * Close the given JMS MessageConsumer, logging any exception.
	 * @param consumer the JMS MessageConsumer to close (may be {@code null})
	 * @see javax.jms.MessageConsumer#close()
	 */
	private void closeMessageConsumer(MessageConsumer consumer) {
		if (consumer != null) {
			// Clears the interrupt flag before close and restores it in finally, so a pending
			// interrupt does not disturb closing and is not lost for the caller.
			boolean wasInterrupted = Thread.interrupted();
			try {
				consumer.close();
			}catch (JMSException ex) {
				log.trace("Could not close JMS MessageConsumer", ex);
			}
			catch (Throwable ex) {
				log.trace("Unexpected exception on closing JMS MessageConsumer", ex);
			}
			finally {
				if (wasInterrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see ch.dunes.model.client.IMessagingClient#disconnectAsync()
	 */
	@Override
	public void disconnectAsync() {
		// Runs disconnect on a new thread and returns at once; the caller gets no signal when it
		// ends or whether it succeeded.
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				disconnect();
			}
	    	
        }); 
        thread.start();
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.model.client.IMessagingClient#createConnection()
	 */
	@Override
	public Connection createConnection() throws DunesServerException
	{
		// Must follow connectTopics, which sets connectionFactory. Each call opens a further
		// connection that the caller owns and must close, since disconnect does not track it.
		try {
			return connectionFactory.createConnection();
		} catch (JMSException e) {
			log.debug("Unexpected exception on creating JMS Connection", e);
			throw new DunesServerException(e);
		}
	}

	
}
