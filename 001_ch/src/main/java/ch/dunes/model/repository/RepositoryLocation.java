/*
 * Describes one repository: a name, a version-control type kept as a string, a connection URL,
 * login credentials and a description. All fields are public, with plain getters and setters. It
 * is a DunesObject reporting the name "RepositoryLocation".
 */
package ch.dunes.model.repository;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

public class RepositoryLocation extends DunesObject {
	
	private static final long serialVersionUID = 1L;

	public String name;
	
	public String versionControlType;
	
	public String connectionUrl;
	
	public String loginUserName;

	public String loginPassword;
	
	public String description;
	
	public RepositoryLocation(String anId) {
		super(anId);
	}
	
	public RepositoryLocation(IObjectFactory aFactory,String anId) {
		super(aFactory,anId);
	}		

	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		name = value;
	}
	
	public String getVersionControlType() {
		return versionControlType;
	}
	
	/**
	 * Stores the enum's name, so SVN is saved as "SVN"; a null value throws NullPointerException.
	 */
	public void setVersionControlType(VersionControlSystemType value) {
		versionControlType = value.toString();
	}

	/**
	 * Stores the string unchecked, so values outside VersionControlSystemType are accepted.
	 */
	public void setVersionControlType(String value) {
		versionControlType = value;
	}

	
	public String getConnectionUrl() {
		return connectionUrl;
	}
	
	public void setConnectionUrl(String value) {
		connectionUrl = value;
	}	
	
	public String getLoginUserName() {
		return loginUserName;
	}
	
	public void setLoginUserName(String value) {
		loginUserName = value;
	}	
	
	
	public String getLoginPassword() {
		return loginPassword;
	}
	
	public void setLoginPassword(String value) {
		loginPassword = value;
	}	
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String value) {
		description = value;
	}		
	
	@Override
	public void invalidate() {
		super.invalidate();
		
		
	}
	
	@Override
	public String getDunesObjectName() {
		return "RepositoryLocation";
	}
	
}
