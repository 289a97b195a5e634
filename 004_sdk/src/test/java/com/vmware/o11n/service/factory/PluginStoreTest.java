/*
 * Starts a server with four plug-in archives built in a temporary folder, then checks through
 * remote clients, server scripts and workflows what that server made of each plug-in. The class
 * setup creates a database table and an XML file, writes the archives and starts the server; the
 * class teardown stops it and drops the table. Tests share the one server, so a test that renames
 * an object invalidates it again before it ends, leaving the first names the other tests expect.
 * Each client a test opens is disconnected in a finally block.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.ejb.client.VSOServerFactoryClient;
import ch.dunes.jms.LocalSubscriber;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.UserToken;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;
import ch.dunes.util.jdbc.DatasourceInformation;
import ch.dunes.vso.sdk.PluginArchive;
import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.query.QuerySpec;
import ch.dunes.workflow.engine.mbean.WorkflowEngine;
import ch.dunes.workflow.signal.event.EventHandler;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.service.script.IScriptLauncher;
import com.vmware.o11n.service.sdk.IScriptingSDK;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plug-ins on the running server: the test plug-in "test" (with an XML and a JDBC enumeration
 * added), "slow" (same classes, time-out invoker, an installation that fails), "broken" (a vso.xml
 * that is not XML) and "failing" (its inventory root type missing) in the plug-ins folder at the
 * start, "dyn" installed while it runs.
 */
public class PluginStoreTest {

	/**
	 * Id of the workflow run with an item and a suffix; its outputs "name" and "renamed" are read
	 * after it completes.
	 */
	private static final String RENAME_ITEM = "b2d4c6e8-0c09-4a5b-9c7d-000000000001";
	/**
	 * Table created before the server starts and read by the Country finder's JDBC enumeration;
	 * the tests add rows to it while the server runs.
	 */
	private static final String TABLE = "plugin_test_country";

	/**
	 * Holds the colors file, the plug-in archives and their build folders, and is removed after
	 * the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * XML file behind the Color enumeration; writeColors replaces its whole content.
	 */
	private static File colors;
	/** the server's database (its datasource settings file) */
	private static DatasourceInformation database;

	/**
	 * Order matters: the datasource settings come first because both the table setup and the
	 * Country enumeration's connection attributes need them, and the colors file must exist before
	 * its path goes into the Color finder. The archives must all be written before
	 * RunningServer.start is given them.
	 */
	@BeforeClass
	public static void start() throws Exception {
		database = DatasourceConnectionUtil.getDatasourceInformation();
		try (Connection db = database()) {
			// Dropping first lets CREATE succeed even when a table of that name is already there.
			db.createStatement().execute("DROP TABLE IF EXISTS " + TABLE);
			db.createStatement().execute("CREATE TABLE " + TABLE + " (code VARCHAR(8), name VARCHAR(64))");
			insertCountry(db, "ch", "Switzerland");
			// A row with no name; the enumeration later gives "" for its name.
			insertCountry(db, "fr", null);
		}
		colors = tmp.newFile("colors.xml");
		// One entry at start: code r, label Red.
		writeColors("<color><code>r</code><label>Red</label></color>");

		File dars = tmp.newFolder("dars");
		// The text ends with "</module>" because it replaces the test plug-in's closing tag, so
		// both finders land inside the module element and the element is closed again.
		String enumerations = "  <finder type='Color' datasource='main-datasource' enumeration='xml'>\n"
				+ "    <property name='name' display-name='Name'/>\n"
				+ "    <enumeration-source file='" + colors.getPath() + "' root='color' id-element='code'/>\n"
				+ "    <enumeration-entry name='name' element-name='label'/>\n"
				+ "  </finder>\n"
				+ "  <finder type='Country' datasource='main-datasource' enumeration='jdbc'>\n"
				+ "    <enumeration-source driver='" + database.getDriver() + "' connection-string='" + database.getUrl()
				+ "' username='" + database.getUser() + "' password='" + database.getPassword() + "' select='SELECT code, name FROM "
				+ TABLE + "' refetch-timeout='0' id-element='code'/>\n"
				+ "    <enumeration-entry name='code' element-name='code'/>\n"
				+ "    <enumeration-entry name='name' element-name='name'/>\n"
				+ "  </finder>\n"
				+ "</module>";
		File test = new File(dars, "test.dar");
		// Build folders differ per archive so the builds do not write over each other.
		PluginArchive.writeTestPlugin(test, PluginArchive.testPluginXml().replace("</module>", enumerations), tmp.newFolder("build1"));
		File slow = new File(dars, "slow.dar");
		// The installation imports a package that is not in the archive, so its installation is
		// not recorded; the time-out invoker with find-timeout 500 is what
		// timeoutInvokerGivesUpOnASlowCall relies on.
		PluginArchive.writeTestPlugin(slow, "<module name='slow' version='2.0' build-number='1'>"
				+ "<installation mode='always'><import-package resource='packages/missing.package'/></installation>"
				+ "<datasource name='main-datasource' adaptor-class='testplugin.TestAdaptor' invoker-mode='timeout' find-timeout='500'/>"
				+ "<finder type='Item' datasource='main-datasource' java-class='testplugin.Item' id-accessor='id'/></module>",
				tmp.newFolder("build2"));
		File broken = new File(dars, "broken.dar");
		// Cut off inside a tag, so the description is not well-formed XML.
		PluginArchive.writeTestPlugin(broken, "<module name='broken'><datasource", tmp.newFolder("build3"));
		File failing = new File(dars, "failing.dar");
		// The inventory names type Nothing while the only finder is Item, so initialization fails
		// and the plug-in sets the system property read in the boot test.
		PluginArchive.writeTestPlugin(failing, "<module name='failing' inventory='Nothing'>"
				+ "<datasource name='main-datasource' adaptor-class='testplugin.TestAdaptor'/>"
				+ "<finder type='Item' datasource='main-datasource' java-class='testplugin.Item' id-accessor='id'/></module>",
				tmp.newFolder("build5"));
		RunningServer.start(test, slow, broken, failing);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server goes first; the property is cleared so the value the failing plug-in left
		// does not reach later classes in the same JVM.
		RunningServer.stop();
		System.clearProperty("testplugin.failing.events");
		try (Connection db = database()) {
			db.createStatement().execute("DROP TABLE IF EXISTS " + TABLE);
		}
	}

	/**
	 * A plug-in is loaded, told so, and its installation recorded; one whose installation action
	 * fails is loaded but not recorded; one whose description is broken, or that fails to
	 * initialize (told so), is left out.
	 */
	@Test
	public void bootLoadsThePluginsInstallsThemAndLeavesTheBrokenOneOut() throws Exception {
		// Names come from the repository bean, i.e. what the server actually registered.
		List<String> names = new ArrayList<String>();
		for (ModuleInfo module : repository().getAllModuleInfo()) {
			names.add(module.getModuleName());
		}
		assertTrue(names.toString(), names.contains("test") && names.contains("slow") && !names.contains("broken")
				&& !names.contains("failing"));
		// TestManager.events records the notices the test plug-in got, space-separated.
		assertEquals("loaded all_loaded", script("result = TestManager.events;"));
		assertEquals("failed", System.getProperty("testplugin.failing.events"));

		// Only "test" must be recorded; "slow" is absent because its installation action failed.
		Properties installed = installedVersions();
		assertTrue(installed.getProperty("test"), installed.getProperty("test").contains("1.0"));
		assertFalse(installed.containsKey("slow"));
	}

	@Test
	public void remoteClientFindsTheInventoryItsTypesAndIcons() throws Exception {
		// A remote client with REMOTE_CONTEXT, unlike the server factory most other tests use.
		VSOClientFactoryClient client = RunningServer.connect();
		try {
			// The test adaptor serves three items, ids 1 to 3.
			DunesQueryResult all = client.find("test:Item", null, ConvertorContext.REMOTE_CONTEXT);
			assertEquals(3, all.getElements().size());
			FinderResult second = (FinderResult) client.findForId("test:Item", "2", ConvertorContext.REMOTE_CONTEXT);
			assertEquals("test:Item", second.getType());
			assertEquals("second", second.get("name"));
			assertEquals(2, client.findRelation("test:Item", "1", "children", ConvertorContext.REMOTE_CONTEXT).size());
			// Relation names match regardless of case: "CHILDREN" gives the same two children as
			// "children".
			assertEquals(2, client.findRelation("test:Item", "1", "CHILDREN", ConvertorContext.REMOTE_CONTEXT).size());
			// hasChildrenInRelation answers with an int: 1 for item 1, which has children, 0 for
			// item 2.
			assertEquals(1, client.hasChildrenInRelation("test:Item", "1", "children"));
			assertEquals(0, client.hasChildrenInRelation("test:Item", "2", "children"));

			// the plug-in pages lists by one element when given a QuerySpec
			assertTrue(client.hasQuerySupport("test"));
			// With a default QuerySpec one element comes back, while the total count still reports
			// all 3.
			DunesQueryResult page = client.find("test:Item", "", new QuerySpec(), ConvertorContext.REMOTE_CONTEXT);
			assertEquals(1, page.getElements().size());
			assertEquals(3, page.getTotalCount());
			assertEquals(1, client.findRelation("test:Item", "1", "children", new QuerySpec(), ConvertorContext.REMOTE_CONTEXT).size());
			assertEquals("third", ((FinderResult) client.findForId("test:Item", "3", new QuerySpec(), ConvertorContext.REMOTE_CONTEXT)).get("name"));
			assertEquals(1, client.hasChildrenInRelation("test:Item", "1", "children", new QuerySpec()));

			assertTrue(Arrays.asList(client.getAvailableTypes()).contains("test:Item"));
			List<String> attributes = new ArrayList<String>();
			for (FinderAttribute attribute : client.getAttributesForType("test:Item")) {
				attributes.add(attribute.getName());
			}
			assertTrue(attributes.toString(), attributes.contains("name"));
			// The type has the relation "children" first in its list.
			SDKTypeRelation relation = client.getRelationsForType("test:Item")[0];
			assertEquals("children", relation.getRelationName());
			assertEquals("ItemChanged", client.getEventsForType("test:Item")[0].getEventName());
			// The icon must equal the image file byte for byte; the path is relative to the
			// working folder.
			assertArrayEquals(Files.readAllBytes(new File("src/test/plugin/resources/images/item.png").toPath()),
					client.getImageDataForType("test:Item"));
			try {
				// No plug-in owns the type Nothing, so the find must throw.
				client.find("test:Nothing", null, ConvertorContext.REMOTE_CONTEXT);
				fail("found objects of a type no plug-in has");
			} catch (Exception e) {
				// the remote facade sends the plug-in errors as the cause of a server error
				assertTrue(String.valueOf(e), e.getCause() instanceof SDKNoSuchTypeException);
			}
		} finally {
			client.disconnect();
		}
	}

	/**
	 * Scripts find the plug-in's objects, make them, call their methods and the singleton's, and
	 * the adaptor uses the services the server offers.
	 */
	@Test
	public void scriptsUseTheObjectsTheSingletonAndTheServices() throws Exception {
		// Traced: item 2 is named "second", there are 3 items, the new TestItem is named "nine"
		// and item 3 "third", joined by spaces.
		assertEquals("second 3 nine third", script("var all = Server.findAllForType('test:Item');"
				+ "result = Server.findForType('test:Item', '2').name + ' ' + all.length + ' ' + new TestItem('9', 'nine').name"
				+ " + ' ' + TestManager.getItem('3').name;"));
		// checkServices reports, in this order, each server service the adaptor could use.
		assertEquals("keystore ssl stored-keystore cipher", script("result = TestManager.checkServices();"));
	}

	/**
	 * A workflow gets a plug-in object from its URI and gives one back as a URI; a plug-in object
	 * goes through the POJO convertor and back.
	 */
	@Test
	public void valuesAreConvertedBothWays() throws Exception {
		// The item goes in as its URI string; the workflow must turn it back into the object.
		WorkflowTokenAttribute item = new WorkflowTokenAttribute("item", "test:Item");
		item.setValue(URIGenerator.toUri("test:Item", "3").toString());
		WorkflowTokenAttribute suffix = new WorkflowTokenAttribute("suffix", "string");
		suffix.setValue("!");
		// Executed through the engine bean directly; its end is then awaited with a separate
		// client.
		WorkflowToken token = Bootstrap.getBean(WorkflowEngine.class).executeNewWorkflow(RENAME_ITEM, List.of(item, suffix),
				new WorkflowExecutionSecurityContext(new UserToken(RunningServer.user, RunningServer.password), null, null));
		VSOServerFactoryClient factory = connect();
		try {
			// awaitEnd returns the token's end state, here "completed".
			assertEquals("completed", RunningServer.awaitEnd(factory, token.getId()));
			String name = null;
			String renamed = null;
			for (WorkflowTokenAttribute attribute : factory.getWorkflowTokenContent(token).getCurrentAttributeStack()) {
				if (attribute.getName().equals("name")) {
					name = attribute.getValue();
				} else if (attribute.getName().equals("renamed")) {
					renamed = attribute.getValue();
				}
			}
			// Item 3 was named "third", so with suffix "!" the output name is "third!".
			assertEquals("third!", name);
			// The workflow's object output comes back as the URI of the same item.
			assertEquals(URIGenerator.toUri("test:Item", "3").toString(), renamed);

			// Round trip: object to "pojo" string and back must keep the class and the "third!"
			// name the workflow set.
			Object third = factory.findForId("test:Item", "3", ConvertorContext.SERVER_CONTEXT);
			String pojo = TypeConverter.getSharedConverter().toString("pojo", third);
			Object back = TypeConverter.getSharedConverter().toObject("pojo", pojo, factory);
			assertEquals(third.getClass(), back.getClass());
			assertEquals("third!", back.getClass().getMethod("getName").invoke(back));
			// Gives item 3 its first name again so other tests still see "third".
			factory.invalidateSDKObject("test:Item", "3");
		} finally {
			factory.disconnect();
		}
	}

	/**
	 * A client's SDK session gets a plug-in factory on its first call, keeps it for the next and
	 * loses it when the client disconnects.
	 */
	@Test
	public void sdkSessionsAreCreatedReusedAndDestroyed() throws Exception {
		VSOServerFactoryClient factory = connect();
		// Read before any call so the same session can be checked after disconnect.
		String session = factory.getSessionID();
		// Two calls on one session: the first creates the SDK session, the second reuses it.
		factory.find("test:Item", null, ConvertorContext.SERVER_CONTEXT);
		factory.findForId("test:Item", "1", ConvertorContext.SERVER_CONTEXT);
		assertTrue(Bootstrap.getBean(IScriptingSDK.class).hasActiveSession(session));
		// The expected value is the user name followed by ":1".
		assertEquals(RunningServer.user + ":1", script("result = TestManager.getSessionUser('" + session + "');"));
		factory.disconnect();
		assertFalse(Bootstrap.getBean(IScriptingSDK.class).hasActiveSession(session));
		// Once the session is gone the method gives null, which the concatenation with '' turns
		// into "null".
		assertEquals("null", script("result = '' + TestManager.getSessionUser('" + session + "');"));
	}

	/**
	 * The time-out invoker gives up on a call that takes longer than the datasource allows.
	 */
	@Test
	public void timeoutInvokerGivesUpOnASlowCall() throws Exception {
		VSOServerFactoryClient factory = connect();
		try {
			// A plain id answers within the limit.
			assertEquals("1", ((FinderResult) factory.findForId("slow:Item", "1", ConvertorContext.REMOTE_CONTEXT)).getId());
			long start = System.currentTimeMillis();
			// Id "sleep" outlasts the 500 ms find-timeout; the invoker gives null, and the elapsed
			// time must stay under 4000 ms.
			assertNull(factory.findForId("slow:Item", "sleep", ConvertorContext.SERVER_CONTEXT));
			assertTrue(System.currentTimeMillis() - start < 4000);
		} finally {
			factory.disconnect();
		}
	}

	/**
	 * A watcher handed to the plug-in is fired by it and ends on the server; a watched object's
	 * change fires its trigger on the policy event bus; commands reach the plug-in; invalidating
	 * gives the objects back their first state.
	 */
	@Test
	public void watchersEventsCommandsAndInvalidate() throws Exception {
		// Trigger on item 1 of plug-in "test"; the id is what TestManager.watchers lists.
		PluginWatcher watcher = new PluginWatcher(new PluginTrigger("test", 0, "Item", "1"));
		watcher.setId("watcher-1");
		EventHandler events = Bootstrap.getBean("eventHandler", EventHandler.class);
		events.addWatcher(watcher);
		assertEquals("watcher-1", script("result = TestManager.watchers;"));

		VSOServerFactoryClient factory = connect();
		// Subscribed before any command is sent so no message to the topic is missed; the queue
		// receives each message.
		BlockingQueue<Message> triggers = new LinkedBlockingQueue<Message>();
		LocalSubscriber bus = new LocalSubscriber(Bootstrap.getBean("localConnectionFactory", TopicConnectionFactory.class),
				Bootstrap.getBean("policyEventBusTopic", Topic.class), triggers::add);
		bus.connect();
		try {
			// The command fires the plug-in's watchers; ending them empties the list
			// asynchronously.
			factory.executePluginCommand("test", "fire-watchers");
			String watchers = "watcher-1";
			// Polls up to 50 times at 100 ms, about five seconds, until the list is empty.
			for (int i = 0; i < 50 && !watchers.isEmpty(); i++) {
				Thread.sleep(100);
				watchers = script("result = TestManager.watchers;");
			}
			assertEquals("", watchers);

			factory.executePluginCommand("test", "hello");
			assertEquals("hello", script("result = TestManager.commands;"));
			try {
				// The plug-in refuses "fail"; its reason must appear in the exception message
				// along with the command name.
				factory.executePluginCommand("test", "fail");
				fail("a failed command was not reported");
			} catch (SDKModuleExecuteCommandException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("'fail', reason : command refused"));
			}

			IScriptingSDK sdk = Bootstrap.getBean(IScriptingSDK.class);
			// Only watched URIs produce trigger messages, so item 2 is watched before the rename
			// and unwatched after.
			sdk.addWatchedUri(URIGenerator.toUri("test:Item", "2"));
			script("Server.findForType('test:Item', '2').rename('renamed'); result = '';");
			// Waits up to five seconds for the rename's trigger; the SDK_ property carries the new
			// name.
			Message trigger = triggers.poll(5, TimeUnit.SECONDS);
			assertEquals("2", trigger.getStringProperty("ownerId"));
			assertEquals("ItemChanged", trigger.getStringProperty("triggerName"));
			assertEquals("renamed", trigger.getStringProperty("SDK_name"));
			sdk.removeWatchedUri(URIGenerator.toUri("test:Item", "2"));

			// Invalidating one object restores item 2's first name.
			factory.invalidateSDKObject("test:Item", "2");
			assertEquals("second", ((FinderResult) factory.findForId("test:Item", "2", ConvertorContext.REMOTE_CONTEXT)).get("name"));
			// Item 1 is renamed, then the whole plug-in is invalidated, which restores "first".
			script("TestManager.getItem('1').rename('renamed'); result = '';");
			factory.invalidateSDKPlugin("test");
			assertEquals("first", ((FinderResult) factory.findForId("test:Item", "1", ConvertorContext.REMOTE_CONTEXT)).get("name"));
		} finally {
			bus.disconnect();
			factory.disconnect();
		}
	}

	/**
	 * The entries of an XML file, read again when it changes, and of a database table (a row without
	 * id left out).
	 */
	@Test
	public void dynamicEnumerationsReadAFileAndATable() throws Exception {
		VSOServerFactoryClient factory = connect();
		try {
			// Color ids are the text of each code element; the name comes from the label element.
			FinderResult red = (FinderResult) factory.findForId("test:Color", "r", ConvertorContext.REMOTE_CONTEXT);
			assertEquals("test:Color", red.getType());
			assertEquals("Red", red.get("name"));
			writeColors("<color><code>r</code><label>Rouge</label></color><color><code>g</code><label>Green</label></color>");
			// Two seconds ahead, so the file counts as changed even if the rewrite falls in the
			// same timestamp as the first write.
			colors.setLastModified(System.currentTimeMillis() + 2000);
			// The file is read again: two entries now, and r is called Rouge.
			assertEquals(2, factory.find("test:Color", null, ConvertorContext.REMOTE_CONTEXT).getElements().size());
			assertEquals("Rouge", ((FinderResult) factory.findForId("test:Color", "r", ConvertorContext.REMOTE_CONTEXT)).get("name"));

			FinderResult ch = (FinderResult) factory.findForId("test:Country", "ch", ConvertorContext.REMOTE_CONTEXT);
			assertEquals("Switzerland", ch.get("name"));
			// The row with a null name gives an empty string.
			assertEquals("", ((FinderResult) factory.findForId("test:Country", "fr", ConvertorContext.REMOTE_CONTEXT)).get("name"));
			try (Connection db = database()) {
				insertCountry(db, "it", "Italy");
				// A row with no code has no id and is left out: ch, fr and it make 3.
				insertCountry(db, null, "Nowhere");
			}
			assertEquals(3, factory.find("test:Country", null, ConvertorContext.REMOTE_CONTEXT).getElements().size());
		} finally {
			factory.disconnect();
		}
	}

	/**
	 * A plug-in installed while the server runs is loaded, its types registered and its
	 * installation recorded; it takes watchers before any session used it.
	 */
	@Test
	public void pluginIsInstalledDynamically() throws Exception {
		// Not in the plug-ins folder, so only the dynamic install below loads it.
		File dyn = new File(tmp.newFolder("later"), "dyn.dar");
		PluginArchive.writeTestPlugin(dyn, "<module name='dyn' version='3.0' build-number='7'><installation mode='always'/>"
				+ "<datasource name='main-datasource' adaptor-class='testplugin.TestAdaptor'/>"
				+ "<finder type='Item' datasource='main-datasource' java-class='testplugin.Item' id-accessor='id'>"
				+ "<property name='name' bean-property='name'/></finder>"
				+ "<scripting-object script-name='DynManagerObject' java-class='testplugin.TestManager' singleton-name='DynManager'"
				+ " singleton-datasource='main-datasource'>"
				+ "<attribute script-name='watchers' java-name='watchers' return-type='string' read-only='true'/>"
				+ "</scripting-object></module>", tmp.newFolder("build4"));
		VSOServerFactoryClient factory = connect();
		try {
			// Installation mode always plus an action that succeeds, so version 3.0 is recorded.
			factory.installPluginDynamically(factory, dyn, "dyn");
			assertTrue(installedVersions().getProperty("dyn").contains("3.0"));
			// Added before any session used "dyn"; the DynManager singleton must still list it.
			PluginWatcher watcher = new PluginWatcher(new PluginTrigger("dyn", 0, "Item", "1"));
			watcher.setId("watcher-dyn");
			Bootstrap.getBean("eventHandler", EventHandler.class).addWatcher(watcher);
			assertEquals("watcher-dyn", script("result = DynManager.watchers;"));
			// Removed so it does not stay on the server for other tests.
			Bootstrap.getBean("eventHandler", EventHandler.class).removeWatcher("watcher-dyn");
			// The same adaptor classes as "test", so item 2 is again named "second".
			assertEquals("second", ((FinderResult) factory.findForId("dyn:Item", "2", ConvertorContext.REMOTE_CONTEXT)).get("name"));
		} finally {
			factory.disconnect();
		}
	}

	/**
	 * A new connection on each call, built from the settings read in start; callers close it.
	 */
	private static Connection database() throws Exception {
		return DriverManager.getConnection(database.getUrl(), database.getUser(), database.getPassword());
	}

	/**
	 * Callers pass null for the code or name to make a row without an id or a name.
	 */
	private static void insertCountry(Connection db, String code, String name) throws Exception {
		try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + TABLE + " (code, name) VALUES (?, ?)")) {
			insert.setString(1, code);
			insert.setString(2, name);
			insert.executeUpdate();
		}
	}

	/**
	 * Wraps the entries in a colors root and overwrites the whole file.
	 */
	private static void writeColors(String entries) throws Exception {
		Files.write(colors.toPath(), ("<colors>" + entries + "</colors>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the plug-in versions installed, from the server's application folder
	 */
	private static Properties installedVersions() throws Exception {
		// Keys are plug-in names and values contain their versions; the file is under conf/plugins
		// in the working folder.
		Properties installed = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.dir"),
				"conf/plugins/_VSOPluginInstallationVersion.xml"))) {
			installed.loadFromXML(in);
		}
		return installed;
	}

	private static IVSOFactory repository() {
		return Bootstrap.getBean("repository", IVSOFactory.class);
	}

	/**
	 * Each call opens a new session as the test user; the caller must disconnect it.
	 */
	private static VSOServerFactoryClient connect() throws Exception {
		VSOServerFactoryClient factory = new VSOServerFactoryClient();
		factory.connect(new UserToken(RunningServer.user, RunningServer.password));
		return factory;
	}

	/**
	 * @return the value the script gives "result"
	 */
	private static String script(String script) throws Exception {
		// No inputs and one output, "result", so outputs[0] holds its value.
		ScriptProperty[] outputs = Bootstrap.getBean(IScriptLauncher.class).executeScript(repository(),
				new UserToken(RunningServer.user, RunningServer.password), script, new ScriptProperty[0], new String[] { "result" });
		return outputs[0].getValue();
	}
}
