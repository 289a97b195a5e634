package ch.dunes.scripting.server.script;

import ch.dunes.model.debugger.ScriptSlotEntry;

/**
 * A variable the debugger shows at the root of a workflow item's script, with where it comes from:
 * an input, an output, the exception binding or the workflow (the
 * <code>ScriptSlotEntry.ORIGIN_*</code> values). Its name is its id.
 */
public class DebugVariable extends ScriptSlotEntry {

	private static final long serialVersionUID = 1L;

	public DebugVariable(String name, int origin) {
		super(name);
		setKey(name);
		setOrigin(origin);
	}
}
