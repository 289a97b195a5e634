package ch.dunes.workflow.engine.mbean;

/**
 * Thrown when the script of a workflow item cannot be run or fails; the message tells why.
 */
public class ScriptExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScriptExecutionException(String message) {
		super(message);
	}
}
