/*
 * Resolves license.xml under an install directory and parses it with LicenseXmlLoader. The file is
 * opened and parsed again on each call, so no parse result is cached.
 */
package ch.dunes.model.license;

import ch.dunes.io.FileHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class LicenseConfigFile {
    private static final String LICENSE_CONFIG_PATH = "app-server/server/vmo/conf/license.xml";
    private final Logger log = Logger.getLogger(LicenseConfigFile.class);
    private final String licenseFilePath;

    public LicenseConfigFile(final String vcoInstallPath) {
        this.licenseFilePath = FileHelper.appendToPath(vcoInstallPath, LICENSE_CONFIG_PATH);
    }

    public String getLicenseFilePath() {
        return this.licenseFilePath;
    }

    /**
     * Any failure, from a missing file to a parse error, is logged at debug level and reported as
     * false.
     */
    public boolean isLicenseFromVcServer() {
        try {
            LicenseXmlLoader xmlLoader = getLicenseXmlLoader();
            return xmlLoader.isVcLicense();
        } catch (Exception ex) {
            this.log.debug("Can't find/parse the license.xml file (Reason : " + ex.getMessage() + ")");
            return false;
        }
    }

    public LicenseXmlLoader getLicenseXmlLoader() throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(licenseFilePath);

            LicenseXmlLoader licenseXmlLoader = new LicenseXmlLoader();
            // Parsed as UTF-8 regardless of any encoding the XML declaration states, if the reader
            // honours this argument.
            licenseXmlLoader.parseFromInputStream(in, "UTF-8");
            return licenseXmlLoader;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
