/*
 * Creates, loads and saves Apache Commons INI configurations that all share one setup: list
 * delimiters off, no reloading, US-ASCII text. Commons ConfigurationException is rethrown as
 * IOException so callers handle a single checked type. The HierarchicalINIConfiguration returned
 * here is what storeTo expects back.
 */
package com.vmware.o11n.model.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.reloading.InvariantReloadingStrategy;

public class StructuredIniProperties {

    private static final String US_ASCII_ENCODING = "US-ASCII";

    public static HierarchicalINIConfiguration loadFromFile(File f) throws IOException {
        HierarchicalINIConfiguration conf = new HierarchicalINIConfiguration();
        // With delimiter parsing off, a value like a,b stays one string instead of becoming a
        // two-element list.
        conf.setDelimiterParsingDisabled(true);
        // The invariant strategy never reloads, so the object keeps what was read here even if the
        // file changes later.
        conf.setReloadingStrategy(new InvariantReloadingStrategy());
        conf.setEncoding(US_ASCII_ENCODING);
        try {
            conf.load(f);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
        return conf;
    }

    public static HierarchicalINIConfiguration loadFromInputStream(InputStream is) throws IOException {
        HierarchicalINIConfiguration conf = new HierarchicalINIConfiguration();
        conf.setDelimiterParsingDisabled(true);
        conf.setReloadingStrategy(new InvariantReloadingStrategy());
        // Same setup as loadFromFile, so stream and file input parse alike.
        conf.setEncoding(US_ASCII_ENCODING);
        try {
            conf.load(is);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
        return conf;
    }

    public static HierarchicalINIConfiguration empty() {
        // Empty instance with the same settings, so values added to it are saved in the same form
        // as loaded ones.
        HierarchicalINIConfiguration conf = new HierarchicalINIConfiguration();
        conf.setDelimiterParsingDisabled(true);
        conf.setReloadingStrategy(new InvariantReloadingStrategy());
        conf.setEncoding(US_ASCII_ENCODING);
        return conf;
    }

    public static void storeTo(Configuration conf, OutputStream os) throws IOException {
        // Accepts only a HierarchicalINIConfiguration, such as those built above. Any other
        // Configuration fails the cast with ClassCastException.
        try {
            ((HierarchicalINIConfiguration) conf).save(os);
        } catch (ConfigurationException e) {
            throw new IOException(e);
        }
    }
}
