/*
 * Publishes each workflow execution request as is to the topic given at construction, with null as
 * its message properties.
 */
package com.vmware.o11n.messaging.workflow;

import ch.dunes.jms.LocalPublisher;

import com.vmware.o11n.messaging.workflow.jms.WorkflowExecutionMessage;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Publishes requests to run workflow tokens as object messages.
 */
public class WorkflowExecutionRequestMessagePublisher extends LocalPublisher {

	public WorkflowExecutionRequestMessagePublisher(Topic topic) {
		super(topic, false);
	}

	/**
	 * A JMS failure is thrown on to the caller, not logged here.
	 */
	public void requestWorkflowTokenExecution(WorkflowExecutionMessage message) throws JMSException {
		publish(message, null);
	}
}
