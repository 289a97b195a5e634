package ch.dunes.vso.sdk.api.scripting;

/**
 * A parameter of a constructor or method of a run-time scripting object.
 */
public interface ScriptingParameterDefinition {

	String name();

	String type();

	String description();
}
