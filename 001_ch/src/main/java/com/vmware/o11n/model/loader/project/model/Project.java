/*
 * Models a project rooted at a directory whose settings live in a ".o11nproject" XML file inside
 * it. Loading reads that file into ProjectInformation and rebuilds the in-memory dependency and
 * plugin-usage lists from it. It then builds two ModuleLoaders: one over the dependency URLs, and
 * one over the project directory that is given the first loader; the second backs the VSO factory.
 * Adding or removing a package dependency changes both the in-memory list and ProjectInformation,
 * then rewrites the file. The type converter is built lazily, so it reflects the plugin usages
 * present when it is first requested.
 */
package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.test.TestVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKTypeConvertor_remote;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.VSOFactoryClientFileSystem;
import com.vmware.o11n.model.loader.project.ProjectDependency;
import com.vmware.o11n.model.loader.project.ProjectInformation;
import com.vmware.o11n.model.loader.project.ProjectPluginUsage;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A project object, the root of the tree of project elements.
 */
public class Project extends FileElementDir<IPackageable> {

	private Workspace workspace;
	private final ProjectDependencies dependencies;
	private final UsedPlugins pluginUsages;
	private final ProjectInformation projectInfo;
	private TypeConverter typeConverter;
	private VSOFactoryClientFileSystem factory;
	
	public Project(Workspace workspace, File directory) {
		// The project is the tree root, so it has no parent element. The collections are created
		// before the directory checks, and the workspace is kept because loadProjectInformation
		// needs its keystore manager.
		super(null,directory);
		this.dependencies = new ProjectDependencies(this);
		this.pluginUsages = new UsedPlugins(this);
		this.projectInfo = new ProjectInformation();
		if(!directory.exists()) throw new IllegalArgumentException("Project does not exist");
		if(!directory.isDirectory()) throw new IllegalArgumentException("Project root is not a directory");
		this.workspace = workspace;
	}

	public String getName() {
		return projectInfo.getName();
	}

	public void setName(String name) {
		projectInfo.setName(name);
	}
	
	public Workspace getWorkspace() {
		return workspace;
	}

	@Override
	public String getPathToRoot() {
		// The root's path to itself is empty.
		return "";
	}

	public Project getProject() {
		return this;
	}

	@Override
	protected void loadImpl() throws Exception {
		// The superclass loads first. loadProjectInformation then rebuilds the dependency list, so
		// dependencies.load() runs on the rebuilt entries.
		super.loadImpl();
		loadProjectInformation();
		dependencies.load();
	}

	public ProjectDependencies getDependencies() {
		return dependencies;
	}
	
	public void addPackageDependency(File location)  throws IOException {
		DependencyPackage dependency = new DependencyPackage(this, location);
		dependencies.add(dependency);
		// The dependency is recorded as a file type with its location as a URL string.
		// removeDependency rebuilds an equal entry in the same form to remove it.
		ProjectDependency projDep = new ProjectDependency(ProjectDependency.Type.file, location.toURL().toString());
		projectInfo.addDependency(projDep);
		storeProjectInformation();
	}
	/**
	 * Removes the dependency in memory and from the project information, then writes the file, as
	 * addPackageDependency does.
	 */
	public void removeDependency(IProjectDependency dep) throws IOException {
		dependencies.remove(dep);
		projectInfo.removeDependency(new ProjectDependency(dep instanceof DependencyProject ? ProjectDependency.Type.project
				: ProjectDependency.Type.file, dep.toURL().toString()));
		storeProjectInformation();
	}
	public void addProjectDependency(Project p) {
		throw new UnsupportedOperationException("NYI");
	}

	public void loadProjectInformation() throws MalformedURLException, IOException {
		File file = new File(getFile(), ".o11nproject");
		projectInfo.loadXml(file.toURL());
		// The lists are cleared so that repeated loads replace entries rather than duplicate them.
		this.dependencies.clear();
		this.pluginUsages.clear();
		ProjectDependency[] deps = projectInfo.getDependencies();
		for (ProjectDependency projectDependency : deps) {
			if(projectDependency.getType() == ProjectDependency.Type.file) {
				// File locations are stored as URL strings and turned back into paths, so
				// "file:/ws/a.package" becomes the file "/ws/a.package". Any other dependency type
				// is skipped.
				URL url = new URL(projectDependency.getLocation());
				DependencyPackage pkg = new DependencyPackage(this, new File(url.getFile()));
				dependencies.add(pkg);
			} else if(projectDependency.getType() == ProjectDependency.Type.project) {
				DependencyProject pkg = new DependencyProject(this, projectDependency.getLocation());
				dependencies.add(pkg);
			}
		}
		ProjectPluginUsage[] usage = projectInfo.getPluginUsages();
		for (ProjectPluginUsage projectPluginUsage : usage) {
			UsedPlugin up = new UsedPlugin(projectPluginUsage.getName(), projectPluginUsage.getVersion(), projectPluginUsage.getPluginLocation());
			pluginUsages.add(up);
		}
		// Dependency packages load first in their own loader, and the project directory's loader
		// is built with that loader. This lets project content refer to them.
		URL[] dependenciesUrls = dependencies.getDependenciesURL();
		ModuleLoader loader = new ModuleLoader(dependenciesUrls, getWorkspace().getKeystoreManager());
		loader.loadPackages();
		ModuleLoader projectLoader = new ModuleLoader(loader, new URL[] {getFile().toURL() }, workspace.getKeystoreManager());
		// The factory exists before the project packages load. getFactory returns null until
		// loadProjectInformation has run.
		factory = new VSOFactoryClientFileSystem(null, projectLoader);
		projectLoader.loadPackages();
	}

	public UsedPlugins getUsedPlugins() {
		return pluginUsages;
	}

	public void storeProjectInformation() throws IOException {
		File file = new File(getFile(), ".o11nproject");
		projectInfo.storeXml(file);
	}
	/**
	 * A stub factory that prints each query to standard output. It answers with an empty result
	 * set whose count is zero.
	 */
	public static class ProjectVSOFactory extends TestVSOFactoryClient {
		public DunesQueryResult findForQuery(String dunesObjectName, DunesQuery query) throws RemoteException, DunesServerException {
			System.out.println("....findForQuery : "+ dunesObjectName +" --> "+ query);
			@SuppressWarnings("unchecked")
			DunesQueryResult result = new DunesQueryResult(new Vector(), 0L);
			return result;
		}

		public Collection<?> findAll(String dunesObjectName) throws RemoteException, DunesServerException {
			System.out.println("....findAll : "+ dunesObjectName);
			return new Vector<Object>();
		}
		
	}

	public IVSOFactory getFactory() {
		return factory;
	}

	/**
	 * Synchronized so that concurrent first calls build only one converter. After that, the cached
	 * converter ignores later changes to plugin usages.
	 */
	public synchronized TypeConverter getTypeConverter() {
		if(typeConverter == null) {
			typeConverter = TypeConverter.newConverter();
			for (UsedPlugin used : pluginUsages.getElements()) {
				defineSDKTypes(typeConverter, used.getTypes());
			}	
		}
		return typeConverter;
	}
	public void defineSDKTypes(TypeConverter converter, List<SDKTypeDescription> types) {
		// A null list registers nothing. Hidden types are skipped.
		if(types != null) {
			for (SDKTypeDescription type : types) {
				if(type.isHidden()) continue;
				try {
					converter.registerConvertor(type.getType(), SDKTypeConvertor_remote.class);
					converter.registerSDKQualifiers(type, FinderResult.class);
				} catch (IllegalArgumentException e) {
					// A type whose registration is rejected is printed and skipped, and the
					// remaining types are still registered.
					e.printStackTrace();
				}
			}	
		}
	}


}
