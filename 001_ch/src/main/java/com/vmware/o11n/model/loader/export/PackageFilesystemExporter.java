/*
 * Writes the module loader's content to a directory tree: each packaged element goes to a content
 * file, a properties metadata file and, if it has one, a version history file, and the package
 * itself goes to a single metadata file. The public entry point walks the category folder tree
 * depth-first from the aggregated root. For each element it looks up an exporter and a metadata
 * handler in the filesystem factory built in the constructor. Output paths come from the element's
 * type, its category path and its name, so the files of one element sit side by side under the
 * root.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;

import com.vmware.o11n.model.loader.CategoryFolder;
import com.vmware.o11n.model.loader.ModuleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export the content of the module loader in a dunes package into a filesystem.
 */
public class PackageFilesystemExporter
implements IPackageExporter
{
	protected final Logger log = LoggerFactory.getLogger(getClass());

	private static final String 			HISTORY_PATH = "META-INF/history/";
	private static final String 			VERSION_HISTORY_SUFFIX = ".version-history.xml";

	
    private ElementImpExpFactory        	 exporterFactory;
    private ModuleLoader                	 moduleLoader;


    public PackageFilesystemExporter(ModuleLoader moduleLoader)
    {
        this.moduleLoader = moduleLoader;
        this.exporterFactory = ElementImpExpFactory.newFilesystemFactory();
    }


    /**
     * Synchronized, so two exports on one instance cannot interleave their writes. Every category
     * element is written before the package metadata, so if an element fails, the package metadata
     * file is never produced.
     */
    public synchronized void exportAllToFilesystem(File root, boolean allowFileOverwrite) throws IOException
    {
        CategoryFolder folder = moduleLoader.getAggregatedRootVirtualFolder();
        exportCategoryToFilesystem(folder, root, allowFileOverwrite);
        exportPackageToFilesystem(root, allowFileOverwrite);
    }


	/**
	 * Exports the package to the filesystem.
	 * @param root			Root path where the package file structure has been exported
	 * @param allowFileOverwrite if false, then will not allow overwriting existing files
	 * @throws IOException if export fails
	 */
	private void exportPackageToFilesystem(File root, boolean allowFileOverwrite) throws IOException
	{
		// The package is taken from the loader rather than passed in, so the metadata written is
		// that of its single package.
		ch.dunes.model.pkg.Package pkg = moduleLoader.getUniqueVCOPackage();
	    IMetadataHandler<ch.dunes.model.pkg.Package> metadata = new PackageMetadataHandler();
	    Properties props = metadata.getMetadataFromModel(pkg);
	    
	    // Store the package metadata into META-INF/dunes-meta-inf.xml
        File pkgMetadataFile = new File(root, "META-INF/dunes-meta-inf.xml");
        // The overwrite flag goes to the helper before the stream is opened, because opening a
        // FileOutputStream truncates any existing file.
        FileNameHelper.ensureFileWritable(pkgMetadataFile, allowFileOverwrite);
        FileOutputStream metadataOutput = new FileOutputStream(pkgMetadataFile);
        try
        {
        	props.storeToXML(metadataOutput, null);
        	// closed here so a failure propagates; the finally block closes it again quietly
        	metadataOutput.close();
        }
        finally 
        {
	        try
	        {
	        	metadataOutput.close();
	        } 
	        catch (IOException e)
	        {
	        	log.error("Failed to close package metadata file: " + pkgMetadataFile.getAbsolutePath(), e);
	        }
        }
	}
	

    private void exportCategoryToFilesystem(CategoryFolder folder, File root, boolean allowsOverwrite) throws IOException
    {
        // A folder's own elements are exported before the recursion enters its subfolders, so the
        // files follow the order of a pre-order walk of the category tree.
        for (IPackageable pable : folder.getElements())
        {
            exportPackageableToFilesystem(pable, folder, root, allowsOverwrite);
        }
        
        for (CategoryFolder subFolder : folder.getChildren()) 
        {
            exportCategoryToFilesystem(subFolder, root, allowsOverwrite);
        }
    }

    
    private void exportPackageableToFilesystem(IPackageable pable, CategoryFolder category, File root, boolean allowsOverwrite) throws IOException
    {
    	// The factory returns a raw exporter chosen by the element's runtime type, hence the
    	// unchecked cast.
    	@SuppressWarnings("unchecked") IElementExporter<IPackageable> exporter = exporterFactory.getExporter(pable);
    	if (exporter != null)
    	{
    		exportPackageableToFilesystem(pable, exporter, category, root, allowsOverwrite);
    	}
    	else
    	{
    		// An unsupported element aborts the whole export, and files already written by earlier
    		// elements stay on disk.
    		throw new IOException("Object type is not supported: " + pable);
    	}
    }
    

    @SuppressWarnings("unchecked")
	private void exportPackageableToFilesystem(IPackageable pable, IElementExporter<IPackageable> exporter, CategoryFolder category, File root, boolean allowsOverwrite) throws IOException
    {
	    // We use the elementimpexpfactory for that.
    	IContextAwareMetadataHandler<IPackageable> metadata = exporterFactory.getContextAwareMetadataHandler(pable.getClass());
	    Properties props = null;
	    if (metadata != null)
	    {
	    	props = metadata.getMetadataFromModel(moduleLoader, pable);
	    }
	    File elementFile = null;
	    // The content file name depends on the type. A ResourceElement gets no extension, a
	    // WebView gets no content file at all, and any other type gets ".xml". All three still get
	    // a metadata file.
	    if ("ResourceElement".equals(props.getProperty("type")))
	    {
	    	elementFile = new File(root, generateElementPath(props, category, null, /* Do not add any extension */ null));
	    	// The category id is stored as "categoryPath" only after the path has been built, so
	    	// the property never changes where the file goes. The directory comes from
	    	// category.getPath().
	    	props.setProperty("categoryPath", category.getId());
	    }
	    else
	    	// we do not store into the filesystem any webview
            if (! "WebView".equals(props.getProperty("type")) )
            {
            	elementFile = new File(root, generateElementPath(props, category, null, ".xml"));
            	props.setProperty("categoryPath", category.getId());
            }

	    // Export the element content
	    if (elementFile != null)
	    {
	    	exporter.writeObject(pable, elementFile, allowsOverwrite);
	    }
	
	    // Export the element metadata
        File metadataFile = new File(root, generateElementPath(props, category, null, ".element_info.xml"));
        FileNameHelper.ensureFileWritable(metadataFile, allowsOverwrite);
        FileOutputStream metadataOutput = new FileOutputStream(metadataFile);
        try
        {
        	props.storeToXML(metadataOutput, null);
        	// closed here so a failure propagates; the finally block closes it again quietly
        	metadataOutput.close();
        }
        finally 
        {
	        try
	        {
	        	metadataOutput.close();
	        } 
	        catch (IOException e)
	        {
	        	log.error("Failed to close element metadata file: " + metadataFile.getAbsolutePath(), e);
	        }
        }

    	// Only versionable elements are checked for a history, and only after their metadata file
    	// exists, so the same props drive both paths.
    	if (pable instanceof IVersionable)
        {
            exportVersionHistoryToFilesystem((IVersionable) pable, props, category, root, allowsOverwrite);
        }
    }


    private void exportVersionHistoryToFilesystem(IVersionable versionable, Properties props, CategoryFolder category, File root, boolean allowsOverwrite) throws IOException
    {
        VersionHistory history = versionable.getVersionHistory();
        // An element with no version history is skipped silently, not treated as an error.
        if (history == null)
        {
        	return;
        }
        
        // With the history prefix and suffix, the example element maps to
        // "META-INF/history/Workflow/a/b/X.version-history.xml".
        File versionHistoryFile = new File(root, generateElementPath(props, category, HISTORY_PATH, VERSION_HISTORY_SUFFIX));
        @SuppressWarnings("unchecked")IElementExporter<VersionHistory> historyExporter = exporterFactory.getExporter(history);
        if (historyExporter != null)
        {
        	historyExporter.writeObject(history, versionHistoryFile, allowsOverwrite);
        	return;
        }
        
        throw new IOException("Version history exporting is not supported");
    }


	/**
	 * The four patterns exist because MessageFormat renders a null argument as the text "null".
	 * Leaving out the placeholder keeps that text out of the path. Arguments are inserted
	 * literally, and only the fixed patterns are parsed for quotes and braces.
	 */
	private static String generateElementPath(Properties props, CategoryFolder category, String prefix, String suffix)
	{
		// Builds [prefix]type/categoryPath/name[suffix], leaving out null prefix or suffix
		String message;
		if (prefix == null && suffix == null) {
			message = "{0}/{1}/{2}";
		} else if (prefix == null) {
			message = "{0}/{1}/{2}{4}";
		} else if (suffix == null) {
			message = "{3}{0}/{1}/{2}";
		} else {
			message = "{3}{0}/{1}/{2}{4}";
		}
		return MessageFormat.format(message, props.getProperty("type"), category.getPath(), props.getProperty("name"), prefix, suffix);
	}
}
