/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

/**
 * Raised when a serial number is not a valid licence.
 */
public class SerialNumException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerialNumException(String message) {
		super(message);
	}
}
