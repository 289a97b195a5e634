/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

/**
 * Checks a serial number against licence data.
 */
public interface ILicenseChecker {

	public LicenseAttributes checkSerial(String serialNum, IDLFFactory factory) throws DLFException, SerialNumException;
}
