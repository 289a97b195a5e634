/*
 * Contract for writing a package to an output stream and reading one back from an input stream as
 * a package import, with a key store manager and target owner certificates set through it.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IVSOFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

public interface IPackageFileManager {
	public void setKeyStoreManager(KeyStoreManager keyStoreManager);

	public void addTargetOwner(X509Certificate cert);

	public void writePackage(OutputStream output, ch.dunes.model.pkg.Package pkg,
			IVSOFactory factory) throws Exception;

	public PackageImport readAndCreatePackageImport(InputStream input)
			throws Exception;

}
