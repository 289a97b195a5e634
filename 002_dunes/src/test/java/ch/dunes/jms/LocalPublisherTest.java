/*
 * Runs the policy and workflow-signal publishers against a HornetQ broker embedded in the test
 * JVM. A LocalSubscriber checks that message selectors let through only the messages meant for it.
 * The broker and its connection factory are started once for the class and shared by every test,
 * and each test opens and closes its own publisher and subscriber. Received queues delivered
 * messages, so a test can wait for the one it expects and then wait briefly to show that nothing
 * else arrives.
 */
package ch.dunes.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ch.dunes.scripting.handler.util.SDKTriggerPropertiesHelper;

import com.vmware.o11n.messaging.policy.PolicyNotificationCenter;
import com.vmware.o11n.messaging.workflow.WorkflowSignalMessagePublisher;
import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.jms.server.config.impl.JMSConfigurationImpl;
import org.hornetq.jms.server.config.impl.TopicConfigurationImpl;
import org.hornetq.jms.server.embedded.EmbeddedJMS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishers and subscribers over an embedded in-VM broker.
 */
public class LocalPublisherTest {

	private static EmbeddedJMS broker;
	private static TopicConnectionFactory factory;

	@BeforeClass
	public static void startBroker() throws Exception {
		Configuration config = new ConfigurationImpl();
		// Without persistence and security the broker needs no stored state or credentials. The
		// journal directory is still set, to a folder under java.io.tmpdir.
		config.setPersistenceEnabled(false);
		config.setSecurityEnabled(false);
		config.setJournalDirectory(System.getProperty("java.io.tmpdir") + "/hornetq-test/journal");
		// The in-VM acceptor is what the factory's in-VM connector below connects to, so clients
		// reach the broker without network sockets.
		config.getAcceptorConfigurations().add(new TransportConfiguration(InVMAcceptorFactory.class.getName()));
		JMSConfigurationImpl jmsConfig = new JMSConfigurationImpl();
		// Each topic gets a JNDI name that the tests look up through broker.lookup.
		jmsConfig.getTopicConfigurations().add(new TopicConfigurationImpl("PolicyEventBusTopic", "/topic/PolicyEventBusTopic"));
		jmsConfig.getTopicConfigurations().add(new TopicConfigurationImpl("WorkflowSignalTopic", "/topic/WorkflowSignalTopic"));
		broker = new EmbeddedJMS();
		broker.setConfiguration(config);
		broker.setJmsConfiguration(jmsConfig);
		broker.start();
		factory = (TopicConnectionFactory) HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.TOPIC_CF,
				new TransportConfiguration(InVMConnectorFactory.class.getName()));
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	private static class Received implements MessageListener {
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

		@Override
		public void onMessage(Message message) {
			// Called on the JMS delivery thread; the blocking queue hands the message over to the
			// test thread.
			messages.add(message);
		}

		Message next(long millis) throws InterruptedException {
			return messages.poll(millis, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void triggersReachOnlyTheSelectedOwnerAcrossReconnects() throws Exception {
		Topic topic = (Topic) broker.lookup("/topic/PolicyEventBusTopic");
		PolicyNotificationCenter center = new PolicyNotificationCenter(topic, null);
		center.setTopicConnectionFactory(factory);
		center.connect();
		Received received = new Received();
		LocalSubscriber subscriber = new LocalSubscriber(factory, topic, received);
		// The selector admits only messages whose ownerId property is 'a', so the event posted for
		// owner 'b' must never arrive.
		subscriber.setMessageSelected("ownerId='a'");
		try {
			// Two rounds of connect and disconnect check that the selector still holds after the
			// subscriber reconnects. HOST differs per round, so a message left over from the first
			// round would fail the properties check.
			for (int round = 0; round < 2; round++) {
				subscriber.connect();
				Properties values = new Properties();
				values.setProperty("HOST", "h" + round);
				center.postCustomEvent("evt", "b", null);
				center.postCustomEvent("evt", "a", values);

				Message message = received.next(5000);
				assertNotNull(message);
				assertEquals(3, message.getIntProperty("type"));
				assertEquals("evt", message.getStringProperty("triggerName"));
				assertEquals(values, SDKTriggerPropertiesHelper.extractProperties(message));
				// The short wait shows that no second message got through, such as the one for
				// owner 'b'.
				assertNull(received.next(300));
				// The finally block disconnects again, so this test also expects a repeated
				// disconnect not to throw.
				subscriber.disconnect();
			}
		} finally {
			subscriber.disconnect();
			center.disconnect();
		}
	}

	@Test
	public void signalMessagesAreSelectedByType() throws Exception {
		Topic topic = (Topic) broker.lookup("/topic/WorkflowSignalTopic");
		WorkflowSignalMessagePublisher publisher = new WorkflowSignalMessagePublisher(topic);
		publisher.setTopicConnectionFactory(factory);
		publisher.connect();
		Received answers = new Received();
		LocalSubscriber subscriber = new LocalSubscriber(factory, topic, answers);
		subscriber.setMessageSelected("type = " + WorkflowSignalMessage.TYPE_INPUT_ANSWERED);
		subscriber.connect();
		try {
			// The timer message for token t1 does not match the selector and must be filtered out;
			// only the input-answered message for t2 arrives.
			publisher.postMessage(WorkflowSignalMessage.timerMessage("t1"));
			publisher.postMessage(WorkflowSignalMessage.inputAnsweredMessage("t2", "i2"));

			Message message = answers.next(5000);
			assertNotNull(message);
			WorkflowSignalMessage.WorkflowInputAnsweredSignalMessage answer = (WorkflowSignalMessage.WorkflowInputAnsweredSignalMessage) ((ObjectMessage) message)
					.getObject();
			assertEquals("t2", answer.getWorkflowTokenId());
			assertEquals(WorkflowSignalMessage.SIGNAL_USER_INTERACTION, message.getIntProperty("signalType"));
			assertNull(answers.next(300));
		} finally {
			subscriber.disconnect();
			publisher.disconnect();
		}
	}

	@Test(expected = javax.jms.IllegalStateException.class)
	public void publishingWithoutConnectionFails() throws Exception {
		// The publisher is never connected, so publishing is expected to fail with the JMS
		// IllegalStateException.
		new LocalPublisher((Topic) broker.lookup("/topic/WorkflowSignalTopic"), false).publish("text", null);
	}
}
