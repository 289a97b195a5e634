/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

/**
 * Raised when the licence data cannot be used.
 */
public class DLFException extends Exception {

	private static final long serialVersionUID = 1L;

	public DLFException(String message) {
		super(message);
	}
}
