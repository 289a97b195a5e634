package com.vmware.o11n.service.cluster;

import java.util.UUID;

/**
 * The one node of a server that runs alone: its id is made at start and it runs as long as the
 * server does.
 */
public class NodeService implements INodeService {

	private final String m_instanceId = UUID.randomUUID().toString();

	@Override
	public String getInstanceId() {
		return m_instanceId;
	}

	@Override
	public boolean isNodeRunning() {
		return true;
	}
}
