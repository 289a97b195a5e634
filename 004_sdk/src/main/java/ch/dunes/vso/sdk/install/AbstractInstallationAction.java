package ch.dunes.vso.sdk.install;

import ch.dunes.model.client.IVSOFactoryClient;

/**
 * A step of the server-side installation of a plug-in, declared in its module description and run
 * against the server's repository when the plug-in is installed.
 */
public abstract class AbstractInstallationAction {

	private ClassLoader pluginClassLoader;

	/**
	 * Set once the plug-in is loaded: the action reads the plug-in's resources through it.
	 */
	public void setPluginClassLoader(ClassLoader pluginClassLoader) {
		this.pluginClassLoader = pluginClassLoader;
	}

	protected ClassLoader getPluginClassLoader() {
		return pluginClassLoader;
	}

	/**
	 * @return what the action does, for the logs
	 */
	public abstract String getDisplayName();

	/**
	 * @param moduleName name of the plug-in
	 * @param factory the server's repository
	 * @return false when the installation must stop here
	 */
	public abstract boolean performInstallation(String moduleName, IVSOFactoryClient factory) throws InstallationException;
}
