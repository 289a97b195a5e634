/*
 * Per-thread slot for the AccessRights passed to bind; unbind removes the entry so that a reused
 * thread starts with nothing bound.
 */
package ch.dunes.model.ar;

abstract class PassthroughAccessRightsHolder {

    private static final ThreadLocal<AccessRights> accessRights = new ThreadLocal<AccessRights>();

    static void bind(AccessRights rights) {
        accessRights.set(rights);
    }

    static AccessRights getAccessRights() {
        return accessRights.get();
    }

    static void unbind() {
        accessRights.remove();
    }
}
