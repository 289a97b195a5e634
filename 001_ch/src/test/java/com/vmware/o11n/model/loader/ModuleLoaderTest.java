package com.vmware.o11n.model.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.IPackageable;
import ch.dunes.model.resource.ResourceElement;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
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
}
