package ch.dunes.vso.sdk.api;

import java.util.List;

/**
 * Adaptor whose finders get their id accessor and properties at run time.
 */
public interface IDynamicFinder {

	/**
	 * @return the id accessor expression of the type, or null
	 */
	String getIdAccessor(String type);

	/**
	 * @return the properties of the type, or null for none
	 */
	List<SDKFinderProperty> getProperties(String type);
}
