/*
 * Copies the category tree into nested real directories. Each folder's name becomes a directory
 * inside its parent's directory, starting with the root folder itself under the given directory.
 * Each element is written by its per-type exporter into its folder's directory. Elements of a
 * folder are exported before its subfolders are visited.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.io.File;
import java.io.IOException;

/**
 * Export the content of the module loader simply in a directory. Not a Dunex structure.
 */
@Deprecated
public class PackageSimpleDirectoryExporter
implements IPackageExporter
{
    private ElementImpExpFactory         exporterFactory;
    private ModuleLoader                 moduleLoader;

    public PackageSimpleDirectoryExporter(ModuleLoader moduleLoader)
    {
        this.moduleLoader = moduleLoader;
        this.exporterFactory = ElementImpExpFactory.newFactory();
    }


    /**
     * Synchronized, so two exports on one instance cannot interleave their writes.
     */
    public synchronized void exportAllToDirectory(File dir, boolean allowFileOverwrite) throws IOException
    {
        CategoryFolder folder = moduleLoader.getAggregatedRootVirtualFolder();
        exportFolderToDirectory(folder, dir, allowFileOverwrite);
    }


    private void exportFolderToDirectory(CategoryFolder folder, File directory, boolean allowsOverwrite) throws IOException
    {
        // Fails early when a plain file occupies the path where a directory is expected.
        if (directory.exists() && !directory.isDirectory())
        {
            throw new IOException("File '" + directory + "' already exists but is not a directory");
        }
        
        // The root folder's own name also becomes a level, so the tree starts at dir/<root name>.
        File exportDirectory = new File(directory, folder.getName());
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        if(!exportDirectory.exists() && !exportDirectory.mkdirs())
        {
            throw new IOException("Unable to create directory : " + exportDirectory.getAbsolutePath());
        }
        
        for (IPackageable pable : folder.getElements())
        {
            exportPackageableToDirector(pable, exportDirectory, allowsOverwrite);
        }
        
        for (CategoryFolder subFolder : folder.getChildren()) 
        {
            exportFolderToDirectory(subFolder, exportDirectory, allowsOverwrite);
        }
    }

    private void exportPackageableToDirector(IPackageable pable, File directory, boolean allowsOverwrite) throws IOException 
    {
    	// An unsupported type is reported on standard error and skipped, so the export still
    	// completes, unlike the filesystem exporter, which throws.
    	@SuppressWarnings("unchecked") IElementExporter<IPackageable> exporter = exporterFactory.getExporter(pable);
    	if (exporter != null)
    	{
    		exporter.exportObjectInDirectory(pable, directory, allowsOverwrite);
    	}
    	else 
    	{
    		System.err.println("Exporter not yet implemented for object ; " + pable);
    	}
    }
}
