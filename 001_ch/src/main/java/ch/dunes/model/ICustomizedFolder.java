package ch.dunes.model;

import javax.swing.Icon;

/**
 * Folders that bring their own icon for the UI tree.
 */
public interface ICustomizedFolder {
	/**
	 * The icon to display in the ui tree when this folder is displayed
	 */
	public Icon getIcon();
}
