/*
 * Marker type for content held by an object content holder; adds no members.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IModelObject;

public interface IDunesObjectContent extends IModelObject {
}
