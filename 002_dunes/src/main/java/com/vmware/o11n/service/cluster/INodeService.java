package com.vmware.o11n.service.cluster;

/**
 * This server node: its id and whether it runs (as opposed to starting, standing by or shutting
 * down).
 */
public interface INodeService {

	/**
	 * @return the id of this node, under which it claims executions and inputs
	 */
	String getInstanceId();

	boolean isNodeRunning();
}
