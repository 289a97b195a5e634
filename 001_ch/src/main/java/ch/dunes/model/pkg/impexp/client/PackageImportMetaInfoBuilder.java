/*
 * Builds a PackageImportMetaInfo for a package zip on disk. build first reads the header entries
 * through the metadata processor and keeps them in packageMetaData. If the header holds any target
 * passcodes, the package is treated as encrypted: it is split into temporary zips and handed to
 * EncryptedContentMetaInfoBuilder. Otherwise the zip is read a second time and each entry is
 * streamed through the non-encrypted processor, whose result supplies the elements, the signature
 * state and the temporary files. The processors and splitter are fields that setters can replace,
 * and they and packageMetaData are reused and overwritten by each build call on the same instance.
 */
package ch.dunes.model.pkg.impexp.client;

import ch.dunes.crypto.IKeystoreManager;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.pkg.impexp.BasePackageFileManager;
import ch.dunes.model.pkg.impexp.LightWeightVersionHistory;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.PackageFileManager2.PackageEntry;

import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Creates the package import info of the given file path.
 */
public class PackageImportMetaInfoBuilder extends BasePackageFileManager {

    private PackageMetaDataProcessor metaDataProcessor = new PackageMetaDataProcessor();

    /**
     * Read by getElementEntry with a lower-cased name, so keys must be stored in lower case to be
     * found.
     */
    private Map<String, PackageFileManager2.PackageEntry> elementEntries = new HashMap<String, PackageFileManager2.PackageEntry>();

    /**
     * Handed to the non-encrypted processor at the start of each plain-content read, so it must be
     * set before build to take effect.
     */
    private boolean loadContentSignature;

    /**
     * Header entries of the package most recently passed to build; getMetaInfoEntry reads from
     * this field.
     */
    private PackageMetadataEntries packageMetaData;

    private NonEncryptedPackageProcessor nonEncryptedPackageProcessor = new NonEncryptedPackageProcessor();

    private PackageZipSplitter splitter = new PackageZipSplitter();

    public PackageImportMetaInfoBuilder(IKeystoreManager keystoreManager) {
        super(keystoreManager);
    }

    /**
     * @param newNonEncryptedPackageProcessor
     *            the nonEncryptedPackageProcessor to set
     */
    public void setNonEncryptedPackageProcessor(NonEncryptedPackageProcessor newNonEncryptedPackageProcessor) {
        this.nonEncryptedPackageProcessor = newNonEncryptedPackageProcessor;
    }

    /**
     * @param newSplitter the splitter to set
     */
    public void setSplitter(PackageZipSplitter newSplitter) {
        this.splitter = newSplitter;
    }

    /**
     * @param newMetaDataProcessor the metaDataProcessor to set
     */
    public void setMetaDataProcessor(PackageMetaDataProcessor newMetaDataProcessor) {
        this.metaDataProcessor = newMetaDataProcessor;
    }

    /**
     * In the plain case the package file is opened twice: once here for the header and again in
     * readAndSplitElementInfos for the elements.
     */
    public PackageImportMetaInfo build(String filePath, IVSOFactoryClient newFactory) throws Exception {
        packageMetaData = metaDataProcessor.createPackageMetaData(filePath);
        if (packageMetaData.isEncrypted()) {
            return buildMetaInfoFromEncryptedContent(filePath, newFactory, packageMetaData);
        } else {
            return buildMetaInfoFromPlainContent(filePath, packageMetaData);
        }
    }

    protected PackageImportMetaInfo buildMetaInfoFromEncryptedContent(String filePath, IVSOFactoryClient newFactory,
            PackageMetadataEntries metaData) throws Exception {
        // The splitter needs the header before splitting because every temporary zip it opens is
        // seeded with the header and target entries.
        splitter.setMetaData(metaData);
        splitter.splitPackageToTemporaryFiles(filePath);

        EncryptedContentMetaInfoBuilder builder = new EncryptedContentMetaInfoBuilder();
        // The used-plugins list comes from the meta-inf properties returned by the inherited
        // createMetaInf.
        return builder.buildMetaInfo(newFactory, splitter.getOutputFiles(), createUsedPluginsList(createMetaInf()));
    }

    protected PackageImportMetaInfo buildMetaInfoFromPlainContent(String filePath, PackageMetadataEntries metaData)
            throws Exception {
        Properties metaInf = createMetaInf();
        // The signer is resolved before the element pass because readAndSplitElementInfos hands it
        // to the processor.
        X509Certificate signer = createSigner(metaInf);

        PackageImportMetaInfo packageImportMeta = new PackageImportMetaInfo();
        packageImportMeta.setUsedPlugins(createUsedPluginsList(metaInf));
        packageImportMeta.setToImportPackage(createPackage(metaInf, signer));

        PackageProcessorResult result = readAndSplitElementInfos(filePath, signer, metaData);
        packageImportMeta.setElements(result.getElements());

        packageImportMeta.setCertificates(metaData.createCertificates());
        // Runs after the element pass because the verification flag comes from that pass's result.
        updateCertificateFlags(signer, result.isSignatureVerified(), packageImportMeta);

        packageImportMeta.setTemporaryImportFiles(result.getTemporaryPackageFiles());

        return packageImportMeta;
    }

    private PackageProcessorResult readAndSplitElementInfos(String filePath, X509Certificate signer,
            PackageMetadataEntries metaData) throws Exception {
        // The processor is configured before any entry is fed to it, since processNextEntry runs
        // with these settings.
        nonEncryptedPackageProcessor.setMetaData(metaData);
        nonEncryptedPackageProcessor.setLoadContentSignature(loadContentSignature);
        nonEncryptedPackageProcessor.setSigner(signer);

        // Each entry is read fully into a PackageEntry before it reaches the processor;
        // ZipEntry.getSize() returns -1 when the local header does not record the size, and that
        // value is passed on unchanged.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(filePath));
        try {
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                PackageEntry entry = new PackageEntry(ze.getName());
                entry.setDataByStream(zis, ze.getSize());
                nonEncryptedPackageProcessor.processNextEntry(entry);

                ze = zis.getNextEntry();
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
            // finish runs after the stream is closed and also when reading throws, so the
            // processor is always finalised before getResult.
            nonEncryptedPackageProcessor.finish();
        }
        return nonEncryptedPackageProcessor.getResult();
    }

    /**
     * This basically copies an existing version history but does not copy all
     * content signatures.
     * 
     * @param vh
     * @return The minimized version history
     */
    public static LightWeightVersionHistory createLightWeightVersionHistory(VersionHistory vh) {
        // Per item, only the version, date, user name and comment are copied, plus the history's
        // last content signature. The version and user name are interned so that equal strings
        // across many histories share one instance.
        LightWeightVersionHistory miminizedHistory = new LightWeightVersionHistory(vh.getId());
        List<VersionHistoryItem> minimizedItems = new ArrayList<VersionHistoryItem>();
        for (VersionHistoryItem item : vh.getVersionHistoryItems()) {
            VersionHistoryItem minimizedItem = new VersionHistoryItem();
            minimizedItem.setVersion(item.getVersion().intern());
            minimizedItem.setDate(item.getDate());
            String userName = item.getUsername();
            // intern would throw on null, so a missing user name stays null.
            if (userName != null) {
                userName = userName.intern();
            }
            minimizedItem.setUsername(userName);
            minimizedItem.setComment(item.getComment());
            minimizedItems.add(minimizedItem);
        }
        miminizedHistory.setVersionHistoryItems(minimizedItems);
        miminizedHistory.setLastContentSignature(vh.getLastContentSignature());
        return miminizedHistory;
    }

    @Override
    protected PackageEntry getMetaInfoEntry(String name) {
        // Depends on packageMetaData, which is set only inside build, so this lookup works only
        // after build has run.
        return packageMetaData.getMetaInfoEntry(name);
    }

    @Override
    protected PackageEntry getElementEntry(String name) {
        // Lower-cases the name so the lookup ignores case, provided the keys were stored in lower
        // case.
        return elementEntries.get(name.toLowerCase());
    }

    /**
     * @param newLoadContentSignature the loadContentSignature to set
     */
    public void setLoadContentSignature(boolean newLoadContentSignature) {
        this.loadContentSignature = newLoadContentSignature;
    }

}
