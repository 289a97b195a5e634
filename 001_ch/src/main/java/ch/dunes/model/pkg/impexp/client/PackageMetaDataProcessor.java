/*
 * Reads the header part of a package zip in one pass. The dunes-meta-inf entry, every signatures/
 * entry and the certificates/ entries ending in .cer are kept under their lower-cased names. Each
 * targets/…/passcode entry is added as a target certificate, which is what marks the package as
 * encrypted. All other entries are passed over without their data being read.
 */
package ch.dunes.model.pkg.impexp.client;

import ch.dunes.model.pkg.impexp.PackageFileManager2.PackageEntry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the initial header meta data of the package including target
 * certificates.
 */
public class PackageMetaDataProcessor {
    public PackageMetadataEntries createPackageMetaData(InputStream ins) throws IOException {
        PackageMetadataEntries metaData = new PackageMetadataEntries();

        ZipInputStream zis = new ZipInputStream(ins);
        try {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                long size = ze.getSize();
                // && binds tighter than ||, so the .cer suffix applies only to certificates/
                // names, while every signatures/ entry is kept.
                if (ze.getName().equals("dunes-meta-inf") || ze.getName().startsWith("signatures/")
                        || ze.getName().startsWith("certificates/") && ze.getName().endsWith(".cer")) {
                    PackageEntry entry = new PackageEntry(ze.getName());
                    entry.setDataByStream(zis, size);
                    // The key is lower-cased so that PackageMetadataEntries.getMetaInfoEntry,
                    // which lower-cases its query, can match it.
                    metaData.addMetadata(ze.getName().toLowerCase(), entry);
                } else if (ze.getName().startsWith("targets/") && ze.getName().endsWith("/passcode")) {
                    PackageEntry entry = new PackageEntry(ze.getName());
                    entry.setDataByStream(zis, size);
                    metaData.addTargetCertificate(entry);
                }
                ze = zis.getNextEntry();
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
        return metaData;
    }

    /**
     * Opens the file and delegates to the stream overload, which closes the zip stream itself;
     * closeQuietly also covers the case where that call throws first.
     */
    public PackageMetadataEntries createPackageMetaData(String filePath) throws IOException {
        FileInputStream fins = null;
        try {
            fins = new FileInputStream(filePath);
            return createPackageMetaData(fins);
        } finally {
            IOUtils.closeQuietly(fins);
        }
    }

}
