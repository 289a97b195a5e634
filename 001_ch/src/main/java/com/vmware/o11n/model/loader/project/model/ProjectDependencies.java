package com.vmware.o11n.model.loader.project.model;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * The dependencies of a project, in the order they were added.
 */
public class ProjectDependencies {

	private final List<IProjectDependency> dependencies = new Vector<IProjectDependency>();

	public ProjectDependencies(Project project) {
	}

	public void add(IProjectDependency dependency) {
		dependencies.add(dependency);
	}

	public void remove(IProjectDependency dependency) {
		dependencies.remove(dependency);
	}

	public void clear() {
		dependencies.clear();
	}

	/**
	 * Loads every dependency; the first failure stops the loading.
	 */
	public void load() throws IOException {
		for (IProjectDependency dependency : dependencies) {
			dependency.load();
		}
	}

	public URL[] getDependenciesURL() throws IOException {
		URL[] result = new URL[dependencies.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dependencies.get(i).toURL();
		}
		return result;
	}
}
