package testplugin;

import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.PluginTrigger;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The singleton "TestManager" of the scripts: finds items, makes triggers on which a workflow
 * waits, fires the watchers of those waits and tells what the adaptor saw.
 */
public class TestManager {

	private final TestAdaptor adaptor;
	private final IPluginFactory factory;

	private TestManager(TestAdaptor adaptor, IPluginFactory factory) {
		this.adaptor = adaptor;
		this.factory = factory;
	}

	public static TestManager createScriptingSingleton(IPluginAdaptor adaptor, IPluginFactory factory) {
		return new TestManager((TestAdaptor) adaptor, factory);
	}

	public Item getItem(String id) {
		return (Item) factory.find("Item", id);
	}

	/**
	 * @param timeout milliseconds, zero or less for none
	 * @return a trigger of this plug-in on item "1", for a waiting workflow item
	 */
	public PluginTrigger createTrigger(double timeout) {
		return new PluginTrigger("test", (long) timeout, "Item", "1");
	}

	/**
	 * @return how many watchers were fired
	 */
	public int fireWatchers() {
		return adaptor.fireWatchers();
	}

	public String checkServices() throws Exception {
		return adaptor.checkServices();
	}

	/**
	 * @return the loader events heard, in order, e.g. "loaded all_loaded"
	 */
	public String getEvents() {
		return String.join(" ", new ArrayList<String>(adaptor.events));
	}

	/**
	 * @return the ids of the watchers held, sorted
	 */
	public String getWatchers() {
		return String.join(" ", new TreeSet<String>(adaptor.watchers.keySet()));
	}

	/**
	 * @return the commands run, in order
	 */
	public String getCommands() {
		return String.join(" ", new ArrayList<String>(adaptor.commands));
	}

	/**
	 * @return "user:number of factories made" of the session, null when its factory is gone
	 */
	public String getSessionUser(String sessionId) {
		return adaptor.sessions.get(sessionId);
	}
}
