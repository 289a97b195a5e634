package com.vmware.o11n.messaging.workflow;

import ch.dunes.workflow.engine.mbean.WorkflowEngine;
import ch.dunes.workflow.signal.event.EventHandler;
import ch.dunes.workflow.signal.userinteraction.UserInteractionEngine;

import com.vmware.o11n.messaging.workflow.jms.WorkflowResumeMessage;
import com.vmware.o11n.messaging.workflow.jms.WorkflowSignalMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the workflow signal messages to what acts on them: a wake-up or time-out (types 122, 123)
 * to the engine, which resumes the waiting token; an answered user interaction (124) to the user
 * interaction engine; a reached watcher condition (125) to the event handler.
 */
public class WorkflowSignalListener implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(WorkflowSignalListener.class);

	private final WorkflowEngine m_engine;
	private final UserInteractionEngine m_userInteractions;
	private final EventHandler m_eventHandler;

	public WorkflowSignalListener(WorkflowEngine engine, UserInteractionEngine userInteractions,
			EventHandler eventHandler) {
		m_engine = engine;
		m_userInteractions = userInteractions;
		m_eventHandler = eventHandler;
	}

	@Override
	public void onMessage(Message message) {
		try {
			Object signal = ((ObjectMessage) message).getObject();
			if (signal instanceof WorkflowResumeMessage) {
				m_engine.resumeWaitingWorkflow((WorkflowResumeMessage) signal);
			} else if (signal instanceof WorkflowSignalMessage.WorkflowInputAnsweredSignalMessage) {
				m_userInteractions.onMessage((WorkflowSignalMessage.WorkflowInputAnsweredSignalMessage) signal);
			} else if (signal instanceof WorkflowSignalMessage.WorkflowWatcherSignalMessage) {
				m_eventHandler.onMessage((WorkflowSignalMessage.WorkflowWatcherSignalMessage) signal);
			} else {
				log.warn("Unknown workflow signal message : " + signal);
			}
		} catch (JMSException e) {
			log.warn("Unable to read a workflow signal message", e);
		}
	}
}
