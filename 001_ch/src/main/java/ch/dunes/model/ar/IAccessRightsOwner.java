/*
 * An object that carries access-rights entries, can name a parent, and can drop its cached rights.
 */
package ch.dunes.model.ar;

import ch.dunes.model.IModelObject;

import java.util.Collection;

public interface IAccessRightsOwner extends IModelObject
{
    IAccessRightsOwner getAccessRightsParent();

    Collection<AccessRights> getAccessRights();

    void invalidateAccessRights();

}
