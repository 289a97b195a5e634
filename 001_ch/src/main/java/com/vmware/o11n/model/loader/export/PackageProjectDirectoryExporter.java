package com.vmware.o11n.model.loader.export;

import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;
import com.vmware.o11n.model.loader.project.ProjectInformation;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Export the content of the module loader in a filesystem project directory.
 */
public class PackageProjectDirectoryExporter
implements IPackageExporter
{
	/**
	 * Factory which provides exporter for each type.
	 */
	private ElementImpExpFactory			 exporterFactory;


	private ModuleLoader                	 moduleLoader;

	/**
	 * Maintains information regarding the project, stored as .o11nproject
	 */
	private ProjectInformation				 projectInfo;
	


	public PackageProjectDirectoryExporter(ModuleLoader moduleLoader, ProjectInformation projectInfo)
	{
		this.moduleLoader = moduleLoader;
		this.exporterFactory = ElementImpExpFactory.newFactory();
		this.projectInfo = projectInfo;
	}


	/**
	 * The target directory is created before the tree is walked; the lock keeps concurrent exports
	 * from mixing files.
	 */
	public synchronized void exportAllToProjectDir(File dir, boolean allowFileOverwrite) throws IOException
	{
		CategoryFolder folder = moduleLoader.getAggregatedRootVirtualFolder();

		FileHelper.createDirectoryStructure(dir.getAbsolutePath());

		// The empty relative path makes top-level elements land directly under their type
		// subdirectory.
		exportFolderToDirectory(folder, dir, "", allowFileOverwrite);

	}


	/**
	 * @param folder the folder to export
	 * @param baseDirectory the directory to store the folder structure
	 * @param relativePath the current relative path
	 * @param allowsOverwrite true if overwriting existing files allowed
	 * @throws IOException if an error occurs
	 */
	private void exportFolderToDirectory(CategoryFolder folder, File baseDirectory, String relativePath, boolean allowsOverwrite) throws IOException
			{
		for (IPackageable pable : folder.getElements())
		{
			exportPackageableToDirector(pable, baseDirectory, relativePath, allowsOverwrite);
		}

		for (CategoryFolder subFolder : folder.getChildren()) 
		{
			// Relative paths build up as "/a", "/a/b", following folder names rather than ids.
			String newRelativePath = relativePath + "/" + subFolder.getName();
			exportFolderToDirectory(subFolder, baseDirectory, newRelativePath, allowsOverwrite);
		}

		// Every recursion level rewrites the same .o11nproject in the base directory, so the file
		// is written once per folder.
		File info = new File(baseDirectory, ".o11nproject");
		if (this.projectInfo != null)
		{
			this.projectInfo.storeXml(info);
		}
		else
		{
			// Without given project information, a default one is created once and reused for
			// later folders.
			this.projectInfo = new ProjectInformation();
			this.projectInfo.storeXml(info);
		}
		
	}


	/**
	 * Exports a packageable object into the given directory.
	 * @param pable packageable object to export.
	 * @param baseDirectory base directory of the project.
	 * @param path relative path of the object's category.
	 * @param allowsOverwrite true if file overwriting is allowed
	 * @throws IOException if an error occurs
	 */
	private void exportPackageableToDirector(IPackageable pable, File baseDirectory, String path, boolean allowsOverwrite) throws IOException 
			{
		String subFolder;
		@SuppressWarnings("unchecked") IElementExporter<IPackageable> exporter = exporterFactory.getExporter(pable);
		if (exporter != null)
		{
			// Elements with no type subdirectory are skipped silently.
			subFolder = FileNameHelper.getSubDirectoryForElement(pable);
			if (subFolder != null)
			{
				File dir = new File(baseDirectory, subFolder);
				// Files are laid out as base/typeSubdir/categoryPath.
				dir = new File(dir,	path);
				FileHelper.createDirectoryStructure(dir.getAbsolutePath());
				exporter.exportObjectInDirectory(pable, dir, allowsOverwrite);
			}
		}
		else
		{
			// An unsupported type is reported only on standard error, and the export goes on.
			System.err.println("Exporter not yet implemented for object ; " + pable);
		}
	}


	public void setPackageDependencyUrls(URL[] fileDependencies)
	{
		// Dependencies are not used by this exporter
	}
}
