/*
 * Writes a package holding one workflow to a folder laid out as a Maven project, then loads that
 * folder back with the module loader. It checks the package name and id, the workflow and the
 * workflow's folder path. A second test feeds script texts to the package helper's dependency
 * scans under a timeout, so a scan that stops advancing fails after ten seconds instead of hanging
 * the build.
 */
package ch.dunes.model.pkg.impexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.crypto.KeyStoreManagerTest;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.workflow.Workflow;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.ModuleLoaderTest;
import com.vmware.o11n.model.loader.VSOFactoryClientFileSystem;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalPackageFileManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packageWrittenAsMavenTreeLoadsBackAsFilesystemPackage() throws Exception {
		File content = tmp.newFolder("content");
		ModuleLoaderTest.writeSampleContent(content);
		// The sample content is loaded from its folder first, so that the factory below can
		// resolve "wf-1".
		ModuleLoader source = new ModuleLoader(new URL[] { content.toURI().toURL() }, null);
		source.loadPackages();
		VSOFactoryClientFileSystem factory = new VSOFactoryClientFileSystem(null, source);
		Package pkg = new Package(factory, "pkg-1");
		pkg.setName("demo");
		pkg.initPackageContent();
		pkg.addPackageElement(new PackageElement(factory.getWorkflowForId("wf-1")));

		LocalPackageFileManager manager = new LocalPackageFileManager();
		manager.setKeyStoreManager(KeyStoreManagerTest.createManager("CN=Self Test, O=Test"));
		// the file-system store keeps neither version histories nor tags
		PackageExportOption options = new PackageExportOption();
		options.setExportVersionHistory(false);
		options.setExportGlobalTags(false);
		manager.setPackageExportOption(options);
		// With this set, the output has a pom.xml and its content under src/main/resources, as the
		// checks below expect.
		manager.setMavenize(true);
		manager.setAppendSourceLoc(true);
		File project = tmp.newFolder("project");
		manager.writePackage(project, pkg, factory);

		String pom = new String(Files.readAllBytes(new File(project, "pom.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(pom, pom.contains("<artifactId>demo</artifactId>"));
		File resources = new File(project, "src/main/resources");
		// The workflow named Hello in folder /lib/demo lands at Workflow/lib/demo/Hello.xml.
		assertTrue(new File(resources, "Workflow/lib/demo/Hello.xml").isFile());

		// Only the written resources folder is loaded, so the package read back comes from the
		// written files alone.
		ModuleLoader loader = new ModuleLoader(new URL[] { resources.toURI().toURL() }, null);
		loader.loadPackages();
		assertEquals("demo", loader.getUniqueVCOPackage().getName());
		assertEquals("pkg-1", loader.getUniqueVCOPackage().getId());
		Workflow workflow = (Workflow) loader.getObjectWithId("wf-1");
		assertEquals("Hello", workflow.getName());
		assertEquals("/lib/demo", loader.getFolderForObject(workflow).getPath());
	}

	@Test(timeout = 10000)
	public void dependencyScanGoesPastCallsWhoseIdItCannotRead() throws Exception {
		// A quote 25 (workflows) or 17 (actions) places after the call's ')' made the scan read
		// the same call again.
		String filler = "........................";
		// filler is 24 dots, so in the workflow texts the closing quote is the 25th character
		// after ')'. The module text spends one place on "." and then adds 15 dots from
		// substring(9), which puts the quote 17th.
		PackageHelper.fillUsedWorkflowsInScript(new PackageHelper.PackageCaching(), null,
				"Server.getWorkflowWithId(\"a\"+b)" + filler + "\"");
		PackageHelper.fillUsedWorkflowsInScript(new PackageHelper.PackageCaching(), null,
				"Server.getWorkflowWithId(\"a\")" + filler + "\"");
		PackageHelper.fillUsedScriptModulesInScript(new PackageHelper.PackageCaching(), null,
				"System.getModule(\"a\"+b)." + filler.substring(9) + "\"");
	}
}
