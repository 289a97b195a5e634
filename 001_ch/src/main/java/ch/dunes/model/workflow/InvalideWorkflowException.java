/*
 * Checked exception whose message carries the reason a workflow is invalid.
 */
package ch.dunes.model.workflow;

public class InvalideWorkflowException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor with reason.
   * 
   * @param reason
   */
  public InvalideWorkflowException(String reason) {
    super(reason);
  }
}
