/*
 * Reads single settings from the properties file that getControlCenterState reports, and decrypts
 * values through EncryptHelper.
 */
package com.vmware.o11n.model.configuration;

import ch.dunes.util.EncryptHelper;

import com.vmware.o11n.model.configuration.impl.ConfigurationPaths;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;

public class ConfigurationImpl extends ConfigurationPaths {

	public ConfigurationImpl() {
		super();
	}
	
	public ConfigurationImpl(File appServerRoot) {
		super(appServerRoot);
	}

	public String getConfig(String name) {
		// The file is loaded again on every call, so edits show up on the next read. A missing
		// key, or a file that failed to load, yields null from getString.
		Configuration config = loadConfiguration();
		return config.getString(name);
	}
	
	public String decrypt(String input) {
		return EncryptHelper.decrypt(input);
	}
	
	protected Configuration loadConfiguration() {
        Configuration conf = null;
        try {
            conf = StructuredProperties.loadFromFile(getControlCenterState());
        } catch (IOException e) {
        	/* silently fall back to an empty properties set */
            conf = StructuredProperties.empty();
        }
        return conf;
	}

}
