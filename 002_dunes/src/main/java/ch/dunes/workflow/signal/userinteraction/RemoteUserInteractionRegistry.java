/*
 * Callback that receives each newly added user interaction together with its tenant and run
 * identity.
 */
package ch.dunes.workflow.signal.userinteraction;

public interface RemoteUserInteractionRegistry {
	void registerNewUserInteraction(String tenantName, String runIdentity, UserInteraction userInteraction);
}
