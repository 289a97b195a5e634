/*
 * Carries a description, web address and link label for a plug-in marketplace. Each value is read
 * from a system property when an instance is built, with a built-in default if the property is
 * unset.
 */
package com.vmware.o11n.model.server;

import java.io.Serializable;

public class PluginMarketPlaceInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Read only at construction, so a deserialized copy keeps the values the sender had.
	 */
	private String marketDescription = System.getProperty("com.vmware.o11n.plugins.market.desc", "vRealize Orchestrator plug-in marketplace:");
	private String marketHttpUrl = System.getProperty("com.vmware.o11n.plugins.market.url", "https://solutionexchange.vmware.com/store/category_groups/cloud-management");
	private String httpLinkName = System.getProperty("com.vmware.o11n.plugins.market.link.name","solutionexchange.vmware.com");


	public String getDescription() {
		return marketDescription;
	}

	public String getHttpURL() {
		return marketHttpUrl;
	}

	public String getHttpLinkName() {
		return httpLinkName;
	}

}
