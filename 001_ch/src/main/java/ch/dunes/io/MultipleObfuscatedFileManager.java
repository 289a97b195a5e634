package ch.dunes.io;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.pkg.impexp.PackageFileManager2.PackageEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads and writes a file of properties and typed entries in the zip layout of
 * {@link ch.dunes.model.pkg.impexp.PackageFileManager2}: one zip entry per package entry, the
 * properties in "&lt;content name&gt;-meta-inf", and, when a keystore is given, a signature per
 * entry under "signatures/" with the signer's certificate in "certificates/signer.cer".
 */
public abstract class MultipleObfuscatedFileManager {

	static final String ELEMENTS = "elements";
	static final String INFOS = "infos";
	private static final String SIGNATURES = "signatures/";
	private static final String SIGNER_CERTIFICATE = "certificates/signer.cer";

	private final KeyStoreManager keyStoreManager;
	private final Properties properties = new Properties();
	private X509Certificate readerCertificate;

	public MultipleObfuscatedFileManager(KeyStoreManager keyStoreManager) {
		this.keyStoreManager = keyStoreManager;
	}

	/**
	 * The kind of content of the file, checked when it is read back.
	 */
	protected abstract String getContentName();

	/**
	 * A null value removes the property.
	 */
	public void setProperty(String key, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * The certificate that signed the last file read, or null when it was not signed.
	 */
	public X509Certificate getReaderCertificate() {
		return readerCertificate;
	}

	/**
	 * The name of the signer of the last file read, or null when it was not signed.
	 */
	public String getOwner() {
		return readerCertificate != null ? readerCertificate.getSubjectX500Principal().getName() : null;
	}

	/**
	 * Writes the properties and the entries; with a keystore every entry holding data is signed.
	 * The output stream is left open.
	 */
	public void writeContent(OutputStream output, List<? extends MultipleObfuscatedFileEntry> entries) throws IOException {
		List<PackageEntry> all = new ArrayList<PackageEntry>();
		PackageEntry meta = new PackageEntry(getMetaInfName());
		meta.setProperties(properties);
		all.add(meta);
		for (MultipleObfuscatedFileEntry entry : entries) {
			all.add(entry.getPackageEntry());
		}
		if (keyStoreManager != null) {
			try {
				PackageEntry certificate = new PackageEntry(SIGNER_CERTIFICATE);
				certificate.setX509Certificate(keyStoreManager.getSelfCertificate());
				for (PackageEntry pe : new ArrayList<PackageEntry>(all)) {
					if (pe.hasData()) {
						PackageEntry signature = new PackageEntry(SIGNATURES + pe.getName());
						signature.setRawData(keyStoreManager.createSignature(pe.getRawData()));
						all.add(signature);
					}
				}
				all.add(certificate);
			} catch (Exception e) {
				throw new IOException("Unable to sign the " + getContentName() + " file : " + e.getMessage(), e);
			}
		}
		ZipOutputStream zos = new ZipOutputStream(output);
		for (PackageEntry pe : all) {
			zos.putNextEntry(new ZipEntry(pe.getName()));
			pe.writeData(zos);
			zos.closeEntry();
		}
		zos.finish();
	}

	/**
	 * Reads the properties and the entries, in file order. A signed file must carry a matching
	 * signature for every entry holding data, else it is refused.
	 */
	public List<MultipleObfuscatedFileEntry> readContent(InputStream input) throws IOException {
		Map<String, PackageEntry> read = new LinkedHashMap<String, PackageEntry>();
		ZipInputStream zis = new ZipInputStream(input);
		for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
			PackageEntry pe = new PackageEntry(ze.getName());
			pe.setDataByStream(zis, ze.getSize());
			read.put(ze.getName(), pe);
		}
		PackageEntry meta = read.get(getMetaInfName());
		if (meta == null) {
			throw new IOException("Not a valid " + getContentName() + " file");
		}
		properties.clear();
		properties.putAll(meta.getProperties());

		readerCertificate = null;
		PackageEntry certificate = read.get(SIGNER_CERTIFICATE);
		if (certificate != null) {
			X509Certificate signer;
			try {
				signer = certificate.getX509Certificate();
				for (PackageEntry pe : read.values()) {
					if (pe == certificate || pe.getName().startsWith(SIGNATURES) || !pe.hasData())
						continue;
					PackageEntry signature = read.get(SIGNATURES + pe.getName());
					if (signature == null || !signature.hasData()
							|| !KeyStoreManager.verifySignature(signer, signature.getRawData(), pe.getRawData())) {
						throw new IOException("Bad signature for entry '" + pe.getName() + "', the file has been modified");
					}
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Unable to verify the " + getContentName() + " file : " + e.getMessage(), e);
			}
			readerCertificate = signer;
		}

		List<MultipleObfuscatedFileEntry> result = new Vector<MultipleObfuscatedFileEntry>();
		for (PackageEntry pe : read.values()) {
			String[] parts = pe.getName().split("/", 3);
			if (parts.length < 3)
				continue;
			MultipleObfuscatedFileEntry entry;
			if (ELEMENTS.equals(parts[0]))
				entry = new MultipleObfuscatedFileEntryElement(parts[1], parts[2]);
			else if (INFOS.equals(parts[0]))
				entry = new MultipleObfuscatedFileEntryInfo(parts[1], parts[2]);
			else
				continue;
			entry.setContentAsData(pe.getRawData());
			result.add(entry);
		}
		return result;
	}

	private String getMetaInfName() {
		return getContentName() + "-meta-inf";
	}
}
