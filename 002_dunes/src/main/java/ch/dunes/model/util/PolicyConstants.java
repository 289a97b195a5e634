package ch.dunes.model.util;

/**
 * Settings shared by the policy and workflow engines.
 */
public class PolicyConstants {

	/**
	 * System property that starts the server in safe mode.
	 */
	public static final String SAFE_MODE_PROPERTY = "ch.dunes.server.safe-mode";

	private PolicyConstants() {
	}

	/**
	 * In safe mode the server does not resume the workflows that were running when it stopped; it
	 * is set with the system property "ch.dunes.server.safe-mode=true".
	 */
	public static boolean isSafeMode() {
		return Boolean.getBoolean(SAFE_MODE_PROPERTY);
	}
}
