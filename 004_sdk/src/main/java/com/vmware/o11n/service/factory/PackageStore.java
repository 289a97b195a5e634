package com.vmware.o11n.service.factory;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.XmlPackageContentReader;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.XmlWorkflowContentReader;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.VersionReader;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.export.Constants;
import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.FileWorkflowHelper;
import com.vmware.o11n.model.server.NodeState;
import com.vmware.o11n.model.server.ServerInfo;
import com.vmware.o11n.service.cluster.INodeService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The packages of the server, kept in memory with their contents, their export as signed package
 * files and the import of such files. A package brings its workflows and actions into the content
 * folder, which the content loader reads again, so the repository serves them; its configuration
 * and resource elements go to the store of those. The workflow categories are the folders of the
 * content folder (the id of one is its path), the action modules those holding actions; the
 * version histories the imports bring are kept in memory. The certificates the server trusts are
 * those of its keystore.
 */
public class PackageStore {

	private final VSOFactoryStore m_store;
	private final ModuleLoader m_content;
	private final KeyStoreManager m_keys;
	private final INodeService m_node;
	/** the content folder */
	private final File m_root;

	private final Map<String, Package> m_packages = new ConcurrentHashMap<String, Package>();
	private final Map<String, String> m_contents = new ConcurrentHashMap<String, String>();
	private final Map<String, VersionHistory> m_histories = new ConcurrentHashMap<String, VersionHistory>();
	/** the signatures of the contents, by content id (that of the element) */
	private final Map<String, ContentSignature> m_signatures = new ConcurrentHashMap<String, ContentSignature>();
	/** the package files read and not yet imported or let go, by package id */
	private final Map<String, PackageImport> m_read = new ConcurrentHashMap<String, PackageImport>();

	/**
	 * @param content
	 *            the loader of the content folder, its only location
	 * @param keys
	 *            the server's key, which signs the exports and opens the packages made for it
	 */
	public PackageStore(VSOFactoryStore store, ModuleLoader content, KeyStoreManager keys, INodeService node)
			throws URISyntaxException {
		m_store = store;
		m_content = content;
		m_keys = keys;
		m_node = node;
		m_root = new File(content.getLocations()[0].toURI()).getAbsoluteFile().toPath().normalize().toFile();
	}

	// ---------------------------------------------------------------- packages

	/**
	 * A package without an id gets one.
	 */
	public Package insertNewPackage(Package pkg, PackageContent content) {
		if (pkg.getId() == null) {
			pkg.setId(UUID.randomUUID().toString(), true);
		}
		updatePackageWithContent(pkg, content);
		return getPackageForId(pkg.getId());
	}

	public void updatePackageWithContent(Package pkg, PackageContent content) {
		m_packages.put(pkg.getId(), copy(pkg));
		if (content == null || content.getXmlContent() == null) {
			m_contents.remove(pkg.getId());
		} else {
			m_contents.put(pkg.getId(), content.getXmlContent());
		}
	}

	/**
	 * @return a new copy of the package, whose content loads through the factory
	 */
	public Package getPackageForId(String id) {
		Package pkg = id == null ? null : m_packages.get(id);
		return pkg == null ? null : copy(pkg);
	}

	public Package getPackageForName(String name) {
		for (Package pkg : m_packages.values()) {
			if (pkg.getName() != null && pkg.getName().equals(name)) {
				return copy(pkg);
			}
		}
		return null;
	}

	public Collection<Package> getAllPackages() {
		List<Package> result = new ArrayList<Package>();
		for (Package pkg : m_packages.values()) {
			result.add(copy(pkg));
		}
		return result;
	}

	/**
	 * @return the content (the elements and plug-ins, as XML), null for a package the store lacks
	 */
	public PackageContent getPackageContent(Package pkg) {
		if (!m_packages.containsKey(pkg.getId())) {
			return null;
		}
		PackageContent content = new PackageContent(pkg.getId());
		content.setPackageId(pkg.getId());
		content.setXmlContent(m_contents.get(pkg.getId()));
		return content;
	}

	/**
	 * The package without a content (see {@link #insertNewPackage}).
	 */
	public Package insertPackage(Package pkg) {
		return insertNewPackage(pkg, null);
	}

	/**
	 * The content stays as it was; a package the store lacks is not added.
	 */
	public void updatePackageOnly(Package pkg) {
		m_packages.replace(pkg.getId(), copy(pkg));
	}

	/**
	 * Deletes the package with its content; its elements stay.
	 */
	public void deletePackage(Package pkg) {
		m_packages.remove(pkg.getId());
		m_contents.remove(pkg.getId());
	}

	/**
	 * @return the packages whose content holds the element of that id
	 */
	public Collection<Package> getPackagesForObjectId(String objectId) {
		List<Package> result = new ArrayList<Package>();
		for (Package pkg : m_packages.values()) {
			String xml = m_contents.get(pkg.getId());
			for (Object element : xml == null ? new ArrayList<Object>() : new XmlPackageContentReader().loadFromXmlContent(xml)) {
				if (objectId.equals(((PackageElement) element).getUri().getId())) {
					result.add(copy(pkg));
					break;
				}
			}
		}
		return result;
	}

	private static Package copy(Package pkg) {
		Package result = new Package(pkg.getId());
		result.setName(pkg.getName());
		result.setOwner(pkg.getOwner());
		result.setDescription(pkg.getDescription());
		result.setAllowedOperations(pkg.getAllowedOperations());
		return result;
	}

	// ---------------------------------------------------------------- export and import

	/**
	 * @return the package as a package file signed with the server's key; given certificates, its
	 *         content is encrypted so that only their owners open it
	 */
	public byte[] getExportDataForPackage(Package pkg, X509Certificate[] certificates, PackageExportOption option)
			throws DunesServerException {
		PackageFileManager2 manager = new PackageFileManager2(m_keys);
		if (option != null) {
			manager.setPackageExportOption(option);
		}
		if (certificates != null) {
			for (X509Certificate certificate : certificates) {
				manager.addTargetOwner(certificate);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			manager.writePackage(out, pkg, repository());
		} catch (DunesServerException e) {
			throw e;
		} catch (Exception e) {
			throw new DunesServerException("Unable to export the package '" + pkg.getName() + "'", e);
		}
		return out.toByteArray();
	}

	/**
	 * Reads a package file as the server's key opens it: the signatures checked, the content
	 * decrypted. The store keeps what it read until the package is imported or let go. No element
	 * is marked to import yet: the caller marks those it imports.
	 */
	public PackageImport extractPackageImportFromFileData(byte[] data) throws DunesServerException {
		PackageImport read;
		try {
			read = new PackageFileManager2(m_keys).readAndCreatePackageImport(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new DunesServerException("Unable to read the package: " + e.getMessage(), e);
		}
		m_read.put(String.valueOf(read.getToImportPackage().getId()), read);
		return read;
	}

	/**
	 * Reads a package file of the server's side as {@link #extractPackageImportFromFileData} reads
	 * the data of one.
	 */
	public PackageImport extractPackageImportFromServerFile(String filename) throws DunesServerException {
		try {
			return extractPackageImportFromFileData(Files.readAllBytes(new File(filename).toPath()));
		} catch (IOException e) {
			throw new DunesServerException("Unable to read the package file '" + filename + "'", e);
		}
	}

	/**
	 * @return what the package files the plug-ins ship tell of themselves, found in the folders the
	 *         plug-ins are unpacked into (see ModulesFactory); each file name is one that
	 *         {@link #extractPackageImportFromServerFile} reads
	 */
	public PackageInfo[] getLibraryPackageInfos() throws DunesServerException {
		List<PackageInfo> result = new ArrayList<PackageInfo>();
		File plugins = new File(System.getProperty("server.temp.dir"), "dars");
		if (plugins.isDirectory()) {
			try {
				for (File file : FileUtils.listFiles(plugins, new String[] { "package" }, true)) {
					result.add(PackageFileManager2.getPacakgeInfo(file.getPath()));
				}
			} catch (IOException e) {
				throw new DunesServerException("Unable to read the packages of the plug-ins: " + e.getMessage(), e);
			}
		}
		return result.toArray(new PackageInfo[result.size()]);
	}

	/**
	 * @return the packages of the store, by name and owner ("public" for none); they have no file:
	 *         the file name is "server side"
	 */
	public PackageInfo[] getCustomPackageInfos() {
		List<PackageInfo> result = new ArrayList<PackageInfo>();
		for (Package pkg : m_packages.values()) {
			PackageInfo info = new PackageInfo();
			info.setName(pkg.getName());
			info.setOwner(pkg.getOwner() == null ? "public" : pkg.getOwner());
			info.setFilename("server side");
			result.add(info);
		}
		return result.toArray(new PackageInfo[result.size()]);
	}

	/**
	 * Imports the elements the caller marked, of the package file as the store read it (a remote
	 * caller gets the elements without their contents); a package the store read none of is
	 * refused. The file must match all its signatures; the certificates it carries join
	 * the server's keystore when the caller asks so.
	 *
	 * @throws DunesServerException
	 *             when an entry of the file was changed after it was signed
	 */
	public Package importPackage(PackageImport choices) throws DunesServerException, RemoteException {
		PackageImport packageImport = m_read.remove(String.valueOf(choices.getToImportPackage().getId()));
		if (packageImport == null) {
			throw new DunesServerException("The package '" + choices.getToImportPackage().getName()
					+ "' was not read by the server: refused");
		} else {
			Set<String> marked = new HashSet<String>();
			for (PackageImportElement element : choices.getElements()) {
				if (element.isImportIt()) {
					marked.add(element.getId());
				}
			}
			for (PackageImportElement element : packageImport.getElements()) {
				element.setImportIt(marked.contains(element.getId()));
			}
			packageImport.setImportCertificate(choices.isImportCertificate());
			packageImport.setConfigurationImportOptions(choices.getConfigurationImportOptions());
			packageImport.setUsedPlugins(choices.getUsedPlugins());
		}
		if (!packageImport.isVerified()) {
			throw new DunesServerException("The package '" + packageImport.getToImportPackage().getName()
					+ "' does not match its signatures: refused");
		}
		return PackageImporterHelper.importPackageImport(repository(), packageImport, m_keys);
	}

	/**
	 * Lets go of what the store read of that package.
	 */
	public void cancelImportPackage(PackageImport packageImport) {
		m_read.remove(String.valueOf(packageImport.getToImportPackage().getId()));
	}

	/**
	 * @return the certificate of the server's key, for which packages are encrypted to reach it
	 */
	public X509Certificate getSelfCertificate() throws DunesServerException {
		try {
			return m_keys.getSelfCertificate();
		} catch (KeyStoreException e) {
			throw new DunesServerException("Unable to read the server's certificate", e);
		}
	}

	/**
	 * @return the certificates the server's keystore holds besides the server's own key: those the
	 *         server trusts
	 */
	public X509Certificate[] getAvailableCertificates() throws DunesServerException {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		try {
			for (String alias : Collections.list(m_keys.getKeystore().aliases())) {
				if (m_keys.getKeystore().isCertificateEntry(alias)) {
					result.add((X509Certificate) m_keys.getKeystore().getCertificate(alias));
				}
			}
		} catch (KeyStoreException e) {
			throw new DunesServerException("Unable to read the server's keystore", e);
		}
		return result.toArray(new X509Certificate[result.size()]);
	}

	/**
	 * Adds the certificate to the server's keystore, saved at once: the server trusts it.
	 *
	 * @param ignoreExistingCNCheck
	 *            whether it is added also when the keystore holds a certificate of the same subject
	 * @return whether it was added
	 */
	public boolean importCertificate(X509Certificate certificate, boolean ignoreExistingCNCheck)
			throws DunesServerException {
		try {
			if (!ignoreExistingCNCheck && m_keys.getCertificateWithName(certificate.getSubjectX500Principal()) != null) {
				return false;
			}
			m_keys.importCertificate(certificate, "CERT", true);
			m_keys.save();
			return true;
		} catch (GeneralSecurityException | IOException e) {
			throw new DunesServerException("Unable to add the certificate to the server's keystore", e);
		}
	}

	/**
	 * Removes the certificate from the server's keystore, saved at once; the server's own key stays.
	 *
	 * @return whether the keystore held it
	 */
	public boolean removeCertificate(X509Certificate certificate) throws DunesServerException {
		try {
			String alias = m_keys.getKeystore().getCertificateAlias(certificate);
			if (alias == null || !m_keys.getKeystore().isCertificateEntry(alias)) {
				return false;
			}
			m_keys.getKeystore().deleteEntry(alias);
			m_keys.save();
			return true;
		} catch (GeneralSecurityException | IOException e) {
			throw new DunesServerException("Unable to remove the certificate from the server's keystore", e);
		}
	}

	/**
	 * @throws DunesServerException
	 *             when the signature is not one of the data made with the key of the certificate
	 */
	public void checkSignature(X509Certificate certificate, byte[] data, byte[] signature) throws DunesServerException {
		try {
			if (KeyStoreManager.verifySignature(certificate, signature, data)) {
				return;
			}
		} catch (GeneralSecurityException e) {
			throw new DunesServerException("Unable to check the signature: " + e.getMessage(), e);
		}
		throw new DunesServerException("The signature does not match the data and the certificate");
	}

	/**
	 * @return a request (PKCS#10, DER) to certify the server's key for the subject of its
	 *         certificate, signed with that key
	 */
	public byte[] createSelfCertificateSigningRequest() throws DunesServerException {
		try {
			X509Certificate self = m_keys.getSelfCertificate();
			CertificationRequestInfo info = new CertificationRequestInfo(
					X500Name.getInstance(self.getSubjectX500Principal().getEncoded()),
					SubjectPublicKeyInfo.getInstance(self.getPublicKey().getEncoded()), new DERSet());
			return new CertificationRequest(info, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption),
					new DERBitString(m_keys.createSignature(info.getEncoded(ASN1Encoding.DER)))).getEncoded(ASN1Encoding.DER);
		} catch (GeneralSecurityException | IOException e) {
			throw new DunesServerException("Unable to make the request to certify the server's key", e);
		}
	}

	public ServerInfo getServerInfo() {
		ServerInfo info = new ServerInfo();
		info.setInstanceId(m_node.getInstanceId());
		info.setServerVersion(VersionReader.getVersion());
		info.setState(m_node.isNodeRunning() ? NodeState.RUNNING : NodeState.STANDBY);
		return info;
	}

	/** the server's repository, through which the packages read and write their elements */
	private static IVSOFactory repository() {
		return Bootstrap.getBean("repository", IVSOFactory.class);
	}

	// ---------------------------------------------------------------- imported workflows and actions

	/**
	 * Writes the workflow into the folder of its category (the category id is the folder's path);
	 * the repository then serves it.
	 */
	public Workflow importWorkflow(Workflow workflow, WorkflowContent content, VersionHistory history,
			ContentSignature signature) throws DunesServerException {
		workflow.setDunesObjectContent(content);
		keepSignature(signature, workflow.getId());
		return (Workflow) write(workflow, workflow.getWorkflowCategoryId(), history);
	}

	/**
	 * Writes the action into the folder of its module (its category id, e.g. "com.example.math").
	 */
	public ScriptModule importScriptModule(ScriptModule action, ScriptModuleContent content, VersionHistory history,
			ContentSignature signature) throws DunesServerException {
		action.setDunesObjectContent(content);
		keepSignature(signature, action.getId());
		return (ScriptModule) write(action, action.getScriptModuleCategoryId().replace('.', '/'), history);
	}

	/**
	 * Writes the element as a file of the folder at the path, in place of the file it had, and has
	 * the loader read it. A new element does not take the file of another of the same name.
	 *
	 * @return the element as the loader read it
	 */
	Object write(IPackageable element, String path, VersionHistory history) throws DunesServerException {
		try {
			File directory = directory(path);
			Object former = m_content.getObjectWithId(element.getId());
			File file = ElementImpExpFactory.newFactory().getExporter(element).exportObjectInDirectory(element, directory,
					former != null);
			String origin = former == null ? null : m_content.getMetadata(former).getProperty(Constants.META_ELEMENT_ORIGIN);
			if (origin != null && !new File(URI.create(origin)).equals(file)) {
				new File(URI.create(origin)).delete();
			}
			m_content.refreshElementAt(file.toURI());
			// the engine's client keeps the element it last read: it reads it again
			IModelObject cached = Bootstrap.getBean("internalFactory", IObjectFactory.class).getRegisteredObjectWithId(element.getId());
			if (cached != null) {
				cached.invalidate();
			}
		} catch (IOException e) {
			throw new DunesServerException("Unable to write '" + element.getId() + "' into the content folder: "
					+ e.getMessage(), e);
		}
		if (history != null) {
			history.setDunesObjectId(element.getId());
			insertVersionHistory(history);
		}
		return m_content.getObjectWithId(element.getId());
	}

	/**
	 * @return the directory at the '/'-separated path of the content folder, made and read by the
	 *         loader when missing
	 */
	File directory(String path) throws DunesServerException {
		File directory = file(path);
		if (m_content.getElementFromOrigin(directory.toURI()) == null) {
			try {
				Files.createDirectories(directory.toPath());
				m_content.refreshElementAt(directory.toURI());
			} catch (IOException e) {
				throw new DunesServerException("Unable to make the folder '" + path + "'", e);
			}
		}
		return directory;
	}

	/**
	 * @return the file at the '/'-separated path of the content folder
	 */
	private File file(String path) throws DunesServerException {
		File file = new File(m_root, path == null ? "" : path).toPath().normalize().toFile();
		if (!file.toPath().startsWith(m_root.toPath())) {
			throw new DunesServerException("'" + path + "' is outside of the content folder");
		}
		return file;
	}

	/**
	 * @return the '/'-separated path of a folder of that name in the folder at the parent's path
	 *         (none: at the top)
	 */
	static String path(String parent, String name) {
		return parent == null || parent.isEmpty() ? name : parent + "/" + name;
	}

	/**
	 * Deletes the file of the element of the content folder; the loader no longer has it.
	 */
	void delete(IPackageable element) throws DunesServerException {
		refreshDeleted(new File(URI.create(m_content.getMetadata(element).getProperty(Constants.META_ELEMENT_ORIGIN))),
				"'" + element.getId() + "'");
	}

	/**
	 * Deletes the folder at the path of the content folder, when it is empty.
	 */
	void deleteFolder(String path) throws DunesServerException {
		refreshDeleted(file(path), "the folder '" + path + "' (only an empty folder is deleted)");
	}

	private void refreshDeleted(File file, String what) throws DunesServerException {
		try {
			Files.delete(file.toPath());
			m_content.refreshElementAt(file.toURI());
		} catch (IOException e) {
			throw new DunesServerException("Unable to delete " + what + ": " + e, e);
		}
	}

	/**
	 * Moves (or renames) the folder at the path of the content folder to the other path, whose
	 * parent folder is made when missing.
	 */
	void moveFolder(String from, String to) throws DunesServerException {
		File source = file(from);
		File target = file(to);
		if (source.equals(target)) {
			return;
		}
		directory(to.contains("/") ? to.substring(0, to.lastIndexOf('/')) : "");
		try {
			Files.move(source.toPath(), target.toPath());
			m_content.refreshElementAt(source.toURI());
			m_content.refreshElementAt(target.toURI());
		} catch (IOException e) {
			throw new DunesServerException("Unable to move the folder '" + from + "' to '" + to + "': " + e, e);
		}
	}

	/**
	 * @return the history an import brought for the element, null when none did
	 */
	public VersionHistory getVersionHistory(String id) {
		return id == null ? null : m_histories.get(id);
	}

	/**
	 * The store keeps whole histories: the given one already holds its content.
	 */
	public VersionHistory loadVersionHistoryContent(VersionHistory history) {
		return history;
	}

	/**
	 * Keeps the history of its element, in place of the one it had; a history without an id gets
	 * one.
	 */
	public VersionHistory insertVersionHistory(VersionHistory history) {
		if (history.getId() == null) {
			history.setId(UUID.randomUUID().toString(), true);
		}
		m_histories.put(history.getDunesObjectId(), history);
		return history;
	}

	public void updateVersionHistory(VersionHistory history) {
		insertVersionHistory(history);
	}

	/**
	 * @return the content the element had at that version, null when its history has none
	 */
	public String getVersionHistoryContent(VersionHistory history, String version) {
		VersionHistory stored = getVersionHistory(history.getDunesObjectId());
		VersionHistoryItem item = stored == null ? null : stored.findVersion(version);
		return item == null ? null : stored.getItemContent(item);
	}

	/**
	 * @param type
	 *            e.g. "ScriptModule"
	 * @return the histories of the deleted elements of that type
	 */
	public List<VersionHistory> findDeletedVersionHistoriesByType(String type) {
		return VSOFactoryStore.filtered(m_histories.values(),
				history -> history.getDeletionDate() != null && type.equals(history.getParentDunesObjectName()));
	}

	// ---------------------------------------------------------------- content signatures

	/**
	 * @param id
	 *            the id of the content (that of its element)
	 * @return the signature kept for the content, null when none is
	 */
	public ContentSignature getContentSignature(String id) {
		return id == null ? null : m_signatures.get(id);
	}

	/**
	 * Keeps the signature of its content, in place of the one it had; a signature without an id
	 * gets one.
	 */
	public ContentSignature insertContentSignature(ContentSignature signature) {
		if (signature.getId() == null) {
			signature.setId(UUID.randomUUID().toString(), true);
		}
		m_signatures.put(signature.getDunesObjectId(), signature);
		return signature;
	}

	public void updateContentSignature(ContentSignature signature) {
		insertContentSignature(signature);
	}

	public void deleteContentSignature(ContentSignature signature) {
		m_signatures.remove(signature.getDunesObjectId());
	}

	/**
	 * Keeps the signature an import brought for the element's content.
	 */
	void keepSignature(ContentSignature signature, String elementId) {
		if (signature != null) {
			signature.setDunesObjectId(elementId);
			insertContentSignature(signature);
		}
	}

	// ---------------------------------------------------------------- workflow categories, action modules

	/**
	 * @return the categories of the folders in the category's folder
	 */
	public Collection<WorkflowCategory> getWorkflowCategorys(WorkflowCategory category) {
		List<WorkflowCategory> result = new ArrayList<WorkflowCategory>();
		CategoryFolder folder = m_content
				.getVirtualFolder(category.getId() == null ? category.getName() : category.getId());
		if (folder != null) {
			for (CategoryFolder child : folder.getChildren()) {
				result.add(FileWorkflowHelper.toWorkflowCategory(child.getRelativePath()));
			}
		}
		return result;
	}

	/**
	 * @param id
	 *            the category's path in the content folder
	 * @return the category, null when there is no such folder
	 */
	public WorkflowCategory getWorkflowCategoryForId(String id) {
		CategoryFolder folder = id == null ? null : m_content.getVirtualFolder(id);
		return folder == null ? null : FileWorkflowHelper.toWorkflowCategory(folder.getRelativePath());
	}

	/**
	 * @return the number of the categories and workflows in the category
	 */
	public long getChildsCountForWorkflowCategory(WorkflowCategory category) throws DunesServerException,
			RemoteException {
		return getWorkflowCategorys(category).size() + repository().getWorkflows(category).size();
	}

	/**
	 * Makes the folder of the category in that of its parent (none: at the top).
	 */
	public WorkflowCategory insertWorkflowCategory(WorkflowCategory category) throws DunesServerException {
		String path = path(category.getParentWorkflowCategoryId(), category.getName());
		directory(path);
		return FileWorkflowHelper.toWorkflowCategory(path);
	}

	/**
	 * Renames the folder of the category, or moves it into the folder of another parent.
	 */
	public void updateWorkflowCategory(WorkflowCategory category) throws DunesServerException {
		moveFolder(category.getId(), path(category.getParentWorkflowCategoryId(), category.getName()));
	}

	/**
	 * Deletes the folder of the category, when it is empty.
	 */
	public void deleteWorkflowCategory(WorkflowCategory category) throws DunesServerException {
		deleteFolder(category.getId());
	}

	/**
	 * The workflow goes back to the content of that version of its history, written as a package
	 * import writes a workflow.
	 *
	 * @throws DunesServerException
	 *             when its history has no content of that version
	 */
	public Workflow revertWorkflowToVersion(Workflow workflow, String versionId) throws DunesServerException {
		VersionHistory history = getVersionHistory(workflow.getId());
		String content = history == null ? null : getVersionHistoryContent(history, versionId);
		Object stored = m_content.getObjectWithId(workflow.getId());
		if (content == null || !(stored instanceof Workflow)) {
			throw new DunesServerException("The workflow '" + workflow.getId() + "' has no content of version " + versionId);
		}
		return writeWorkflow(content, workflow.getId(), m_content.getFolderForObject((Workflow) stored).getRelativePath());
	}

	/**
	 * Writes a workflow whose file was deleted back into the category, with the content of the last
	 * version of its history.
	 */
	public Workflow restoreWorkflowFromVersionHistory(String workflowId, WorkflowCategory category)
			throws DunesServerException {
		VersionHistory history = getVersionHistory(workflowId);
		if (history == null || history.getLastVersion() == null || m_content.getObjectWithId(workflowId) != null) {
			throw new DunesServerException("No deleted workflow of id '" + workflowId + "' has a history");
		}
		return writeWorkflow(history.getItemContent(history.getLastVersion()), workflowId, category.getId());
	}

	private Workflow writeWorkflow(String content, String id, String categoryPath) throws DunesServerException {
		Workflow workflow = (Workflow) new XmlWorkflowContentReader().readFromXml(content);
		workflow.setId(id, true);
		workflow.setWorkflowCategoryId(categoryPath);
		return importWorkflow(workflow, workflow.getWorkflowContent(), null, null);
	}

	/**
	 * @return the modules of the actions of the content
	 */
	public Collection<ScriptModuleCategory> getRootScriptModuleCategorys() {
		TreeSet<String> names = new TreeSet<String>();
		for (IPackageable element : m_content.getAllElements()) {
			if (element instanceof ScriptModule) {
				names.add(((ScriptModule) element).getScriptModuleCategory().getName());
			}
		}
		List<ScriptModuleCategory> result = new ArrayList<ScriptModuleCategory>();
		for (String name : names) {
			result.add(m_store.getScriptModuleCategoryForName(name));
		}
		return result;
	}

	/**
	 * Makes the folder of the module; the module has actions, and is listed, once one is written
	 * there.
	 */
	public ScriptModuleCategory insertScriptModuleCategory(ScriptModuleCategory category) throws DunesServerException {
		directory(category.getName().replace('.', '/'));
		ScriptModuleCategory result = new ScriptModuleCategory(category.getName());
		result.setName(category.getName());
		return result;
	}

	public ScriptModuleCategory getScriptModuleCategory(ScriptModule action) {
		Object stored = m_content.getObjectWithId(action.getId());
		return stored instanceof ScriptModule ? ((ScriptModule) stored).getScriptModuleCategory() : null;
	}

	/**
	 * @return the action of that name in the module, null when there is none
	 */
	public ScriptModule getScriptModule(String module, String name) {
		ScriptModuleCategory category = m_store.getScriptModuleCategoryForName(module);
		if (category != null) {
			for (ScriptModule action : m_store.getScriptModules(category)) {
				if (action.getName().equals(name)) {
					return action;
				}
			}
		}
		return null;
	}
}
