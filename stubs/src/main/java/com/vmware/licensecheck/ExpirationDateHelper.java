/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

import java.util.GregorianCalendar;

/**
 * Works out when a licence expires.
 */
public class ExpirationDateHelper {

	/**
	 * @throws DLFException always: no licence has a validity period
	 */
	public static GregorianCalendar getExpirationDate(long epoch, long issueDate, int expiration) throws DLFException {
		throw new DLFException("No valid licence: the licence library is not available");
	}
}
