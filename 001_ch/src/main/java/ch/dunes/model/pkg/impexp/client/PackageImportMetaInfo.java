/*
 * Mutable holder for everything an import needs: target package, element list, certificate and
 * verification flags, plugin usages, configuration options and temporary chunk files. Builders
 * fill it, and IterativePackageImport copies its settings onto each chunk's PackageImport and
 * reads its element flags to choose what to import.
 */
package ch.dunes.model.pkg.impexp.client;

import ch.dunes.model.configuration.ConfigurationImportOptions;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.pkg.impexp.IPackageImportElement;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class contain the required information in order to import a specified
 * package into the current VSO.
 * 
 * 
 */
public class PackageImportMetaInfo {

	public static final int CRYPTED_MODE_NONE = 0;
	public static final int CRYPTED_MODE_SECRET_KEY = 2;

	/**
	 * Starts empty; getElements returns this live list and addPackageImportElement appends to it,
	 * so setElements discards whatever was added before.
	 */
	private List<IPackageImportElement> elements = new ArrayList<IPackageImportElement>();
	private ch.dunes.model.pkg.Package toImportPackage;
	
	private X509Certificate ownerCertificate;
	private boolean newOwnerCertificate;
	private boolean certificateValid;
	private boolean certificateTrusted;
	private boolean importCertificate;
	/**
	 * Defaults to an empty list so callers can iterate it; setCertificates replaces it with the
	 * caller's list, which may be null.
	 */
	private List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private String x500Name;
	/**
	 * Defaults to false until setVerified is called.
	 */
	private boolean verified;
	private int cryptedMode;
	private List<PackagePluginUsage> usedPlugins = new ArrayList<PackagePluginUsage>();
	// import options passed on to each package import
	private ConfigurationImportOptions configurationImportOptions= new ConfigurationImportOptions();
	/**
	 * Null until setTemporaryImportFiles is called; the import iterator reads it, so it must be
	 * set before an import starts.
	 */
	private List<File> temporaryImpoortFiles;
	
	public void setUsedPlugins(List<PackagePluginUsage> usedPlugins) {
		this.usedPlugins = usedPlugins;
	}
	
	public void setToImportPackage(ch.dunes.model.pkg.Package toImport) {
		toImportPackage = toImport;
	}

	public ch.dunes.model.pkg.Package getToImportPackage() {
		return toImportPackage;
	}
	
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setOwnerCertificate(X509Certificate certificate) {
		ownerCertificate = certificate;
	}

	public void setCertificateTrusted(boolean certificateTrusted) {
		this.certificateTrusted = certificateTrusted;

	}

	public void setCertificateValid(boolean certificateValid) {
		this.certificateValid = certificateValid;
	}

	public void setNewOwnerCertificate(boolean newOwnerCertificate) {
		this.newOwnerCertificate = newOwnerCertificate;
	}

	public void setElements(List<IPackageImportElement> elements) {
		this.elements = elements;
	}

	public void addPackageImportElement(IPackageImportElement element) {
		elements.add(element);
	}

	public boolean isNewOwnerCertificate() {
		return this.newOwnerCertificate;
	}

	public boolean isCertificateTrusted() {
		return certificateTrusted;
	}

	public boolean isCertificateValid() {
		return certificateValid;
	}

	public boolean isVerified() {
		return verified;
	}

	public X509Certificate getOwnerCertificate() {
		return ownerCertificate;
	}

	public List<IPackageImportElement> getElements() {
		return elements;
	}

	public ConfigurationImportOptions getConfigurationImportOptions() {
		return configurationImportOptions;
	}

	public void setImportCertificate(boolean importCertificate) {
		this.importCertificate = importCertificate;
	}

	/**
	 * IterativePackageImport passes this value to each chunk through setImportCertificate.
	 */
	public boolean getImportCertificate() {
		return importCertificate;
	}

	public void setCertificates(List<X509Certificate> certificates) {
		this.certificates = certificates;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setTemporaryImportFiles(List<File> outputFiles) {
		this.temporaryImpoortFiles = outputFiles;
	}
	
	public List<File> getTemporaryImportFiles() {
		return this.temporaryImpoortFiles;
	}

	/**
	 * A new Vector is built on each call, so changes to the returned copy do not reach the stored
	 * list; a null list set through setUsedPlugins makes this throw NullPointerException.
	 */
	public Vector<PackagePluginUsage> getUsedPlugins() {
		return new Vector<PackagePluginUsage>(usedPlugins);
	}
	
}
