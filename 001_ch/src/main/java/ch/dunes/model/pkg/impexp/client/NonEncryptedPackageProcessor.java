/*
 * Reads package entries one at a time and builds meta info for each element found under
 * "elements/<id>/...". It also hands every entry to a splitter and keeps a running signature-check
 * flag. Each processNextEntry call does three things in turn: it feeds the splitter, updates the
 * flag, then branches on the name suffix (info, categories, data, version-history or
 * content-signature). Meta info objects are shared by id through resultMap, so one element's
 * entries may arrive in any order. With a signer set, setMetaData must be called before entries
 * arrive, because signature lookup reads it.
 */
package ch.dunes.model.pkg.impexp.client;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlVersionHistoryReader;
import ch.dunes.model.pkg.impexp.IPackageImportElement;
import ch.dunes.model.pkg.impexp.LightWeightVersionHistory;
import ch.dunes.model.pkg.impexp.PackageElementMetaInfo;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.XmlCategoryStackManager;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A plain package processor that's able to 
 * collaborate with other objects for generating
 * a package meta info
 *
 */
public class NonEncryptedPackageProcessor {


	protected static final Logger log = LoggerFactory.getLogger(NonEncryptedPackageProcessor.class);

	
	
	/**
	 * Keyed by the id text taken from the entry path, e.g. "42" for "elements/42/info".
	 */
	private Map<String, PackageElementMetaInfo> resultMap = new HashMap<String, PackageElementMetaInfo>();
	/**
	 * Only info entries add here, in the order they are read, so an element with categories or
	 * data but no info entry never reaches the result.
	 */
	private List<IPackageImportElement> resultList = new ArrayList<IPackageImportElement>();

	/**
	 * A data entry can arrive before the info entry that gives its type. In that case it is parked
	 * in parkedDataEntries by element id and named once the info entry is read.
	 */
	private PackageFileManager2.PackageEntry tmpDunesObject;
	private Map<String, PackageFileManager2.PackageEntry> parkedDataEntries = new HashMap<String, PackageFileManager2.PackageEntry>();
	private boolean loadContentSignature;
	/**
	 * Starts true and can only turn false; once any entry fails, verify skips all later checks.
	 */
	private boolean signatureVerified = true;
	private X509Certificate signer;

	private PackageZipSplitter splitter = new PackageZipSplitter();

	private PackageMetadataEntries metaData;

	/**
	 * Create a package meta info resource
	 * 
	 * @param entry
	 */
	public void processNextEntry(PackageFileManager2.PackageEntry entry) throws Exception {

		splitter.addEntry(entry);

		String element = entry.getName();

		// Runs before the "elements/" filter, so entries outside that folder are checked too.
		signatureVerified = verify(signatureVerified, signer, entry);

		if (!element.startsWith("elements/"))
			return;

		if (element.endsWith("/info")) {
			Properties prop = entry.getProperties();
			PackageElementMetaInfo info = getOrCreateElementMetaInfo(resultMap,
					getIdFromInfoElement(element));
			// The id and type properties are required: if either is absent, getProperty returns
			// null and intern throws a NullPointerException.
			info.setId(String.valueOf(prop.getProperty("id").intern()));
			info.setType(prop.getProperty("type").intern());
			if (prop.getProperty("signature-owner") != null)
				info.setSignatureOwner(String.valueOf(prop.getProperty("signature-owner").intern()));
			// A data entry that came before this info entry could not be named without a type, so
			// it is taken back out of the parking map and named now.
			tmpDunesObject = parkedDataEntries.remove(getIdFromInfoElement(element));
			if (tmpDunesObject != null) {
				fillName(tmpDunesObject, info);
			}

			resultList.add(info);
		} else if (element.endsWith("/categories")) {
			// Strips prefix and suffix, e.g. "elements/42/categories" gives "42"; the later
			// branches do the same with their own suffix.
			String id = element.substring("elements/".length(), element
					.length()
					- "/categories".length());
			PackageElementMetaInfo info = getOrCreateElementMetaInfo(resultMap,
					id);
			info.setCategories(XmlCategoryStackManager.fromXml(entry
					.getDataAsString()));
		}

		else if (element.endsWith("/data")) {
			String id = element.substring("elements/".length(), element
					.length()
					- "/data".length());
			PackageElementMetaInfo info = getOrCreateElementMetaInfo(resultMap,
					id);
			// A non-null type means the info entry was already read; otherwise the entry waits in
			// parkedDataEntries until it is.
			if (info.getType() != null) {
				fillName(entry, info);
			} else {
				parkedDataEntries.put(id, entry);
			}
		} else if (element.endsWith("/version-history")) {
			String id = element.substring("elements/".length(), element
					.length()
					- "/version-history".length());
			PackageElementMetaInfo info = getOrCreateElementMetaInfo(resultMap,
					id);
			info.setToImportVersionHistory(createVersionHistory(entry));
		} else if (element.endsWith("/content-signature")
				&& loadContentSignature) {
			// Reached only when setLoadContentSignature(true) was called; otherwise
			// content-signature entries are ignored.
			String id = element.substring("elements/".length(), element
					.length()
					- "/content-signature".length());
			PackageElementMetaInfo info = getOrCreateElementMetaInfo(resultMap,
					id);
			ContentSignature cs = new ContentSignature(null);
			cs.setSignature(entry.getRawData());
			info.setToImportSignature(cs);
		}
	}
	
	public void setSigner(X509Certificate signer) {
		this.signer = signer;
	}

	/**
	 * Create a PackageElementMetaInfo
	 * 
	 * @param result
	 * @param id
	 */
	private PackageElementMetaInfo getOrCreateElementMetaInfo(
			Map<String, PackageElementMetaInfo> result, String id) {
		PackageElementMetaInfo info = result.get(id);
		if (info == null) {
			info = new PackageElementMetaInfo();
			result.put(id, info);
		}
		return info;
	}

	/**
	 * Once the flag is false it is returned unchanged, so verifyPackageEntry is not called again.
	 */
	private boolean verify(boolean signatureVerified, X509Certificate signer,
			PackageFileManager2.PackageEntry entry) throws IOException,
			Exception, SignatureException {
		if (signatureVerified) {
			signatureVerified = verifyPackageEntry(signer, entry);
		}
		return signatureVerified;
	}

	private boolean verifyPackageEntry(X509Certificate signer, PackageFileManager2.PackageEntry pe)
			throws IOException, Exception, SignatureException {
		// Without a signer the first entry turns the overall flag false, but processing of entries
		// still goes on.
		if (signer == null) {
			log.warn("A package without signature is imported. This will generate an error if the certificate is not self-signed");
			return false;
		}
		// check directly if the thing is "ok"
		if (!pe.getName().startsWith("signatures/")) { // if it is a signature,
			// no sign
			PackageFileManager2.PackageEntry sign = metaData.getMetaInfoEntry("signatures/"
					+ pe.getName());
			// Entries under "signatures/" are not checked themselves; any other entry needs a
			// "signatures/<name>" meta entry or an IOException is thrown. An entry with no data
			// passes without a signature check.
			if (sign == null)
				throw new IOException("Missing signature entry");
			if (pe.hasData()) {
				if (!sign.hasData()) {
					log.debug("Empty signature found, this file had been modified : "
							+ pe.getName());
					return false;
				}
				if (!KeyStoreManager.verifySignature(signer, sign
						.getRawData(), pe.getRawData())) {
					log.debug("Bad signature found, this file had been modified : "
							+ pe.getName());
					return false;
				} else {
					log.trace("Signature ok : " + pe.getName());
				}
			}
		}
		return true;
	}


	private LightWeightVersionHistory createVersionHistory(PackageFileManager2.PackageEntry entry) {
		VersionHistory vh = null;
		XmlVersionHistoryReader reader = new XmlVersionHistoryReader();
		String xml = entry.getDataAsString();
		// Null or empty XML gives null, so the element ends up with no version history to import.
		if (xml != null && xml.length() > 0)
			vh = reader.readFromXml(xml);
		if (vh == null)
			return null;
		vh.fillVersionHistoryItemsFromXmlContent();
		return PackageImportMetaInfoBuilder
				.createLightWeightVersionHistory(vh);
	}

	/**
	 * Read the name of the imported object
	 * 
	 * @param entry
	 * @param info
	 */
	private void fillName(PackageFileManager2.PackageEntry entry, PackageElementMetaInfo info) {
		// The name and version are set only if the built object's id matches the info id, or the
		// entry path is this element's own data path.
		DunesObject obj = PackageImportMetaInfoBuilder.createDunesObject(info
				.getType(), entry);
		// check the ID of the object
		if (!obj.getId().equals(info.getId())
				&& !entry.getName().contains(
						"elements/" + info.getId() + "/data")) {
			return;
		}
		info.setName(obj.getName());
		if (obj instanceof IVersionable) {
			info.setVersion(((IVersionable) obj).getVersion());
		}
	}

	private String getIdFromInfoElement(String element) {
		return element.substring("elements/".length(), element.length()
				- "/info".length());
	}

	public void setLoadContentSignature(boolean loadContentSignature) {
		this.loadContentSignature = loadContentSignature;
	}

	public void setSplitter(PackageZipSplitter splitter) {
		this.splitter  = splitter;
	}

	/**
	 * Hands completion to the splitter, whose output files getResult then reports.
	 */
	public void finish() {
		splitter.finish();
	}

	public PackageProcessorResult getResult() {
		PackageProcessorResult result = new PackageProcessorResult();
		result.setElements(resultList);
		result.setSignatureVerified(signatureVerified);  
		result.setTemporaryPackageFiles(splitter.getOutputFiles());
		return result;
	}

	public void setMetaData(PackageMetadataEntries metaData) {
		this.metaData = metaData;
		// Keeps the splitter on the same metadata used for signature lookup; a splitter passed to
		// setSplitter afterwards does not get it.
		this.splitter.setMetaData(this.metaData);
	}



}
