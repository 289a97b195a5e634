package ch.dunes.vso.sdk.api.scripting;

import java.util.Collection;

/**
 * A constructor of a run-time scripting object.
 */
public interface ScriptingConstructorDefinition {

	String description();

	Collection<ScriptingParameterDefinition> parameters();
}
