package com.vmware.o11n.model.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.IPackageable;
import ch.dunes.model.ScriptModuleLink;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.workflow.Workflow;

import com.vmware.o11n.model.loader.export.ImpExp_ScriptModule;
import com.vmware.o11n.model.loader.export.ImpExp_Workflow;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the workflow wf-1 under the given name in the file */
	private static void writeWorkflow(File file, String name) throws Exception {
		Workflow workflow = new Workflow("wf-1");
		workflow.initWorkflowContent();
		workflow.setName(name);
		workflow.setVersion("1.0.0");
		new ImpExp_Workflow().writeObject(workflow, file, true);
	}

	/**
	 * Writes the sample content other tests build packages from, in the simple directory layout: the
	 * workflow "Hello" (id wf-1) in lib/demo and the action "sayHello" (id sm-1) of module com.acme.
	 */
	public static void writeSampleContent(File root) throws Exception {
		writeWorkflow(new File(root, "lib/demo/Hello.workflow"), "Hello");
		ScriptModule action = new ScriptModule("sm-1");
		action.initScriptModuleContent();
		action.setName("sayHello");
		action.setResultType("string");
		action.getScriptModuleContent().setScript("return 'hello';");
		File folder = new File(root, "com/acme");
		folder.mkdirs();
		new ImpExp_ScriptModule().exportObjectInDirectory(action, folder, false);
	}

	private static List<Object> elementsOf(Collection<ElementDelta> deltas) {
		List<Object> result = new ArrayList<Object>();
		for (ElementDelta delta : deltas) {
			result.add(delta.getElement());
		}
		return result;
	}

	@Test
	public void simpleDirectoryLoadsFoldersAndElementsAndRefreshes() throws Exception {
		File root = tmp.getRoot();
		File top = new File(root, "top.txt");
		write(top, "top");
		File imgDir = new File(root, "lib/img");
		write(new File(imgDir, "logo.png"), "png");

		ModuleLoader loader = new ModuleLoader(new URL[] { root.toURI().toURL() }, null);
		loader.loadPackages();

		// each directory is a folder, each file a resource element with its path as id; the
		// id file written beside the resources is no element
		assertEquals(2, loader.getAllElements().size());
		ResourceElement logo = (ResourceElement) loader.getObjectWithId("/lib/img/logo.png");
		assertEquals("logo.png", logo.getName());
		assertSame(logo, loader.findFQN("lib/img/logo.png"));
		assertEquals("/lib/img", loader.getFolderForObject(logo).getPath());
		assertTrue(loader.getVirtualFolder("lib/img").getElements().contains(logo));
		IPackageable topElement = (IPackageable) loader.getObjectWithId("/top.txt");
		assertTrue(loader.getDefaultRootVirtualFolder().getElements().contains(topElement));
		assertTrue(loader.getAggregatedRootVirtualFolder().getElements().contains(topElement));

		// a file added to a folder is reported added after refreshing the folder
		write(new File(imgDir, "new.txt"), "new");
		RefreshDelta delta = loader.refreshElementAt(imgDir.toURI());
		Object added = loader.getObjectWithId("/lib/img/new.txt");
		assertEquals(elementsOf(delta.getAddedElements()).toString(), 1, delta.getAddedElements().size());
		assertSame(added, delta.getAddedElements().iterator().next().getElement());
		assertTrue(delta.getRemovedElements().isEmpty());
		assertTrue(loader.getVirtualFolder("lib/img").getElements().contains(added));

		// a deleted file is reported removed and leaves the loader and its folder
		assertTrue(top.delete());
		delta = loader.refreshElementAt(top.toURI());
		assertEquals(1, delta.getRemovedElements().size());
		assertSame(topElement, delta.getRemovedElements().iterator().next().getElement());
		assertNull(loader.getObjectWithId("/top.txt"));
		assertTrue(!loader.getDefaultRootVirtualFolder().getElements().contains(topElement));
	}

	/**
	 * Loads the layout at root, then rewrites the workflow file in the folder under a new name: the
	 * refresh of that file reports the workflow updated and leaves only the new one in its folder.
	 */
	private static void assertChangedWorkflowRefreshed(File root, File folder) throws Exception {
		File file = new File(folder, "Hello.workflow");
		writeWorkflow(file, "Hello");
		ModuleLoader loader = new ModuleLoader(new URL[] { root.toURI().toURL() }, null);
		loader.loadPackages();
		Workflow old = (Workflow) loader.getObjectWithId("wf-1");
		assertEquals("/lib/demo", loader.getFolderForObject(old).getPath());

		writeWorkflow(file, "Hello again");
		RefreshDelta delta = loader.refreshElementAt(file.toURI());
		Workflow changed = (Workflow) loader.getObjectWithId("wf-1");
		assertEquals("Hello again", changed.getName());
		assertTrue(delta.toString(), elementsOf(delta.getUpdatedElements()).contains(changed));
		assertTrue(delta.getRemovedElements().isEmpty());
		assertEquals(Collections.singleton(changed), loader.getFolderForObject(changed).getElements());
		assertEquals("Hello", old.getName());
	}

	@Test
	public void changedFileIsRefreshedInFilesystemPackageAndProject() throws Exception {
		// a filesystem package: a folder per element type beside the package's metadata
		File filesystem = tmp.newFolder("filesystem");
		write(new File(filesystem, "META-INF/dunes-meta-inf.xml"), "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
				+ "<properties><entry key=\"pkg-id\">pkg-1</entry><entry key=\"pkg-name\">demo</entry></properties>");
		assertChangedWorkflowRefreshed(filesystem, new File(filesystem, "Workflow/lib/demo"));

		// a project: workflows and actions under modules/ beside the project file
		File project = tmp.newFolder("project");
		write(new File(project, ".o11nproject"), "<o11nProject><name>demo</name><id>pkg-1</id></o11nProject>");
		assertChangedWorkflowRefreshed(project, new File(project, "modules/lib/demo"));
	}

	@Test
	public void actionIsFoundByIdThroughLoaderStore() throws Exception {
		writeSampleContent(tmp.getRoot());
		ModuleLoader loader = new ModuleLoader(new URL[] { tmp.getRoot().toURI().toURL() }, null);
		loader.loadPackages();
		VSOFactoryClientFileSystem factory = new VSOFactoryClientFileSystem(null, loader);
		Object action = loader.getObjectWithId("sm-1");

		// an action link asks with a like query on the id, a lookup by id with an equality query
		ScriptModuleLink link = new ScriptModuleLink("sayHello", "sm-1");
		link.loadScriptModule(factory);
		assertSame(action, link.getScriptModule());
		assertSame(action, factory.findDunesObjectForId("ScriptModule", "sm-1"));
		assertNull(factory.findDunesObjectForId("Workflow", "sm-1"));
		assertNull(factory.findDunesObjectForId("ScriptModule", "sm-2"));
	}
}
