package ch.dunes.vso.sdk.api.scripting;

import java.util.Collection;

/**
 * A method of a run-time scripting object: the script name mapped to the Java method.
 */
public interface ScriptingMethodDefinition {

	String scriptName();

	String javaName();

	String description();

	boolean readonly();

	String returnType();

	boolean showInApi();

	Collection<ScriptingParameterDefinition> parameters();
}
