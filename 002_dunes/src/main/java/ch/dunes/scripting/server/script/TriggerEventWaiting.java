/*
 * Blocks a caller until a policy trigger event for one owner id and trigger name arrives on the
 * local JMS policy event topic, a time limit passes, or the wait is cancelled. The constructor
 * builds a subscriber with this object as its listener. waitCustomEvent connects it, polls the
 * shared state while sleeping and checking the deadline, then disconnects and returns the event or
 * throws. onMessage runs on the JMS side and sets the state to received or, on a JMS error, to
 * canceled, which ends the polling loop. An instance can wait only once.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.jms.LocalSubscriber;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.handler.util.SDKTriggerPropertiesHelper;
import ch.dunes.util.ThreadHelper;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.util.Calendar;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.hornetq.spi.core.naming.BindingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerEventWaiting implements MessageListener {

  /**
   * States held in m_state: the wait loop runs only while the state is STATE_WAITING, so any other
   * value set by the listener, the timeout check or cancel ends it.
   */
  public static final int STATE_VIRGINE = 0;
  public static final int STATE_WAITING = 1;
  public static final int STATE_RECEIVED = 2;
  public static final int STATE_TIMEOUT = -1;
  public static final int STATE_CANCELED = -2;

  private PolicyEventTrigger m_event;
  protected Logger log = LoggerFactory.getLogger(getClass());
  private LocalSubscriber m_eventBusSubscriber;
  private String m_triggerName;
  private String m_id;
  private long m_timeout;
  /**
   * Volatile because onMessage and cancel can change it from other threads while waitCustomEvent
   * polls it.
   */
  private volatile int m_state = 0;
  private long m_start;
  private JMSException m_error;
  private Calendar m_endDate;

  public TriggerEventWaiting(String id, String triggerName, long timeoutMili) {
    this(id, triggerName);
    if (timeoutMili < 0) {
      throw new IllegalArgumentException("timeoutMili < 0");
    }
    // Zero switches off the elapsed-time check; with no end date set, such a wait has no time
    // limit.
    m_timeout = timeoutMili;
  }

  public TriggerEventWaiting(String id, String triggerName, Calendar calendar) {
    this(id, triggerName);
    if (calendar == null) {
      throw new IllegalArgumentException("calendar == null");
    }
    m_endDate = calendar;
  }

  private TriggerEventWaiting(String id, String triggerName) {
    if (triggerName == null) {
      throw new IllegalArgumentException("eventName == null");
    }
    if (id == null) {
      throw new IllegalArgumentException("id == null");
    }
    m_triggerName = triggerName;
    m_id = id;

    // The subscriber is only created here; it is connected in waitCustomEvent and nowhere else.
    Topic topic = (Topic) Bootstrap.getBean(BindingRegistry.class).lookup("/topic/PolicyEventBusTopic");
    ConnectionFactory factory = Bootstrap.getBean("localConnectionFactory", ConnectionFactory.class);
    m_eventBusSubscriber = new LocalSubscriber((TopicConnectionFactory) factory, topic, this);
  }

  public PolicyEventTrigger waitCustomEvent() throws JMSException, InterruptedException {
    boolean isInterrupted = false;
    if (m_state != STATE_VIRGINE) {
      throw new IllegalStateException("Already used");
    }

    // Set before connecting so that an event delivered right after connect is not overwritten by
    // this assignment.
    m_state = STATE_WAITING;

    connectJms();

    m_start = System.currentTimeMillis();
    while (m_state == STATE_WAITING) {
      try {
        ThreadHelper.randomSleep(150);
        checkTimeout();
      } catch (InterruptedException e) {
        // Interruption is recorded and turned into a cancel so the loop exits and the subscriber
        // is still disconnected before the InterruptedException is rethrown.
        isInterrupted = true;
        cancel();
      }
    }

    disconnectJms();

    if (isInterrupted) {
      throw new InterruptedException("Interrupted");
    }

    // An error captured by onMessage is rethrown to the waiter only after disconnecting.
    if (m_error != null) {
      throw m_error;
    }

    // Null after a timeout or cancel.
    return m_event;
  }

  private void connectJms() {
    m_eventBusSubscriber.connect();
  }

  private void disconnectJms() {
    m_eventBusSubscriber.disconnect();
  }

  private void checkTimeout() {
    boolean cont = true;
    long now = System.currentTimeMillis();
    // A duration counts from m_start: with a timeout of 5000 and a start at t, the wait times out
    // once now passes t+5000. Otherwise the end date is compared, and Calendar.after(null) is
    // false, so a zero duration without an end date never times out.
    if (m_timeout > 0 && now - m_start > m_timeout) {
      cont = false;
    } else {
      Calendar cal = Calendar.getInstance();
      if (cal.after(m_endDate)) {
        cont = false;
      }
    }

    // A received event is never turned into a timeout, even if the deadline passed in the same
    // poll.
    if (cont == false && m_state != STATE_RECEIVED) {
      m_state = STATE_TIMEOUT;
    }
  }

  public void cancel() {
    // Cancelling after the event arrived keeps the received state, so the event is still returned.
    if (m_state != STATE_RECEIVED) {
      m_state = STATE_CANCELED;
    }
  }

  /**
   * OK, we get the event in, let's notify our waiter
   */
  protected void received(Properties prop) {
    m_event = new PolicyEventTrigger(m_triggerName, prop);
    m_state = STATE_RECEIVED;
  }

  /**
   * MessageListener Interface
   */
  public void onMessage(Message mess) {
    try {
      int type = mess.getIntProperty("type");
      // only policy trigger messages are of interest
      if (type == 3) {
        String id = mess.getStringProperty("ownerId");
        String triggerName = mess.getStringProperty("triggerName");
        // Events from other owners or triggers on the shared topic are ignored.
        if (triggerName != null && id != null && id.equals(m_id) && triggerName.equals(m_triggerName)) {
          received(SDKTriggerPropertiesHelper.extractProperties(mess));
        }
      }
    } catch (JMSException e) {
      m_error = e;
      log.error("JMS Error", e);
      m_state = STATE_CANCELED;
    }
  }
}
