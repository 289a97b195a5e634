package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * Data Helper-Class for a value passed to or read from a workflow run, exchanged with the remote workflow service.
 */
public class WorkflowTokenAttributeData implements Serializable {
	/**
	 * Part of the serialized form sent across the remote interface; bump when changing fields
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;
}
