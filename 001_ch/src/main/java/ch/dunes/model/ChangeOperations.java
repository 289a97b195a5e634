package ch.dunes.model;

import java.io.Serializable;

/**
 * 
 * Identifiers of the change operations.
 * 
 */

public class ChangeOperations implements Serializable {

	/**
	 * Identifiers are plain strings; the class holds constants only.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * EDIT
	 */
	public static final String EDIT = "edit";

	/**
	 * INS
	 */
	public static final String INS = "ins";

	/**
	 * DEL
	 */
	public static final String DEL = "del";

	/**
	 * REPL
	 */
	public static final String REPL = "repl";

	/**
	 * move
	 */
	public static final String MOVE = "move";

	/**
	 * INS_ROOT - root insertion string
	 */
	public static final String INS_ROOT = "ins-root";

	/**
	 * RM_ROOT - root removal string
	 */
	public static final String RM_ROOT = "rm-root";

	/**
	 * SDK_EDIT - SDK edition
	 */
	public static final String SDK_EDIT = "sdk-edit";

	/**
	 * SDK_DELETE - SDK delete
	 */
	public static final String SDK_DELETE = "sdk-del";

	/**
	 * Invalidate SDK commands
	 */

	public static final String SDK_INVALIDATE = "sdk-invalidate";

}
