package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * Data Helper-Class for a workflow run (token), exchanged with the remote workflow service.
 */
public class WorkflowTokenData implements Serializable {
	/**
	 * Part of the serialized form sent across the remote interface; bump when changing fields
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;
}
