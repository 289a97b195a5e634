/*
 * Declares the remote operations for SDK plugin objects: finding objects and their children by
 * relation, reading type metadata such as attributes, relations, events and icons, invalidating a
 * plugin or an object, running plugin commands and installing plugins. find, findForId,
 * findRelation and hasChildrenInRelation are each declared twice, once plain and once with a
 * QuerySpec, and each pair shares one VSOMethodId value. Every method carries
 * VSOAllowedServerMode, and only executePluginCommand lists modes, SERVER and PLAYER, and adds
 * AdminRestricted.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.security.annotations.AdminRestricted;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

public interface ISDKModuleFactory {

	/**
	 * Takes a class name and a model name and returns the matches as a DunesQueryResult, unlike
	 * findRelation, which returns a raw List.
	 */
	@VSOMethodId(value = "find")
	@VSOAllowedServerMode
	DunesQueryResult find(String className, String modelName, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

	/**
	 * Looks up one object by class name and id; the result is typed as plain Object.
	 */
	@VSOMethodId( "findForId")
	@VSOAllowedServerMode
	Object findForId(String className, String id, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

	/**
	 * Find the next level of children for the type "className" and the byString
	 */
	@VSOMethodId("findRelation")
	@VSOAllowedServerMode
	List findRelation(String className, String byString,
			String parentId, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

	/**
	 * Takes a relation name and an object id; java.lang.String here is the same type as String
	 * elsewhere.
	 */
	@VSOMethodId("hasChildrenInRelation")
	@VSOAllowedServerMode
	int hasChildrenInRelation(java.lang.String className, java.lang.String relation,
			java.lang.String objectId) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException;

	/**
	 * Takes a plugin by name, while invalidateSDKObject below takes a type and an id.
	 */
	@VSOMethodId("invalidateSDKPlugin")
	@VSOAllowedServerMode
	void invalidateSDKPlugin(String sdkPluginName) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException;

	@VSOMethodId("invalidateSDKObject")
	@VSOAllowedServerMode
	void invalidateSDKObject(String type, String id)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

    /**
    * @return The available types.
    */
   @VSOMethodId("getAvailableTypes")
   @VSOAllowedServerMode
   String[] getAvailableTypes()
      throws RemoteException, DunesServerException;
	
    /**
    * @return The available types including hidden ones.
    */
	@VSOMethodId("getAvailableTypesEx")
	@VSOAllowedServerMode
	String[] getAvailableTypesEx(boolean showHidden)
			throws RemoteException, DunesServerException;
   
	/**
	 * Returns all attributes which exist for the given type.
	 *
	 * @param type
	 * @return FinderAttribute[] The attributes.
	 */
	@VSOMethodId("getAttributesForType")
	@VSOAllowedServerMode
	FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException, RemoteException,
			DunesServerException;
   
	/**
	 * Relations, events and icon data below are each looked up by type name and may throw
	 * SDKNoSuchTypeException; the icon comes back as raw bytes.
	 */
	@VSOMethodId("getRelationsForType")
	@VSOAllowedServerMode
	SDKTypeRelation[] getRelationsForType(String type)
			throws SDKNoSuchTypeException, RemoteException, DunesServerException;

	@VSOMethodId("getEventsForType")
	@VSOAllowedServerMode
	FinderEvent[] getEventsForType(String type)
			throws SDKNoSuchTypeException, RemoteException, DunesServerException;

	@VSOMethodId("getImageDataForType")
	@VSOAllowedServerMode
	byte[] getImageDataForType(String type)
			throws SDKNoSuchTypeException, RemoteException, DunesServerException;
	
	@VSOMethodId("getAllModuleInfo")
	@VSOAllowedServerMode
	ModuleInfo[] getAllModuleInfo() throws RemoteException, DunesServerException;

	/**
	 * Takes a plugin name and a command string, and reports failure through
	 * SDKModuleExecuteCommandException.
	 */
	@VSOMethodId("executePluginCommand")
	@VSOAllowedServerMode(value = { VSOServerMode.SERVER, VSOServerMode.PLAYER })
	@AdminRestricted
	void executePluginCommand(String pluginName, String command)
			throws SDKModuleExecuteCommandException, RemoteException, DunesServerException;

	/****************************************
	 * Query Enabled Plugin support          *
	 ****************************************/

	@VSOMethodId(value = "find")
	@VSOAllowedServerMode
	DunesQueryResult find(String className, String s, QuerySpec qs,
			ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException;

	/**
	 * Same method id as the findForId above; the QuerySpec argument is the only difference.
	 */
	@VSOMethodId("findForId")
	@VSOAllowedServerMode
	Object findForId(String className, String id, QuerySpec qs,
			ConvertorContext context) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException;

	/**
	 * Find the next level of children for the type "className" and the byString
	 */
	@VSOMethodId("findRelation")
	@VSOAllowedServerMode
	List findRelation(String className, String byString,
			String parentId, QuerySpec qs, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

	/**
	 * Like its overload above, takes no ConvertorContext, only the added QuerySpec.
	 */
	@VSOMethodId("hasChildrenInRelation")
	@VSOAllowedServerMode
	int hasChildrenInRelation(java.lang.String className,
			java.lang.String relation, java.lang.String objectId, QuerySpec qs)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

	@VSOMethodId("hasQuerySupport")
	@VSOAllowedServerMode
	boolean hasQuerySupport(String type) throws SDKNoSuchTypeException,
			SDKFinderException, RemoteException, DunesServerException;

	/**
	 * The only method here that does not declare RemoteException; it takes a client factory, the
	 * plugin file and an authorization string.
	 */
	@VSOMethodId("installPluginDynamically")
	@VSOAllowedServerMode
	void installPluginDynamically(IVSOFactoryClient factoryClient, File file, String authorization) throws DunesServerException;
	
}
