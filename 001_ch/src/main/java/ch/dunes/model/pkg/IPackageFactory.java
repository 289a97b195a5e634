/*
 * Declares the server-side operations that read, create, update and delete packages and their
 * content. Each method carries a method id, an allowed-server-mode annotation and an access-rights
 * annotation. Lookups are filtered by View rights and writes are restricted to Edit rights.
 * insertPackage, updatePackageOnly, deletePackage and updatePackageWithContent are limited to the
 * SERVER and REPOSITORY modes. Package.loadContent fetches content through getPackageContent here,
 * and Package.saveContent hands an instance of this interface to the XML writer.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Interface for appliactionserver (VSO) side factory
 */
public interface IPackageFactory {

    /**
     * Looks up one package by its id; the result passes through the View access filter.
     */
    @VSOMethodId(value = "getPackageForId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    Package getPackageForId(String id) throws RemoteException, DunesServerException;

    /**
     * save only the package. Do not update the other packages using same
     * undefined elements
     */
    @VSOMethodId(value = "insertPackage")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(value=AccessRightsActions.Edit, youngster=true)
    Package insertPackage(Package pkg) throws RemoteException, DunesServerException;

    /**
     * Stores a package together with its initial content in one call; unlike insertPackage, its
     * server-mode annotation lists no modes.
     */
    @VSOMethodId(value = "insertNewPackage")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Edit, youngster=true)
    Package insertNewPackage(Package pkg, PackageContent content) throws RemoteException, DunesServerException;

    /**
     * Writes the package object without its content; updatePackageWithContent is the call that
     * also writes the content.
     */
    @VSOMethodId(value = "updatePackageOnly")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    void updatePackageOnly(Package pkg) throws RemoteException, DunesServerException;

    /**
     * Removes the package; this requires Edit rights and SERVER or REPOSITORY mode.
     */
    @VSOMethodId(value = "deletePackage")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    void deletePackage(Package pkg) throws RemoteException, DunesServerException;

    /**
     * Get all packages. Packages Content aren't loaded in this call.
     */
    @VSOMethodId(value = "getAllPackages")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    Collection getAllPackages() throws RemoteException, DunesServerException;

    /**
     * Returns the packages that contain the object with the given id, filtered by View rights.
     */
    @VSOMethodId(value = "getPackagesForObjectId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    Collection getPackagesForObjectId(String objectId) throws RemoteException, DunesServerException;

    /**
     * Looks up a package by its name, the value Package.getPackageableId returns.
     */
    @VSOMethodId(value = "getPackageForName")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    Package getPackageForName(String aPackageName) throws RemoteException, DunesServerException;

    /**
     * Fetches the content separately from the package; Package.loadContent calls this lazily on
     * first access.
     */
    @VSOMethodId(value = "getPackageContent")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    PackageContent getPackageContent(Package aPackage) throws RemoteException, DunesServerException;

    /**
     * Writes the package and its content in one call.
     */
    @VSOMethodId(value = "updatePackageWithContent")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    void updatePackageWithContent(Package aPackage, PackageContent aPackageContent) throws RemoteException, DunesServerException;
}
