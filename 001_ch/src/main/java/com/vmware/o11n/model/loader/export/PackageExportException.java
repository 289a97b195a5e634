/*
 * Checked exception for package export failures; its four constructors pass message and cause
 * straight to Exception.
 */
package com.vmware.o11n.model.loader.export;

public class PackageExportException extends Exception {

	private static final long serialVersionUID = 1L;

	public PackageExportException() {
		super();
	}

	public PackageExportException(String message) {
		super(message);
	}

	public PackageExportException(Throwable cause) {
		super(cause);
	}

	public PackageExportException(String message, Throwable cause) {
		super(message, cause);
	}

}
