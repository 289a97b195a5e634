package ch.dunes.vso.sdk.api;

/**
 * Adaptor that defines finders at run time; it receives the contributor to hand them to.
 */
public interface IRuntimeFinders {

	void setRuntimeFinderContributer(IRuntimeFinderContributor contributor);
}
