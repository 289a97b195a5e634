package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.export.Constants;
import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.IContextAwareMetadataHandler;
import com.vmware.o11n.model.loader.export.IElementImporter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Locator of packages laid out as directories: each directory is a category folder, each file an
 * element read by the importer the factory gives for it.
 */
public abstract class DirectoryPackageLocator extends PackageLocator 
{
    public DirectoryPackageLocator(URL location) throws IOException 
    {
        super(location);
    }

    public File getFile()
    {
        return toFile(getLocation());
    }

    /**
     * The root folder named after the directory.
     */
    protected CategoryFolder createRootCategory(ModuleLoader loader, File directory)
    {
        return createRootCategory(loader, directory, directory.getName());
    }

    /**
     * Registers the root folder with the directory as its origin, so a refresh of the directory
     * finds it.
     */
    protected CategoryFolder createRootCategory(ModuleLoader loader, File directory, String rootName)
    {
        return loader.registerVirtualFolder(rootName, "", createFolderMetadata(directory));
    }

    /**
     * A file claimed by an importer is never descended into, even when it is a directory. Other
     * directories become subfolders of the category when recursive. An element that fails to load
     * is reported to the loader's problems and the loading goes on.
     */
    protected void loadFromDirectory(ModuleLoader loader, File file, CategoryFolder category, ElementImpExpFactory factory, boolean recursive) throws IOException
    {
        if (isFileIgnored(file)) return;

        IElementImporter<IPackageable> importer = factory.getImporter(file);
        if (importer == null && file.isDirectory())
        {
            if (recursive)
            {
                CategoryFolder folder = loader.registerVirtualFolder(category.getRoot().getName(),
                        category.getPath() + "/" + file.getName(), createFolderMetadata(file));
                // listFiles returns null on an I/O error: the folder then stays empty.
                File[] fs = file.listFiles();
                if (fs != null)
                {
                    for (File sub : fs)
                    {
                        loadFromDirectory(loader, sub, folder, factory, true);
                    }
                }
            }
            return;
        }

        try
        {
            IContextAwareMetadataHandler<IPackageable> handler = factory.getContextAwareMetadataHandler(file);
            Properties metadata = handler != null ? handler.loadMetadataFromLocation(loader, file, category) : new Properties();
            // Layouts without file extensions name the importer through the type in the metadata.
            if (importer == null && metadata.getProperty(Constants.META_TYPE) != null)
            {
                importer = factory.getImporterByType(metadata.getProperty(Constants.META_TYPE));
            }
            IPackageable p = importer != null ? importer.loadObjectAtLocation(file, metadata) : null;
            if (p != null)
            {
                loader.registerUrlObject(p, category, metadata);
            }
            else
            {
                Logger.getLogger(getClass()).debug("File '" + file.getName() + "' rejected by importer : " + importer);
            }
        }
        catch (IOException e)
        {
            ProblemReporter.reportError("Unable to load '" + file.getAbsolutePath() + "' : " + e.getMessage(), category, file.toURI());
        }
        catch (RuntimeException e)
        {
            ProblemReporter.reportError("Unable to load '" + file.getAbsolutePath() + "' : " + e, category, file.toURI());
        }
    }

    /**
     * The file of ids kept beside resource elements (see O11nIDFileHelper) is no element.
     */
    @Override
    protected boolean isFileIgnored(File f)
    {
        return super.isFileIgnored(f) || ".o11nids".equals(f.getName());
    }

    /**
     * Metadata of a folder: the directory as its origin and backing resource.
     */
    protected Properties createFolderMetadata(File directory)
    {
        Properties metadata = new Properties();
        metadata.setProperty(Constants.META_ELEMENT_ORIGIN, directory.toURI().toString());
        ModuleLoaderHelper.mapElementToResource(metadata, directory.toURI());
        return metadata;
    }

    /**
     * Only existing files under this locator's directory are reloaded; a deleted one is left to
     * the loader, which drops what is not registered again.
     */
    @Override
    public void refresh(ModuleLoader loader, URI changedResource) throws IOException
    {
        if (!"file".equals(changedResource.getScheme())) return;
        File resource = new File(changedResource);
        if (resource.exists() && resource.getAbsoluteFile().toPath().normalize().startsWith(getFile().getAbsoluteFile().toPath().normalize()))
        {
            doRefresh(loader, resource);
        }
    }

    /**
     * Loads again the given existing file or directory of this locator into the loader.
     */
    protected abstract void doRefresh(ModuleLoader loader, File resource) throws IOException;

    /**
     * The path of the file from the base directory with '/' separators, "" for the base itself.
     */
    protected String relativizeFile(File base, File file)
    {
        return base.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize())
                .toString().replace(File.separatorChar, '/');
    }

    protected String[] segmentizeFilePath(String path)
    {
        return path.split("/");
    }

    /**
     * Joins the segments from index 'from' to index 'to' included with '/'; "" when 'to' is before
     * 'from'.
     */
    protected String flattenFilePath(String[] segments, int from, int to)
    {
        StringBuilder result = new StringBuilder();
        for (int i = from; i <= to; i++)
        {
            if (i > from) result.append('/');
            result.append(segments[i]);
        }
        return result.toString();
    }
}
