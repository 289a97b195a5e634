/*
 * Declares control of a script debugger: suspending, resuming, stepping by line, by element, into
 * and out of calls, listing slot entries for a debug location and parent, and evaluating a script
 * string to a string result.
 */
package ch.dunes.model.debugger;

import java.util.List;

public interface IScriptingDebugger
{
	public void suspend();
	
	public void resume();

	public void nextLine();
	
	public void nextElement();
	
	public void stepInto();
	
	public void stepReturn();
	
	public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String parentId);

	public String evalScript(String theScript);
}
