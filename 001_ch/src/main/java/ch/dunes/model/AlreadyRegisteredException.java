package ch.dunes.model;

/**
 * Thrown when an object is registered to a factory that already holds an object with the same id.
 */
public class AlreadyRegisteredException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an AlreadyRegisteredException for the given object id.
	 * 
	 * @param id
	 *            the id of the object already registered.
	 */
	public AlreadyRegisteredException(String id) {
		super("Object with id '" + id + "' is already registered");
	}
}
