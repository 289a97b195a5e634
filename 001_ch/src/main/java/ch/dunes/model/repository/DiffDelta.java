/*
 * Serializable holder for a repository Status, returned by diff.
 */
package ch.dunes.model.repository;

import java.io.Serializable;

public class DiffDelta implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Status status;
	
}
