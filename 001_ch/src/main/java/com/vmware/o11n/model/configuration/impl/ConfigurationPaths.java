package com.vmware.o11n.model.configuration.impl;

import java.io.File;

/**
 * Locations of the configuration files under the application server root.
 */
public class ConfigurationPaths {

	/** The properties file holding the settings made in the control center. */
	private static final String CONTROL_CENTER_STATE = "conf/controlcenter.properties";

	private final File appServerRoot;

	/**
	 * The application server root is the working directory.
	 */
	public ConfigurationPaths() {
		this(new File(System.getProperty("user.dir")));
	}

	public ConfigurationPaths(File appServerRoot) {
		this.appServerRoot = appServerRoot;
	}

	public File getControlCenterState() {
		return new File(appServerRoot, CONTROL_CENTER_STATE);
	}
}
