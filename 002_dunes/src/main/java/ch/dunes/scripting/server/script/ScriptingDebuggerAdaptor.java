/*
 * Receives debugger info and error text for display.
 */
package ch.dunes.scripting.server.script;

public interface ScriptingDebuggerAdaptor {

	public void writeDebuggerInfo(String text);
	public void writeDebuggerError(String text);
	
}
