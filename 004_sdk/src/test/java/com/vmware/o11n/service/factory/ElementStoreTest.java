/*
 * Drives the element store of a running server through a remote client. It reads the seeded
 * elements of "elements/demo", then creates, moves and deletes configuration and resource elements
 * and their categories. It also covers tags, custom properties, authorizations and access rights.
 * One server serves the whole class, while each test opens its own client connection in m_client
 * and closes it afterwards. Helpers build unsaved categories, insert access rights, turn element
 * lists into sorted name strings and assert that a call is refused with a given message fragment.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.Attribute;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.model.tagging.TagObjectCommand;
import ch.dunes.model.tagging.TagQuery;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.NotAuthorizedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 13 from a remote client: the configuration and resource elements of the content folder
 * ("elements/demo") and new ones, their categories, tags, custom properties, authorizations, and
 * the access rights that refuse a user without the right.
 */
public class ElementStoreTest {

	/**
	 * Ids of seeded elements in "elements/demo": MAIL is a configuration element whose host and
	 * port attributes the tests read, and GREETING is a resource element whose content is checked
	 * byte for byte.
	 */
	private static final String MAIL = "5e1f0c2a-7d3b-4c8e-9a61-0e1e2e3e4e01";
	private static final String GREETING = "5e1f0c2a-7d3b-4c8e-9a61-0e1e2e3e4e02";

	/**
	 * Replaced before every test by connect and closed by disconnect, so each test starts on a new
	 * connection while server-side objects from earlier tests remain.
	 */
	private VSOClientFactoryClient m_client;

	/**
	 * The server is started once before the first test and stopped after the last one.
	 */
	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
	}

	@Before
	public void connect() throws Exception {
		m_client = RunningServer.connect();
	}

	@After
	public void disconnect() throws Exception {
		m_client.disconnect();
	}

	@Test
	public void configurationElementsAreCreatedReadMovedAndDeleted() throws Exception {
		// Attribute values come back as objects: the port is compared with 25.0 because the stored
		// number is a Double, and an Integer 25 would not be equal.
		ConfigurationElement mail = m_client.getConfigurationElementForId(MAIL);
		assertEquals("Mail settings", mail.getName());
		assertEquals("localhost", mail.get("host"));
		assertEquals(25.0, mail.get("port"));
		ConfigurationElementCategory demo = mail.getConfigurationElementCategory();
		assertEquals("elements/demo", demo.getPath());

		// The category built by category() has no parent and no id, and the returned stored copy
		// is the one used afterwards.
		ConfigurationElementCategory created = m_client.insertConfigurationElementCategory(category("created", null));
		ConfigurationElement element = new ConfigurationElement(null, null);
		element.setName("Created");
		element.setConfigurationElementCategory(created);
		// The element is inserted with only its name and category, and the returned copy, which
		// carries the id, is kept. Its attributes are then written as content in a separate
		// initContent, setAttributes, saveContent sequence.
		element = m_client.insertConfigurationElement(element);
		element.initContent();
		Attribute retries = new Attribute("retries", "number");
		retries.setValue(3.0);
		element.setAttributes(new ArrayList<Attribute>(Arrays.asList(retries)));
		element.saveContent();
		ConfigurationElement read = m_client.getConfigurationElementForId(element.getId());
		read.invalidate();
		assertEquals(3.0, read.get("retries"));
		// The new category holds exactly this one element, so deleting it is refused with "is not
		// empty", a plain server error rather than NotAuthorizedException.
		assertEquals(1, m_client.getChildsCountForConfigurationElementCategory(created));
		refused(() -> m_client.deleteConfigurationElementCategory(created), "is not empty");

		// moves: the element to the content's category; a category not below itself
		read.setConfigurationElementCategory(demo);
		// Only the category link is updated; afterwards "created" counts 0 children and demo lists
		// both elements, sorted by name.
		m_client.updateConfigurationElementOnly(read);
		assertEquals(0, m_client.getChildsCountForConfigurationElementCategory(created));
		assertEquals("[Created, Mail settings]", names(m_client.getConfigurationElements(demo)));
		// "below" is a child of "created", so making "created" a child of "below" would form a
		// cycle, which the server refuses.
		ConfigurationElementCategory below = m_client.insertConfigurationElementCategory(category("below", created));
		created.setParentConfigurationElementCategory(below);
		refused(() -> m_client.updateConfigurationElementCategory(created), "cannot move into itself");

		// After deletion, a lookup by the old id yields null rather than an exception.
		m_client.deleteConfigurationElement(read);
		assertNull(m_client.getConfigurationElementForId(read.getId()));
		// "below" goes first because "created" still holds it as a child.
		m_client.deleteConfigurationElementCategory(below);
		// The local object still names the now deleted "below" as parent from the refused move, so
		// that link is cleared before "created" itself is deleted.
		created.setParentConfigurationElementCategory(null);
		m_client.deleteConfigurationElementCategory(created);
		// Once deleted, the category can no longer be updated, and the message names it as
		// unknown.
		refused(() -> m_client.updateConfigurationElementCategory(created), "No configuration element category");
	}

	@Test
	public void resourceElementsKeepTheirContent() throws Exception {
		ResourceElement greeting = m_client.getResourceElementForId(GREETING);
		// The content bytes are decoded with the platform charset; the text is plain ASCII, so the
		// comparison holds under any common default.
		assertEquals("Hello from a resource element.\n", new String(greeting.getResourceElementContent().getContent()));
		ResourceElementCategory demo = greeting.getResourceElementCategory();
		assertEquals("elements/demo", demo.getPath());

		ResourceElement notes = new ResourceElement(null);
		notes.setName("notes.txt");
		notes.setResourceElementCategory(demo);
		ResourceElementContent content = new ResourceElementContent(null);
		content.setContent("one".getBytes());
		notes = m_client.insertNewResourceElement(notes, content, null);
		// The size is counted in bytes: "one" gives 3, and after the update "three" gives 5.
		assertEquals(3, notes.getContentSize());
		// The same content object is reused with new bytes, and the update call returns the stored
		// content for immediate comparison.
		content.setContent("three".getBytes());
		assertEquals("three", new String(m_client.updateAndGetResourceElementContent(notes, content).getContent()));
		assertEquals(5, m_client.getResourceElementForId(notes.getId()).getContentSize());
		// Both files are listed; names() sorts them, so the order the server returns does not
		// matter.
		assertEquals("[greeting.txt, notes.txt]", names(m_client.getResourceElements(demo)));
		// Removing notes.txt keeps greeting.txt the only resource element of demo, which the
		// script test below reads as resourceElements[0].
		m_client.deleteResourceElement(notes);
		assertNull(m_client.getResourceElementForId(notes.getId()));
	}

	/**
	 * The scripts find the categories by their path with queries of the repository.
	 */
	@Test
	public void scriptsReadAndCreateElements() throws Exception {
		// The script's result concatenates three values: "localhost" from Mail settings, 2 from
		// the count attribute of the element the script created in category "scripts", and
		// "greeting.txt" from the demo resource category.
		assertEquals("localhost 2 greeting.txt", ScriptServerObjectsTest.run(
				"var mail = Server.getConfigurationElementCategoryWithPath('elements/demo').configurationElements"
						+ ".filter(function (e) { return e.name == 'Mail settings'; })[0];"
						+ "Server.createConfigurationElement('scripts', 'From a script').setAttributeWithKey('count', 2);"
						+ "var made = Server.getConfigurationElementCategoryWithPath('scripts').configurationElements[0];"
						+ "result = mail.getAttributeWithKey('host').value + ' ' + made.getAttributeWithKey('count').value + ' '"
						+ " + Server.getResourceElementCategoryWithPath('elements/demo').resourceElements[0].name;"));
	}

	@Test
	public void elementsAreTaggedGivenCustomPropertiesAndAuthorized() throws Exception {
		ConfigurationElement mail = m_client.getConfigurationElementForId(MAIL);
		// The element is tagged globally through its URI, and queryByTags then returns the element
		// object itself, cast back to ConfigurationElement to compare ids.
		m_client.tag(new TagObjectCommand().object(URIGenerator.toUri(mail)).withTag("env").withTagValue("test").globally());
		Collection<Object> tagged = m_client.queryByTags(new TagQuery().hasGlobalTag("env", "test"));
		assertEquals(MAIL, ((ConfigurationElement) tagged.iterator().next()).getId());
		String uri = URIGenerator.toUri(mail).toString();
		assertTrue(m_client.findAllTagOwners().contains(uri));
		assertEquals("[env]", m_client.findTagNamesByOwner(uri).toString());
		// The lookup uses "ENV" although the tag was written as "env", so finding by tag name is
		// expected to ignore case.
		assertEquals("test", m_client.findTagsByTagNameAndOwner("ENV", uri).get(0).getValue());
		// Removing every tag of the owner leaves its tag-name list empty.
		m_client.removeTagsOwnedBy(uri);
		assertEquals("[]", m_client.findTagNamesByOwner(uri).toString());

		CustomProperty property = new CustomProperty(null);
		property.setOwnerId(MAIL);
		property.setKey("owner");
		property.setContentString("ops");
		// The custom property is tied to MAIL by owner id only; the stored copy's id is used to
		// read it back.
		property = m_client.insertCustomProperty(property);
		assertEquals("ops", m_client.getCustomPropertyForId(property.getId()).getContentString());
		assertTrue(m_client.getAllCustomPropertyPossibleKeys().contains("owner"));

		AuthorizationElement operators = new AuthorizationElement(null);
		operators.setName("Operators");
		operators.setLdapDn("cn=operator");
		// The stored copy with its id is needed, because the reference below points to it.
		operators = m_client.insertAuthorizationElement(operators);
		AuthorizationReference reference = new AuthorizationReference(null);
		reference.setAuthorizationElement(operators);
		reference.setReturnType("ConfigurationElement");
		reference.setObjStringRep(URIGenerator.toUri(mail).toString());
		// The reference ties the authorization element to MAIL through the element's URI string
		// and a return type.
		reference = m_client.insertAuthorizationReference(reference);
		assertEquals(1, m_client.getAuthorizationReferencesForReturnType("ConfigurationElement").size());
		assertEquals("Operators", m_client.getAuthorizationElement(reference).getName());
		// Deleting the authorization element also removes its references: the reference id then
		// yields null.
		m_client.deleteAuthorizationElement(operators);
		assertNull(m_client.getAuthorizationReferenceForId(reference.getId()));
		// A reference with no authorization element is refused as a plain server error.
		refused(() -> m_client.insertAuthorizationReference(new AuthorizationReference(null)), "No authorization element");
	}

	@Test
	public void aUserWithoutTheRightIsRefused() throws Exception {
		ConfigurationElementCategory category = m_client.insertConfigurationElementCategory(category("guarded", null));
		ConfigurationElement guarded = new ConfigurationElement(null, null);
		guarded.setName("Guarded");
		guarded.setConfigurationElementCategory(category);
		ConfigurationElement element = m_client.insertConfigurationElement(guarded);
		String id = element.getId();

		// open to all until rights are granted: then only the user's own count
		AccessRights own = grant(id, "cn=" + RunningServer.user, "a");
		// The current user now holds only "a", and another entry exists for operators. Together
		// these leave the user able to administer but not view: the element reads as null, the
		// category lists nothing, and updates are refused as NotAuthorizedException.
		grant(id, "cn=operator", "rc");
		assertNull(m_client.getConfigurationElementForId(id));
		assertEquals("[]", names(m_client.getConfigurationElements(category)));
		refused(() -> m_client.updateConfigurationElementOnly(element), "has no Edit right");
		assertTrue(m_client.getAccessRightsOver(element, m_client.getVSOUser()).canAdmin());
		assertFalse(m_client.getAccessRightsOver(element, m_client.getVSOUser()).canView());
		// 'w' is not among the accepted letters "rxica", so the grant fails with a plain server
		// error rather than NotAuthorizedException.
		refused(() -> grant(id, "cn=operator", "rw"), "rights among 'rxica'");

		own.setRights("rca");
		// With "rca" the same user can read the element again, and the update that was refused
		// above now succeeds.
		m_client.updateAccessRights(own);
		assertNotNull(m_client.getConfigurationElementForId(id));
		m_client.updateConfigurationElementOnly(element);

		// a new object needs the right on its parent, here the server
		AccessRights root = grant("_ROOT", "cn=" + RunningServer.user, "a");
		AccessRights other = grant("_ROOT", "cn=operator", "c");
		// The entries on "_ROOT" are removed in finally, because while they stand the user cannot
		// create categories, and other tests depend on doing so.
		try {
			refused(() -> m_client.insertConfigurationElementCategory(category("refused", null)), "has no Edit right on '_ROOT'");
		} finally {
			m_client.deleteAccessRights(other);
			m_client.deleteAccessRights(root);
		}
	}

	/**
	 * Inserts an access-rights entry for an owner id, a namespace string such as "cn=<user>" and a
	 * string of right letters. It returns the stored entry, which callers keep so they can update
	 * or delete it later.
	 */
	private AccessRights grant(String ownerId, String user, String rights) throws Exception {
		AccessRights granted = new AccessRights(null);
		granted.setOwnerId(ownerId);
		granted.setLdapNamespace(user);
		granted.setRights(rights);
		return m_client.insertAccessRights(granted);
	}

	/**
	 * Builds an unsaved category, which is only stored once passed to
	 * insertConfigurationElementCategory; the parent may be null.
	 */
	private static ConfigurationElementCategory category(String name, ConfigurationElementCategory parent) {
		ConfigurationElementCategory category = new ConfigurationElementCategory(null);
		category.setName(name);
		category.setParentConfigurationElementCategory(parent);
		return category;
	}

	/**
	 * Maps each object to its name: categories and resource elements by their own type, and
	 * anything else by a cast to ConfigurationElement. The TreeSet sorts the names and drops
	 * duplicates, so Created and Mail settings print as "[Created, Mail settings]" whatever order
	 * the server uses.
	 */
	private static String names(Collection<?> objects) {
		TreeSet<String> names = new TreeSet<String>();
		for (Object object : objects) {
			names.add(object instanceof ConfigurationElementCategory ? ((ConfigurationElementCategory) object).getName()
					: object instanceof ResourceElement ? ((ResourceElement) object).getName()
							: ((ConfigurationElement) object).getName());
		}
		return names.toString();
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so client calls can be passed as
	 * lambdas or method references.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Fails if the call returns normally, and lets any exception other than DunesServerException
	 * propagate. The message must contain the fragment. Fragments starting with "has no" must come
	 * as NotAuthorizedException, and all others must not, so "is not empty" passes only as a plain
	 * server error.
	 */
	private static void refused(Call call, String message) throws Exception {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (DunesServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			assertEquals(message.startsWith("has no"), e instanceof NotAuthorizedException);
		}
	}
}
