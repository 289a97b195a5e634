package testplugin;

import ch.dunes.vso.sdk.IServiceRegistryAdaptor;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.internal.IPluginLoaderListener;
import ch.dunes.vso.sdk.api.internal.PluginLoaderEvent;
import ch.dunes.vso.sdk.cipher.ICipher;
import ch.dunes.vso.sdk.impl.ServiceRegistryImpl;
import ch.dunes.vso.sdk.keystore.IKeystoreCache;
import ch.dunes.vso.sdk.ssl.ISslService;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

/**
 * Adaptor of the test plug-in: holds the inventory (item "1" and its children "2" and "3"), the
 * factories of the sessions, the watchers and event publishers it was given, the commands it ran
 * and the loader events it heard.
 */
public class TestAdaptor implements IPluginAdaptor, IServiceRegistryAdaptor, IPluginLoaderListener {

	final Map<String, Item> items = Collections.synchronizedMap(new LinkedHashMap<String, Item>());
	final List<String> events = new Vector<String>();
	final List<String> commands = new Vector<String>();
	/** "user:number of factories made" of each session, while its factory lives */
	final Map<String, String> sessions = new Hashtable<String, String>();
	private final Map<String, Integer> made = new Hashtable<String, Integer>();
	final Map<String, PluginWatcher> watchers = new Hashtable<String, PluginWatcher>();
	private final Map<String, IPluginEventPublisher> publishers = new Hashtable<String, IPluginEventPublisher>();
	private final Map<IPluginFactory, String> factories = new Hashtable<IPluginFactory, String>();
	private IPluginPublisher publisher;
	private ServiceRegistryImpl registry;
	private String name;

	public TestAdaptor() {
		items.put("1", new Item("1", "first", this));
		items.put("2", new Item("2", "second", this));
		items.put("3", new Item("3", "third", this));
	}

	@Override
	public void setPluginName(String pluginName) {
		name = pluginName;
	}

	@Override
	public void setPluginPublisher(IPluginPublisher pluginPublisher) {
		publisher = pluginPublisher;
	}

	@Override
	public void setServiceRegistry(ServiceRegistryImpl registry) {
		this.registry = registry;
	}

	@Override
	public IPluginFactory createPluginFactory(String sessionId, String username, String password, IPluginNotificationHandler handler) {
		TestFactory factory = new TestFactory(this);
		made.merge(sessionId, 1, Integer::sum);
		sessions.put(sessionId, username + ":" + made.get(sessionId));
		factories.put(factory, sessionId);
		return factory;
	}

	@Override
	public void uninstallPluginFactory(IPluginFactory factory) {
		sessions.remove(factories.remove(factory));
	}

	@Override
	public void installLicenses(PluginLicense[] licenses) {
	}

	@Override
	public void registerEventPublisher(String type, String id, IPluginEventPublisher publisher) {
		publishers.put(id, publisher);
	}

	@Override
	public void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher) {
		publishers.remove(id);
	}

	@Override
	public void addWatcher(PluginWatcher watcher) {
		watchers.put(watcher.getId(), watcher);
	}

	@Override
	public void removeWatcher(String watcherId) {
		watchers.remove(watcherId);
	}

	/**
	 * Also notes the events in the system property "testplugin.&lt;plug-in name&gt;.events", where
	 * those of a plug-in that failed to load are seen.
	 */
	@Override
	public void handleEvent(PluginLoaderEvent event) {
		events.add(event.getType());
		System.setProperty("testplugin." + name + ".events", String.join(" ", new ArrayList<String>(events)));
	}

	/**
	 * Fires every watcher held: the workflows waiting on them resume.
	 *
	 * @return how many were fired
	 */
	int fireWatchers() {
		List<String> ids = new ArrayList<String>(watchers.keySet());
		for (String id : ids) {
			publisher.pushWatcherEvent(id);
		}
		return ids.size();
	}

	void pushTrigger(String id, String triggerName) {
		IPluginEventPublisher eventPublisher = publishers.get(id);
		if (eventPublisher != null) {
			Properties properties = new Properties();
			properties.setProperty("name", items.get(id).getName());
			eventPublisher.pushTrigger(id, triggerName, properties);
		}
	}

	/**
	 * Uses each service the server offers once: the SSL service trusts the server's certificate
	 * found in the CA keystore cache and reads the plug-in's keystore from the server's database,
	 * and the cipher decrypts what it encrypted.
	 *
	 * @return the names of the services that worked
	 */
	String checkServices() throws Exception {
		ISslService ssl = (ISslService) registry.getService(ISslService.class.getName());
		IKeystoreCache cache = (IKeystoreCache) registry.getService(IKeystoreCache.class.getName());
		ICipher cipher = (ICipher) registry.getService(ICipher.class.getName());
		List<String> working = new ArrayList<String>();
		KeyStore cas = cache.getKeyStore();
		for (String alias : Collections.list(cas.aliases())) {
			if (alias.startsWith("server-")) {
				working.add("keystore");
				X509Certificate certificate = (X509Certificate) cas.getCertificate(alias);
				((X509TrustManager) ssl.getTrustManagers()[0]).checkServerTrusted(new X509Certificate[] { certificate }, "RSA");
				if (ssl.newSslContext("TLS").getSocketFactory() != null) {
					working.add("ssl");
				}
				break;
			}
		}
		if (ssl.getKeystore(name) != null) {
			working.add("stored-keystore");
		}
		String encrypted = cipher.encrypt("secret");
		if (!encrypted.contains("secret") && "secret".equals(cipher.decrypt(encrypted))) {
			working.add("cipher");
		}
		return String.join(" ", working);
	}
}
