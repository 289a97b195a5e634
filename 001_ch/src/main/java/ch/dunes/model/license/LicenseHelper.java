/*
 * Validates the server license by fetching the license elements stored for one fixed target from
 * JdbcLicenseWarden. The first element's license string is treated as a serial number and handed
 * to a new VMOLicenseChecker over the install path's "licenses" folder. Checker exceptions are
 * rethrown as LicenseException with the same message, and an empty result is itself a failure.
 * getProperties turns checked license attributes into display-ready key/value pairs.
 */
package ch.dunes.model.license;

import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.LicenseException;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.ExpirationDateHelper;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.SerialNumException;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wraps the checks of the vCO server license.
 */

public class LicenseHelper implements ILicenseHelper {
  private Logger log = Logger.getLogger(this.getClass().getName());

  // The JDBC wrapper
  private JdbcLicenseWarden jdbcLicenseWarden = null;

  // The directory for the license files
  private String dlfPath = "";

  /**
   * Only assignments run inside the try, so no exception is expected here; for install path
   * "/opt/app" on Unix, dlfPath becomes "/opt/app/licenses".
   */
  public LicenseHelper(JdbcLicenseWarden aWarden, String installPath) throws LicenseException {
    try {
      jdbcLicenseWarden = aWarden;
      dlfPath = installPath + File.separator + "licenses";
    } catch (Exception ex) {
      log.fatal("Unable to retrieve JdbcLicenseWarden", ex);
      throw new LicenseException("Unable to retrieve the VMO server license");
    }
  }

  @Override
  public void checkLicense() throws LicenseException {
    Collection<LicenseElement> licItems = jdbcLicenseWarden.getLicenseElementsForTarget("vCO server");

    // Null and empty results are both treated as having no license.
    if (licItems == null || licItems.size() == 0) {
      throw new LicenseException("No vCO License available");
    } else {
      // Extra licenses only log a warning; the first in the collection's iteration order is the
      // one checked.
      if (licItems.size() > 1) {
        log.warn("VMO Licensing mode allows only one vCO License");
      }

      LicenseElement license = (LicenseElement) licItems.toArray()[0];
      String serialNum = license.getLicenseString();

      try {
        // The overload's returned attributes are discarded; the check passes if no exception is
        // thrown.
        checkLicense(serialNum);
      } catch (DLFException e) {
        throw new LicenseException(e.getMessage());
      } catch (SerialNumException e) {
        throw new LicenseException(e.getMessage());
      }
    }
  }

  /**
   * Builds a new checker on every call, so changes to the license folder are picked up on the next
   * check.
   */
  public LicenseAttributes checkLicense(String serialNum) throws DLFException, SerialNumException {
    VMOLicenseChecker licenseChecker = new VMOLicenseChecker(dlfPath);
    return licenseChecker.checkLicense(serialNum);
  }

  @Override
  public Set<String> getLicensedServerTypes() throws LicenseException {
    // Holds at most one entry, because only the first license element is examined.
    Set<String> serverTypes = new HashSet<String>();

    Collection<LicenseElement> licItems = jdbcLicenseWarden.getLicenseElementsForTarget("vCO server");

    if (licItems == null || licItems.size() == 0) {
      throw new LicenseException("No vCO License available");
    } else {
      if (licItems.size() > 1) {
        log.warn("VMO Licensing mode allows only one vCO License");
      }

      LicenseElement license = (LicenseElement) licItems.toArray()[0];

      String serialNum = license.getLicenseString();
      VMOLicenseChecker licenseChecker = new VMOLicenseChecker(dlfPath);

      String licenseType = null;
      try {
        licenseType = licenseChecker.getServerTypeFromLicense(serialNum).getDisplayName();
      } catch (DLFException e) {
        throw new LicenseException(e.getMessage());
      } catch (SerialNumException e) {
        throw new LicenseException(e.getMessage());
      }
      serverTypes.add(licenseType);
    }

    return serverTypes;
  }

  /**
   * Builds displayable properties from the license attributes.
   *
   * @param licAttr
   * @return
   */
  public Properties getProperties(LicenseAttributes licAttr) {
    Properties prop = new Properties();

    // A "desc" extended attribute takes precedence; the product name is used only when it is
    // absent.
    String product = (String) licAttr.getExtendedAttributes().get("desc");
    if (product == null) {
      product = licAttr.getProductName();
    }
    prop.setProperty("Product", product);
    prop.setProperty("License type", licAttr.getLicenseType());
    prop.setProperty("License edition", licAttr.getLicenseEdition());

    // Codes 0 to 3 map to labels; any other code leaves the "Support" key absent.
    int support = licAttr.getSupport();
    switch (support) {
      case 0:
        prop.setProperty("Support", "None");
        break;
      case 1:
        prop.setProperty("Support", "Platinum");
        break;
      case 2:
        prop.setProperty("Support", "Gold");
        break;
      case 3:
        prop.setProperty("Support", "Silver");
        break;
      default:
    }

    try {
      // A null date from the helper means the license never expires.
      GregorianCalendar expirationDate = ExpirationDateHelper.getExpirationDate(licAttr.getEpoch(), licAttr.getIssueDate(), licAttr.getExpiration());
      if (expirationDate == null) {
        prop.setProperty("Expiration", "Permanent license");
      } else {
        prop.setProperty("Expiration", expirationDate.getTime().toString());
      }
    } catch (DLFException e) {
      e.printStackTrace();
    }

    // Extract the vCO mode from the comma separated "enable" attribute
    String vcoMode = "Player";
    String enableValuesString = (String) licAttr.getExtendedAttributes().get("enable");
    if (enableValuesString != null) {
      // Splitting does not trim, so "abc,woe" selects Server while "abc, woe" stays Player because
      // " woe" does not equal "woe".
      String[] enableValues = enableValuesString.split(",");
      for (int i = 0; i < enableValues.length; i++) {
        if (enableValues[i].equals("woe")) {
          vcoMode = "Server";
          break;
        }
      }
    }

    prop.setProperty("vCenter Orchestrator mode", vcoMode);

    return prop;
  }

  /**
   * Produces the description of a license element.
   */
  public static void generateDescription(LicenseElement license) {
    // Puts the serial number first, then owner, target and extra properties in hashtable
    // enumeration order.
    StringBuffer info = new StringBuffer("Serial number : " + license.getLicenseString());
    info.append("\nLicense owner : " + license.getOwner());
    if (license.getPluginTarget() != null) {
      info.append("\nTarget : " + license.getPluginTarget());
    }

    Properties moreInfo = license.getProperties();
    if (moreInfo != null) {
      Enumeration keys = moreInfo.keys();
      while (keys.hasMoreElements()) {
        String k = (String) keys.nextElement();
        String v = moreInfo.getProperty(k);
        info.append("\n" + k + " : " + v);
      }
    }
    license.setLicenseDescription(info.toString());
  }
}
