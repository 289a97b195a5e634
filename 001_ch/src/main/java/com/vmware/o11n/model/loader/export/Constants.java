/*
 * Shared string constants: metadata property keys, element type names and category path values
 * used by the export code.
 */
package com.vmware.o11n.model.loader.export;

import java.util.Arrays;
import java.util.List;

/**
 * General constants
 */
public final class Constants
{
	/**
	 * Private constructor, so the class cannot be instantiated from outside.
	 */
	private Constants() { };


	/**
	 * Metadata constants
	 */

	public static final String META_TYPE            = "type";
	/**
	 * META_ID and META_NAME are the keys AbstractMetadataHandler fills from an element's id and
	 * name.
	 */
	public static final String META_ID              = "id";
	public static final String META_NAME            = "name";
	public static final String META_CATEGORY        = "categoryPath";
	public static final String META_DESCRIPTION     = "description";
	public static final String META_MIMETYPE        = "mimeType";

	/** Belongs to package ID */
	public static final String META_PACKAGE_OWNER = "pkg-owner";
	/** List of used plugins */
	public static final String META_PACKAGE_USED_PLUGINS = "used-plugins";

	/** Origin of the element */
	public static final String META_ELEMENT_ORIGIN = "transient.elementOrigin";
	/** Resource mapping of the element */
	public static final String META_RESOURCE_MAPPING = "transient.resourceMapping";



	/**
	 * Type names of exported elements. TYPES lists the ones with metadata and leaves out the
	 * deprecated TYPE_WEBVIEW.
	 */
	public static final String TYPE_RESOURCE        = "ResourceElement";
	@Deprecated
	public static final String TYPE_WEBVIEW         = "WebView";
	public static final String TYPE_WORKFLOW        = "Workflow";
	public static final String TYPE_SCRIPT          = "ScriptModule";
	public static final String TYPE_CONFIG          = "ConfigurationElement";
	public static final String TYPE_POLICY          = "PolicyTemplate";

	/** Element types with metadata **/
	public static final List<String> TYPES = Arrays.asList(new String[] {
			Constants.TYPE_RESOURCE,
			Constants.TYPE_WORKFLOW,
			Constants.TYPE_SCRIPT,
			Constants.TYPE_CONFIG,
			Constants.TYPE_POLICY
	});
	
	
	

	/**
	 * Category path constants
	 */

	public static final String CATEGORY_PATH_ROOT   = "";
	public static final String CATEGORY_ROOT_DEFAULT = "";

}
