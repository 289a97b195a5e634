/*
 * Passes the run-time finder definitions set on this contributor to its module, together with the
 * name it was built with.
 */
package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.IRuntimeFinderContributor;
import ch.dunes.vso.sdk.api.SDKRuntimeFinderDefinition;

import java.util.Collection;

/**
 * Hands the run-time finders of one datasource to its module.
 */
public class RuntimeFinderContributorInternal implements IRuntimeFinderContributor {

	private final SDKModuleDescription module;
	private final String name;

	public RuntimeFinderContributorInternal(SDKModuleDescription module, String name) {
		this.module = module;
		this.name = name;
	}

	@Override
	public void setRuntimeFinders(Collection<SDKRuntimeFinderDefinition> finders) {
		// The same name goes with each call, so every definition set through this object reaches
		// the module under that one name.
		module.setRuntimeFinders(finders, name);
	}
}
