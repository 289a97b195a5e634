/*
 * Contract for tracking workflow user interactions per tenant and run: adding, resuming and
 * removing them by workflow token id, with start and stop hooks.
 */
package ch.dunes.workflow.signal.userinteraction;

public interface IUserInteractionService {
	void addUserInteraction(String tenantName, String runIdentity, UserInteraction userInteraction);
	
	void resumeUserInteraction(String tenantName, String runIdentity, UserInteraction userInteraction);

	boolean removeUserInteraction(String workflowTokenId);

	void start() throws Exception;

	void stop();
}
