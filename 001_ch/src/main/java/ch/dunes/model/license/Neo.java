/*
 * Checks VMO server licenses held by a JdbcLicenseWarden. Each stored license string is decrypted
 * into Properties through GenericLicenseManager, then tested for version and activation period.
 * checkLicense passes when at least one license has version 3 and a current validity window, and
 * throws LicenseException otherwise. getLicensedServerTypes gathers the "type" property of every
 * license whose window is current, without the version test. Both paths query the warden for the
 * "VMO server" target on every call, so nothing is kept between calls.
 */
package ch.dunes.model.license;

import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.LicenseException;
import ch.dunes.util.TimeHelper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * License reading / checking for the VMO server
 */
@Deprecated
public class Neo {
	
	private Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Source of the stored license elements; set by the constructor and read by checkLicense and
	 * getServerValidLicenses.
	 */
	private JdbcLicenseWarden jdbcLicenseWarden = null;
	
	public Neo(JdbcLicenseWarden aWarden) throws LicenseException {
		super();
		
		try {
			jdbcLicenseWarden = aWarden;
		} catch (Exception ex) {
			log.fatal("Unable to retrieve JdbcLicenseWarden", ex);
			throw new LicenseException("Unable to retrieve the VMO server license");
		}
	}

	/**
	 * Throws rather than returning false: a missing or empty license list and a decode failure
	 * raise LicenseException inside checkAllLicensesValidity, and no matching license raises it
	 * here.
	 */
	public void checkLicense() throws LicenseException {
		Collection<LicenseElement> col = jdbcLicenseWarden.getLicenseElementsForTarget("VMO server");
		if (!checkAllLicensesValidity(col)) {
			throw new LicenseException("VMO server license has no valid activation period");
		}
		
	}
	
	/**
	 * The result is a set, so two valid licenses of the same type give one entry; licenses without
	 * a "type" property are skipped, and an empty set comes back when none are valid.
	 */
	public Set<String> getLicensedServerTypes() throws LicenseException {
		Set<String> serverTypes = new HashSet<String>();
		Collection<Properties> licenses = getServerValidLicenses();
		
		for (Properties license : licenses) {
			String serverType = license.getProperty("type");
			if (serverType != null) {
				serverTypes.add(serverType);
			}
		}
		
		return serverTypes;
	}
	
	/**
	 * Returns true at the first license that passes both checks, so later ones are never decoded.
	 * A license failing either check is skipped, but any decode error aborts the whole loop with
	 * LicenseException instead of trying the next license.
	 */
	private boolean checkAllLicensesValidity(Collection<LicenseElement> col) throws LicenseException {
		if (col == null || col.isEmpty()) {
			throw new LicenseException("No VMO server license found");
		}
		
		for (LicenseElement lic : col) {
			try {
				GenericLicenseManager licManager = new GenericLicenseManager();
				licManager.initWithBase64EncryptedData(lic.getLicenseString());
				Properties licProperties = licManager.getProperties();
				
				// Version is checked first, so a wrong version skips the license without parsing
				// its dates.
				boolean isValid = isVersionValid(licProperties);
				if (!isValid) {
					continue; //Try next license
				}

				isValid = isValidityPeriodValid(licProperties);
				if (!isValid) {
					continue; //Try next license
				}
				
				//Assuming we found one matching license, we can stop
				return true;
			} catch (LicenseException licEx) {
				throw licEx;
			} catch (Exception ex) {
				log.error("Unable to decode the VMO server license(s)", ex);
				throw new LicenseException("Unable to decode the VMO server license(s)");
			}
		}
		
		//No valid license, end of process
		return false;
	}
	
	/**
	 * Needs validityStartDate; the end is start plus validityDuration months when that entry is
	 * present, else the validityEndDate entry. Any missing or unparsable entry yields false rather
	 * than an exception.
	 */
	private boolean isValidityPeriodValid(Properties licProps) throws LicenseException {
		// Check license validity period
		Date licValidityStartDate = null;
		Date licValidityEndDate = null;

		String licValidityStartDateStr = licProps.getProperty("validityStartDate");

		if (licValidityStartDateStr != null) {
			licValidityStartDate = TimeHelper.dateFromString(licValidityStartDateStr);
			if (licValidityStartDate == null) {
				log.warn("Unable to get VMO server validity start period license entry (bad date format)");
				return false;
			}

			String licValidityDurationStr = licProps.getProperty("validityDuration");
			if (licValidityDurationStr != null) {
				int months = 0;
				try {
					// The duration is parsed as a double and truncated, so "6.9" gives 6 months,
					// and "-1" puts the end before the start.
					months = (int) Double.parseDouble(licValidityDurationStr);
				} catch (NumberFormatException ex) {
					log.warn("Unable to get VMO server validity duration license entry (bad number format: '" + licValidityDurationStr + "')");
					log.debug("Unable to get VMO server validity duration license entry", ex);
					return false;
				}
				
				//Get expiration date from start date and duration in months
				Calendar cal = Calendar.getInstance();
				cal.setTime(licValidityStartDate);
				// Calendar month arithmetic clamps the day, so a start of 31 January plus 1 month
				// ends on the last day of February.
				cal.add(Calendar.MONTH, months);
				licValidityEndDate = cal.getTime();
			} else {
				String licValidityEndDateStr = licProps.getProperty("validityEndDate");
				if (licValidityEndDateStr == null) {
					log.warn("Unable to get VMO server validity end period / duration license entry");
					return false;
				}
				
				licValidityEndDate = TimeHelper.dateFromString(licValidityEndDateStr);
				if (licValidityEndDate == null) {
					log.warn("Unable to get VMO server validity end period license entry (bad date format)");
					return false;
				}
			}
		} else {
			log.warn("Unable to get VMO server validity start period license entry");
			return false;
		}

		// Check if current date is within the valid period
		Date currentDate = new Date();
		// Both bounds are exclusive: the exact start or end instant counts as outside the period.
		if (currentDate.before(licValidityEndDate) && currentDate.after(licValidityStartDate)) {
			log.debug("Validity from '" + licValidityStartDate + "' - to '" + licValidityEndDate + "' -> valid license");
			return true;
		} else {
			log.debug("Validity from '" + licValidityStartDate + "' - to '" + licValidityEndDate + "' -> invalid license");
			return false;
		}
	}
	
	/**
	 * Accepts only version 3 after truncation, so "3", "3.0" and "3.9" pass while "2" or a missing
	 * entry fail.
	 */
	private boolean isVersionValid(Properties licProps) {
		// Check license version
		String licVersionStr = licProps.getProperty("version");
		if (licVersionStr != null) {
			int licVersion = -1;
			try {
				licVersion = (int) Double.parseDouble(licVersionStr);
				return (licVersion == 3);
			} catch (NumberFormatException ex) {
				licVersion = -1;
				log.warn("Unable to get VMO server version license entry (bad number format: '" + licVersionStr + "')");
				return false;
			}
		} else {
			log.warn("Unable to get VMO server version license entry");
			return false;
		}
	}
	
	/**
	 * Wraps decode errors other than LicenseException into a LicenseException, so one unreadable
	 * license stops getServerValidLicenses.
	 */
	private boolean isLicenseValidityPeriodValid(LicenseElement lic) throws LicenseException {
		try {
			GenericLicenseManager licManager = new GenericLicenseManager();
			licManager.initWithBase64EncryptedData(lic.getLicenseString());
			Properties licProperties = licManager.getProperties();
			
			return isValidityPeriodValid(licProperties);
		} catch (LicenseException licEx) {
			throw licEx;
		} catch (Exception ex) {
			log.warn("Unable to decode the VMO server license (Reason: " + ex.getMessage() + ")");
			log.debug("Unable to decode the VMO server license", ex);
			throw new LicenseException("Unable to decode the VMO server license");
		}
	}
	
	
	/**
	 * Same decryption as isLicenseValidityPeriodValid, returning the Properties without any check.
	 */
	private Properties decodeLicenseElement(LicenseElement lic) throws LicenseException {
		try {
			GenericLicenseManager licManager = new GenericLicenseManager();
			licManager.initWithBase64EncryptedData(lic.getLicenseString());
			Properties licProperties = licManager.getProperties();
			
			return licProperties;
		} catch (LicenseException licEx) {
			throw licEx;
		} catch (Exception ex) {
			log.warn("Unable to decode the VMO server license (Reason: " + ex.getMessage() + ")");
			log.debug("Unable to decode the VMO server license", ex);
			throw new LicenseException("Unable to decode the VMO server license");
		}
	}
	
	/**
	 * Keeps licenses by validity period only; each one that passes is decrypted a second time by
	 * decodeLicenseElement to obtain its Properties. A null list from the warden gives an empty
	 * result.
	 */
	private Collection<Properties> getServerValidLicenses() throws LicenseException {
		Vector<Properties> retLicenses = new Vector<Properties>();
		
		Collection<LicenseElement> licItems = jdbcLicenseWarden.getLicenseElementsForTarget("VMO server");
		if (licItems != null) {
			for(LicenseElement licItem : licItems) {
				if (isLicenseValidityPeriodValid(licItem)) {
					retLicenses.add(decodeLicenseElement(licItem));
				}
			}
		}
		
		return retLicenses;
	}
}
