/*
 * Serializable holder of export switches for a package: an allowed-operations string that starts
 * empty, and three flags for version history, configuration attribute values and global tags, each
 * on until set off.
 */
package ch.dunes.model.pkg;

import java.io.Serializable;

public class PackageExportOption implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized instances be read back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String allowedOperations = "";
    private boolean exportVersionHistory = true;
    private boolean exportConfigurationAttributeValues = true;
    private boolean exportGlobalTags = true;

    public String getAllowedOperations() {
        return allowedOperations;
    }

    public void setAllowedOperations(String allowedOperations) {
        this.allowedOperations = allowedOperations;
    }

    public void setExportVersionHistory(boolean exportVersionHistory) {
        this.exportVersionHistory = exportVersionHistory;
    }

    public boolean isExportVersionHistory() {
        return exportVersionHistory;
    }

    public boolean isExportConfigurationAttributeValues() {
        return exportConfigurationAttributeValues;
    }

    public void setExportConfigurationAttributeValues(boolean enable) {
        exportConfigurationAttributeValues = enable;
    }

    public void setExportGlobalTags(boolean export) {
        exportGlobalTags = export;
    }

    public boolean isExportGlobalTags() {
        return exportGlobalTags;
    }

}
