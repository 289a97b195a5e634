/*
 * Adds a writable version, a packageable id and a name to IDHolder types.
 */
package ch.dunes.model;

import ch.dunes.util.IDHolder;

public interface IPackageable extends IDHolder {

	public String getVersion();
	
	public void setVersion(String v);
	
	public String getPackageableId();
	
	public String getName();
	
}
