/*
 * Callback notified with each DunesObject added to a package.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.dunes.DunesObject;

public interface AddElementToPackageListener {
    void onElementAdded(DunesObject aElement);
}
