/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

/**
 * Refuses every serial number.
 */
public class LicenseChecker implements ILicenseChecker {

	@Override
	public LicenseAttributes checkSerial(String serialNum, IDLFFactory factory) throws SerialNumException {
		throw new SerialNumException("No valid licence: the licence library is not available");
	}
}
