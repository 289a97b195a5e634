package com.vmware.o11n.model.server;

import ch.dunes.util.network.IPHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * ServerNode - Encapsulates the node information.
 */
public class ServerNode implements Serializable {
	private static final String HOST_ADDRESS_SEPARATOR = ",";

	private static final long serialVersionUID = 1L;

	/** The unique instance id of the node */
	private String instanceId;
	
	/** The host addresses of the node */
	private List<String> hostAddresses;
	
	/** The hostname of the node */
	private String hostName;
	
	/** The current state of the node */
	private volatile NodeState state;
	
	/** The last updated date of the node record */
	private Long lastUpdated;
	
	/** Content version of server node role */
	private int contentVersion;

	public ServerNode() {
	}

	/**
	 * Constructor
	 * @param instanceId
	 */
	public ServerNode(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Constructor
	 * @param instanceId
	 * @param state
	 */
	public ServerNode(String instanceId, NodeState state) {
		this.instanceId = instanceId;
		this.state = state;
	}

	/**
	 * Copy constructor; the host address list is shared with the other node, not copied.
	 */
	public ServerNode(ServerNode another) {
		this.instanceId = another.instanceId;
		this.state = another.state;
		this.hostAddresses = another.hostAddresses;
		this.hostName = another.hostName;
		this.lastUpdated = another.lastUpdated;
		this.contentVersion = another.contentVersion;
	}

	/**
	 * @return instanceId of the node
	 */
	public String getInstanceId() {
		return instanceId;
	}
	
	/**
	 * Set the unique instance id of the node
	 * @param instanceId
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * @return state of the node
	 */
	public NodeState getState() {
		return state;
	}
	
	/**
	 * Set the state of the node
	 * @param state
	 */
	public void setState(NodeState state) {
		this.state = state;
	}

	/**
	 * Returns list of ip address at which the node is running
	 * @return hostAddress of the node
	 */
	public synchronized List<String> getHostAddresses() {
		return hostAddresses;
	}

	public synchronized void setHostAddresses(List<String> hostAddresses) {
		this.hostAddresses = hostAddresses;
	}

	/**
	 * Joins the addresses with commas, e.g. [a, b] gives "a,b"; throws if no list is set.
	 */
	public synchronized String getHostAddressesFormatted() {
		// serialize it to a comma separated list
		StringBuilder strBuilder = new StringBuilder();
		int size = hostAddresses.size();
		for (int i = 0; i < size; i++) {
			strBuilder.append(hostAddresses.get(i));
			if (i < size - 1) {
				strBuilder.append(HOST_ADDRESS_SEPARATOR);
			}
		}
		return strBuilder.toString();
	}

	/**
	 * Parses a comma-separated list into a new list; a string with no comma becomes a single
	 * entry, even if empty.
	 */
	public synchronized void setHostAddressesFormatted(String hostAddress) {
		// deserialize from comma separated list
		hostAddresses = new ArrayList<>();
		if (hostAddress.indexOf(HOST_ADDRESS_SEPARATOR) < 0) {
			hostAddresses.add(hostAddress);
			return;
		}
		// StringTokenizer skips empty tokens, so "a,,b" yields only a and b.
		StringTokenizer tokenizer = new StringTokenizer(hostAddress, HOST_ADDRESS_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			hostAddresses.add(tokenizer.nextToken());
		}
	}

	/**
	 * Set the hostname
	 * @param hostName
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	/**
	 * @return hostName of the node
	 */
	public String getHostName() {
		return hostName;
	}
	
	/**
	 * @return The last updated date of the node record
	 */
	public Long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Set the last updated timestamp date of the node record
	 * @param lastUpdated the lastUpdated to set
	 */
	public void setLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public int getContentVersion() {
	    return contentVersion;
	}

	public void setContentVersion(int contentVersion) {
	    this.contentVersion = contentVersion;
	}

	/**
	 * The last-updated value is appended directly after the hostname with no separator.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[instanceId:").append(instanceId).append(", state: ").append(state)
			.append(", host address: ").append(getHostAddresses() != null ? getHostAddressesFormatted() : null).append(", hostname: ").append(hostName)
			.append(lastUpdated).append("]");
		return sb.toString();
	}

	/**
	 * Get information about the current node
	 * @param instanceId
	 * @param state
	 * @return the local node
	 */
	public static ServerNode getLocalNode(String instanceId, NodeState state) {
		ServerNode sn = new ServerNode(instanceId, state);
		String bindAddress = System.getProperty("server.bind.address");
		if (!IPHelper.ANY_ADDRESSES.contains(bindAddress) && !IPHelper.LOOPBACK_ADDRESSES.contains(bindAddress)) {
			sn.hostAddresses = new ArrayList<String>(1);
			sn.hostAddresses.add(bindAddress);
		} else {
			sn.hostAddresses = new ArrayList<String>(Arrays.asList(IPHelper.getExternalIPAddresses()));
		}
		sn.hostName = IPHelper.getHostname();
		return sn;
	}
}
