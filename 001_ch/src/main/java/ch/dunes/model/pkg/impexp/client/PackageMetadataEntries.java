package ch.dunes.model.pkg.impexp.client;

import ch.dunes.model.pkg.impexp.PackageFileManager2.PackageEntry;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for the staging header data of the package.
 */
public class PackageMetadataEntries {

    private List<PackageEntry> targets = new ArrayList<PackageEntry>();

    /**
     * Keys are lower-cased by PackageMetaDataProcessor; a HashMap keeps no iteration order, so
     * getEntries and createCertificates yield entries in no fixed order.
     */
    private Map<String, PackageEntry> entries = new HashMap<String, PackageEntry>();

    public void addTargetCertificate(PackageEntry target) {
        targets.add(target);
    }

    public void addMetadata(String name, PackageEntry value) {
        entries.put(name, value);
    }

    public boolean isEncrypted() {
        return targets.size() > 0;
    }

    public Map<String, PackageEntry> getEntries() {
        return entries;
    }

    public List<PackageEntry> getTargetCertificates() {
        return targets;
    }

    /**
     * Lower-cases the query to match the stored keys, so "Signatures/A" finds the entry stored as
     * "signatures/a".
     */
    public PackageEntry getMetaInfoEntry(String name) {
        return entries.get(name.toLowerCase());
    }

    public List<X509Certificate> createCertificates() throws CertificateException {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (PackageEntry pe : entries.values()) {
            // The filter tests the entry's own name, not its map key.
            if (pe.getName().startsWith("certificates/") && pe.getName().endsWith(".cer")) {
                certificates.add(pe.getX509Certificate());
            }
        }
        return certificates;
    }

}
