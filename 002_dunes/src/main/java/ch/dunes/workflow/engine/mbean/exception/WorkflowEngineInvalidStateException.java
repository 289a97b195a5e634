/*
 * Unchecked exception that carries only a message string.
 */
package ch.dunes.workflow.engine.mbean.exception;

public class WorkflowEngineInvalidStateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WorkflowEngineInvalidStateException(String string) {
		super(string);
	}

}
