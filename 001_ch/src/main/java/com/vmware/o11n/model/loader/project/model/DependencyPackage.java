/*
 * Wraps one package location that a project depends on. The constructor checks that the location
 * exists and builds a module loader over its URL with the workspace keystore manager. load() then
 * has that loader read its packages, and the loader's default root folder supplies the category
 * folder and root elements. The location's file name serves as the dependency name.
 */
package com.vmware.o11n.model.loader.project.model;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * Represent a package dependency.
 */
public class DependencyPackage implements IProjectDependency {
	
	
	private ModuleLoader projectModuleLoader;
	private Project project;
	private String name;
	private File location;
	
	/**
	 * Throws FileNotFoundException before any field is set, so a missing location never yields a
	 * partly built object.
	 */
	public DependencyPackage(Project project, File location) throws IOException {
		if(!location.exists()) {
			throw new FileNotFoundException("Location does not exists : "+ location.getAbsolutePath());
		}
		this.project = project;
		URL[] urls = new URL[1];
		urls[0] = location.toURL();
		projectModuleLoader = new ModuleLoader(urls, project.getWorkspace().getKeystoreManager());
		this.name = location.getName();
		this.location = location;
	}
	
	public void load() throws IOException {
		projectModuleLoader.loadPackages();
	}
	
	public String getName() {
		return name;
	}

	public Project getProject() {
		return project;
	}
	
	public CategoryFolder getCategoryFolder() {
		return projectModuleLoader.getDefaultRootVirtualFolder();
	}
	public String getLocation() {
		try {
			return location.toURL().toString();
		} catch (MalformedURLException e) {
			throw new RuntimeException("No a valide file");
		}
	}

	/**
	 * Children of the category folder come before its elements, and both are read from the module
	 * loader on each call.
	 */
	public List<? extends Object> getRootElements() {
		Vector<Object> result = new Vector<Object>();
		result.addAll(getCategoryFolder().getChildren());
		result.addAll(getCategoryFolder().getElements());
		return result ;
	}

	public URL toURL() throws MalformedURLException {
		return this.location.toURL();
	}
	
	
}
