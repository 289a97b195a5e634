package ch.dunes.vso.sdk.api.scripting;

import java.util.Collection;

/**
 * A scripting object a plug-in defines at run time: the Java class behind a scripting name.
 */
public interface ScriptingObjectDefinition {

	String scriptingName();

	String javaClassName();

	String description();

	String externalUrl();

	/**
	 * @return the datasource the singleton is created from, or null when not a singleton
	 */
	String singletonDatasource();

	String singletonName();

	boolean strict();

	boolean dynamic();

	boolean dynamicInvocation();

	Collection<ScriptingConstructorDefinition> constructors();

	Collection<ScriptingMethodDefinition> methods();

	Collection<ScriptingAttributeDefinition> attributes();
}
