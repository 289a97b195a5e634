/*
 * Round-trips the sample content between the program's package layouts and checks that each
 * element keeps its id and folder. A class-wide setup writes the sample content, loads it and
 * exports it once as a package file that both tests reuse. Every loader and the converter get the
 * same key store manager, made once for the class. Each test converts or exports the package to
 * another layout, loads the result back, and compares the id-to-folder text built by folders.
 */
package com.vmware.o11n.model.loader.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStoreManagerTest;
import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.ScriptModule;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.ModuleLoaderTest;
import com.vmware.o11n.model.loader.PackageLocatorSpecification;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageConverterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Made once in the class setup and handed to every loader and to the converter in both tests.
	 */
	private static KeyStoreManager self;
	/** The sample content exported as the package "demo" */
	private static File packageFile;

	@BeforeClass
	public static void exportSamplePackage() throws Exception {
		self = KeyStoreManagerTest.createManager("CN=Self Test, O=Test");
		File content = tmp.newFolder("content");
		ModuleLoaderTest.writeSampleContent(content);
		packageFile = new File(tmp.getRoot(), "demo.package");
		// Written once here and read by both tests; the class rule keeps the temporary folder
		// until every test of the class has run.
		new PackageVSOExporter(load(content)).exportPackage(packageFile, new VSOExportInformation("demo", "pkg-1"));
	}

	private static ModuleLoader load(File location) throws Exception {
		ModuleLoader loader = new ModuleLoader(new URL[] { location.toURI().toURL() }, self);
		loader.loadPackages();
		return loader;
	}

	/** Each element's id with the path of its folder, e.g. {sm-1=/com/acme, wf-1=/lib/demo} */
	private static String folders(ModuleLoader loader) {
		// A TreeMap sorts the entries by id, so the text does not depend on the loader's element
		// order: sm-1 always comes before wf-1.
		Map<String, String> result = new TreeMap<String, String>();
		for (IPackageable element : loader.getAllElements()) {
			result.put(element.getId(), loader.getFolderForObject(element).getPath());
		}
		return result.toString();
	}

	@Test
	public void packageConvertsToProjectAndBack() throws Exception {
		File project = tmp.newFolder("project");
		PackageConverter.createEclipseProjectFromO11nPackage(packageFile.toURI().toURL(), project);
		assertTrue(new File(project, "modules/lib/demo/Hello.workflow").isFile());
		assertTrue(new File(project, "modules/com/acme/sayHello.action").isFile());
		assertTrue(new File(project, ".o11nproject").isFile());

		// the project's own files are no elements of the package; without a specification that
		// ignores them (the program's callers pass none) they are loaded as resource elements
		PackageLocatorSpecification spec = new PackageLocatorSpecification();
		spec.setIgnoredResources(new String[] { ".o11nproject", ".project", "pom.xml" });
		// This constructor takes the specification, so the three project files are skipped and
		// only the action and the workflow are loaded.
		ModuleLoader fromProject = new ModuleLoader(null, new URL[] { project.toURI().toURL() }, self, spec);
		fromProject.loadPackages();
		assertEquals("{sm-1=/com/acme, wf-1=/lib/demo}", folders(fromProject));
		// The folder /com/acme must also come back as the action's module name, com.acme.
		assertEquals("com.acme", ((ScriptModule) fromProject.getObjectWithId("sm-1")).getScriptModuleCategoryName());

		File back = new File(tmp.getRoot(), "back.package");
		// The same specification is passed when packaging; the check on back below shows that only
		// the two elements end up in the package.
		PackageConverter.createO11nPackageFromEclipseProject(back, project, self, spec);

		ModuleLoader loader = load(back);
		assertEquals("demo", loader.getUniqueVCOPackage().getName());
		assertEquals("pkg-1", loader.getUniqueVCOPackage().getId());
		assertEquals("{sm-1=/com/acme, wf-1=/lib/demo}", folders(loader));
	}

	@Test
	public void exportedFilesystemAndSimpleDirectoryLoadBack() throws Exception {
		// Loads straight from the package file written in the class setup, not from a directory.
		ModuleLoader loader = load(packageFile);

		// exported twice: the second time from a filesystem package, whose roots are named after
		// the type directories
		File filesystem = tmp.newFolder("filesystem");
		new PackageFilesystemExporter(loader).exportAllToFilesystem(filesystem, false);
		File again = tmp.newFolder("again");
		// The second export starts from the filesystem layout just written, so that layout is
		// checked both as export output and as loader input.
		new PackageFilesystemExporter(load(filesystem)).exportAllToFilesystem(again, false);
		ModuleLoader fromFilesystem = load(again);
		assertEquals("demo", fromFilesystem.getUniqueVCOPackage().getName());
		assertEquals("{sm-1=/com/acme, wf-1=/lib/demo}", folders(fromFilesystem));
		assertEquals("com.acme", ((ScriptModule) fromFilesystem.getObjectWithId("sm-1")).getScriptModuleCategoryName());

		File directory = tmp.newFolder("directory");
		// For the simple directory layout only the folders are checked, not the package name or
		// id.
		new PackageSimpleDirectoryExporter(loader).exportAllToDirectory(directory, false);
		assertEquals("{sm-1=/com/acme, wf-1=/lib/demo}", folders(load(directory)));
	}
}
