/*
 * Holds the configuration keys and limits for standalone or cluster server mode, and maps each of
 * the four configuration keys to a display label through getConfigName.
 */
package com.vmware.o11n.model.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ServerModeConstants {

	/** The server mode */
	public static final String SERVER_MODE = "com.vmware.o11n.server.mode";

	/** The cluster heartbeat interval in ms */
	public static final String CLUSTER_HEARTBEAT_INTERVAL = "com.vmware.o11n.cluster.heartbeat.interval";

	/** The number of heartbeats for failover */
	public static final String CLUSTER_FAILOVER_HEARTBEATS = "com.vmware.o11n.cluster.failover.heartbeats";

	/** The number of active nodes */
	public static final String CLUSTER_ACTIVE_NODES = "com.vmware.o11n.cluster.active.nodes";
	
	/**
	 * Labels returned by getConfigName; for example, getConfigName(SERVER_MODE) gives "SERVER
	 * MODE".
	 */
	public static final String SERVER_MODE_NAME = "SERVER MODE";
	public static final String ACTIVE_NODES_NAME = "ACTIVE NODES";
	public static final String HEARTBEAT_INTERVAL_NAME = "HEARTBEAT INTERVAL";
	public static final String FAILOVER_HEARTBEATS_NAME = "FAILOVER HEARTBEATS";
	
	public static final String STANDALONE_MODE = "standalone";
	public static final String CLUSTER_MODE = "cluster";
	
	public static final String VIRTUAL_NODE_ID = "_virtual_";

	public static final int MIN_CLUSTER_HEARTBEAT_INTERVAL = 1000; // 1 second
	public static final int MIN_CLUSTER_FAILOVER_HEARTBEATS = 1;
	
	public static final int DEFAULT_CLUSTER_HEARTBEAT_INTERVAL = 12000;
	public static final int DEFAULT_CLUSTER_FAILOVER_HEARTBEATS = 10;

	public static final int DEFAULT_ACTIVE_NODES = 1;

	/**
	 * Filled once in the static initializer and wrapped unmodifiable, so callers cannot change a
	 * label. A key outside the four mapped keys, including null, yields null from getConfigName.
	 */
	private static final Map<String, String> configNames;
	static {
		// The double-brace block creates an anonymous HashMap subclass whose instance initializer
		// adds the four entries.
		Map<String, String> map = new HashMap<String, String>() {
			{
				put(SERVER_MODE, SERVER_MODE_NAME);
				put(CLUSTER_ACTIVE_NODES, ACTIVE_NODES_NAME);
				put(CLUSTER_HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL_NAME);
				put(CLUSTER_FAILOVER_HEARTBEATS, FAILOVER_HEARTBEATS_NAME);
			}
		};
		configNames = Collections.unmodifiableMap(map);
	}

	public static String getConfigName(String configKey) {
		return configNames.get(configKey);
	}

	/**
	 * The private constructor means the class is used only through its static members.
	 */
	private ServerModeConstants() {

	}
}
