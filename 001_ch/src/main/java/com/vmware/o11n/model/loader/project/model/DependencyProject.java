package com.vmware.o11n.model.loader.project.model;

import com.vmware.o11n.model.loader.PackageLocator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represent a dependency on another project, given by the URL of its directory.
 */
public class DependencyProject implements IProjectDependency {

	private final String location;

	public DependencyProject(Project project, String location) {
		this.location = location;
	}

	/**
	 * The other project's elements are read by the depending project's loader from toURL(); this
	 * only checks that the project directory is there.
	 */
	public void load() throws IOException {
		URL url = toURL();
		if ("file".equals(url.getProtocol()) && !PackageLocator.toFile(url).isDirectory()) {
			throw new FileNotFoundException("Project does not exist : " + url.getFile());
		}
	}

	public URL toURL() throws MalformedURLException {
		return new URL(location);
	}
}
