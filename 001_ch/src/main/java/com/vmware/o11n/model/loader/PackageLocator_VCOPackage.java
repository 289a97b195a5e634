/*
 * Loads a single file-based package, accepted only through a "file" URL naming an existing
 * non-directory file with the "package" extension, into a ModuleLoader. load() decodes the file
 * with a PackageFileManager2 built from the loader's key store manager, registers the package and
 * then each packageable object under a virtual folder, and finally stamps the file's modification
 * time. needLoading() compares that stamp with the current time to tell callers whether the file
 * changed since the last load.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImportElement;

import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.IElementExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageLocator_VCOPackage extends PackageLocator {

    private static Logger log = LoggerFactory.getLogger(PackageLocator_VCOPackage.class);

    public PackageLocator_VCOPackage(URL location) throws IOException {
	super(location);

	String protocol = location.getProtocol();
	if ("file".equals(protocol)){
	    File file = getFile();
	    if (!file.exists()){
		throw new IOException("File does not exists : "+file.getAbsolutePath());
	    }
	    if (file.isDirectory()){
		throw new IOException("Directory structure not supported by class : "+getClass());
	    }
	    String ext = FileHelper.getExtension(file);
	    if ("package".equalsIgnoreCase(ext)){
		setMode(Mode.filePacakge);
	    }
	    else {
		throw new IOException("File is not a package");
	    }
	}
	else {
	    throw new IOException("Protocol not supported by class : "+getClass());
	}
		
    }

    /**
     * Starts at -1, which differs from any value lastModified gives for a present or missing file,
     * so needLoading reports true until the first markAsRead.
     */
    private long lastReadTime = -1L;

    public boolean needLoading() {
	File file = getFile();
	if (file.lastModified()!=lastReadTime){
	    return true;
	}
	return false;
    }
	
    public void markAsRead() {
	// The stamp is only taken in package-file mode, which the constructor always sets on success.
	if (getMode()==Mode.filePacakge){
	    File file = getFile();
	    lastReadTime = file.lastModified();
	}
    }

    public File getFile() {
	return toFile(getLocation());
    }


    @Override
    public void load(ModuleLoader loader) throws IOException {
	loadFromPackage(loader);
	// Stamped only after loading succeeds, so a failed read leaves needLoading true.
	markAsRead();
    }


    private void loadFromPackage(ModuleLoader loader) throws IOException {
	// Checked first because the package manager needs the key store manager to read the file.
	if (loader.getKeyStoreManager()==null){
	    throw new IOException("No KeyStoreManager defined in module loader");
	}
		
	PackageFileManager2 manager = new PackageFileManager2(loader.getKeyStoreManager());
	FileInputStream in = new FileInputStream(getFile());
	try {
	    PackageImport packageImport = null;
	    try {
		packageImport = manager.readAndCreatePackageImport(in);
	    } catch (Exception e) {
		// Any decoding failure becomes an IOException naming the file, and the finally block still
		// closes the stream.
		throw new IOException("Unable to load package '"+getFile().getAbsolutePath()+"', reason : "+e.getMessage(),e);
	    }
	    ch.dunes.model.pkg.Package pkg = packageImport.getToImportPackage();
	    pkg.initPackageContent();
	    loader.registerPackage(pkg, null);
	    for (PackageImportElement element : packageImport.getElements()) {
		DunesObject object = element.getToImportObject();
		// Each imported element's URI is added to the package's content, including elements that
		// are not packageable.
		pkg.addPackageElement(new PackageElement(element.getToImportUri()));
		if (object instanceof IVersionable){
		    if (element.getToImportVersionHistory()!=null){
			((IVersionable) object).setVersionHistory(element.getToImportVersionHistory());
		    }
		}
		if (object instanceof IPackageable){
		    String categoryPath = element.getCategoryDisplay();
		    if (object instanceof ScriptModule){
			// Script module categories use dots, so "a.b.c" becomes the folder path "a/b/c".
			categoryPath = categoryPath.replace('.','/');
		    }
		    CategoryFolder category = loader.registerVirtualFolder(null,categoryPath, null);
		    loader.registerUrlObject((IPackageable)object, category,null);
		}
	    }
	}
	finally {
	    in.close();
	}
    }

    @Override
    public void refresh(ModuleLoader loader, URI uri) throws IOException {
	
    }

    public File save(ModuleLoader loader, IPackageable packageable, CategoryFolder folder,boolean overwrite) throws IOException {
	ElementImpExpFactory factory = ElementImpExpFactory.newFactory();
	IElementExporter<IPackageable> exporter = factory.getExporter(packageable);
	// The target directory is the folder's relative path resolved against the package file's path.
	File dir =  new File(getFile(),folder.getRelativePath());
	return exporter.exportObjectInDirectory(packageable, dir, overwrite);
    }
}
