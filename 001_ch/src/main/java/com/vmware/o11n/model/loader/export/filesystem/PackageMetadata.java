/*
 * Reads a package's metadata from META-INF/dunes-meta-inf.xml under the package directory as an
 * XML properties file. It then renames the pkg-prefixed keys to the plain description, name and id
 * keys. The categoryPath argument is not used.
 */
package com.vmware.o11n.model.loader.export.filesystem;

import com.vmware.o11n.model.loader.export.PackageMetadataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Metadata handler for importing/exporting Packages directories.
 */
public class PackageMetadata extends PackageMetadataHandler {


	/**
	 * Loads the package metadata from META-INF/dunes-meta-inf.xml inside the given directory.
	 */
	@Override
	public Properties loadMetadataFromLocation(File location, String categoryPath) throws IOException {
		// location must be the package directory itself.
		File metadataFile = new File(location, "META-INF/dunes-meta-inf.xml");
		// A missing file, or a directory at that path, raises IOException instead of yielding
		// empty metadata.
		if(metadataFile.exists()) {
			if(!metadataFile.isFile()) {
				throw new IOException("Package metadata found, but it is not a file: " + metadataFile.getAbsolutePath());
			}
			// Starts from empty properties rather than inherited ones, so only what the XML file
			// holds is returned.
			Properties props = new Properties();
			doLoadMetadata(metadataFile, props);
			return props;
		} else {
			throw new IOException("Package metadata cannot be found at location: " + location.getAbsolutePath());
		}
	}


	protected void doLoadMetadata(File metadataFile, Properties props) throws IOException {
		FileInputStream metadataInput = new FileInputStream(metadataFile);
		try {
			props.loadFromXML(metadataInput);
		} finally {
			try {
				// A close failure is only logged, so it never replaces the result or an exception
				// thrown by loadFromXML.
				metadataInput.close();
			} catch(IOException ioex) {
				log.error("Error closing input stream: " + metadataFile.getAbsolutePath(), ioex);
			}
		}

		// Runs after loading so that the renamed keys reflect the file's content.
		processMetadata(props);
	}


	private void processMetadata(Properties props) {
		// Each pkg- key is removed and its value is stored under the plain key, overwriting any
		// plain key already present. For example, pkg-name=Foo becomes name=Foo.
		if(props.containsKey("pkg-description")) {
			props.setProperty("description", (String) props.remove("pkg-description"));
		}
		if(props.containsKey("pkg-name")) {
			props.setProperty("name", (String) props.remove("pkg-name"));
		}
		if(props.containsKey("pkg-id")) {
			props.setProperty("id", (String) props.remove("pkg-id"));
		}
	}

}
