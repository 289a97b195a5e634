package ch.dunes.util.security;

/**
 * A session id stored in place of a password (e.g. the running password of a workflow token), so
 * that the run goes on with the session of the user who started it. Such a value is the session
 * id behind the prefix {@value #SESSION_PREFIX}.
 */
public final class PasswordTokenUtils {

	public static final String SESSION_PREFIX = "__session__:";

	private PasswordTokenUtils() {
	}

	/**
	 * @return the password value that stands for the session
	 */
	public static String prepare(String sessionId) {
		return SESSION_PREFIX + sessionId;
	}

	/**
	 * @return the session id the value stands for, or null when it is a plain password or null
	 */
	public static String extractSessionId(String password) {
		if (password != null && password.startsWith(SESSION_PREFIX)) {
			return password.substring(SESSION_PREFIX.length());
		}
		return null;
	}
}
