/*
 * Declares the remote create, read, update and delete operations for config categories and items.
 * ConfigCategory and ConfigItem call it to load their related objects. Each method can fail with
 * RemoteException or DunesServerException.
 */
package ch.dunes.model.config;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.LocalRestricted;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Every method carries LocalRestricted and a VSOMethodId equal to its own name, and only the
 * getters are also marked VSOAllowedServerMode. The Collection results are untyped, so callers
 * cast each element; ConfigCategory casts the results of getConfigItems to ConfigItem. Inserts
 * return the stored ConfigCategory or ConfigItem, while updates and deletes return nothing.
 */
public interface IConfigFactory {

    /**
     * Insert the ConfigCategory
     */
    @LocalRestricted
    @VSOMethodId("insertConfigCategory")
    ConfigCategory insertConfigCategory(ConfigCategory p0) throws RemoteException, DunesServerException;

    /**
     * Update the ConfigCategory
     */
    @LocalRestricted
    @VSOMethodId("updateConfigCategory")
    void updateConfigCategory(ConfigCategory p0) throws RemoteException, DunesServerException;

    /**
     * Delete the ConfigCategory
     */
    @LocalRestricted
    @VSOMethodId("deleteConfigCategory")
    void deleteConfigCategory(ConfigCategory p0) throws RemoteException, DunesServerException;

    /**
     * Get all ConfigCategorys
     */
    @LocalRestricted
    @VSOMethodId("getAllConfigCategorys")
    @VSOAllowedServerMode
    Collection getAllConfigCategorys() throws RemoteException, DunesServerException;

    /**
     * Get the ConfigCategory
     */
    @LocalRestricted
    @VSOMethodId("getConfigCategory")
    @VSOAllowedServerMode
    ConfigCategory getConfigCategory(ConfigItem p0) throws RemoteException, DunesServerException;

    /**
     * Get a Configitem by its Name
     */
    @LocalRestricted
    @VSOMethodId("getConfigItemForName")
    @VSOAllowedServerMode
    ConfigItem getConfigItemForName(String p0) throws RemoteException, DunesServerException;

    /**
     * Insert the ConfigItem
     */
    @LocalRestricted
    @VSOMethodId("insertConfigItem")
    ConfigItem insertConfigItem(ConfigItem p0) throws RemoteException, DunesServerException;

    /**
     * Update the ConfigItem
     */
    @LocalRestricted
    @VSOMethodId("updateConfigItem")
    void updateConfigItem(ConfigItem p0) throws RemoteException, DunesServerException;

    /**
     * Delete the ConfigItem
     */
    @LocalRestricted
    @VSOMethodId("deleteConfigItem")
    void deleteConfigItem(ConfigItem p0) throws RemoteException, DunesServerException;

    /**
     * Get all ConfigItems
     */
    @LocalRestricted
    @VSOMethodId("getAllConfigItems")
    @VSOAllowedServerMode
    Collection getAllConfigItems() throws RemoteException, DunesServerException;

    /**
     * Get the ConfigItems
     */
    @LocalRestricted
    @VSOMethodId("getConfigItems")
    @VSOAllowedServerMode
    Collection getConfigItems(ConfigCategory p0) throws RemoteException, DunesServerException;

}
