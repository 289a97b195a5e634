package ch.dunes.model.tagging;

import ch.dunes.util.URI;

/**
 * Command that targets an object identified by its URI.
 */
public interface IObjectCommand {
	
	/**
	 * The URI of the object the command acts on.
	 */
	URI getObjectUri();
}
