package ch.dunes.model.pkg;

import ch.dunes.model.dunes.DunesObject;

/**
 * Listen for test action finished for an element
 */
public interface ProgressListener {
	/**
	 * The element has been tested.
	 * 
	 * @param el the element that has been tested.
	 */
	public void elementedTested(DunesObject el);
}
