package com.vmware.o11n.service.script;

import ch.dunes.model.IVSOFactory;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * Runs scripts and actions on the server, as the given user, and returns the values the caller asks
 * for.
 */
public interface IScriptLauncher {

	/**
	 * Runs a script with the given arguments in scope.
	 * 
	 * @param desiredValues
	 *            names of the script variables to return
	 */
	ScriptProperty[] executeScript(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args,
			String[] desiredValues) throws DunesServerException;

	/**
	 * Runs an action's script as the function <code>functionName</code>.
	 */
	ScriptProperty[] executeFunction(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args,
			String[] desiredValues, String functionName, String actionFullName, String scriptModuleId)
			throws DunesServerException;
}
