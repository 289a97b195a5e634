/*
 * Adds the IVSOFactoryClient operations to the file-system factory proxy by forwarding each one to
 * the wrapped originalProxy, cast to IVSOFactoryClient, when such a proxy was supplied. Without a
 * proxy, void calls do nothing and getters fall back to fixed defaults: null for objects, false
 * for isConnected and true for isObjectUnnotified. getVSOUser and findDunesObjectForId do their
 * own work instead of forwarding: the first goes through the superclass, and the second runs an id
 * query through the inherited findForQuery.
 */
package com.vmware.o11n.model.loader;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.users.VSOUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import java.io.File;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collection;

import javax.security.auth.login.LoginException;

public class VSOFactoryClientFileSystem extends  VSOFactoryFileSystemProxy  implements  IVSOFactoryClient {

    /**
     * originalProxy may be null. Because of the casts in the forwarding methods, a non-null proxy
     * must also implement IVSOFactoryClient, or those calls throw ClassCastException.
     */
    public VSOFactoryClientFileSystem(IVSOFactory originalProxy, ModuleLoader loader) {
	super(originalProxy, loader);
    }

    @Override
    public void clearCache() {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).clearCache();
	}	
    }

    @Override
    public void connect(String url, IUserToken ut) throws RemoteException, LoginException, DunesServerException {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).connect(url, ut);
	}
    }

    @Override
    public void connectInternal(String url, IUserToken ut) throws RemoteException, LoginException, DunesServerException {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).connectInternal(url, ut);
	}
    }

    /**
     * Casts the token to IUserToken and reuses that overload, so the same null check applies.
     */
    @Override
    @Deprecated
    public void connectInternal(String uri, UserToken token) throws RemoteException, LoginException, DunesServerException {
	connectInternal(uri, (IUserToken)token);
    }

    @Override
    public Collection fetchAccessRightsForOwnerId(String id) throws RemoteException, DunesServerException {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).fetchAccessRightsForOwnerId(id);
	}	
	return null;
    }

    @Override
    public String getConnectionUrl() {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).getConnectionUrl();
	}
	return null;
    }

    @Override
    public Object getCustomObject(String key) {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).getCustomObject(key);
	}
	return null;
    }

    @Override
    public ModuleInfo getModuleInfoForName(String name) throws RemoteException, DunesServerException {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).getModuleInfoForName(name);
	}
	return null;
    }

    @Override
    public SDKTypeDescription getSDKTypeDescription(String sdkType) throws RemoteException, DunesServerException, SDKNoSuchTypeException {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).getSDKTypeDescription(sdkType);
	}
	return null;
    }

    @Override
    public UserToken getUserToken() {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).getUserToken();
	}	
	return null;
    }

    /**
     * With no proxy, the client reports itself as not connected.
     */
    @Override
    public boolean isConnected() {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).isConnected();
	}	
	return false;
    }

    @Override
    public void setCusomObject(String key, Object o) {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).setCusomObject(key,o);
	}	
    }

    @Override
    public void keepAlive() throws RemoteException, DunesServerException {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).keepAlive();
	}
    }

    /**
     * Any exception from the superclass lookup is wrapped in an unchecked RuntimeException, so
     * callers of this override need no checked handling.
     */
    @Override
    public VSOUser getVSOUser() { 
        try {
            return super.getVSOUser(); 
        } catch (Exception ex) {
            throw new RuntimeException("getVSOUser -> Error", ex);
        }
    }

    @Override
    public void addUnnotified(Object value) {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).addUnnotified(value);
	}	
    }

    @Override
    public void clearAllUnnotified() {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).clearAllUnnotified();
	}	
    }

    @Override
    public void clearUnnotified(Object value) {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).clearUnnotified(value);
	}	
    }

    /**
     * Without a proxy, every object counts as unnotified.
     */
    @Override
    public boolean isObjectUnnotified(Object value) {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).isObjectUnnotified(value);
	}	
	return true;
    }

    @Override
    public void removeUnnotified(Object value) {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).removeUnnotified(value);
	}	
    }

    @Override
    public IUserToken getToken() {
	if (originalProxy!=null) {
	    return ((IVSOFactoryClient)originalProxy).getToken();
	}	
	return null;
    }

    /**
     * Unlike the deprecated connectInternal, this forwards to the proxy's own UserToken overload
     * rather than to the IUserToken one.
     */
    @Override
    @Deprecated 
    public void connect(String url, UserToken token) throws RemoteException, LoginException, DunesServerException {
	if (originalProxy!=null) {
	    ((IVSOFactoryClient)originalProxy).connect(url, token);
	}
    }

    /**
     * Looks up objects of the given type whose id field equals id. Zero matches give null, one
     * match gives that object, and two or more raise a DunesServerException naming the type and
     * the id.
     */
    @Override
    public DunesObject findDunesObjectForId(String type, String id) throws RemoteException, DunesServerException {
	DunesQuery query = new DunesQuery(new QueryExpressionEqual("id",id));
	DunesQueryResult result = findForQuery(type, query);
	if (result.getTotalCount()==0){
	    return null;
	}
	else if (result.getTotalCount()==1){
	    return (DunesObject) result.getElements().get(0);
	}
	else {
	    throw new DunesServerException(MessageFormat.format("More than one object of type ''{0}'' was found for given the ID ''{1}''",type,id));
	}
    }

    /**
     * Calls originalProxy directly as an IVSOFactory, with no cast and no null check, so this call
     * needs a proxy to be present.
     */
    @Override
    public void installPluginDynamically(IVSOFactoryClient factory, File file,String pluginName) throws DunesServerException {
        originalProxy.installPluginDynamically(factory, file, pluginName);        
    }
}
