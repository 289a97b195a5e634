package ch.dunes.vso.sdk;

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
 * Loads a plug-in archive the way the server does: a ".dar" in the plug-ins folder holding
 * "VSO-INF/vso.xml" and "lib/test.jar", whose adaptor, factory and object classes are compiled
 * by {@link PluginArchive} so that only the plug-in's class loader sees them.
 */
public class ModulesFactoryTest {

	private static final String VSO_XML = "<module name='test' version='1.0' build-number='2' display-name='Test'>\n"
			+ "  <datasource name='main-datasource' adaptor-class='testplugin.TestAdaptor'/>\n"
			+ "  <finder type='Item' datasource='main-datasource' java-class='testplugin.Item' script-object='TestItem' id-accessor='id'>\n"
			+ "    <property name='name' display-name='Name' bean-property='name' show-in-column='true'/>\n"
			+ "  </finder>\n"
			+ "  <scripting-object script-name='TestItem' java-class='testplugin.Item'>\n"
			+ "    <attribute script-name='name' java-name='name' return-type='string' read-only='true'/>\n"
			+ "  </scripting-object>\n"
			+ "</module>\n";

	private static final String[][] SOURCES = {
			{ "Item", "package testplugin;\n"
					+ "public class Item {\n"
					+ "  public String getId() { return \"1\"; }\n"
					+ "  public String getName() { return \"first\"; }\n"
					+ "}\n" },
			{ "TestFactory", "package testplugin;\n"
					+ "import ch.dunes.vso.sdk.api.*;\n"
					+ "import java.util.*;\n"
					+ "public class TestFactory implements IPluginFactory {\n"
					+ "  public Object find(String type, String id) { return \"1\".equals(id) ? new Item() : null; }\n"
					+ "  public QueryResult findAll(String type, String query) { return new QueryResult(new ArrayList<Object>(List.of(new Item())), 1); }\n"
					+ "  public List findRelation(String parentType, String parentId, String relationName) { return new ArrayList<Object>(); }\n"
					+ "  public HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName) { return HasChildrenResult.No; }\n"
					+ "  public void executePluginCommand(String cmd) {}\n"
					+ "  public void invalidate(String type, String id) {}\n"
					+ "  public void invalidateAll() {}\n"
					+ "}\n" },
			{ "TestAdaptor", "package testplugin;\n"
					+ "import ch.dunes.vso.sdk.api.*;\n"
					+ "public class TestAdaptor implements IPluginAdaptor {\n"
					+ "  public void setPluginName(String pluginName) {}\n"
					+ "  public void setPluginPublisher(IPluginPublisher pluginPublisher) {}\n"
					+ "  public IPluginFactory createPluginFactory(String sessionId, String username, String password, IPluginNotificationHandler handler) { return new TestFactory(); }\n"
					+ "  public void uninstallPluginFactory(IPluginFactory factory) {}\n"
					+ "  public void installLicenses(PluginLicense[] licenses) {}\n"
					+ "  public void registerEventPublisher(String type, String id, IPluginEventPublisher publisher) {}\n"
					+ "  public void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher) {}\n"
					+ "  public void addWatcher(PluginWatcher watcher) {}\n"
					+ "  public void removeWatcher(String watcherId) {}\n"
					+ "}\n" } };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		if (previousTempDir == null) {
			System.clearProperty("server.temp.dir");
		} else {
			System.setProperty("server.temp.dir", previousTempDir);
		}
	}

	@Test
	public void loadsPluginArchiveAndFindsItsObjects() throws Exception {
		File plugins = tmp.newFolder("plugins");
		PluginArchive.write(new File(plugins, "test.dar"), VSO_XML, SOURCES, tmp.newFolder("build"));

		ModulesFactory factory = new ModulesFactory(plugins.getPath(), null, null, null, null);
		factory.loadMapper();
		SDKModuleDescription module = factory.getModuleWithName("test");
		assertNotNull("module not loaded", module);
		assertEquals("test:Item", factory.getAvailableTypes()[0]);

		factory.createSDKSession("session", new UserToken("user", "secret"));
		List<?> objects = factory.find("session", "test:Item", "", ConvertorContext.SERVER_CONTEXT).getElements();
		assertEquals(1, objects.size());
		assertEquals("testplugin.Item", objects.get(0).getClass().getName());
		assertTrue(objects.get(0).getClass().getClassLoader() instanceof PluginClassLoader);

		DunesQueryResult remote = factory.find("session", "test:Item", "", ConvertorContext.REMOTE_CONTEXT);
		FinderResult result = (FinderResult) remote.getElements().get(0);
		assertEquals("test:Item", result.getType());
		assertEquals("1", result.getId());
		assertEquals("first", result.get("name"));

		String api = module.getModuleInfo().getXmlDocumentation();
		assertTrue(api, api.contains("<object script-name=\"TestItem\"") && api.contains("<attribute script-name=\"name\""));
	}
}
