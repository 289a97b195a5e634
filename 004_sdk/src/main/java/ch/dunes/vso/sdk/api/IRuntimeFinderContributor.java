package ch.dunes.vso.sdk.api;

import java.util.Collection;

/**
 * Takes the finders a plug-in defines at run time.
 */
public interface IRuntimeFinderContributor {

	/**
	 * Replaces the run-time finders of the plug-in with the given ones.
	 */
	void setRuntimeFinders(Collection<SDKRuntimeFinderDefinition> finders);
}
