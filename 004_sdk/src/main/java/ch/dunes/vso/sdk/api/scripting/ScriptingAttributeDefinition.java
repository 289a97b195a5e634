package ch.dunes.vso.sdk.api.scripting;

/**
 * An attribute of a run-time scripting object: the script name mapped to the Java property.
 */
public interface ScriptingAttributeDefinition {

	String scriptName();

	String javaName();

	String description();

	boolean readonly();

	String type();

	boolean showInApi();
}
