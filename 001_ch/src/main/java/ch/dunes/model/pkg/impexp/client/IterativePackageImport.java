/*
 * Imports a package whose content has been split into temporary chunk files, one chunk at a time.
 * doImport collects the ids of meta-info elements flagged for import, then walks an iterator that
 * turns each temporary file into a PackageImport configured from the shared meta info and hands it
 * to the factory, reporting running progress to listeners. Afterwards it fetches the target
 * package again, sets its elements to the union of its former elements and the meta-info elements,
 * and saves it.
 */
package ch.dunes.model.pkg.impexp.client;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.impexp.IPackageImportElement;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.util.URI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class let import signed packages in an iterative - save way.
 * 
 *
 */
public class IterativePackageImport {

	private List<ProgressListener> listeners = new ArrayList<ProgressListener>();

	/**
	 * Merges package elements keyed by URI string, so a later element with the same URI replaces
	 * an earlier one; the returned list follows HashMap order, not insertion order.
	 */
	private static class PackageElementsBuilder {
		private Map<String, PackageElement> elemets = new HashMap<String, PackageElement>();

		public void addInitialPackage(ch.dunes.model.pkg.Package pkg) {
			if (pkg == null)
				return;
			for (PackageElement el : pkg.getPackageElements())
				elemets.put(el.getUri().toString(), el);
		}

		public List<PackageElement> getPackageElements() {
			return new ArrayList<PackageElement>(elemets.values());
		}

		public void addMetaInfoElements(List<IPackageImportElement> elements) throws Exception {
			for (IPackageImportElement el : elements) {
				URI uri = el.getToImportUri();
				// Meta-info elements are added after the initial package, so for a shared URI a
				// fresh PackageElement built from the URI replaces the existing one.
				elemets.put(uri.toString(), new PackageElement(uri));
			}
		}

	}

	public interface ProgressListener {
		/**
		 * called after items have been imported.
		 * 
		 * @param importedCount
		 * @param totalCount
		 */
		public void itemsImported(int importedCount, int totalCount);
	}

	/**
	 * import a package.
	 * 
	 * @param packageMetaInfo
	 * @param factory
	 */
	public ch.dunes.model.pkg.Package doImport(
			PackageImportMetaInfo packageMetaInfo, IVSOFactoryClient factory) throws Exception {

		PackageElementsBuilder elementsBuilder = new PackageElementsBuilder();
		elementsBuilder.addInitialPackage(factory.getPackageForName(packageMetaInfo.getToImportPackage().getName()));
		elementsBuilder.addMetaInfoElements(packageMetaInfo.getElements());

		// With nothing selected the method returns null, and the package is neither fetched again
		// nor saved.
		Set<String> toImportIds = createToImportSet(packageMetaInfo);
		if (toImportIds.size() == 0)
			return null;
		Iterator<PackageImport> iterator = createPackageImportIterator(
				packageMetaInfo, factory, toImportIds);

		int vroMajorVersion = factory.getServerInfo().getMajorVersion();

		int importedCount = 0;
		int totalCount = toImportIds.size();
		// Each iteration reads one temporary file; read or extraction failures arrive as
		// RuntimeException and leave doImport.
		while (iterator.hasNext()) {
			PackageImport imprt = iterator.next();
			// importedCount is cumulative, e.g. chunks counting 3 and 2 elements report 3 and then
			// 5 against totalCount, the number of selected ids. A chunk is skipped only while the
			// running total is still zero.
			importedCount += imprt.getToImportElementsCount();
			if (importedCount == 0)
				continue;
			factory.importPackage(imprt);
			// Servers reporting a major version below 7 get cancelImportPackage after each import;
			// later versions do not.
			if (vroMajorVersion < 7) {
				factory.cancelImportPackage(imprt);
			}
			fireItemsImported(importedCount, totalCount);
		}
		ch.dunes.model.pkg.Package pkg = factory.getPackageForName(packageMetaInfo.getToImportPackage().getName());
		// force the content to be loaded
		pkg.getPackageContent();
		// The merged list from elementsBuilder replaces the element list of the refetched package
		// before it is saved.
		pkg.setPackageElements(elementsBuilder.getPackageElements());
		pkg.savePackageContent(factory);
		return pkg;
	}

	private void fireItemsImported(int importedCount, int totalCount) {
		for (ProgressListener listener : listeners) {
			listener.itemsImported(importedCount, totalCount);
		}
	}

	public void addProgressListener(ProgressListener l) {
		listeners.add(l);
	}

	/**
	 * Go over the property elements and add the ids of those to be imported in
	 * the hashset.
	 * 
	 * @param packageMetaInfo
	 */
	protected Set<String> createToImportSet(
			PackageImportMetaInfo packageMetaInfo) {
		// A set is used, so an id listed twice counts once in totalCount.
		Set<String> importIds = new HashSet<String>();

		for (IPackageImportElement elementInfo : packageMetaInfo.getElements()) {
			if (elementInfo.isImportIt()) {
				elementInfo.getToImportObject().getId();
				importIds.add(elementInfo.getId());
			}
		}
		return importIds;
	}

	/**
	 * Create an iterator for packages from a PackageImportMetaInfo
	 * 
	 * @param packageMetaInfo
	 * @param factory
	 * @param importIds
	 */
	protected Iterator<PackageImport> createPackageImportIterator(
			final PackageImportMetaInfo packageMetaInfo,
			final IVSOFactoryClient factory, final Set<String> importIds) {
		Iterator<PackageImport> packageImportIterator = new Iterator<PackageImport>() {

			// The file list is read when the iterator is created, so getTemporaryImportFiles must
			// be non-null by then.
			private Iterator<File> tempFileIterator = packageMetaInfo
					.getTemporaryImportFiles().iterator();

			@Override
			public boolean hasNext() {
				return tempFileIterator.hasNext();
			}

			@Override
			public PackageImport next() {
				try {
					File tempPackageFile = tempFileIterator.next();
					FileInputStream input = new FileInputStream(
							tempPackageFile);
					int size = (int) tempPackageFile.length();
					ByteArrayOutputStream out = new ByteArrayOutputStream(
							size);
					ByteArrayHelper.fillOutputStream(input, out,
							10 * 1024);
					PackageImport packageImport = factory.extractPackageImportFromFileData(out.toByteArray());
					// These settings come from the shared meta info rather than the chunk, so
					// every chunk is imported with the same certificate, verification, plugin and
					// configuration values.
					packageImport.setCertificateTrusted(packageMetaInfo.isCertificateTrusted());
					packageImport.setCertificateValid(packageMetaInfo.isCertificateValid());
					packageImport.setConfigurationImportOptions(packageMetaInfo.getConfigurationImportOptions());
					packageImport.setNewOwnerCertificate(packageMetaInfo.isNewOwnerCertificate());
					packageImport.setOwnerCertificate(packageMetaInfo.getOwnerCertificate());
					for (X509Certificate cert : packageMetaInfo.getCertificates())
						packageImport.addCertificate(cert);
					packageImport.setVerified(packageMetaInfo.isVerified());
					packageImport.setImportCertificate(packageMetaInfo.getImportCertificate());
					packageImport.setUsedPlugins(packageMetaInfo.getUsedPlugins());
					int count = 0;
					for (PackageImportElement el : packageImport
							.getElements()) {
						// Only elements with a selected id are flagged, while count includes every
						// element of the chunk.
						if (importIds.contains(el.getToImportObject().getId()))
							el.setImportIt(true);
						count++;
					}
					packageImport.setToImportElementsCount(count);
					return packageImport;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove() {
				tempFileIterator.remove();
			}
		};
		return packageImportIterator;
	}

}
