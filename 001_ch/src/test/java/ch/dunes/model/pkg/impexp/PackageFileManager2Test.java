/*
 * Exports a signed package to bytes and reads it back, checking signature verification, trust in
 * the owner certificate, tamper detection and encryption for one target owner. The two keystores
 * and a loader over the sample content are built once per class. export always builds package
 * "demo" with id pkg-1 around workflow wf-1, signs it with self and, when given a target
 * certificate, encrypts it for that target. read opens the bytes with a chosen keystore, which
 * decides whether the signer is known and whether an encrypted package can be opened. tamper
 * rewrites one zip entry, so a test can see verification fail.
 */
package ch.dunes.model.pkg.impexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStoreManagerTest;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.workflow.Workflow;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.ModuleLoaderTest;
import com.vmware.o11n.model.loader.VSOFactoryFileSystemProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageFileManager2Test {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static KeyStoreManager self;
	private static KeyStoreManager other;
	private static VSOFactoryFileSystemProxy factory;

	@BeforeClass
	public static void createKeystoresAndContent() throws Exception {
		self = KeyStoreManagerTest.createManager("CN=Self Test, O=Test");
		other = KeyStoreManagerTest.createManager("CN=Other Test, O=Test");
		File root = tmp.newFolder("content");
		ModuleLoaderTest.writeSampleContent(root);
		ModuleLoader loader = new ModuleLoader(new URL[] { root.toURI().toURL() }, null);
		loader.loadPackages();
		// the store serving workflows from the loader, without a server behind it
		factory = new VSOFactoryFileSystemProxy(null, loader);
	}

	/** Exports the package "demo" holding the workflow wf-1, signed by self, for the given target */
	private static byte[] export(X509Certificate target) throws Exception {
		// A fresh package on each call, so exports share no package state.
		Package pkg = new Package(factory, "pkg-1");
		pkg.setName("demo");
		pkg.initPackageContent();
		pkg.addPackageElement(new PackageElement(factory.getWorkflowForId("wf-1")));
		PackageFileManager2 manager = new PackageFileManager2(self);
		// the file-system store keeps neither version histories nor tags; the exported elements may
		// be viewed, edited and exported again
		PackageExportOption options = new PackageExportOption();
		options.setAllowedOperations("vef");
		options.setExportVersionHistory(false);
		options.setExportGlobalTags(false);
		manager.setPackageExportOption(options);
		// With a target, the package is encrypted so that only that certificate's private key
		// opens it; null writes a signed package without encryption.
		if (target != null) {
			manager.addTargetOwner(target);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		manager.writePackage(out, pkg, factory);
		return out.toByteArray();
	}

	private static PackageImport read(KeyStoreManager reader, byte[] data) throws Exception {
		// A new PackageFileManager2 for each read, so the reader's keystore alone decides trust
		// and decryption.
		return new PackageFileManager2(reader).readAndCreatePackageImport(new ByteArrayInputStream(data));
	}

	/**
	 * Rewrites the package with a text in one of its UTF-16 entries replaced, as a tampered copy would
	 * be; other tests use it too
	 */
	public static byte[] tamper(byte[] data, String entryName, String from, String to) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Entries are copied in order, and each one is read fully before it is written back.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data)); ZipOutputStream zout = new ZipOutputStream(out)) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				byte[] content = in.readAllBytes();
				if (entry.getName().equals(entryName)) {
					// Entries are decoded as UTF-16, which uses a byte order mark when one is
					// present; re-encoding with UTF_16 writes a mark and big-endian bytes.
					String text = new String(content, StandardCharsets.UTF_16);
					// Fails if the text to replace is absent, so a tamper that changes nothing
					// cannot pass unnoticed.
					assertTrue(text, text.contains(from));
					content = text.replace(from, to).getBytes(StandardCharsets.UTF_16);
				}
				// A new ZipEntry copies only the name, so size and CRC are computed again for the
				// changed content.
				zout.putNextEntry(new ZipEntry(entry.getName()));
				zout.write(content);
			}
		}
		return out.toByteArray();
	}

	@Test
	public void signedPackageIsReadBackAndTamperingIsSeen() throws Exception {
		byte[] data = export(null);

		// Read by other, whose keystore does not yet hold the signer's certificate.
		PackageImport imported = read(other, data);
		assertTrue(imported.isVerified());
		assertEquals("demo", imported.getToImportPackage().getName());
		assertEquals("pkg-1", imported.getToImportPackage().getId());
		// the signer's certificate travels in the package; the receiver does not know it yet
		assertEquals(self.getSelfCertificate(), imported.getOwnerCertificate());
		assertTrue(imported.isNewOwnerCertificate());
		assertFalse(imported.isCertificateTrusted());
		assertEquals(1, imported.getElements().size());
		PackageImportElement element = imported.getElements().get(0);
		assertEquals("Hello", ((Workflow) element.getToImportObject()).getName());
		// The folder path /lib/demo is shown as "lib / demo".
		assertEquals("lib / demo", element.getCategoryDisplay());

		// the signer reads its own package as trusted
		assertTrue(read(self, data).isCertificateTrusted());

		// a changed element no longer matches its signature
		PackageImport tampered = read(other, tamper(data, "elements/wf-1/data", "Hello", "Jello"));
		assertFalse(tampered.isVerified());
		// Tampered content is still imported; it is only flagged as unverified.
		assertEquals("Jello", ((Workflow) tampered.getElements().get(0).getToImportObject()).getName());
	}

	@Test
	public void packageForTargetOpensOnlyForTarget() throws Exception {
		byte[] data = export(other.getSelfCertificate());

		PackageImport imported = read(other, data);
		assertTrue(imported.isVerified());
		assertEquals("Hello", ((Workflow) imported.getElements().get(0).getToImportObject()).getName());
		assertEquals("lib / demo", imported.getElements().get(0).getCategoryDisplay());

		try {
			// self signed the package but is not its target, so opening must fail with an
			// IOException carrying this exact message.
			read(self, data);
			fail("a package encrypted for another owner was opened");
		} catch (IOException expected) {
			assertEquals("This package is not encrypted for you !", expected.getMessage());
		}
	}
}
