/*
 * Receives messages from one named JMS queue on its own thread and passes each one to a delegate.
 * Subclasses give the server URL and the JNDI name of the connection factory. connect looks these
 * up and opens a non-transacted, auto-acknowledge receiver, with a selector if one was set. start
 * connects if needed and launches a low-priority thread that runs run. run blocks on receive until
 * stop clears the running flag. Socket or I/O failures close the connection and tell the delegate.
 * m_jmsLock serializes connect, start, stop and disconnect.
 */
package ch.dunes.model.client;

import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public abstract class VSOQueueReceiver implements Runnable,ExceptionListener
{
  private static final int JMS_THREAD_PRIORITY = 3;
  protected VSOQueueReceiverDelegate m_receiverDelegate;
  private String m_queueName ;
  protected Logger log = Logger.getLogger(this.getClass().getName()) ;
  private transient QueueSession        m_queueSession ;
  private transient QueueConnection     m_queueConnection ;
  private transient QueueReceiver     m_queueReceiver ;
  private String m_connectionId ;
  private String m_selector;
  /**
   * Loop flag for run. start sets it. stop clears it, and so does run itself when the receiver is
   * gone or a non-JMS error occurs.
   */
  private boolean running ;
  private Object m_jmsSynchro = new Object() ;
  private Object m_jmsLock    = new Object() ;   
  /**
   * Non-null while a dispatcher thread is started and not yet stopped, so start does not launch a
   * second one.
   */
  private Thread poolThread;

  public VSOQueueReceiver(String topicName,VSOQueueReceiverDelegate ml)
  {
    this(topicName,ml,null);
  }
  
  public VSOQueueReceiver(String queueName,VSOQueueReceiverDelegate ml,String connId)
  {
    m_queueName = queueName ;
    m_receiverDelegate = ml;
    m_connectionId = connId ;
  }

  public void setMessageSelected(String sel)
  {
    // Read only in createReceiverOnQueue, so it must be set before connect or start.
    m_selector = sel;
  }

  public void connect() throws JMSException
  {
    synchronized (m_jmsLock)
    {
      createReceiverOnQueue();       
    }
  }

  public void disconnect()
  {
    synchronized (m_jmsLock)
    {
      // The thread is stopped first, so the closed connection is not reported to the delegate as a
      // receive error.
      stop();
      try
      {
        destoryReceiverOnQueue();
      }
      catch (JMSException e)
      {
        log.debug("Cannot disconnect to queue named : "+m_queueName,e);
      }
    }
  }
  
  protected abstract String getQueueConnectionFactoryJndiName();
  protected abstract String getServerUrl() ;
  
  protected InitialContext getServerJndiContext(String url) throws NamingException
  {
    Properties props = new Properties();     
    // Values set as system properties take priority; the JBoss naming defaults are used only when
    // they are unset.
    String initial = System.getProperty("java.naming.factory.initial","org.jnp.interfaces.NamingContextFactory");
    props.setProperty("java.naming.factory.initial", initial);
    String pkgs = System.getProperty("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces");;
    props.setProperty("java.naming.factory.url.pkgs", pkgs);
    if (url != null) props.setProperty("java.naming.provider.url", url);
    
    return new InitialContext(props);
  }
    
  private void createReceiverOnQueue() throws JMSException
  {
    log.debug("Create Receiver on : "+ m_queueName);
    try 
    {
      // A NamingException below is logged and not rethrown. If the lookup fails, m_queueConnection
      // stays null and the thread started afterwards finds no receiver and ends at once.
      InitialContext jndiContext = getServerJndiContext( getServerUrl() ); 
      QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory)jndiContext.lookup( getQueueConnectionFactoryJndiName());
      Queue queue = (Queue)jndiContext.lookup( m_queueName);
      m_queueConnection = queueConnectionFactory.createQueueConnection();
      if (m_connectionId != null)
      {
        // The client ID is set before the session is created, since JMS allows setClientID only
        // before any other use of the connection.
        m_queueConnection.setClientID(m_connectionId); 
      }
      
      m_queueSession = m_queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      if (m_selector != null) 
      {
        m_queueReceiver = m_queueSession.createReceiver(queue,m_selector);
      }
      else
      {
        m_queueReceiver = m_queueSession.createReceiver( queue );
      }

      // The listener is registered before start, so errors during delivery reach onException.
      m_queueConnection.setExceptionListener(this);
      m_queueConnection.start();
      log.debug("Message Dispatcher hooked on : "+m_queueName);
    }
    catch (NamingException e)
    {
      log.error("Cannot create subscriber, Topic not found : '"+m_queueName+"' JBoss config is wrong !", e);
    }
  }

  protected void manageQueueConnection(QueueConnection tc)
  {
  }

  private void destoryReceiverOnQueue() throws JMSException
  {
    log.debug("Stop receiver on "+m_queueName);
    if (m_queueConnection != null)
    {
      // The listener is removed before close, so errors raised while closing do not re-enter
      // onException and disconnect a second time.
      m_queueConnection.setExceptionListener(null);
      try
      {
        m_queueConnection.close();
      }
      catch (JMSException e)
      {
        // already closed probably
      }
      // Clearing these fields lets a later start see m_queueConnection == null and reconnect.
      m_queueSession = null;
      m_queueReceiver = null;
      m_queueConnection = null;
    }   
  }
  
  public void onException(JMSException exception)
  {
    log.warn("JMS Exception : "+exception.getLocalizedMessage()+"\n"+exception.getCause());
    Throwable cause = exception.getCause() ;
    boolean notifyDisconnect = false;
    // SocketException is a subclass of IOException, so both branches count as a lost link; other
    // causes are only logged.
    if (cause instanceof SocketException) 
    {
       notifyDisconnect = true;
    }
    else if (cause instanceof IOException)
    {
      notifyDisconnect = true;
    }
    
    if (notifyDisconnect)
    {
      log.warn("JMS SocketException -> Disconnected !");
      // The receiver is stopped and closed before the delegate is told, so the delegate can call
      // start to reconnect.
      disconnect() ;
      log.debug("JMS SocketException -> notify listener");
      m_receiverDelegate.notifyJMSDisconnected (this,exception);
    }
  }
  
  protected void start()
  {
    synchronized (m_jmsLock)
    {
      if (poolThread == null)
      {
        try
        {
          if (m_queueConnection == null)
          {
            connect();    
          }
          // Set before the thread starts, so run does not see false and exit at once.
          running = true ;
          poolThread = new Thread(this,"JMS Message Dispatcher thread ("+m_queueName+")");
          poolThread.setPriority(JMS_THREAD_PRIORITY);
          poolThread.start();
        }
        catch (JMSException ex)
        {
          log.error("Cannot connect to queue named : "+m_queueName+" reason : "+ex);
          log.debug("Cannot connect to queue",ex);
        }       
      }
    }
  }

  protected void stop()
  {
    synchronized (m_jmsLock)
    {
      if (poolThread != null) poolThread.interrupt() ;
      // Clearing the field lets the next start create a new thread.
      poolThread = null ;
      running = false ;   
    }
  }

  public void run()
  {
    if (!running) 
    {
      log.debug("Thread terminated before run()" );
    }

    while (running == true)
    {
      try
      {      
        if (m_queueReceiver != null)
        {
          // Blocks with no timeout. A null result is skipped and the loop checks running again.
          Message m = m_queueReceiver.receive(); 
          if (m != null)
          {
            try
            {
              m_receiverDelegate.notifyJMSMessageReceived(this,m);
            }
            catch (RuntimeException ex)
            {
              log.error("Message handling failed on queue : "+m_queueName, ex);
            }
          }
        } 
        else
        {
          running = false ;
          log.debug("m_queueReceiver is null in thread");
        }  
      }
      catch (JMSException ex)
      {
        // Errors after stop, such as from the connection being closed, are not reported.
        if (running == true)
        {             
          m_receiverDelegate.notifyJMSErrorOccured(this,ex);
          // A receiver that keeps failing at once is tried again after a second, not in a busy loop
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException exInterrupted)
          {
            // An interrupt during the back-off, as sent by stop, ends the loop.
            running = false ;
          }
        }
      }
      catch (Exception ex)
      {
        // Any other failure stops the dispatcher
        running = false ;
      }     
    }
  }
}
