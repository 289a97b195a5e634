package ch.dunes.mbean.util;

/**
 * A failure of a server component, e.g. a policy handler that cannot load its policy.
 */
public class DunesMBeanException extends Exception {

	private static final long serialVersionUID = 1L;

	public DunesMBeanException(String message) {
		super(message);
	}
}
