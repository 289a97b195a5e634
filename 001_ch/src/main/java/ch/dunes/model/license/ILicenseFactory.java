/*
 * Access to stored license elements, listed in full or filtered by target or owner, inserted or
 * deleted, plus server license details and a management-rights check. Every method declares
 * RemoteException, so callers must expect implementations to be remote.
 */
package ch.dunes.model.license;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

public interface ILicenseFactory {

    public abstract Collection<LicenseElement> getAllLicenseElements() throws RemoteException,
            DunesServerException;

    public abstract Collection<LicenseElement> getLicenseElementsForTarget(String target) throws RemoteException,
            DunesServerException;

    public abstract Collection<LicenseElement> getLicenseElementsForOwner(String owner) throws RemoteException,
            DunesServerException;

    public abstract void insertLicenseElement(LicenseElement element) throws RemoteException,
            DunesServerException;

    public abstract void deleteLicenseElement(LicenseElement element) throws RemoteException,
            DunesServerException;

    public Properties getServerLicenseInformation() throws RemoteException, DunesServerException;

    /**
     * Lets callers check permission before attempting insert or delete operations.
     */
    public boolean hasLicenseManagementRights() throws RemoteException, DunesServerException;

}
