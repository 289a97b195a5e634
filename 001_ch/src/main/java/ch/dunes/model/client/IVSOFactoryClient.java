/*
 * Client-side factory contract that joins the server factory, keep-alive and unnotified-manager
 * interfaces. It adds connecting with a user token and queries for connection state and identity.
 * It also offers a cache reset and a custom object store keyed by name. Lookups cover script
 * modules, access rights, module info, SDK type descriptions and objects by module and id.
 */
package ch.dunes.model.client;

import ch.dunes.model.IKeepAliveAdapter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.security.auth.login.LoginException;

public interface IVSOFactoryClient extends IVSOFactory, IKeepAliveAdapter, IUnnotifiedManager {
	
	public void connect(String connectionUrl, IUserToken userToken) 
		throws RemoteException, LoginException, DunesServerException;	
	
	/**
	 * Overload taking the older ch.dunes.util.UserToken type; it is marked deprecated in favour of
	 * the IUserToken variant above.
	 */
	@Deprecated
	public void connect(String connectionUrl, ch.dunes.util.UserToken userToken) 
		throws RemoteException, LoginException, DunesServerException;
	
	/**
	 * Takes a runner connection URL rather than the general connection URL that connect receives.
	 */
	public void connectInternal(String runnerConnectionUrl, IUserToken userToken)
		throws RemoteException, LoginException, DunesServerException;
	
	@Deprecated
	public void connectInternal(String runnerConnectionUrl, ch.dunes.util.UserToken userToken)
		throws RemoteException, LoginException, DunesServerException;
	
	public String getConnectionUrl();
	
	public VSOUser getVSOUser();

	/**
	 * Two token getters coexist: this one returns the older UserToken type, and getToken returns
	 * the IUserToken type.
	 */
	public ch.dunes.util.UserToken getUserToken();
	
	public IUserToken getToken();
	
	public boolean isConnected();
	
	public void clearCache();
	
	public void setCusomObject(String name, Object obj);
	
	public Object getCustomObject(String name);
	public ScriptModule getScriptModule(String moduleName, String moduleId) throws RemoteException, DunesServerException;
	public Collection fetchAccessRightsForOwnerId(String id) throws RemoteException, DunesServerException ;
	public ModuleInfo getModuleInfoForName(String name) throws RemoteException, DunesServerException ;
	public SDKTypeDescription getSDKTypeDescription(String type) throws RemoteException, DunesServerException, SDKNoSuchTypeException;
	
	public DunesObject findDunesObjectForId(String moduleName, String id) throws RemoteException, DunesServerException;
}
