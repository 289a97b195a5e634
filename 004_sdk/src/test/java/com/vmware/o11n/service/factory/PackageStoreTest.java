/*
 * Tests packages on a server started once for the class. start makes a second owner's PKCS12
 * keystore with the JDK's keytool, connects a server factory client, and builds package "twice"
 * from a workflow and an action the server holds. The tests export that package for a target,
 * import another owner's package plainly and in chunks, and refuse a tampered copy. They also
 * bring tags back on import, write the package as a Maven tree, manage certificates of the
 * server's keystore and read a package over HTTP. otherPackage builds the other owner's packages,
 * runThrice runs the imported workflow, and tamper rewrites one entry of a package file. Two
 * imports carry the same workflow id, THRICE, and an import adds the other owner's certificate to
 * the keystore, which the certificate test first removes.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.crypto.FileKeyStore;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.IPackageImportElement;
import ch.dunes.model.pkg.impexp.LocalPackageFileManager;
import ch.dunes.model.pkg.impexp.PackageElementMetaInfo;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;
import ch.dunes.model.pkg.impexp.client.IterativePackageImport;
import ch.dunes.model.pkg.impexp.client.PackageImportMetaInfo;
import ch.dunes.model.pkg.impexp.client.PackageImportMetaInfoBuilder;
import ch.dunes.model.tagging.SearchScope;
import ch.dunes.model.tagging.TagImportMode;
import ch.dunes.model.tagging.TagObjectCommand;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.export.PackageVSOExporter;
import com.vmware.o11n.model.loader.export.VSOExportInformation;
import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packages of the running server: a signed export for a target, the import of another owner's
 * package (tampered: refused), the import of a package with its tags, the chunked import, the export
 * as a Maven tree, a loader reading a package of the server over its remote client and the
 * certificates of the server's keystore. The imports write into the content folder "pkg/imported".
 */
public class PackageStoreTest {

	/**
	 * Ids of a workflow and an action the server already holds; start puts both into package
	 * twice, and the Maven and HTTP tests look them up.
	 */
	private static final String TWICE = "7d1c2e4a-0011-4c8b-a5f0-000000000011";
	private static final String TWICE_ACTION = "7d1c2e4a-0012-4c8b-a5f0-000000000012";
	/**
	 * Written into every Thrice workflow file, so both imports of the other owner's packages
	 * replace the same workflow and runThrice runs whichever came last.
	 */
	private static final String THRICE = "7d1c2e4a-0021-4c8b-a5f0-000000000021";

	/**
	 * One folder for the whole class, since the keystore, the built packages and the Maven project
	 * must outlive single tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** the owner of the packages the server imports */
	private static KeyStoreManager other;
	/**
	 * Connected in start, shared by the tests and disconnected in stop.
	 */
	private static VSOServerFactoryClient client;

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		File keystore = new File(tmp.getRoot(), "other.p12");
		// Runs the JDK's keytool under java.home as a child process; it writes a keystore with a
		// 2048-bit RSA key pair and a self-signed certificate for "CN=Other, O=Test", and
		// inheritIO shows its output in the test log.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias",
				"other", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Other, O=Test", "-noprompt").inheritIO().start();
		// keytool must exit with 0 before the keystore file is opened.
		assertEquals(0, keytool.waitFor());
		FileKeyStore source = new FileKeyStore(keystore, "secret");
		// The same file keystore serves as both arguments of the manager.
		other = KeyStoreManager.createKeyStoreManager(source, source);

		client = new VSOServerFactoryClient();
		client.connect(new UserToken(RunningServer.user, RunningServer.password));
		// the package "twice": the workflow Twice (category pkg) and the action pkg.math/twice
		Package pkg = new Package("pkg-twice");
		pkg.setName("twice");
		// The package is inserted with empty content first; only then are its elements added and
		// saved through the client.
		pkg.initPackageContent();
		client.insertNewPackage(pkg, pkg.getPackageContent());
		pkg.addPackageElement(new PackageElement(client.getWorkflowForId(TWICE)));
		pkg.addPackageElement(new PackageElement(client.getScriptModule("pkg.math", "twice")));
		pkg.savePackageContent(client);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server stops even if disconnect throws; client stays null when start failed before
		// it was created.
		try {
			if (client != null) {
				client.disconnect();
			}
		} finally {
			RunningServer.stop();
		}
	}

	/** the elements may be viewed, edited and exported again; no tag store is asked */
	private static PackageExportOption options() {
		PackageExportOption options = new PackageExportOption();
		options.setAllowedOperations("vef");
		options.setExportGlobalTags(false);
		return options;
	}

	/** names to category displays, of the elements of a package import or of its meta info */
	private static String categories(Iterable<?> elements) {
		// A TreeMap sorts by name, which keeps the string stable; upper case sorts first, as in
		// "{Twice=pkg, twice=pkg.math}".
		TreeMap<String, String> result = new TreeMap<String, String>();
		for (Object element : elements) {
			// A read package import gives PackageImportElement and meta info gives
			// IPackageImportElement; any other element type fails the cast.
			if (element instanceof PackageImportElement) {
				PackageImportElement read = (PackageImportElement) element;
				result.put(read.getToImportObject().getName(), read.getCategoryDisplay());
			} else {
				IPackageImportElement info = (IPackageImportElement) element;
				result.put(info.getToImportObject().getName(), info.getCategoryDisplay());
			}
		}
		return result.toString();
	}

	@Test
	public void exportForTargetIsSignedByServerAndOpensOnlyForTarget() throws Exception {
		// Encrypted for the other owner's certificate only.
		byte[] data = client.getExportDataForPackage(client.getPackageForName("twice"),
				new X509Certificate[] { other.getSelfCertificate() }, options());

		// The other owner opens it: verified, signed with the server's certificate, which is new
		// to that owner.
		PackageImport read = new PackageFileManager2(other).readAndCreatePackageImport(new ByteArrayInputStream(data));
		assertTrue(read.isVerified());
		assertEquals("twice", read.getToImportPackage().getName());
		assertEquals(client.getSelfCertificate(), read.getOwnerCertificate());
		assertTrue(read.isNewOwnerCertificate());
		assertEquals("{Twice=pkg, twice=pkg.math}", categories(read.getElements()));

		try {
			// The server cannot open a package encrypted for someone else and must report "not
			// encrypted for you".
			client.extractPackageImportFromFileData(data);
			fail("the server opened a package made for another owner");
		} catch (DunesServerException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("not encrypted for you"));
		}
	}

	/**
	 * Another owner's package of the workflow Thrice (category pkg/imported) and the action
	 * pkg.imported/thrice it calls, signed by that owner, encrypted for the given target or not.
	 */
	private static File otherPackage(String name, X509Certificate target) throws Exception {
		// Without a name, newFolder makes a unique folder, so each call gets its own content root.
		File content = tmp.newFolder();
		// The files sit under pkg/imported; the imports later report that category for Thrice.
		File folder = new File(content, "pkg/imported");
		folder.mkdirs();
		// Workflow Thrice has input x and output y; its root item1 is a task that sets y from
		// thrice of module pkg.imported and then goes to the end item0.
		Files.write(new File(folder, "Thrice.workflow").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<workflow id=\"" + THRICE + "\" version=\"1.0.0\" root-name=\"item1\">\n"
				+ "  <display-name>Thrice</display-name>\n"
				+ "  <input><param name=\"x\" type=\"number\"/></input>\n"
				+ "  <output><param name=\"y\" type=\"number\"/></output>\n"
				+ "  <workflow-item name=\"item0\" type=\"end\" end-mode=\"0\"/>\n"
				+ "  <workflow-item name=\"item1\" out-name=\"item0\" type=\"task\">\n"
				+ "    <script encoded=\"false\">y = System.getModule(\"pkg.imported\").thrice(x);</script>\n"
				+ "    <in-binding><bind name=\"x\" type=\"number\" export-name=\"x\"/></in-binding>\n"
				+ "    <out-binding><bind name=\"y\" type=\"number\" export-name=\"y\"/></out-binding>\n"
				+ "  </workflow-item>\n"
				+ "</workflow>\n").getBytes(StandardCharsets.UTF_8));
		// The action returns a * 3, so Thrice for x = 4 gives y = 12.
		Files.write(new File(folder, "thrice.action").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<dunes-script-module id=\"7d1c2e4a-0022-4c8b-a5f0-000000000022\" name=\"thrice\" result-type=\"number\" version=\"1.0.0\">\n"
				+ "  <param n=\"a\" t=\"number\"/>\n"
				+ "  <script encoded=\"false\">return a * 3;</script>\n"
				+ "</dunes-script-module>\n").getBytes(StandardCharsets.UTF_8));
		// The loader holds the other owner's keystore manager, so the export is that owner's.
		ModuleLoader loader = new ModuleLoader(new URL[] { content.toURI().toURL() }, other);
		loader.loadPackages();
		PackageVSOExporter exporter = new PackageVSOExporter(loader);
		// With no target the package is not encrypted for anyone and the server can open it.
		if (target != null) {
			exporter.addTargetOwner(target);
		}
		File file = new File(tmp.getRoot(), name + ".package");
		// The package gets the given name and the id "pkg-" plus that name, e.g. "pkg-chunked".
		exporter.exportPackage(file, new VSOExportInformation(name, "pkg-" + name));
		return file;
	}

	/** Runs the workflow Thrice for 4 and returns its output */
	private static double runThrice() throws Exception {
		WorkflowTokenAttribute x = new WorkflowTokenAttribute("x", "number");
		x.setValue("4");
		// Runs in the test's process on the engine bean itself, not through a client, under the
		// test user's security context.
		WorkflowToken token = Bootstrap.getBean(WorkflowEngine.class).executeNewWorkflow(THRICE,
				Collections.singletonList(x), new WorkflowExecutionSecurityContext(
						new UserToken(RunningServer.user, RunningServer.password), null, null));
		// The run must end as completed before its output y is read.
		assertEquals("completed", RunningServer.awaitEnd(client, token.getId()));
		return Double.parseDouble(RunningServer.attribute(client, token.getId(), "y"));
	}

	/**
	 * Through the remote client, which gets the package read by the server without the contents of
	 * its elements: the server imports what it read.
	 */
	@Test
	public void packageOfAnotherOwnerIsImportedIntoContentAndTamperedOneRefused() throws Exception {
		// A signed package without a target, which the server can open.
		File file = otherPackage("imported", null);
		VSOClientFactoryClient remote = RunningServer.connect();
		try {
			importAndRefuseTampered(remote, file);
		} finally {
			remote.disconnect();
		}
	}

	private static void importAndRefuseTampered(VSOClientFactoryClient remote, File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		PackageImport extracted = remote.extractPackageImportFromFileData(data);
		// The server verifies the signature and reports the other owner's certificate as owner.
		assertTrue(extracted.isVerified());
		assertEquals(other.getSelfCertificate(), extracted.getOwnerCertificate());
		// This import shows the category as "pkg / imported" with spaces, unlike the chunked
		// test's meta info.
		assertEquals("{Thrice=pkg / imported, thrice=pkg.imported}", categories(extracted.getElements()));
		// Elements are imported only when flagged; every one is flagged here.
		for (PackageImportElement element : extracted.getElements()) {
			element.setImportIt(true);
		}
		// Also imports the owner's certificate into the server's keystore, which the
		// isNewOwnerCertificate check below depends on.
		extracted.setImportCertificate(true);

		Package imported = remote.importPackage(extracted);
		assertEquals("imported", imported.getName());
		// The import returns the package without its elements; loadContent fetches them.
		imported.loadContent(remote);
		assertEquals(2, imported.getPackageElements().size());
		// written into the content folder, served by the repository, runnable
		assertTrue(new File(RunningServer.content, "pkg/imported/Thrice.workflow").isFile());
		Workflow thrice = client.getWorkflowForId(THRICE);
		assertEquals("pkg/imported", client.getWorkflowCategory(thrice).getId());
		// The imported workflow runs on the server: thrice of 4 is 12.
		assertEquals(12.0, runThrice(), 0.0);
		// the owner's certificate joined the server's keystore
		assertFalse(remote.extractPackageImportFromFileData(data).isNewOwnerCertificate());

		// The workflow's entry now calls thrice(x + 1), so the content no longer matches its
		// signatures.
		PackageImport tampered = remote.extractPackageImportFromFileData(tamper(file, "elements/" + THRICE + "/data", "thrice(x)", "thrice(x + 1)"));
		assertFalse(tampered.isVerified());
		// Even with every element flagged, the import must fail on the signature check.
		for (PackageImportElement element : tampered.getElements()) {
			element.setImportIt(true);
		}
		try {
			remote.importPackage(tampered);
			fail("a tampered package was imported");
		} catch (DunesServerException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("does not match its signatures"));
		}
	}

	/** Replaces a text in one of the UTF-16 entries of the package file and returns the file's data */
	private static byte[] tamper(File file, String entryName, String from, String to) throws IOException {
		// A zip file system opens the package's entries as paths; the null class loader means only
		// installed providers are asked. Writes go back into the file when it is closed at the end
		// of the try, which is why the file is read only after it.
		try (FileSystem zip = FileSystems.newFileSystem(file.toPath(), (ClassLoader) null)) {
			Path entry = zip.getPath(entryName);
			String text = new String(Files.readAllBytes(entry), StandardCharsets.UTF_16);
			// The text must contain what is replaced, or the test would run on unchanged data.
			assertTrue(text, text.contains(from));
			// Encoding with UTF_16 writes a byte order mark and big-endian bytes, which decoding
			// with UTF_16 reads back.
			Files.write(entry, text.replace(from, to).getBytes(StandardCharsets.UTF_16));
		}
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * The package's global tags come back on import: a tag of the same name the object has is kept,
	 * unless the import overwrites it.
	 */
	@Test
	public void packageIsImportedWithItsTags() throws Exception {
		VSOClientFactoryClient remote = RunningServer.connect();
		URI twice = URIGenerator.toUri(client.getWorkflowForId(TWICE));
		try {
			// env=prod is set before the export, so it travels with the package; env=test is set
			// after it, as the existing value the import meets.
			remote.tag(new TagObjectCommand().object(twice).withTag("env").withTagValue("prod").globally());
			PackageExportOption options = options();
			// options() turns tag export off, so it is turned on for this export.
			options.setExportGlobalTags(true);
			// No target certificates: the package is not encrypted for anyone.
			byte[] data = remote.getExportDataForPackage(remote.getPackageForName("twice"), null, options);
			remote.tag(new TagObjectCommand().object(twice).withTag("env").withTagValue("test").globally());

			// The preserving import keeps the existing "test", and the overwriting one brings
			// "prod" back; each check reads the object's first global tag.
			importWithTags(remote, data, TagImportMode.ImportButPreserveExistingValue);
			assertEquals("test", remote.findTagsForObject(twice.toString(), SearchScope.GLOBAL).get(0).getValue());
			importWithTags(remote, data, TagImportMode.ImportAndOverwriteExistingValue);
			assertEquals("prod", remote.findTagsForObject(twice.toString(), SearchScope.GLOBAL).get(0).getValue());
		} finally {
			remote.disconnect();
		}
	}

	/** Imports every element of the package file, with their tags */
	private static void importWithTags(VSOClientFactoryClient remote, byte[] data, TagImportMode mode) throws Exception {
		PackageImport extracted = remote.extractPackageImportFromFileData(data);
		for (PackageImportElement element : extracted.getElements()) {
			element.setImportIt(true);
		}
		// The tag import mode is part of the package's configuration import options.
		extracted.getConfigurationImportOptions().setTagImportMode(mode);
		remote.importPackage(extracted);
	}

	@Test
	public void encryptedPackageIsImportedInChunks() throws Exception {
		// Encrypted for the server's certificate, so only the server can open it.
		File file = otherPackage("chunked", client.getSelfCertificate());
		// the server opens each chunk: the client cannot
		PackageImportMetaInfo meta = new PackageImportMetaInfoBuilder(other).build(file.getPath(), client);
		assertTrue(meta.isVerified());
		// Meta info shows the category as "pkg/imported" without spaces.
		assertEquals("{Thrice=pkg/imported, thrice=pkg.imported}", categories(meta.getElements()));
		for (IPackageImportElement element : meta.getElements()) {
			((PackageElementMetaInfo) element).setImportIt(true);
		}

		// Imports through the client what the meta info flags and returns the new package.
		Package imported = new IterativePackageImport().doImport(meta, client);
		assertEquals("chunked", imported.getName());
		// Read back from the server by name, the package holds both elements.
		assertEquals(2, client.getPackageForName("chunked").getPackageElements().size());
		// Thrice was imported again under the same id and still returns 12.
		assertEquals(12.0, runThrice(), 0.0);
	}

	@Test
	public void serverPackageIsWrittenAsMavenTree() throws Exception {
		LocalPackageFileManager manager = new LocalPackageFileManager();
		// The server's own keystore manager bean, so the tree is written with the server's key.
		manager.setKeyStoreManager(Bootstrap.getBean(KeyStoreManager.class));
		manager.setPackageExportOption(options());
		// Makes a project folder: pom.xml at the top, the content under src/main/resources, as the
		// checks below read it.
		manager.setMavenize(true);
		manager.setAppendSourceLoc(true);
		File project = tmp.newFolder("project");
		manager.writePackage(project, client.getPackageForName("twice"), client);

		String pom = new String(Files.readAllBytes(new File(project, "pom.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(pom, pom.contains("<artifactId>twice</artifactId>"));
		// A loader with no keystore manager reads the written resources back: package twice, the
		// workflow in /pkg and the action in category pkg.math.
		ModuleLoader loader = new ModuleLoader(new URL[] { new File(project, "src/main/resources").toURI().toURL() }, null);
		loader.loadPackages();
		assertEquals("twice", loader.getUniqueVCOPackage().getName());
		assertEquals("/pkg", loader.getFolderForObject((Workflow) loader.getObjectWithId(TWICE)).getPath());
		assertEquals("pkg.math", ((ScriptModule) loader.getObjectWithId(TWICE_ACTION)).getScriptModuleCategory().getName());
	}

	/**
	 * Through the remote client: another owner's certificate joins the server's keystore file and
	 * leaves it; the server's own key stays.
	 */
	@Test
	public void certificatesOfTheKeystoreAreAddedCheckedAndRemoved() throws Exception {
		X509Certificate certificate = other.getSelfCertificate();
		// The system property gives the server's keystore file, which the test opens itself to see
		// each change on disk.
		File keystore = new File(System.getProperty("ch.dunes.https-server.keystore"));
		VSOClientFactoryClient remote = RunningServer.connect();
		try {
			// the import of the other owner's package may have added it
			remote.removeCertificate(certificate);
			// An import returns true when it adds the certificate and false for a second one of
			// the same subject.
			assertTrue(remote.importCertificate(certificate, false));
			assertFalse("a second one of the same subject", remote.importCertificate(certificate, false));
			assertTrue(Arrays.asList(remote.getAvailableCertificates()).contains(certificate));
			// The keystore file itself now holds an alias for the certificate.
			assertNotNull(KeyStore.getInstance(keystore, "secret".toCharArray()).getCertificateAlias(certificate));

			byte[] data = "data".getBytes(StandardCharsets.UTF_8);
			// A matching signature returns normally; over other data, checkSignature throws an
			// exception whose message says it "does not match".
			remote.checkSignature(certificate, data, other.createSignature(data));
			try {
				remote.checkSignature(certificate, "changed".getBytes(StandardCharsets.UTF_8), other.createSignature(data));
				fail("the signature of other data was accepted");
			} catch (DunesServerException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("does not match"));
			}

			// Removal returns true for the imported certificate and false for the server's own,
			// which stays in the keystore.
			assertTrue(remote.removeCertificate(certificate));
			assertFalse(remote.removeCertificate(remote.getSelfCertificate()));
			assertFalse(Arrays.asList(remote.getAvailableCertificates()).contains(certificate));
			// After the removal the keystore file has no alias for it.
			assertNull(KeyStore.getInstance(keystore, "secret".toCharArray()).getCertificateAlias(certificate));

			// signed with the server's key, for the subject of its certificate
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(remote.createSelfCertificateSigningRequest());
			// The request verifies with the public key of the server's certificate (null uses the
			// default provider), and its subject, read from its encoding, equals that
			// certificate's subject.
			assertTrue(request.verify(remote.getSelfCertificate().getPublicKey(), null));
			assertEquals(remote.getSelfCertificate().getSubjectX500Principal(),
					new X500Principal(request.getCertificationRequestInfo().getSubject().getEncoded()));
		} finally {
			remote.disconnect();
		}
	}

	@Test
	public void loaderReadsPackageOfRemoteServer() throws Exception {
		// The URL carries the test user's credentials and points at the server's port, with the
		// package name twice as its path.
		URL url = new URL("http://" + RunningServer.user + ":" + RunningServer.password + "@localhost:" + RunningServer.port + "/twice");
		// Without a keystore manager the loader reads the package over HTTP.
		ModuleLoader loader = new ModuleLoader(new URL[] { url }, null);
		loader.loadPackages();
		Workflow twice = (Workflow) loader.getObjectWithId(TWICE);
		assertNotNull(twice);
		// The workflow sits in folder /pkg, its category on the server.
		assertEquals("/pkg", loader.getFolderForObject(twice).getPath());
		assertEquals("twice", ((ScriptModule) loader.getObjectWithId(TWICE_ACTION)).getName());
	}
}
