/*
 * Checked exception for failures to create a UUID, so callers of createUUID must catch or declare
 * it; each constructor delegates to Exception.
 */
package com.vmware.o11n.model.loader.project;

public class UUIDGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UUIDGenerationException() {
	}

	public UUIDGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

	public UUIDGenerationException(String message) {
		super(message);
	}

	public UUIDGenerationException(Throwable cause) {
		super(cause);
	}

}
