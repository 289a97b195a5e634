package ch.dunes.scripting.jsmodel;

import ch.dunes.model.client.IVSOFactoryClient;

import org.mozilla.javascript.Scriptable;

/**
 * Contains hooks for the root of the Javascript engine.
 */
public interface IScriptingRoot extends Scriptable {
	
	/**
	 * Retrieves the configured VSO factory client.
	 * 
	 * @return Returns a handle to the configured factory client.
	 */
	public IVSOFactoryClient getVSOFactoryClient();
	
	/**
	 * Retrieves the execution context of the currently running script.
	 * 
	 * @return The active execution context.
	 */
	public ExecutionContextObject getExecutionContext();

}
