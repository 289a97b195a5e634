/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

import java.util.HashMap;

/**
 * What a valid licence grants. The stand-in never gives one.
 */
public interface LicenseAttributes {

	public HashMap<String, String> getExtendedAttributes();

	public String getProductName();

	public String getLicenseType();

	public String getLicenseEdition();

	public int getSupport();

	public long getEpoch();

	public long getIssueDate();

	public int getExpiration();
}
