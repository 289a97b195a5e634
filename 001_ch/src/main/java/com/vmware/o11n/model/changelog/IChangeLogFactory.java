package com.vmware.o11n.model.changelog;

import ch.dunes.model.IModelObject;
import ch.dunes.model.annotation.VSOMethodId;

import com.vmware.o11n.security.annotations.LocalRestricted;

/**
 * Interface for clients to query for model changes.
 */
public interface IChangeLogFactory
{
    /**
     * Returns all detailed change events made to the content model since given "from" date
     * 
     * @param from Get all changes on or after this date
     * @return the change events
     */
    @VSOMethodId("getContentChangesSince")
    public ChangeLog getContentChangesSince(long from);

    /**
     * Returns all detailed change events made to the content model since given "from" date
     * 
     * @param from Get all changes on or after this date
     * @param filter Filter the change events using this filter string.
     * @return the change events
     */
    @VSOMethodId("getContentChangesSince2")
    public ChangeLog getContentChangesSince(long from, String filter);

    /**
     * Marks object as updated (has been modified)
     * 
     * @param object
     * @param parentId
     */
    @VSOMethodId("objectUpdated")
    @LocalRestricted
    public void objectUpdated(IModelObject object, String parentId);

    /**
     * Marks object as created (has been created)
     * 
     * @param object
     * @param parentId
     */
    @VSOMethodId("objectCreated")
    @LocalRestricted
    public void objectCreated(IModelObject object, String parentId);

    /**
     * Marks object as removed (has been deleted)
     * 
     * @param object
     * @param parentId
     */
    @VSOMethodId("objectDeleted")
    @LocalRestricted
    public void objectDeleted(IModelObject object, String parentId);

    /**
     * Returns the timestamp of the latest model update.
     * 
     * @return the timestamp of the latest model update
     */
    @VSOMethodId("objectDeleted")
    public long getLatestChange();
}
