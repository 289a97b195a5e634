/*
 * Binds a module description to a name so it can act as a ScriptingObjectsContributor: contribute
 * hands the given collection to the module together with the stored name.
 */
package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.scripting.ScriptingObjectDefinition;
import ch.dunes.vso.sdk.api.scripting.ScriptingObjectsContributor;

import java.util.Collection;

public class ScriptingObjectsContributorInternal implements ScriptingObjectsContributor{
	
	private final SDKModuleDescription module;
	private final String name;

	public ScriptingObjectsContributorInternal(SDKModuleDescription module,String name) {
		this.module=module;
		this.name=name;
	}
	public void contribute(Collection<ScriptingObjectDefinition> objects) {
		module.contribute(objects,name);
	}

}
