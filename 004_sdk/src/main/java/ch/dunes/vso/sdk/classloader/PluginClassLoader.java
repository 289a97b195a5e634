package ch.dunes.vso.sdk.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of one plug-in: its class path entries (the jars of its "lib" folder, its
 * "classes" and "resources" folders and the extra entries of its description), looked up after
 * the parent loader.
 */
public class PluginClassLoader extends URLClassLoader {

	private static final StringManager sm = new StringManager();

	private final String pluginName;

	public PluginClassLoader(String pluginName, URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.pluginName = pluginName;
	}

	/**
	 * @return the name of the plug-in whose classes this loader loads
	 */
	public String getPluginName() {
		return pluginName;
	}

	@Override
	public String toString() {
		return "PluginClassLoader" + sm.getString(pluginName, getURLs().length + " urls");
	}
}
