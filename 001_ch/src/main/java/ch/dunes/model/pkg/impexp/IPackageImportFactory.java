package ch.dunes.model.pkg.impexp;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

/**
 * A package import factory, import and export package
 */
public interface IPackageImportFactory {

	 	/**
	 	 * get package info consisting of all packages that are found on the server deployment. This
	 	 * might be libraries only
	 	 * @return PackageInfo[]
	 	 * @throws DunesServerException
	 	 * @throws RemoteException
	 	 */
	    @VSOMethodId("getLibraryPackageInfos")
	    @VSOAllowedServerMode
	 	 PackageInfo[] getLibraryPackageInfos() throws DunesServerException, RemoteException ;
	 	 
	 	 /**
	 	  * get All packages
	 	  * @return PackageInfo[]
	 	  * @throws DunesServerException
	 	  * @throws RemoteException
	 	  */
	    @VSOMethodId("getCustomPackageInfos")
	    @VSOAllowedServerMode
	    PackageInfo[] getCustomPackageInfos() throws DunesServerException, RemoteException;
	    
	    /**
	     * extract an import package file from the file content (This is for package.upload data only)
	     * @param data
	     * @return  PackageImport 
	     * @throws DunesServerException
	     * @throws RemoteException
	     */
	    @VSOMethodId("extractPackageImportFromFileData")
	    @VSOAllowedServerMode
	    PackageImport extractPackageImportFromFileData(byte[] data) throws DunesServerException, RemoteException;

	    /**
	     * Extract a packageimport from a file sitting on the server hd
	     * @param filename
	     * @return  PackageImport 
	     * @throws DunesServerException
	     * @throws RemoteException
	     */
	    @VSOMethodId("extractPackageImportFromServerFile")
	    @VSOAllowedServerMode
	    PackageImport extractPackageImportFromServerFile(String filename)
		    throws DunesServerException, RemoteException ;
	 	 
	 	 /**
	 	  * Import a package. The package can be modified by the client by setting the different flag on each package elements.
	 	  * @param pkg
	 	  * @return package
	 	  * @throws DunesServerException
	 	  * @throws RemoteException
	 	  */
	    @VSOMethodId("importPackage")
	    @VSOAllowedServerMode
	    @AccessRightsRestricted(value=AccessRightsActions.Edit,id="_ROOT", type="VSOServer")
		  ch.dunes.model.pkg.Package importPackage(PackageImport pkg) throws DunesServerException, RemoteException ;
	 	 
	 	 /**
	 	  * Cancel the current import.
	 	  * @param pkg
	 	  * @throws DunesServerException
	 	  * @throws RemoteException
		  */
	    @VSOMethodId("cancelImportPackage")
	    @VSOAllowedServerMode
	    @AccessRightsRestricted(value=AccessRightsActions.Edit,id="_ROOT", type="VSOServer")
		void cancelImportPackage(PackageImport pkg) throws DunesServerException, RemoteException ;
		
	/**
	 * create a package for export (called get* even if it doesn't get server data)
	 * @param pkg
	 * @param keys who is signing
	 * @param exportOption, option used for the export
	 * @return
	 * @throws DunesServerException
	 * @throws RemoteException
	 */
	 @VSOMethodId("getExportDataForPackage")
	 @VSOAllowedServerMode
	byte[] getExportDataForPackage(ch.dunes.model.pkg.Package pkg, X509Certificate[] keys, PackageExportOption exportOption) throws DunesServerException, RemoteException ;
	
	/**
	 * @param pkg
	 * @param keys
	 * @param exportOption as string
	 * @return
	 * @throws DunesServerException
	 * @throws RemoteException
	 */
	 @VSOMethodId("getExportDataForPackage")
	 @VSOAllowedServerMode    
	 byte[] getExportDataForPackage(ch.dunes.model.pkg.Package pkg, X509Certificate[] keys, String exportOption) throws DunesServerException, RemoteException ;
	 
}
