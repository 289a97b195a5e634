/*
 * Validates a serial number against the DLF data at the configured path using the licensecheck
 * library, and maps the resulting attributes to a VSOServerType. Both public methods build a fresh
 * LicenseChecker and DLFFileFactory per call and share the attribute-to-type mapping.
 */
package ch.dunes.model.license;

import ch.dunes.model.annotation.VSOServerType;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.DLFFileFactory;
import com.vmware.licensecheck.IDLFFactory;
import com.vmware.licensecheck.ILicenseChecker;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.LicenseChecker;
import com.vmware.licensecheck.SerialNumException;

import java.util.HashMap;

public class VMOLicenseChecker {
	
	/**
	 * Path handed to DLFFileFactory on each check; fixed at construction.
	 */
	private String dlfPath = "";
	
	private final String VC_LICENSE_EDITION_STANDARD = "vc";
	private final String VC_LICENSE_EDITION_EXPRESS = "vcExpress";
	private final String VC_LICENSE_EDITION_ESSENTIALS = "vcEssentials";
	
	public VMOLicenseChecker(String dlfPath) {
		this.dlfPath = dlfPath;
	}
	
	public VSOServerType getServerTypeFromLicense(String serialNum) throws DLFException, SerialNumException  {
		ILicenseChecker licenseChecker = new LicenseChecker();
		
		IDLFFactory dlFactory = new DLFFileFactory(dlfPath);
		
		LicenseAttributes licenseAttr = licenseChecker.checkSerial(serialNum, dlFactory);
		
		return getServerTypeFromLicenseAttributes(licenseAttr);
	}
	
	public LicenseAttributes checkLicense(String serialNum) throws DLFException, SerialNumException {
		ILicenseChecker licenseChecker = new LicenseChecker();
		
		IDLFFactory dlfFactory = new DLFFileFactory(dlfPath);
		
		LicenseAttributes licenseAttr = licenseChecker.checkSerial(serialNum, dlfFactory);
		
		// Called only for its null check: a null attribute result throws SerialNumException here,
		// while the computed type is discarded.
		getServerTypeFromLicenseAttributes(licenseAttr);
		
		return licenseAttr;
	}

	/**
	 * @param licenseAttr Result of licenseChecker.checkSerial(...)
	 * @return SERVER when the "enable" attribute contains "woe", PLAYER otherwise
	 */
	private VSOServerType getServerTypeFromLicenseAttributes(LicenseAttributes licenseAttr) throws SerialNumException {
        if (licenseAttr == null) {
        	throw new SerialNumException("Invalid License for VMO-Server: invalid VC License");
        }
        
    	//Check for enable attribute
		HashMap<String, String> extendedAttributes = licenseAttr.getExtendedAttributes();
		if (extendedAttributes != null) {
			// Matching is exact and case sensitive with no trimming, so "abc,woe" gives SERVER but
			// "abc, woe" gives PLAYER; a missing map or entry also gives PLAYER.
			String enableValuesString = extendedAttributes.get("enable");
			if (enableValuesString != null) {
				//Comma separated list of enabled options
				String[] enableValues = enableValuesString.split(",");
				//Check for woe
				for (int i = 0 ; i < enableValues.length ; i++) {
					if (enableValues[i].equals("woe"))
						return VSOServerType.SERVER;
				}
			}
		}
		
		return VSOServerType.PLAYER;
	}
	
}
