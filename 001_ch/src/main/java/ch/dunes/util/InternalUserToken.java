package ch.dunes.util;

/**
 * The credentials of the server's own internal user, "internal" with an empty password (the name
 * {@link ch.dunes.model.dunes.Policy#isInternal()} checks for).
 */
public class InternalUserToken extends UserToken {

	private static final long serialVersionUID = 1L;

	public InternalUserToken() {
		super("internal", new char[0]);
	}
}
