/*
 * Declares a single query that reports whether an object is currently in debug mode.
 */
package ch.dunes.model.debugger;

public interface IDebuggable
{
	public boolean isInDebugMode();
}
