package com.vmware.o11n.model.loader.project.model;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Something a project depends on: a package or another project, whose elements the project's
 * module loader sees through its location.
 */
public interface IProjectDependency {

	public void load() throws IOException;

	public URL toURL() throws MalformedURLException;
}
