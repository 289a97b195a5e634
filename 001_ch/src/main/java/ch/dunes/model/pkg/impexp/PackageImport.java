package ch.dunes.model.pkg.impexp;

import ch.dunes.model.configuration.ConfigurationImportOptions;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackagePluginUsage;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The class used to import packages. It contains all informations needed for
 * import. The single elements to import are PackageImportElements.
 *
 */

public class PackageImport implements Serializable {

	/** The serial version id */
	private static final long serialVersionUID = 5L;
	/** No encryption */
	public static final int CRYPTED_MODE_NONE = 0;
	/** Encrypted with a secret key */
	public static final int CRYPTED_MODE_SECRET_KEY = 2;

	/** The vector of the elements to import */
	private Vector<PackageImportElement> elements = new Vector<>();

	/** Package to be imported */
	private Package toImportPackage;
	/** The owner certificate */
	private X509Certificate ownerCertificate;

	/** true iff the owner ceritficate is new */
	private boolean newOwnerCertificate;
	/** true iff the certificate is valid */
	private boolean certificateValid;
	/** true iff the certificate is trusted */
	private boolean certificateTrusted;
	/** true iff the certificate should be imported */
	private boolean importCertificate;
	/** The other Certificates */
	private Vector<X509Certificate> certificates;
	/** The x500 name */
	private String x500Name;

	/** Is the importfile verified */
	private boolean verified;

	/** The cryted mode */
	private int cryptedMode;

	/** The used Plugins */
	private Vector<PackagePluginUsage> usedPlugins = new Vector<>();

	/** The configuration import options */
	private ConfigurationImportOptions configurationImportOptions = new ConfigurationImportOptions();

	/** Factory Package */
	private transient Package factoryPackage;

	/** Cached count of the elements to import */
	private transient int toImportElementsCount;

	/**
	 *
	 * Returns all imported packagelemets.
	 * 
	 * @return The ImportElements
	 */
	public Vector<PackageImportElement> getElements() {
		// The live vector is returned, so callers that add or remove through it bypass the
		// duplicate check in addPackageImportElements.
		return elements;
	}

	/**
	 * Add a packageImportElement to this PackageImport. If the element was
	 * already added do nothing.
	 * 
	 * @param e
	 *            the PackageImportElement to add.
	 */
	public void addPackageImportElements(PackageImportElement e) {
		// Duplicates are judged by the element's equals; PackageImportElement does not override it
		// here, so only the same instance counts as already added.
		if (elements.contains(e)) {
			/** Do nothing */
		} else {
			elements.add(e);
		}
	}

	/**
	 * Remove a PackageImportElement.
	 * 
	 * @param e
	 *            The element to be remove
	 */
	public void removePackageImportElements(PackageImportElement e) {
		// Removes only the first matching entry; removing an element that was never added leaves
		// the vector unchanged.
		elements.remove(e);
	}

	/**
	 * Return the other certificates
	 * 
	 * @return a vector containing other certificates
	 */
	public Vector<X509Certificate> getCertificates() {
		// Stays null until the first addCertificate call, so callers must handle null rather than
		// an empty vector.
		return certificates;
	}

	/**
	 * Add a certificate
	 * 
	 * @param cert
	 *            The ceritifcates to be added
	 */
	public void addCertificate(X509Certificate cert) {
		// Created lazily on first add; the field also survives serialization, so a deserialized
		// import keeps its certificates.
		if (certificates == null) {
			certificates = new Vector<>();
		}
		certificates.add(cert);
	}

	/**
	 * Is the importFile verified
	 * 
	 * @return true iff the file is verified
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Set internal the flag if it is verified
	 * 
	 * @param verified
	 *            a new value to be set
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Return the crypted mode
	 * 
	 * @return the crytpted mode
	 */
	public int getCryptedMode() {
		return cryptedMode;
	}

	/**
	 * Set the crypted mode
	 * 
	 * @param cryptedMode
	 *            the mode to be set
	 */
	public void setCryptedMode(int cryptedMode) {
		// The value is stored unchecked; the class itself defines CRYPTED_MODE_NONE and
		// CRYPTED_MODE_SECRET_KEY as the known modes.
		this.cryptedMode = cryptedMode;
	}

	/**
	 * Set the config import options
	 * 
	 * @param options
	 *            The options to be choosen
	 */
	public void setConfigurationImportOptions(
			ConfigurationImportOptions options) {
		// Replaces the default instance created at construction; passing null leaves later getters
		// returning null.
		configurationImportOptions = options;
	}

	/**
	 * Returns the config import options
	 * 
	 * @return The config import options
	 */
	public ConfigurationImportOptions getConfigurationImportOptions() {
		return configurationImportOptions;
	}

	/**
	 * Return the import package
	 * 
	 * @return The package which is imported
	 */
	public Package getToImportPackage() {
		return toImportPackage;
	}

	/**
	 * Set the toImport package
	 * 
	 * @param toImportPackage
	 *            The package to set
	 */
	public void setToImportPackage(Package toImportPackage) {
		this.toImportPackage = toImportPackage;
	}

	/**
	 * Return the owner certificate
	 * 
	 * @return The ownerCertificate
	 */
	public X509Certificate getOwnerCertificate() {
		return ownerCertificate;
	}

	/**
	 * set the owner certificate
	 * 
	 * @param ownerCertificate
	 *            The ownerCertiicate to set
	 */
	public void setOwnerCertificate(X509Certificate ownerCertificate) {
		this.ownerCertificate = ownerCertificate;
	}

	/**
	 * Is this a new owner certificate
	 * 
	 * @return true iff it is a new Ceritficate
	 */
	public boolean isNewOwnerCertificate() {
		return newOwnerCertificate;
	}

	/**
	 * Set the certificate is new
	 * 
	 * @param newOwnerCertificate
	 *            true if the certificate is new
	 */
	public void setNewOwnerCertificate(boolean newOwnerCertificate) {
		this.newOwnerCertificate = newOwnerCertificate;
	}

	/**
	 * Is the ownercertiicate valid ?
	 * 
	 * @return true iff the certificate is valid
	 */
	public boolean isCertificateValid() {
		return certificateValid;
	}

	/**
	 * Set the certificate is valid
	 * 
	 * @param certificateValid
	 *            true if the certificate is valid
	 */
	public void setCertificateValid(boolean certificateValid) {
		this.certificateValid = certificateValid;
	}

	/**
	 * Is the ownercertiicate trusted ?
	 * 
	 * @return true iff the certificate is trusted
	 */
	public boolean isCertificateTrusted() {
		return certificateTrusted;
	}

	/**
	 * Set the certificate is trusted
	 * 
	 * @param certificateTrusted
	 *            true if the certificate is trusted
	 */
	public void setCertificateTrusted(boolean certificateTrusted) {
		this.certificateTrusted = certificateTrusted;
	}

	/**
	 * Should this certificate imported
	 * 
	 * @return true iff it should be imported
	 */
	public boolean isImportCertificate() {
		return importCertificate;
	}

	/**
	 * Set importCertificate to value
	 * 
	 * @param importCertificate
	 *            they new value to set
	 */
	public void setImportCertificate(boolean importCertificate) {
		this.importCertificate = importCertificate;
	}

	/**
	 * Returns all used plugins from this exported package.
	 * 
	 * @return a vector which contains all plugins used in this package
	 */
	public Vector<PackagePluginUsage> getUsedPlugins() {
		return usedPlugins;
	}

	/**
	 * Set the used Plugins which are described in this package
	 * 
	 * @param usedPlugins
	 *            A vector with new values
	 */
	public void setUsedPlugins(Vector<PackagePluginUsage> usedPlugins) {
		// Replaces the default empty vector; passing null makes getUsedPlugins return null.
		this.usedPlugins = usedPlugins;
	}

	/**
	 * Set the cached import element count
	 * 
	 * @param count
	 *            The count to be set
	 */
	public void setToImportElementsCount(int count) {
		// The count is transient, so it is 0 after deserialization and must be set again; it is
		// not kept in step with the elements vector.
		toImportElementsCount = count;
	}

	/**
	 * Returns to cached import element count
	 * 
	 * @return The lement coount
	 */
	public int getToImportElementsCount() {
		return toImportElementsCount;
	}
}
