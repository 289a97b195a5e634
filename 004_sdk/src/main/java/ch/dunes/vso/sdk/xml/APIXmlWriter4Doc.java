package ch.dunes.vso.sdk.xml;

import ch.dunes.vso.sdk.SDKModuleDescription;

/**
 * Writes the full documentation of a module's scripting API, in the form of {@link APIXmlWriter},
 * including the members not shown in the API and the hidden finders and properties.
 */
public class APIXmlWriter4Doc extends APIXmlWriter {

	public APIXmlWriter4Doc(SDKModuleDescription module) {
		super(module, true);
	}
}
