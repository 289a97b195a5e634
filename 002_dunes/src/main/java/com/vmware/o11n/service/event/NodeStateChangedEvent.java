package com.vmware.o11n.service.event;

import com.vmware.o11n.model.server.NodeState;

import org.springframework.context.ApplicationEvent;

/**
 * Published when this server node moves from one state to another, e.g. from running to standby.
 */
public class NodeStateChangedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final NodeState oldState;
	private final NodeState newState;

	public NodeStateChangedEvent(Object source, NodeState oldState, NodeState newState) {
		super(source);
		this.oldState = oldState;
		this.newState = newState;
	}

	public NodeState getOldState() {
		return oldState;
	}

	public NodeState getNewState() {
		return newState;
	}
}
