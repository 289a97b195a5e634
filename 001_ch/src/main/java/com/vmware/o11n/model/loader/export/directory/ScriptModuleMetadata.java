package com.vmware.o11n.model.loader.export.directory;

import ch.dunes.model.dunes.ScriptModule;

import com.vmware.o11n.model.loader.export.AbstractMetadataHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Metadata handler for <code>ScriptModule</code> elements.
 */
public class ScriptModuleMetadata extends
        AbstractMetadataHandler<ScriptModule> {


    @Override
    public Properties loadMetadataFromLocation(File location, String categoryPath) throws IOException {
        Properties props = super.loadMetadataFromLocation(location, categoryPath);
        // The leading separator of the folder path is dropped, then both backslash and slash become
        // dots. Example: "/com\\x/y" gives "com.x.y".
        props.setProperty("categoryPath", categoryPath.replaceFirst("^[\\\\/]+", "").replaceAll("[\\\\/]", "."));
        return props;
    }

}
