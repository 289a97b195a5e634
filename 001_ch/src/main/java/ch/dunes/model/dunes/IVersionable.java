/*
 * Marks an IDHolder that carries a VersionHistory and a version string, and that loads its history
 * through an IObjectFactory the caller passes in.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.IDHolder;

public interface IVersionable extends IDHolder 
{
	public VersionHistory getVersionHistory();

	public void setVersionHistory(VersionHistory versionHistory);
	
	public void loadVersionHistory(IObjectFactory objectFactory);

	public String getVersion();

	public void setVersion(String version);
	
	public String getVersionContent();

	public String getDunesObjectName();
}
