/*
 * Holds the plug-ins used by a project, in the order they were added.
 */
package com.vmware.o11n.model.loader.project.model;

import java.util.List;
import java.util.Vector;

/**
 * The plug-ins a project uses.
 */
public class UsedPlugins {

	private final List<UsedPlugin> plugins = new Vector<UsedPlugin>();

	public UsedPlugins(Project project) {
	}

	public void add(UsedPlugin plugin) {
		plugins.add(plugin);
	}

	public void clear() {
		plugins.clear();
	}

	/**
	 * Returns the backing list itself, so changes made through it show here.
	 */
	public List<UsedPlugin> getElements() {
		return plugins;
	}
}
