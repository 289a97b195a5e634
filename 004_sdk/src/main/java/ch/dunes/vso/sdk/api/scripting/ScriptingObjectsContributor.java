package ch.dunes.vso.sdk.api.scripting;

import java.util.Collection;

/**
 * Takes the scripting objects a plug-in defines at run time.
 */
public interface ScriptingObjectsContributor {

	/**
	 * Adds the objects, replacing earlier run-time objects of the same scripting names.
	 */
	void contribute(Collection<ScriptingObjectDefinition> objects);
}
