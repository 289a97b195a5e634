/*
 * Declares how to mark objects as unnotified, test that mark, and clear it for one or all objects.
 */
package ch.dunes.model.client;

public interface IUnnotifiedManager {
	
	public boolean isObjectUnnotified (final Object  object);
	public void addUnnotified (final Object object);
	public void removeUnnotified (Object object);
	public void clearUnnotified(final Object object);
	public void clearAllUnnotified();
	
}
