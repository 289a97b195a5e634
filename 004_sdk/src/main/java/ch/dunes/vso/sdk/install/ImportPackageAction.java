package ch.dunes.vso.sdk.install;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.util.DunesServerException;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * Imports into the repository a package shipped with the plug-in, read as a resource of its class
 * path (e.g. "packages/my-plugin.package" in its "resources" folder).
 */
public class ImportPackageAction extends AbstractInstallationAction {

	private final String resource;

	public ImportPackageAction(String resource) {
		this.resource = resource;
	}

	@Override
	public String getDisplayName() {
		return "Import package " + resource;
	}

	@Override
	public boolean performInstallation(String moduleName, IVSOFactoryClient factory) throws InstallationException {
		byte[] data;
		try (InputStream in = getPluginClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new InstallationException("Package '" + resource + "' not found in plug-in '" + moduleName + "'");
			}
			data = in.readAllBytes();
		} catch (IOException e) {
			throw new InstallationException("Unable to read package '" + resource + "' of plug-in '" + moduleName + "'", e);
		}
		try {
			PackageImport packageImport = factory.extractPackageImportFromFileData(data);
			// the whole package is installed: every element is chosen
			packageImport.getElements().forEach(element -> element.setImportIt(true));
			factory.importPackage(packageImport);
			return true;
		} catch (DunesServerException | RemoteException e) {
			throw new InstallationException("Unable to import package '" + resource + "' of plug-in '" + moduleName + "' : " + e.getMessage(), e);
		}
	}
}
