/*
 * Builds a zip package from every element the module loader returns, and reads the header of an
 * existing package back into a PackageInfo. writePackage fills the shared entries vector in a
 * fixed order. It adds the meta-inf entry, then the data, categories, content-signature and info
 * entries for each element, then the per-target passcode and info entries, then the self
 * certificate. When target certificates were added, it encrypts the entries that must stay private
 * with one generated secret key, adds a signature entry for each existing entry, and streams them
 * all into the zip. Entries and target certificates pile up across calls until reset clears them.
 * The static getPacakgeInfo methods scan a zip only for its dunes-meta-inf entry.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.IPackageable;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.XmlConfigurationElementContentWriter;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.model.pkg.impexp.XmlCategoryStackManager;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementArchiver;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewArchiver;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicInfo;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

import sun.security.x509.X500Name;

/**
 * Creates a stream which contains the full dunes package for exporting
 * purpose.
 * <br/>
 * Content will be like the following :
 * <pre>
 * -- dunes-meta-inf : package id, name, owner, description, used plugins ...
 * -- elements/&lt;id&gt;/info : element type, id and owners
 * -- elements/&lt;id&gt;/data : element data
 * -- elements/&lt;id&gt;/categories : element category stack
 * -- elements/&lt;id&gt;/content-signature : signature of the element content
 * -- targets/&lt;cn&gt;/passcode : secret key encrypted for each target
 * -- targets/&lt;cn&gt;/info : X500 name of the target certificate issuer
 * -- certificates/&lt;name&gt;.cer : raw x509 certificate of the package owner
 * -- signatures/&lt;entry name&gt; : signature of each entry
 * </pre>
 */
public class PackageVSOExporter_Impl {

	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Named byte buffer that becomes one zip entry. The name is the entry's path inside the zip,
	 * and rawData may be null or empty.
	 */
	private static class PackageEntry {

		private String name;
		private byte[] rawData;

		PackageEntry(String entryName) {
			this(entryName, null);
		}

		/**
		 * An empty array counts as no data, so decrypteData and the signature step in writePackage
		 * treat it the same as null.
		 */
		public boolean hasData() {
			if (this.rawData != null) {
				return this.rawData.length > 0;
			}
			return false;
		}

		public byte[] getRawData() {
			return rawData;
		}

		public void setRawData(byte[] data) {
			this.rawData = data;
		}

		public void setDataAsString(String value) throws IOException {
			if (value != null) {
				// Java's UTF-16 encoder writes a big-endian byte order mark, so "ab" becomes 6
				// bytes (2 for the mark, 4 for the characters). getDataAsString must decode with
				// the same charset name.
				rawData = value.getBytes("UTF-16");
			} else {
				rawData = null;
			}
		}

		public String getDataAsString() {
			if (rawData != null) {
				try {
					return new String(rawData, "UTF-16");
				} catch (UnsupportedEncodingException e) {
					// A decode failure is only printed, and callers then receive null as if there
					// were no data.
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}

		public Properties getProperties() throws InvalidPropertiesFormatException,
				IOException {

			Properties prop = new Properties();
			ByteArrayInputStream in = new ByteArrayInputStream(rawData);
			// rawData must hold an XML properties document, such as one produced by setProperties.
			prop.loadFromXML(in);

			return prop;
		}

		public void setProperties(Properties prop) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The second argument of storeToXML is the document comment, so the XML is written in
			// storeToXML's default UTF-8 encoding rather than the UTF-16 used by setDataAsString.
			prop.storeToXML(baos, "UTF-16");

			rawData = baos.toByteArray();
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Create a package entry which will be written in the output
		 * stream
		 * 
		 * @param entryName
		 * @param data
		 */
		PackageEntry(String entryName, byte[] data) {
			this.name = entryName;
			this.rawData = data;
		}

		/**
		 * Set the data as the given stream. Size parameter could be zero
		 * or negative if it is not known
		 * 
		 * @param stream
		 * @param size
		 * @throws IOException 
		 */
		protected void setDataByStream(InputStream stream, long size) throws IOException{

			// The size only sets the initial buffer capacity and never limits how much is read. A
			// zero or negative size, as a zip entry of unknown length gives, falls back to 10 KiB.
			if (size <= 0) {
				size = 10 * 1024;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
			ByteArrayHelper.fillOutputStream(stream, out, 10 * 1024);

			this.rawData = out.toByteArray();
		}

		/**
		 * Write the associated data to the given output stream
		 */
		public void writeData(ZipOutputStream zos) throws IOException {
			// With null data the zip entry is still created but stays empty, so its name remains
			// in the archive.
			if (rawData != null) {
				zos.write(rawData);
			}
		}

		public void encrypteData(SecretKey key) throws IOException,
				InvalidKeyException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

			Cipher cipher = KeyStoreManager.createSecretKeyCipher(
					Cipher.ENCRYPT_MODE, key);

			// Encryption runs whenever data is non-null, even for an empty array, while
			// decrypteData skips empty arrays through hasData.
			if (rawData != null) {
				this.rawData = cipher.doFinal(this.rawData);
			}

		}

		public void decrypteData(SecretKey key) throws InvalidKeyException,
				NoSuchAlgorithmException, NoSuchPaddingException,
				InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

			Cipher cipher = KeyStoreManager.createSecretKeyCipher(
					Cipher.DECRYPT_MODE, key);

			if (hasData()) {
				rawData = cipher.doFinal(this.rawData);
				
			}

		}

		public X509Certificate getX509Certificate() throws CertificateException {

			ByteArrayInputStream in = new ByteArrayInputStream(this.rawData);

			CertificateFactory certFactory = CertificateFactory
					.getInstance("x509");

			// Parses rawData as an X.509 certificate through the standard CertificateFactory.
			return (X509Certificate) certFactory.generateCertificate(in);
		}

		public void setX509Certificate(X509Certificate cert)
				throws CertificateEncodingException {

			if (cert != null) {
				// Stores the certificate's DER encoding, which getX509Certificate can parse back.
				this.rawData = cert.getEncoded();
			} else {
				this.rawData = null;
			}
		}

	}

	/**
	 * Supplies the elements, the folders and the key store used for owner names and signatures.
	 */
	private ModuleLoader moduleLoader;
	/**
	 * Entries in the order they are written to the zip. addPackageEntry keeps the names unique
	 * without regard to case.
	 */
	private Vector<PackageEntry> entries = new Vector<PackageEntry>();
	/**
	 * Recipients of the secret key. If the list is empty, writePackage encrypts nothing.
	 */
	private Vector<X509Certificate> targetCertificates = new Vector<X509Certificate>();

	public PackageVSOExporter_Impl(ModuleLoader loader) {
		this.moduleLoader = loader;
	}

	/**
	 * Each certificate yields targets/<cn>/passcode and targets/<cn>/info, so a second certificate
	 * with the same common name replaces the first one's entries.
	 */
	public void addTargetOwner(X509Certificate certificate) {
		targetCertificates.add(certificate);
	}

	/**
	 * Must be called between exports, because writePackage only appends to entries and never
	 * clears them.
	 */
	public void reset() {
		this.entries.clear();
		this.targetCertificates.clear();
	}

	/**
	 * Start writing the package inside the given output stream (the stream
	 * is closed at the end)
	 * 
	 * @param output
	 * @throws IOException
	 * @throws PackageExportException
	 * @throws KeyStoreException
	 */
	public synchronized void writePackage(OutputStream output, VSOExportInformation exportInfo) throws IOException,
			KeyStoreException, PackageExportException {

		if (moduleLoader == null) {
			throw new NullPointerException("ModuleLoader is null");
		}
		
		if (exportInfo == null) {
			throw new NullPointerException("exportInfo is null");
		}

		// A self certificate is required because writePackage always writes it as
		// certificates/<issuer>.cer.
		if (moduleLoader.getKeyStoreManager().getSelfCertificate() == null) {
			throw new NullPointerException("No self certificate defined in the keystore");
		}

		// Stays null when no targets exist, which leaves every entry in plain form.
		SecretKey encryptionKey = null;

		// create metainfo
		this.addPackageEntry(createMetaInfEntry(exportInfo));

		// export all items
		{

			Collection<IPackageable> elements = moduleLoader.getAllElements();
			for (IPackageable object : elements) {
				createPackageEntriesForObject(object, exportInfo);
			}
		}

		// encrypt a secret key for each target
		if (targetCertificates != null && targetCertificates.size() > 0) {
			try {
				// One secret key serves all targets. Its encoded bytes are encrypted separately
				// with each target's public key, so the holder of any matching private key can
				// recover it.
				encryptionKey = KeyStoreManager.getSecretKeyGenerator().generateKey();
				byte[] secretData = encryptionKey.getEncoded();

				// create entry for all targets
				for (X509Certificate cert : targetCertificates) {

					String cn = KeyStoreManager.getCommonNameName(cert);

					PublicKey targetPublicKey = cert.getPublicKey();

					Cipher cipher = KeyStoreManager.createPublicKeyCipherEncrypter(targetPublicKey);

					byte[] encryptedSecretKey = cipher.doFinal(secretData);

					String name = "targets/" + cn + "/passcode";
					PackageEntry sign = new PackageEntry(name);
					sign.setRawData(encryptedSecretKey);
					addPackageEntry(sign);

					// name 
					Properties prop = new Properties();
					// Records the certificate's issuer name, not its subject name.
					prop.put("X500-name", cert.getIssuerX500Principal().getName());

					PackageEntry info = createPropertiesEntry(prop, "targets/" + cn + "/info");

					addPackageEntry(info);

				}
			} catch (Exception ex) {
				throw new PackageExportException(
						"Unable to create certificate information in package",
						ex);
			}
		}

		// add certificates
		{
			try {
				X509Certificate selfCert = moduleLoader.getKeyStoreManager().getSelfCertificate();

				// Named after the issuer in RFC 2253 form through getEntryNameFor.
				this.createPackageEntriesForCertificate(selfCert);

			} catch (Exception e) {
				throw new PackageExportException(
						"Unable to manage self certificate", e);
			}
		}

		// encrypte data
		try {

			// Encryption comes after all content entries exist but before signing, so each
			// signature covers the encrypted bytes. isEntryEncrypted leaves meta-inf, target,
			// certificate and signature entries readable.
			if (encryptionKey != null) {
				for (PackageEntry pe : entries) {
					if (isEntryEncrypted(pe)) {
						pe.encrypteData(encryptionKey);
					}
				}
			}
		} catch (Exception e) {
			throw new PackageExportException("Unable to encrypte content", e);
		}

		// add signatures
		for (PackageEntry pe : new Vector<PackageEntry>(entries)) {

			String name = "signatures/" + pe.getName();
			PackageEntry sign = new PackageEntry(name);

			// Entries without data still get a signature entry, but its data stays null and it is
			// written empty.
			if (pe.hasData()) {
				try {
					byte[] data = moduleLoader.getKeyStoreManager().createSignature(pe.getRawData());
					sign.setRawData(data);

				} catch (Exception e) {
					throw new PackageExportException(
							"Unable to create signature for : " + pe, e);
				}
			}
			addPackageEntry(sign);
		}
		
		// export raw stuff
		{
			// Entries go out in insertion order, and putNextEntry closes the previous entry.
			// Closing the ZipOutputStream also closes the caller's output stream.
			ZipOutputStream zos = new ZipOutputStream(output);

			for (PackageEntry pe : entries) {
				zos.putNextEntry(new ZipEntry(pe.getName()));
				pe.writeData(zos);
			}

			zos.flush();
			zos.close();

		}

	}

	protected void createPackageEntriesForCertificate(X509Certificate cert)
			throws IOException, CertificateEncodingException {

		String name = this.getEntryNameFor(cert);
		String entryName = "certificates/" + name + ".cer";

		PackageEntry entry = new PackageEntry(entryName);
		entry.setX509Certificate(cert);

		addPackageEntry(entry);

	}

	protected String getEntryNameFor(X500Name x500Name) throws IOException {

		// The RFC 2253 string becomes part of the certificate entry's path.
		String cannonicalName = x500Name.getRFC2253Name();

		return cannonicalName;
	}

	protected String getEntryNameFor(X509Certificate certificate)
			throws IOException {

		if (certificate == null) {
			throw new IOException("Certificate is null");
		}

		// The file is named after the issuer rather than the subject, so certificates that share
		// an issuer map to the same entry name.
		if (certificate.getIssuerX500Principal() == null) {
			throw new IOException("Certificate has no issuer principal !");
		}

		String name = certificate.getIssuerX500Principal().getName();

		// Parsing with X500Name normalises the principal string before it is turned back into RFC
		// 2253 form.
		X500Name x500Name = new X500Name(name);

		return getEntryNameFor(x500Name);
	}

	/**
	 * Append data for the given packageable object in the export system
	 * 
	 * @param obj
	 * @param exportInfo
	 * @throws IOException
	 * @throws PackageExportException
	 * @throws KeyStoreException
	 */
	protected void createPackageEntriesForObject(IPackageable obj, VSOExportInformation exportInfo)
			throws IOException, PackageExportException, KeyStoreException {

		log.trace("creating zip entry for object : " + obj);
		
		XmlModelWriter writer = null;
		byte[] raw = null;
		CategoryElement[] categories = null;
		String id = null;
		String type = null;
		// The owner and the signature owner are both the key store's self name, because this
		// exporter always signs with its own key.
		String owner = moduleLoader.getKeyStoreManager().getSelfName();
		IDunesObjectContent dunesContent = null;
		String signatureOwner = moduleLoader.getKeyStoreManager().getSelfName();

		// getCategoriesStack always returns an array, possibly empty, so every element gets a
		// categories entry.
		categories = getCategoriesStack(obj);

		// Workflows, policy templates, script modules and configuration elements are serialised by
		// an XML writer. Resource elements and web views are archived to bytes. Any other type
		// leaves id null.
		if (obj instanceof Workflow) {

			writer = new XmlWorkflowContentWriter();

			type = ((DunesObject) obj).getDunesObjectName();
			id = ((DunesObject) obj).getId();

			dunesContent = ((Workflow) obj).getWorkflowContent();

		} else if (obj instanceof PolicyTemplate) {
			writer = new XmlPolicyContentWriter();

			type = ((DunesObject) obj).getDunesObjectName();
			id = ((DunesObject) obj).getId();

			dunesContent = ((PolicyTemplate) obj).getPolicyContent();
		} else if (obj instanceof ScriptModule) {
			writer = new XmlScriptModuleWriter();

			type = ((DunesObject) obj).getDunesObjectName();
			id = ((DunesObject) obj).getId();

			dunesContent = ((ScriptModule) obj).getScriptModuleContent();
		} else if (obj instanceof ConfigurationElement) {
			writer = new XmlConfigurationElementContentWriter(true);

			type = ((DunesObject) obj).getDunesObjectName();
			id = ((DunesObject) obj).getId();

			dunesContent = ((ConfigurationElement) obj).getConfigurationElementContent();
		} else if (obj instanceof ResourceElement) {
			ResourceElementArchiver archiver = new ResourceElementArchiver();

			type = ((DunesObject) obj).getDunesObjectName();
			id = ((DunesObject) obj).getId();

			dunesContent = ((ResourceElement) obj).getResourceElementContent();
			// The archive bytes become the element's data entry because no writer is set on this
			// branch.
			try {
				// If archiving fails the export is aborted with a PackageExportException.
				raw = archiver.archive((ResourceElement) obj);
			} catch (IOException e) {
				throw new PackageExportException("Unable to archive resource element : " + obj, e);
			}
		} else if (obj instanceof WebView) {


			type = ((DunesObject) obj).getDunesObjectName();
			id = ((DunesObject) obj).getId();

			dunesContent = ((WebView) obj).getWebViewContent();

		}


		// A web view's bytes come from its own archiver, and a DunesServerException aborts the
		// export.
		if (obj instanceof WebView) {
			WebViewArchiver archiver = new WebViewArchiver();
			try {
				raw = archiver.archiveWebView((WebView) obj);
			} catch (DunesServerException e) {
				throw new PackageExportException("Unable to archive web view : " + obj, e);
			}
		}

		// Writer output is stored as UTF-16 text. Archived bytes are stored unchanged, and an
		// element with neither gets no data entry.
		if (writer != null) {
			String content = writer.writeAsXml(obj);
			String name = "elements/" + id + "/data";
			PackageEntry entry = new PackageEntry(name);
			entry.setDataAsString(content);
			addPackageEntry(entry);
		} else if (raw != null) {
			PackageEntry entry = new PackageEntry(
					"elements/" + id + "/data");
			entry.setRawData(raw);
			addPackageEntry(entry);
		}

		if (categories != null) {
			String xml = XmlCategoryStackManager.toXml(categories);

			PackageEntry entry = new PackageEntry(
					"elements/" + id + "/categories");
			entry.setDataAsString(xml);
			addPackageEntry(entry);
		}

		// A content signature exists only for contents that implement IContentApproval. If
		// getDataToSign returns null, the entry is still added with null data and is written
		// empty.
		if (dunesContent instanceof IContentApproval) {
			byte[] data = ((IContentApproval) dunesContent).getDataToSign();

			byte[] signature = null;

			if (data != null) {
				try {
					signature = moduleLoader.getKeyStoreManager().createSignature(data);
				} catch (Exception e) {
					throw new PackageExportException(
							"Unable to sign content", e);
				}
			}

			PackageEntry entry = new PackageEntry(
					"elements/" + id + "/content-signature");

			entry.setRawData(signature);
			addPackageEntry(entry);

		}

		// add info
		if (id == null) {
			log.warn("ID for exported element is null, this should never append ; object=" + obj);
			return;
		}

		Properties prop = new Properties();
		prop.setProperty("type", type);
		prop.setProperty("id", id);

		if (owner != null) {
			prop.setProperty("owner", owner);
		}

		if (signatureOwner != null) {
			prop.setProperty("signature-owner", signatureOwner);
		}

		addPackageEntry(createPropertiesEntry(prop, "elements/" + id + "/info"));
	}

	protected PackageEntry createMetaInfEntry(VSOExportInformation exportInfo) throws IOException, KeyStoreException {

		Properties prop = new Properties();

		// getPacakgeInfo later reads pkg-name and pkg-signer back from this entry.
		prop.setProperty("pkg-id", exportInfo.getPackageId());
		prop.setProperty("pkg-name", exportInfo.getPackageName());

		//Store Vso version and build nb info
		try{
			// The version and build number are optional. Any exception simply leaves the property
			// out.
			prop.setProperty("vso-version", DynamicInfo.getApplicationVersion());
		}catch(Exception ex){
		}
		try{
			prop.setProperty("vso-build-nb", DynamicInfo.getBuildNumber());
		}catch(Exception ex){
		}

		String owner = moduleLoader.getKeyStoreManager().getSelfName();

		prop.setProperty("pkg-owner", owner);
		// pkg-signer carries the self name, which getPacakgeInfo parses as an X.500 name.
		prop.setProperty("pkg-signer", owner);

		if (exportInfo.getPackageDescription() != null) {
			prop.setProperty("pkg-description", exportInfo.getPackageDescription());
		}

		Collection<PackagePluginUsage> used = exportInfo.getUsedPlugin();

		if (used != null) {
			// Builds name#minVersion pairs separated by commas. For example, plugins a (min 1) and
			// b (min 2) give "a#1,b#2", and an empty collection gives "".
			StringBuilder builder = new StringBuilder();
			for( Iterator<PackagePluginUsage> i = used.iterator(); i.hasNext(); ) {
			    PackagePluginUsage packagePluginUsage = i.next();
			    
			    builder.append(packagePluginUsage.getPluginName());
			    builder.append("#");
			    builder.append(packagePluginUsage.getPluginMinVersion());
			    
			    if (i.hasNext()) {
			    	builder.append(",");
			    }
			    
			}

			prop.setProperty("used-plugins", builder.toString());
		}

		//Create PackageEntry
		return createPropertiesEntry(prop, "dunes-meta-inf");
	}

	protected PackageEntry createPropertiesEntry(Properties prop, String name) throws IOException {
		PackageEntry pe = new PackageEntry(name);
		pe.setProperties(prop);

		return pe;
	}

	protected PackageEntry getPackageEntry(String name) {
		// Linear search, case-insensitive, holding the vector's lock during the iteration.
		synchronized (entries) {
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				PackageEntry pe = (PackageEntry) iterator.next();

				if (pe.getName().equalsIgnoreCase(name)) {
					return pe;
				}
			}
		}

		return null;
	}

	/**
	 * A duplicate name (ignoring case) removes the old entry and appends the new one at the end,
	 * which moves its position in the zip. A warning is printed to stderr.
	 */
	protected void addPackageEntry(PackageEntry pe) {
		PackageEntry old = getPackageEntry(pe.getName());

		if (old != null) {
			System.err.println("Try to add an entry twice : " + pe.getName());
			entries.remove(old);
		}

		entries.add(pe);
	}

	/**
	 * The excluded entries must stay readable without the secret key. getPacakgeInfo reads
	 * dunes-meta-inf directly, and the passcode entries carry the encrypted key itself.
	 */
	protected boolean isEntryEncrypted(PackageEntry pe) {
		if (pe.getName().equals("dunes-meta-inf")) {
			return false;
		}

		if (pe.getName().startsWith("targets/")) {
			return false;
		}

		if (pe.getName().startsWith("certificates/")) {
			return false;
		}

		if (pe.getName().startsWith("signatures/")) {
			return false;
		}

		return true;
	}

	protected Properties findPackageImportProperties(String identifier) throws InvalidPropertiesFormatException, IOException {
		// Returns null when no entry has that name.
		PackageEntry pe = getPackageEntry(identifier);

		if (pe != null) {
			return pe.getProperties();
		}

		return null;
	}

	/**
	 * Returns the folder path from root to the object; the root folder (named after the locator's
	 * directory, or "") and empty-named folders end the walk.
	 * Script modules get a single element joining the path with dots, for example folders "com"
	 * then "acme" give "com.acme"; other objects get one element per folder.
	 */
	public CategoryElement[] getCategoriesStack(IPackageable pkg) {

		// Collects elements while walking from the object's folder up toward the root.
		Vector<CategoryElement> all = new Vector<CategoryElement>();

		CategoryFolder cat = moduleLoader.getFolderForObject(pkg);
		
		if (pkg instanceof ScriptModule) {
			StringBuffer buffer = new StringBuffer();
			// reverse full path, folder separator as "." only for script modules
			while (cat != null && !cat.isRoot() && cat.getName() != null && cat.getName().length() > 0) {
				if (buffer.length() > 0) {
					// Prepending each parent name turns the leaf-to-root walk into a root-first
					// dotted path.
					buffer.insert(0, cat.getName() + ".");
				} else {
					buffer.insert(0, cat.getName());
				}
				cat = cat.getParent();
			}
			
			all.add(new CategoryElement(buffer.toString(), ""));
		} else {
			while (cat != null && !cat.isRoot() && cat.getName() != null
					&& cat.getName().length() > 0) {
				// Inserting at index 0 reverses the leaf-to-root walk, so the array starts with
				// the top folder.
				all.insertElementAt(new CategoryElement(cat.getName(), ""), 0);
				cat = cat.getParent();
			}
		}

		CategoryElement result[] = new CategoryElement[all.size()];
		all.toArray(result);

		return result;
	}

	public static PackageInfo getPacakgeInfo(String path)
			throws IOException {

		File f = new File(path);

		// A missing file fails early with FileNotFoundException instead of inside the zip reader.
		if (!f.exists()) {
			throw new FileNotFoundException(path);
		}

		FileInputStream in = new FileInputStream(path);

		PackageInfo result = getPacakgeInfo(in);
		// Replaces the meta-inf entry size and the "server side" placeholder with the file's real
		// length and absolute path.
		result.setSize(f.length());
		result.setFilename(f.getAbsolutePath());
		
		// The stream has already been closed by the inner method's ZipInputStream, which closes
		// the stream it wraps.
		in.close();

		return result;

	}

	public static PackageInfo getPacakgeInfo(InputStream stream)
			throws IOException {

		Properties properties = null;
		ZipInputStream zin = new ZipInputStream(stream);

		// Counts only the meta-inf entry's size. When the local header does not carry the size,
		// getSize reports -1 and the total becomes -1.
		int size = 0;

		try {
			for (ZipEntry zentry = zin.getNextEntry(); zentry != null; zentry = zin.getNextEntry()) {
				if (zentry.getName().equals("dunes-meta-inf")) {

					PackageEntry entry = new PackageEntry("dunes-meta-inf");
					size += zentry.getSize();
					// zin returns only the current entry's bytes. An unknown size of -1 makes
					// setDataByStream use its default capacity.
					entry.setDataByStream(zin, zentry.getSize());

					properties = entry.getProperties();
					// Only the first meta-inf entry is read, and the rest of the zip is skipped.
					break;
				}
			}
		} finally {
			zin.close();
		}

		if (properties != null) {
			PackageInfo info = new PackageInfo();
			info.setName(properties
					.getProperty("pkg-name"));
			info.setFilename("server side");
			info.setSize(size);

			String x500Owner = properties.getProperty("pkg-signer");
			String owner = null;

			if (x500Owner == null) {
				// Packages without a signer are reported as owned by "public". Otherwise the
				// signer is normalised to RFC 2253 form.
				owner = "public";
			} else {
				owner = new X500Name(x500Owner).getRFC2253Name();
			}

			info.setOwner(owner);

			return info;
		}

		// A zip without a dunes-meta-inf entry is rejected.
		throw new IOException("Not a valid package file !");

	}
}
