/*
 * Engine lifecycle states, each with a fixed integer code; toWorkflowEngineStateType and toCode
 * convert between a state and its code.
 */
package com.vmware.o11n.model.workflow;

public enum WorkflowEngineState {

	STARTING (1),
	STOP (2);
	
	private final int code;
	
	private WorkflowEngineState (int code) {
		this.code = code;
	}

	public static WorkflowEngineState toWorkflowEngineStateType(int code) {
		switch (code) {
		case 1:
			return STARTING;
		case 2:
			return STOP;
		default:
			// Any code other than 1 or 2 fails with an unchecked exception instead of returning
			// null.
			throw new RuntimeException("Unknown WorkflowEngineState code: " + code);
		}
	}
	
	public int toCode() {
		return this.code;
	}
}
