package ch.dunes.vso.sdk.api;

import java.util.List;

/**
 * A finder a plug-in defines at run time through {@link IRuntimeFinderContributor}.
 */
public interface SDKRuntimeFinderDefinition {

	String getType();

	/**
	 * @return the type of the finder the new one is a child of, or null
	 */
	String getParentType();

	String getDescription();

	String getIcon();

	String getIdAccessor();

	String getScriptingClass();

	boolean isHidden();

	List<SDKRelationDefinition> getRelations();

	List<SDKFinderProperty> getProperties();
}
