/*
 * Exports a sample package signed by one key store, then reads it back through a builder that
 * splits it into chunks of one element each and checks signatures with a second key store. The
 * static helper wires a splitter into a non-encrypted processor, and that processor into the
 * builder, before build is called with the file path and a null second argument. The test checks
 * verification, the owner certificate and the element categories. It then checks that each chunk
 * is itself a verified package with one element, and that altering one entry's bytes makes the
 * whole result unverified.
 */
package ch.dunes.model.pkg.impexp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStoreManagerTest;
import ch.dunes.model.pkg.impexp.IPackageImportElement;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.PackageFileManager2Test;
import ch.dunes.model.pkg.impexp.PackageImport;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.ModuleLoaderTest;
import com.vmware.o11n.model.loader.export.PackageVSOExporter;
import com.vmware.o11n.model.loader.export.VSOExportInformation;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageImportMetaInfoBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Reads the signed, not encrypted package in chunks of one element each */
	private static PackageImportMetaInfo build(KeyStoreManager reader, File file) throws Exception {
		PackageZipSplitter splitter = new PackageZipSplitter();
		// A size of 1 puts each element in a chunk of its own, which is why the test expects two
		// chunks for the two sample elements.
		splitter.setFileSize(1);
		NonEncryptedPackageProcessor processor = new NonEncryptedPackageProcessor();
		processor.setSplitter(splitter);
		PackageImportMetaInfoBuilder builder = new PackageImportMetaInfoBuilder(reader);
		builder.setNonEncryptedPackageProcessor(processor);
		return builder.build(file.getPath(), null);
	}

	@Test
	public void signedPackageIsSplitInChunksEachVerified() throws Exception {
		KeyStoreManager self = KeyStoreManagerTest.createManager("CN=Self Test, O=Test");
		KeyStoreManager other = KeyStoreManagerTest.createManager("CN=Other Test, O=Test");
		File root = tmp.newFolder("content");
		ModuleLoaderTest.writeSampleContent(root);
		ModuleLoader loader = new ModuleLoader(new URL[] { root.toURI().toURL() }, self);
		loader.loadPackages();
		File file = tmp.newFile("demo.package");
		new PackageVSOExporter(loader).exportPackage(file, new VSOExportInformation("demo", "pkg-1"));

		// The package is read with the other key store, not the signer's, yet it verifies; the
		// owner certificate asserted below is the signer's own.
		PackageImportMetaInfo meta = build(other, file);
		assertTrue(meta.isVerified());
		assertEquals("demo", meta.getToImportPackage().getName());
		assertEquals(self.getSelfCertificate(), meta.getOwnerCertificate());
		// A TreeMap orders the entries by name, so the string form compared below does not depend
		// on the order in which elements come back.
		Map<String, String> categories = new TreeMap<String, String>();
		for (IPackageImportElement element : meta.getElements()) {
			categories.put(element.getToImportObject().getName(), element.getCategoryDisplay());
		}
		assertEquals("{Hello=lib/demo, sayHello=com.acme}", categories.toString());

		// each chunk is a package of its own, as the server reads it, carrying one element
		assertEquals(2, meta.getTemporaryImportFiles().size());
		for (File chunk : meta.getTemporaryImportFiles()) {
			try (FileInputStream in = new FileInputStream(chunk)) {
				PackageImport imported = new PackageFileManager2(other).readAndCreatePackageImport(in);
				assertTrue(imported.isVerified());
				assertEquals(1, imported.getElements().size());
			}
		}

		File tampered = tmp.newFile("tampered.package");
		// The tampered copy changes text inside one element's data entry, so the signature no
		// longer matches and the built info reports the package as unverified.
		Files.write(tampered.toPath(), PackageFileManager2Test.tamper(Files.readAllBytes(file.toPath()), "elements/wf-1/data", "Hello", "Jello"));
		assertFalse(build(other, tampered).isVerified());
	}
}
