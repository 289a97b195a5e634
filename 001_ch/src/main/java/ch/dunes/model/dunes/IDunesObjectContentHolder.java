package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Owns one content object, which is loaded in parts and saved together with those parts.
 */
public interface IDunesObjectContentHolder {
	
	public IDunesObjectContent getDunesObjectContent();
	
	/***
	 * Loads the different parts of the content. Using only getDunesObjectContent is not enough.
	 */
	public void loadContent(IObjectFactory factory);
	
	/***
	 * Creates or Updates the content, including the parts of it.
	 */
	public void saveContent() throws RemoteException, DunesServerException;
	
	/**
	 * Sets the content
	 */
	public void setDunesObjectContent(IDunesObjectContent content);
}
