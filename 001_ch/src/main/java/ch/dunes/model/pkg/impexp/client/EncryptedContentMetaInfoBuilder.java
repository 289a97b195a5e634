package ch.dunes.model.pkg.impexp.client;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.pkg.impexp.IPackageImportElement;
import ch.dunes.model.pkg.impexp.PackageElementMetaInfo;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Build the meta info for an encrypted version of the package
 * 
 *
 */
public class EncryptedContentMetaInfoBuilder {


	/**
	 * Build a PackageImportMetaInfo based on a list of temporary package import
	 * files.
	 * 
	 * @param factory
	 * @param tempPackageImports
	 * @param pluginUsages
	 */
	public PackageImportMetaInfo buildMetaInfo(IVSOFactoryClient factory,
			List<File> tempPackageImports,
			List<PackagePluginUsage> pluginUsages) throws Exception {
		// Verified starts true and is ANDed with each file's flag, so one unverified file makes
		// the whole result unverified.
		PackageImportMetaInfo result = new PackageImportMetaInfo();
		result.setUsedPlugins(pluginUsages);
		// the chunks the import (IterativePackageImport) sends to the server again
		result.setTemporaryImportFiles(tempPackageImports);
		result.setVerified(true);
		boolean resultInitialized = false;
		// Certificates, the target package and trust flags are taken from the first file only. The
		// other files are assumed to carry the same signing data.
		for (File tempPackageFile : tempPackageImports) {
			// Each temporary file is read fully into memory and parsed as a separate package
			// import.
			PackageImport tempImport = factory.extractPackageImportFromFileData(createPackageImporyByteArray(tempPackageFile));
			if (!resultInitialized) {
				result.setCertificates(tempImport.getCertificates());
				result.setCertificateTrusted(tempImport.isCertificateTrusted());
				result.setCertificateValid(tempImport.isCertificateValid());
				result.setOwnerCertificate(tempImport.getOwnerCertificate());
				result.setCertificates(tempImport.getCertificates());
				result.setToImportPackage(tempImport.getToImportPackage());
			}
			result.setVerified(result.isVerified() && tempImport.isVerified());
			for (PackageImportElement e : tempImport.getElements())
				result.addPackageImportElement(createPackageElementMetaInfo(e));
			resultInitialized = true;
			// The import is only inspected here, so it is cancelled once its elements have been
			// copied.
			factory.cancelImportPackage(tempImport);
		}
		return result;
	}

	/**
	 * Create a byte array to be used for
	 * factory.extractPackageImportFromFileData() based on a temp file.
	 * 
	 * @param tempPackageFile
	 */
	private byte[] createPackageImporyByteArray(File tempPackageFile)
			throws FileNotFoundException, IOException {
		FileInputStream input = new FileInputStream(tempPackageFile);
		// The length is used only as the starting buffer size. A file over Integer.MAX_VALUE bytes
		// would overflow this cast.
		int size = (int) tempPackageFile.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		ByteArrayHelper.fillOutputStream(input, out, 10 * 1024);
		byte[] data = out.toByteArray();
		return data;
	}

	/**
	 * Create a LightWeight element for an element meta info
	 * @param e
	 */
	private IPackageImportElement createPackageElementMetaInfo(
			PackageImportElement e) {
		// Only identifying data is copied here, so the meta info stays light.
		PackageElementMetaInfo elementInfo = new PackageElementMetaInfo();
		elementInfo.setId(e.getToImportObject().getId());
		elementInfo.setType(e.getToImportObject().getDunesObjectName());
		elementInfo.setName(e.getToImportObject().getName());
		elementInfo.setCategories(e.getToImportCategories());
		if (e.getToImportObject() instanceof IVersionable) {
			elementInfo.setVersion(((IVersionable) e.getToImportObject()).getVersion());
		}
		if (e.getToImportVersionHistory() != null) {
			elementInfo.setToImportVersionHistory(PackageImportMetaInfoBuilder
					.createLightWeightVersionHistory(e.getToImportVersionHistory()));
		}
		if (e.getToImportSignature() != null) {
			// the element signature is not taken into the meta info
		}
		return elementInfo;
	}
}
