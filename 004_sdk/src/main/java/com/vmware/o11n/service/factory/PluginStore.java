/*
 * Passes the repository's plug-in inventory calls through to one ScriptingSDK. Calls that look up,
 * invalidate or run plug-in objects first go through session(), which resolves the caller's
 * session id and opens an SDK session for it when the SDK has none active. Type metadata calls
 * (available types, attributes, relations, events, images, module info) and the dynamic install
 * pass straight through without a session, so they do not depend on a current user. The SDK
 * reference is the only state the store holds.
 */
package com.vmware.o11n.service.factory;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.ModulesFactory;
import ch.dunes.vso.sdk.api.query.QuerySpec;
import ch.dunes.vso.sdk.mbean.ScriptingSDK;

import com.vmware.o11n.security.auth.IVcoUserToken;

import java.io.File;
import java.util.List;

/**
 * The inventory of the plug-ins: the repository's SDK calls go to the plug-in loader, in the SDK
 * session of the caller's session, made on its first call (and ended when the caller
 * disconnects). Types are "module:type", e.g. "vc:VirtualMachine".
 */
public class PluginStore {

	/**
	 * The single SDK every method delegates to; it is set once in the constructor and never
	 * replaced.
	 */
	private final ScriptingSDK m_sdk;

	public PluginStore(ScriptingSDK sdk) {
		m_sdk = sdk;
	}

	public DunesQueryResult find(String type, String query, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		// session() is evaluated as the first argument, so the SDK session exists before the find
		// runs; if opening it fails, a DunesServerException is thrown before any lookup.
		return m_sdk.find(session(), type, query, context);
	}

	public DunesQueryResult find(String type, String query, QuerySpec qs, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		// Same as the plain find, with the QuerySpec handed to the SDK unchanged.
		return m_sdk.find(session(), type, query, qs, context);
	}

	public Object findForId(String type, String id, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		return m_sdk.findForId(session(), type, id, context);
	}

	public Object findForId(String type, String id, QuerySpec qs, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		return m_sdk.findForId(session(), type, id, qs, context);
	}

	public List findRelation(String type, String parentId, String relation, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		// The relation is looked up from the object of that type whose id is parentId, in the
		// caller's SDK session.
		return m_sdk.findRelation(session(), type, parentId, relation, context);
	}

	public List findRelation(String type, String parentId, String relation, QuerySpec qs, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		return m_sdk.findRelation(session(), type, parentId, relation, qs, context);
	}

	/**
	 * @return 1 yes, 0 no, -1 unknown
	 */
	public int hasChildrenInRelation(String type, String parentId, String relation)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		return m_sdk.hasChildrenInRelation(session(), type, parentId, relation);
	}

	public int hasChildrenInRelation(String type, String parentId, String relation, QuerySpec qs)
			throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		return m_sdk.hasChildrenInRelation(session(), type, parentId, relation, qs);
	}

	/**
	 * @param type
	 *            a type of the plug-in, or its name
	 */
	public boolean hasQuerySupport(String type) throws DunesServerException {
		// A value containing ':' such as "vc:VirtualMachine" is reduced through
		// ModulesFactory.getModuleNameForType, while a plain plug-in name such as "vc" is passed
		// as it is; a null type throws at indexOf.
		return m_sdk.hasQuerySupport(session(), type.indexOf(':') < 0 ? type : ModulesFactory.getModuleNameForType(type));
	}

	public void invalidateSDKPlugin(String pluginName) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		// Even a plug-in-wide invalidation goes through session(), so it also opens the caller's
		// SDK session when none is active.
		m_sdk.invalidateSDKPlugin(session(), pluginName);
	}

	public void invalidateSDKObject(String type, String id) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
		m_sdk.invalidateSDKObject(session(), type, id);
	}

	public void executePluginCommand(String pluginName, String command) throws SDKModuleExecuteCommandException, DunesServerException {
		m_sdk.executePluginCommand(session(), pluginName, command);
	}

	public String[] getAvailableTypes() {
		// No session is needed here, because the type catalogue is read without a caller.
		return m_sdk.getAvailableTypes();
	}

	public String[] getAvailableTypesEx(boolean showHidden) {
		// Maps to the SDK overload that takes showHidden.
		return m_sdk.getAvailableTypes(showHidden);
	}

	public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException {
		return m_sdk.getAttributesForType(type);
	}

	public SDKTypeRelation[] getRelationsForType(String type) throws SDKNoSuchTypeException {
		return m_sdk.getRelationsForType(type);
	}

	public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException {
		return m_sdk.getEventsForType(type);
	}

	public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException {
		return m_sdk.getImageDataForType(type);
	}

	public ModuleInfo[] getAllModuleInfo() {
		return m_sdk.getAllModuleInfo();
	}

	/**
	 * Loads the plug-in archive (a file of the server) and runs its server-side installation
	 * through the given client, unless a plug-in of that name was installed before.
	 */
	public void installPluginDynamically(IVSOFactoryClient factory, File file, String pluginName) throws DunesServerException {
		// Uses the given factory client instead of session(), so no SDK session is opened for this
		// call.
		m_sdk.installPluginDynamically(factory, file, pluginName);
	}

	/**
	 * @return the caller's session, with an SDK session of its own
	 */
	private String session() throws DunesServerException {
		IVcoUserToken user = VSOFactoryStore.currentUser();
		// The SDK keeps one session per caller session id, so later calls from the same caller
		// reuse it instead of creating another.
		if (!m_sdk.hasActiveSession(user.getSessionId())) {
			// The new SDK session is keyed by the caller's session id and carries the user's
			// token.
			m_sdk.createSDKSession(user.getSessionId(), user.getToken());
		}
		// The same id is returned whether the SDK session was just created or already active.
		return user.getSessionId();
	}
}
