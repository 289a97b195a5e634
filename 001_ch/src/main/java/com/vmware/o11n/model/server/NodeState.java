/*
 * Lists the lifecycle states of a server node, each tied to a fixed integer code from 1 to 5;
 * toCode and toNodeStateType convert in both directions.
 */
package com.vmware.o11n.model.server;

public enum NodeState {
	STARTING(1),
	STANDBY(2),
	RESUMING(3),
	RUNNING(4),
	SHUTDOWN(5);

	private final int code;

	private NodeState(int code) {
		this.code = code;
	}

	public static NodeState toNodeStateType(int code) {
		switch (code) {
		case 1:
			return STARTING;
		case 2:
			return STANDBY;
		case 3:
			return RESUMING;
		case 4:
			return RUNNING;
		case 5:
			return SHUTDOWN;
		default:
			// Any code outside 1 to 5 throws an unchecked exception instead of returning null.
			throw new RuntimeException("Unknown ClusterNodeState code: " + code);
		}
	}

	public int toCode() {
		return code;
	}
}
