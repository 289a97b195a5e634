package com.vmware.o11n.model.server;

import ch.dunes.util.StringUtil;

import java.io.Serializable;

/**
 * ServerInfo - Encapsulates the server information.
 */
public class ServerInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/** The unique instance id of the node */
	private String instanceId;
	
	/** The current state of the node */
	private NodeState state;

	/** Version of the vCO server */
	private String serverVersion;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String severVersion) {
		this.serverVersion = severVersion;
	}

	public NodeState getState() {
		return state;
	}

	public void setState(NodeState state) {
		this.state = state;
	}

	/**
	 * Returns the number before the first dot, e.g. "7.3.1" gives 7; returns -1 when the version
	 * is null, blank or not numeric.
	 */
	public int getMajorVersion() {
		if (StringUtil.hasText(serverVersion)) {
			try {
				return Integer.valueOf(serverVersion.split("\\.")[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
		
	}

}
