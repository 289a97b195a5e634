package com.vmware.o11n.model.loader.export;

import com.vmware.o11n.model.loader.ModuleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible to write VCO model as Dunes package.
 */
public class PackageVSOExporter 
implements IPackageExporter
{
	private static Logger                 log = LoggerFactory.getLogger(PackageVSOExporter.class);

	private ModuleLoader                moduleLoader;
	private PackageVSOExporter_Impl fimeManager;
	
	public PackageVSOExporter(ModuleLoader moduleLoader) 
	{
		this.moduleLoader = moduleLoader;
		this.fimeManager = new PackageVSOExporter_Impl(moduleLoader);
	}
	
	/**
	 * Exports a vCO package to a file.
	 * @param file the file in which to export
	 * @param exportInfo the export information
	 * @throws IOException if export fails
	 */
	public void exportPackage(File file, VSOExportInformation exportInfo) throws IOException 
	{
		// The file is created or truncated before writing begins, so a failed write leaves a
		// partial or empty file behind.
		FileOutputStream output = new FileOutputStream(file);
		try 
		{
			fimeManager.writePackage(output, exportInfo);
		} 
		catch (Exception e) 
		{
			// Any failure, checked or not, is wrapped so callers deal with IOException only; the
			// stream is then left unclosed.
			throw new IOException("Unable to save package, reason : " + e.getMessage(), e);
		}
	    // Reached only when writing succeeded.
	    output.flush();
	    output.close();
	}

	/**
	 * Targets build up across exports until resetTargets clears them.
	 */
	public void addTargetOwner(X509Certificate target)
	{
		fimeManager.addTargetOwner(target);
	}
	
	public void resetTargets()
	{
		fimeManager.reset();
	}

}
