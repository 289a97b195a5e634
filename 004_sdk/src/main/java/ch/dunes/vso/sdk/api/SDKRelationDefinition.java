package ch.dunes.vso.sdk.api;

/**
 * A relation of a run-time finder: its name and the type it leads to.
 */
public interface SDKRelationDefinition {

	String getName();

	String getType();
}
