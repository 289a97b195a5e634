/*
 * Checks that scripts run by the server's script launcher see working System and Server objects.
 * The objects cover sleeping, looking up and querying workflows, custom properties, tags and
 * directory searches. One server is started before the first test and stopped after the last.
 * Every test goes through run, which turns name/value pairs into string inputs and runs the script
 * as RunningServer's user against the repository bean. It then hands back the script's "result"
 * variable, so each check is one string compared with an expected trace.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.IVSOFactory;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.UserToken;

import com.vmware.o11n.service.script.IScriptLauncher;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script objects System and Server in scripts the launcher runs: sleeps, the repository's
 * objects, their custom properties and tags, and the user directory (the users file).
 */
public class ScriptServerObjectsTest {

	/**
	 * Ids of the Greet and Add workflows. Add serves only to show that properties set on Greet do
	 * not show up on another object.
	 */
	private static final String GREET = "b2d4c6e8-0001-4a5b-9c7d-000000000001";
	private static final String ADD = "b2d4c6e8-0002-4a5b-9c7d-000000000002";

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
	}

	/**
	 * @param inputs
	 *            names and values of string inputs
	 * @return the value the script gives its variable "result"
	 */
	static String run(String script, String... inputs) throws Exception {
		// Inputs are read in pairs, so an odd count drops the last name: five strings give two
		// properties.
		ScriptProperty[] properties = new ScriptProperty[inputs.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new ScriptProperty(inputs[2 * i], "string");
			properties[i].setValue(inputs[2 * i + 1]);
		}
		// Only "result" is asked for, so the output array has that one property at index 0.
		return Bootstrap.getBean(IScriptLauncher.class).executeScript(Bootstrap.getBean("repository", IVSOFactory.class),
				new UserToken(RunningServer.user, RunningServer.password), script, properties, new String[] { "result" })[0]
				.getValue();
	}

	@Test
	public void systemSleepsAtLeastHalfASecond() throws Exception {
		// The measured milliseconds are the assertion message, so a failure shows how long
		// System.sleep(1) actually took.
		String slept = run("var start = System.getCurrentTime(); System.sleep(1); result = System.getCurrentTime() - start;");
		assertTrue(slept, Double.parseDouble(slept) >= 500);
	}

	@Test
	public void serverFindsAndQueriesTheRepository() throws Exception {
		// "Greet 2" is the name of the workflow found by id, then the length of the query for
		// 'Workflow' with a null filter and 2 as its last argument.
		assertEquals("Greet 2", run("result = Server.findForType('Workflow', id).name + ' '"
				+ " + Server.query('Workflow', null, 2).length;", "id", GREET));
	}

	@Test
	public void customPropertiesAreKeptPerObjectAndKey() throws Exception {
		// Trace: 'owner' is set twice and the second value wins ("dev"); the sorted keys print as
		// "owner,size"; size prints "3"; after the removal owner reads "null"; Add has no keys,
		// leaving the trailing empty string after the space.
		assertEquals("dev owner,size 3 null ", run("var greet = Server.getWorkflowWithId(greetId);"
				+ "Server.setCustomProperty(greet, 'owner', 'ops'); Server.setCustomProperty(greet, 'owner', 'dev');"
				+ "Server.setCustomProperty(greet, 'size', 3);"
				+ "var keys = Server.getCustomPropertyKeys(greet); keys.sort();"
				+ "result = Server.getCustomProperty(greet, 'owner') + ' ' + keys + ' ' + Server.getCustomProperty(greet, 'size');"
				+ "Server.removeCustomProperty(greet, 'owner');"
				+ "result += ' ' + Server.getCustomProperty(greet, 'owner') + ' ' + Server.getCustomPropertyKeys(Server.getWorkflowWithId(addId));",
				"greetId", GREET, "addId", ADD));
		// A script object's index-keyed slot keeps its value in the Java map it becomes.
		assertEquals("a c", run("var greet = Server.getWorkflowWithId(greetId);"
				+ "Server.setCustomProperty(greet, 'map', {0: 'a', b: 'c'}); var map = Server.getCustomProperty(greet, 'map');"
				+ "result = map.get('0') + ' ' + map.get('b');", "greetId", GREET));
	}

	@Test
	public void tagsAreSetQueriedAndRemoved() throws Exception {
		// Trace: env reads "prod"; team was set globally, so the object's own tags give "null"
		// while its global tags give "ops"; both tags together find Greet; env=test finds 0; tags
		// in use print "[:team, env]"; after untagging env, an env query finds 0.
		assertEquals("prod null ops Greet 0 [:team, env] 0", run("var greet = Server.getWorkflowWithId(id);"
				+ "Server.tag(greet, 'env', 'prod'); Server.tagGlobally(greet, 'team', 'ops');"
				+ "result = Server.findTagsForObject(greet).get('env') + ' ' + Server.findTagsForObject(greet).get('team')"
				+ " + ' ' + Server.findGlobalTagsForObject(greet).get('team')"
				+ " + ' ' + Server.queryByTags([{ tag: 'env', value: 'prod' }, { tag: ':team' }], 'Workflow')[0].name"
				+ " + ' ' + Server.queryByTags([{ tag: 'env', value: 'test' }]).length + ' ' + Server.findTagsInUse();"
				+ "Server.untag(greet, ['env']); result += ' ' + Server.queryByTags([{ tag: 'env' }]).length;", "id", GREET));
	}

	@Test
	public void directoryCallsSearchTheUsersFile() throws Exception {
		// The search text is the user name's second and third characters upper-cased, so it only
		// matches if the search ignores case; the user name needs at least three characters. The
		// DN "cn=user" fed back to getLdapElement must give the same user.
		assertEquals("1 " + RunningServer.user + " 0 0 cn=" + RunningServer.user + " " + RunningServer.user,
				run("var found = Server.searchLdapUsers(part.toUpperCase(), 5);"
						+ "result = found.length + ' ' + found[0].commonName + ' ' + Server.searchLdapUsers('no such user').length"
						+ " + ' ' + Server.searchLdapGroups(part).length + ' ' + Server.getCurrentLdapUser().dn"
						+ " + ' ' + Server.getLdapElement(Server.getCurrentLdapUser().dn).commonName;",
						"part", RunningServer.user.substring(1, 3)));
	}
}
