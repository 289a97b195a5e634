/*
 * Runs a callback against a fixed client factory while the given AccessRights are bound to the
 * current thread.
 */
package ch.dunes.model.ar;

import ch.dunes.model.client.IVSOFactoryClient;

public class AccessRightsTemplate {

    private final IVSOFactoryClient factory;

    public AccessRightsTemplate(IVSOFactoryClient factory) {
        this.factory = factory;
    }

    public <T> T executeWithAccessRights(AccessRightsCallback<T> callback, AccessRights accessRights) throws Exception {
        PassthroughAccessRightsHolder.bind(accessRights);
        try {
            return callback.execute(factory);
        } finally {
            PassthroughAccessRightsHolder.unbind();
        }
    }
}
