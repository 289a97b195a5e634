package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.IElementExporter;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Handle a simple directory based VCO package.
 */
public class PackageLocator_SimpleDirectory extends DirectoryPackageLocator {

    /**
     * @param location the location of this package locator
     * @throws IOException in case the locator configuration is incorrect
     */
    public PackageLocator_SimpleDirectory(URL location) throws IOException {
	super(location);
	String protocol = location.getProtocol();
	// Only file URLs are accepted, and the target must already exist as a directory; anything else
	// fails construction with an IOException.
	if ("file".equals(protocol)){
	    File file = getFile();
	    if (!file.exists()){
		throw new IOException("File does not exists : "+file.getAbsolutePath());
	    }
	    if (file.isDirectory()){
		setMode(Mode.directory);
	    }
	    else {
		throw new IOException("URL is not a directory :  "+file.getAbsolutePath());
	    }
	}
	else {
	    throw new IOException("Protocol not supported by "+getClass());
	}

    }

    /* Load a simple directory package
     */
    public void load(ModuleLoader loader) throws IOException {
	File root = getFile();
	// listFiles returns null when the root is unreadable or not a directory; the null check below
	// makes that an empty load rather than a failure.
	File []files = root.listFiles();
	CategoryFolder rootCategory = createRootCategory(loader, root, "");
	ElementImpExpFactory factory = ElementImpExpFactory.newFactory();
	if (files!=null){
	    for (File file: files){
		// Every top-level entry is loaded under the root category, which was created with an empty
		// path.
		loadFromDirectory(loader,file,rootCategory,factory,true);
	    }
	}
    }



    public File save(ModuleLoader loader, IPackageable packageable, CategoryFolder folder, boolean allowOverwrite) throws IOException {
	ElementImpExpFactory factory = ElementImpExpFactory.newFactory();
	IElementExporter<IPackageable> exporter = factory.getExporter(packageable);
	// The target directory is the folder's relative path resolved against this locator's root
	// directory.
	File dir =  new File(getFile(),folder.getRelativePath());
	return exporter.exportObjectInDirectory(packageable, dir, allowOverwrite);
    }

    /**
     * The root directory is loaded whole; below it, the parent folder is registered again and the
     * changed file or directory is loaded into it.
     */
    @Override
    protected void doRefresh(ModuleLoader loader, File resource) throws IOException {
	if (resource.getAbsoluteFile().equals(getFile().getAbsoluteFile())) {
	    load(loader);
	    return;
	}
	File parent = resource.getParentFile();
	CategoryFolder category = loader.registerVirtualFolder("", relativizeFile(getFile(), parent), createFolderMetadata(parent));
	loadFromDirectory(loader, resource, category, ElementImpExpFactory.newFactory(), true);
    }
}
