package ch.dunes.vso.sdk.helper;

import ch.dunes.util.VSOPathConstants;

import java.io.File;

/**
 * Settings of the plug-ins kept by the server.
 */
public final class SDKHelper {

	private SDKHelper() {
	}

	/**
	 * A plug-in is enabled unless the system property "o11n.plugin.&lt;name&gt;.enabled" is set to
	 * false.
	 */
	public static boolean isPluginEnabled(String pluginName) {
		return Boolean.parseBoolean(System.getProperty("o11n.plugin." + pluginName + ".enabled", "true"));
	}

	/**
	 * @return the path of the configuration file of the plug-in, "conf/plugins/&lt;name&gt;.xml"
	 *         under the application server root; the folder is made when missing, so the file can
	 *         be written at once
	 */
	public static String getConfigurationPathForPluginName(String pluginName) {
		File folder = new File(VSOPathConstants.getAppServerPath(), "conf/plugins");
		folder.mkdirs();
		return new File(folder, pluginName + ".xml").getPath();
	}
}
