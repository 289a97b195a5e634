package ch.dunes.vso.sdk.xml;

/**
 * Thrown when a plug-in element (module, datasource, finder, property, mapping) is added under a
 * name that is already taken; the message is that name.
 */
public class AlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyExistsException(String name) {
		super(name);
	}
}
