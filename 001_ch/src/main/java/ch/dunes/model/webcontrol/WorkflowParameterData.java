package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * Data Helper-Class for a parameter of a workflow (input, output or attribute), exchanged with the remote workflow service.
 */
public class WorkflowParameterData implements Serializable {
	/**
	 * Part of the serialized form sent across the remote interface; bump when changing fields
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;
}
