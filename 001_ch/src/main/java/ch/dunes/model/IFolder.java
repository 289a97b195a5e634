package ch.dunes.model;

/**
 * IFolder
 * 
 * This interface is dedicated to be implemented by all model objects that can
 * be categorized in module repository
 * 
 */
public interface IFolder {

	/**
	 * GetParentFolder
	 * 
	 * @return the parent folder of this folder
	 */
	public IFolder getParentFolder();

	/**
	 * GetName
	 * 
	 * @return the name of the folder
	 */
	public String getName();

	/**
	 * Get full name incuding the parent folders
	 * 
	 * @return the string contening the full name
	 */

	public String getFullName();

}
