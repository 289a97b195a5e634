/*
 * Checks the server license and reports which server types it grants.
 */
package ch.dunes.model.license;

import ch.dunes.util.LicenseException;

import java.util.Set;

public interface ILicenseHelper {

    public void checkLicense() throws LicenseException;

    public Set<String> getLicensedServerTypes() throws LicenseException;

}
