package com.vmware.o11n.model.loader;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.IElementImporter;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

public abstract class DirectoryPackageLocator extends PackageLocator 
{
    public DirectoryPackageLocator(URL location) throws IOException 
    {
        super(location);
    }

    public File getFile()
    {
        return new File(getLocation().getFile());
    }

    
    /**
     * A file claimed by an importer is never descended into, even when it is a directory.
     */
    protected void loadFromDirectory(ModuleLoader loader, File file, String path, ElementImpExpFactory factory, boolean recursive) throws IOException
    {
        if (isFileIgnored(file)) return;

        IElementImporter<IPackageable> importer = factory.getImporter(file);
        if (importer != null)
        {
            IPackageable p = importer.loadObjectAtLocation(file,path);
            if (p!=null)
            {
                loader.registerUrlObject(p, path);
            }
            else
                Logger.getLogger(getClass()).debug("File '"+file.getName()+"' rejected by importer : "+importer);
        }
        else
	    	{
        	// Only non-recursive or non-directory files stop here silently; newPath grows by one
        	// "/name" per level.
        	if (recursive && file.isDirectory())
        	{
        		String newPath = path+"/"+file.getName();
	            // listFiles returns null on an I/O error, which would throw in the loop.
	            File[] fs = file.listFiles();
	            for (File sub : fs)
	            {
	                loadFromDirectory(loader, sub, newPath, factory, true);
	            }
	        }
    	}
    }

}
