/*
 * Creates, loads and saves Apache Commons key=value properties configurations with one fixed
 * setup: no list delimiters, no include directives, no reloading, US-ASCII text. ConfigurationImpl
 * loads through loadFromFile and uses empty when that fails. Commons ConfigurationException is
 * rethrown as IOException.
 */
package com.vmware.o11n.model.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.InvariantReloadingStrategy;

public class StructuredProperties {
    public static Configuration loadFromStream(InputStream is) throws IOException {
        PropertiesConfiguration conf = new PropertiesConfiguration();
        // Keeps a value like a,b as one string rather than splitting it into a list.
        conf.setDelimiterParsingDisabled(true);
        // Include lines do not pull in other files.
        conf.setIncludesAllowed(false);
        // Values stay as loaded, and later file edits are not picked up by this object.
        conf.setReloadingStrategy(new InvariantReloadingStrategy());
        conf.setEncoding("US-ASCII");
        try {
            conf.load(is);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
        return conf;
    }

    public static Configuration loadFromFile(File f) throws IOException {
        PropertiesConfiguration conf = new PropertiesConfiguration();
        // Same setup as loadFromStream, so file and stream input behave alike.
        conf.setDelimiterParsingDisabled(true);
        conf.setIncludesAllowed(false);
        conf.setReloadingStrategy(new InvariantReloadingStrategy());
        conf.setEncoding("US-ASCII");
        try {
            conf.load(f);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
        return conf;
    }

    public static Configuration empty() {
        // Fallback instance with the same setup, so keys set on it and saved later follow the same
        // rules.
        PropertiesConfiguration conf = new PropertiesConfiguration();
        conf.setDelimiterParsingDisabled(true);
        conf.setIncludesAllowed(false);
        conf.setReloadingStrategy(new InvariantReloadingStrategy());
        conf.setEncoding("US-ASCII");
        return conf;
    }

    public static void storeToFile(Configuration conf, File f) throws IOException {
        // Requires a PropertiesConfiguration such as those built here. Other Configuration types
        // throw ClassCastException.
        try {
            ((PropertiesConfiguration) conf).save(f);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
    }

    public static void storeTo(Configuration conf, OutputStream os) throws IOException {
        // Stream variant of storeToFile with the same cast requirement.
        try {
            ((PropertiesConfiguration) conf).save(os);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
    }

}
