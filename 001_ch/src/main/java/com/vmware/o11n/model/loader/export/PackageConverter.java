/*
 * Converts between a packed package and a project directory in both directions, using ModuleLoader
 * to read the source. One direction loads the package, exports all its elements into the directory
 * and then saves the package name and id as a .o11nproject file there. The other loads the
 * directory, reads name and id back from .o11nproject and hands them to PackageVSOExporter to
 * write the package file. Only that second direction needs a caller-supplied keystore; the first
 * builds its own through createFakeKeystore.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStorePasswordSource;
import ch.dunes.log.IgnoredException;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.PackageLocatorSpecification;
import com.vmware.o11n.model.loader.project.ProjectInformation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

public class PackageConverter {

	public static File createEclipseProjectFromO11nPackage(URL packageFile, File directory) throws IOException {
		URL[] urls = new URL[] { packageFile };
		KeyStoreManager ks = createFakeKeystore();
		ModuleLoader loader = new ModuleLoader(urls, ks);
		loader.loadPackages();
		ProjectInformation info = new ProjectInformation();
		// Called after loadPackages; the project takes its name and id from this package.
		ch.dunes.model.pkg.Package pkg = loader.getUniqueVCOPackage();
		info.setName(pkg.getName());
		info.setId(pkg.getId());
		File projectInfoFile = new File(directory, ".o11nproject");
		PackageProjectDirectoryExporter exporter = new PackageProjectDirectoryExporter(loader, info);
		exporter.exportAllToProjectDir(directory, true);
		// The project file is stored only after every element has been exported, so an export
		// failure leaves the directory without a .o11nproject file.
		info.storeXml(projectInfoFile);
		return directory;
	}

	public static void createO11nPackageFromEclipseProject(File packageFile, File projectLocation, KeyStoreManager keystoreManager, PackageLocatorSpecification specs) throws IOException {
		URL[] urls = new URL[] { new URL("file:///" + projectLocation.getCanonicalPath()) };
		// The URL is built before this check, so a path that cannot be canonicalised fails with
		// IOException even when no keystore is given.
		if (keystoreManager == null) {
			throw new IOException("Cannot create a package without keystore specified");
		}

		ModuleLoader moduleLoader = new ModuleLoader(null, urls, keystoreManager, specs);
		moduleLoader.loadPackages();

		String projectInfoFile = projectLocation + "/" + ".o11nproject";

		// The directory is loaded before this check, so an invalid project is only rejected after
		// loadPackages has run.
		if (!new File(projectInfoFile).exists()) {
			throw new IOException(".o11nproject"
					+ " file does not exist, this is not a valide project");
		}

		ProjectInformation info = new ProjectInformation();
		info.loadXml(new URL("file:///" + new File(projectInfoFile).getAbsolutePath()));

		// Only the name and id from the project file reach the exporter; element content comes
		// from the loaded directory.
		VSOExportInformation exportInfo = new VSOExportInformation(info.getName(), info.getId());

		PackageVSOExporter exporter = new PackageVSOExporter(moduleLoader);
		exporter.exportPackage(packageFile, exportInfo);
	}

	/**
	 * Builds a KeyStoreManager over a datasource that reports no keystore, loads nothing and saves
	 * nothing, so a package can be read without one. Any exception from construction or init is
	 * ignored, in which case null is returned and handed to ModuleLoader.
	 */
	private static KeyStoreManager createFakeKeystore() {
		KeyStoreManager ks = null;
		try {
			KeyStoreDatasource datasource = new KeyStoreDatasource() {

				@Override
				public boolean keyStoreExists() {
					return false;
				}

				@Override
				public String getKeyStoreName() {
					return null;
				}

				@Override
				public void deleteKeystore() {
				}

				@Override
				public boolean keystoreNameExists() {
					return false;
				}

				@Override
				public List<Metadata> listKeystores() {
					return null;
				}

				@Override
				public void setSelector(String... selector) {
				}

				@Override
				public byte[] loadKeyStore() throws IOException {
					return null;
				}

				@Override
				public void saveKeyStore(byte[] data) throws IOException {
				}
			};
			KeyStorePasswordSource pwdSource = new KeyStorePasswordSource() {

				@Override
				public char[] getKeyStorePassPhrase() {
					return new char[0];
				}

			};
			ks = new KeyStoreManager(pwdSource, datasource);
			ks.init();
		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
		return ks;
	}

	public static void main(String[] args) {
		try {
			URL packageLocation = new URL("file:///Users/sampleuser/ch.dunes.DEBUG.package");
			File where = new File("/tmp/TEST/Brousouf");

			createEclipseProjectFromO11nPackage(packageLocation, where);

		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
	}

}
