package ch.dunes.vso.sdk.api;

/**
 * Given to a plug-in factory to tell the server that inventory objects changed.
 */
public interface IPluginNotificationHandler {

	/**
	 * @param type type of the changed object
	 * @param id id of the changed object, null for all objects of the type
	 */
	void notifyElementUpdated(String type, String id);
}
