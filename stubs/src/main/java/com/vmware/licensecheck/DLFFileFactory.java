/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

/**
 * Licence data read from a file; the stand-in reads nothing.
 */
public class DLFFileFactory implements IDLFFactory {

	public DLFFileFactory(String path) {
	}
}
