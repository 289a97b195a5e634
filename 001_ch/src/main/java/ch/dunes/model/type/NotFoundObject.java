package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Stands for an object whose string form could not be resolved, for instance a reference to an
 * object that no longer exists. It keeps the type and the string form, so the value is written
 * back unchanged.
 */
public class NotFoundObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String originalType;
	private final String originalStringRepresentation;

	public NotFoundObject(String originalType, String originalStringRepresentation) {
		this.originalType = originalType;
		this.originalStringRepresentation = originalStringRepresentation;
	}

	public String getOriginalType() {
		return originalType;
	}

	public String getOriginalStringRepresentation() {
		return originalStringRepresentation;
	}
}
