/*
 * Tests plug-in loading and a POJO value round trip inside the test process, with no running
 * server. setTempDir points the "server.temp.dir" property at a folder of the per-test
 * TemporaryFolder, and restoreTempDir puts the old value back. The loading test writes the test
 * plug-in archive into a plug-ins folder and builds a ModulesFactory over it. It then checks the
 * module, its types, finds in the server and remote contexts, and the module's XML documentation.
 * The second test writes a string array through POJOConvertor and reads it back.
 */
package ch.dunes.vso.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.classloader.PluginClassLoader;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads a plug-in archive the way the server does: the test plug-in's ".dar" in the plug-ins
 * folder, built by {@link PluginArchive} so that only the plug-in's class loader sees its classes.
 */
public class ModulesFactoryTest {

	/**
	 * Gives each test fresh folders and deletes them after it, so the temp dir set in setTempDir
	 * never outlives its test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Null when the property was unset before the test, which tells restoreTempDir to clear the
	 * property rather than set it.
	 */
	private String previousTempDir;

	/**
	 * The loader empties its temporary folder at start: it must be one of this test's.
	 */
	@Before
	public void setTempDir() throws Exception {
		previousTempDir = System.getProperty("server.temp.dir");
		System.setProperty("server.temp.dir", tmp.newFolder("server-temp").getPath());
	}

	@After
	public void restoreTempDir() {
		// System.setProperty throws NullPointerException for a null value, so an unset property
		// has to be cleared instead.
		if (previousTempDir == null) {
			System.clearProperty("server.temp.dir");
		} else {
			System.setProperty("server.temp.dir", previousTempDir);
		}
	}

	@Test
	public void loadsPluginArchiveAndFindsItsObjects() throws Exception {
		File plugins = tmp.newFolder("plugins");
		PluginArchive.writeTestPlugin(plugins, tmp.newFolder("build"));

		ModulesFactory factory = new ModulesFactory(plugins.getPath(), null, null, null, null);
		// Reads the plug-ins from the folder before the module and its types are queried.
		factory.loadMapper();
		SDKModuleDescription module = factory.getModuleWithName("test");
		assertNotNull("module not loaded", module);
		assertEquals("test:Item", factory.getAvailableTypes()[0]);

		// find takes the session by name, so a session called "session" must exist before the
		// queries below.
		factory.createSDKSession("session", new UserToken("user", "secret"));
		List<?> objects = factory.find("session", "test:Item", "", ConvertorContext.SERVER_CONTEXT).getElements();
		assertEquals(3, objects.size());
		// The class name and its PluginClassLoader show the server context hands back the
		// plug-in's own objects, loaded apart from the test's classes.
		assertEquals("testplugin.Item", objects.get(0).getClass().getName());
		assertTrue(objects.get(0).getClass().getClassLoader() instanceof PluginClassLoader);

		// The same query in the remote context yields FinderResult wrappers that carry type, id
		// and attributes instead of plug-in objects.
		DunesQueryResult remote = factory.find("session", "test:Item", "", ConvertorContext.REMOTE_CONTEXT);
		FinderResult result = (FinderResult) remote.getElements().get(0);
		assertEquals("test:Item", result.getType());
		assertEquals("1", result.getId());
		assertEquals("first", result.get("name"));

		String api = module.getModuleInfo().getXmlDocumentation();
		// The whole documentation is the failure message, so a missing object or attribute can be
		// seen in the report.
		assertTrue(api, api.contains("<object script-name=\"TestItem\"") && api.contains("<attribute script-name=\"name\""));
	}

	@Test
	public void pojoValueHoldingAnArrayReadsBack() throws Exception {
		POJOConvertor convertor = new POJOConvertor(null);
		StringBuffer buffer = new StringBuffer();
		convertor.toString(buffer, new String[] { "a", "b" }, null);
		// Arrays do not override equals, so assertArrayEquals compares the read-back array element
		// by element.
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) convertor.toObject(buffer.toString(), null, null));
	}
}
