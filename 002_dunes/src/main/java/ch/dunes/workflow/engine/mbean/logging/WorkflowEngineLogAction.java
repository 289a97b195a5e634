/*
 * Lists the workflow engine events that can be logged, each with a fixed default short
 * description. DefaultWorkflowLogHandler uses this text when the WorkflowLogMessage carries no
 * short description of its own. It also compares these constants by identity to set severity:
 * failed gives 2, cancelling and canceled give 1, and all others give 0.
 */
package ch.dunes.workflow.engine.mbean.logging;

public enum WorkflowEngineLogAction {

	WorkflowExecutionFinished("Workflow is completed"),
	WorkflowExecutionTransition(""),
	WorkflowExecutionStarted("Workflow has started"),
	WorkflowExecutionResumed("Workflow is resumed"),
	WorkflowExecutionInteractionAnswered("Workflow input has been answered"),
	WorkflowExecutionCancelling("Workflow is canceling"),
	WorkflowExecutionCanceled("Workflow is canceled"),
	WorkflowExecutionWaitingUserInput("Workflow is waiting on user input"),
	WorkflowExecutionBusinessStatusChanged("Business status has changed"),
	WorkflowExecutionPaused("Workflow is paused"),
	WorkflowExecutionFailed("Workflow has failed"),
	WorkflowCredentialsChanged("Credentials changed"),
	UserInteractionAnswered("User Interaction Answered");

	private final String shortDescription;

	WorkflowEngineLogAction(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}
}
