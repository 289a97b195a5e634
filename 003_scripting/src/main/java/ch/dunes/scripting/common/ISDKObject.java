/*
 * Declares one accessor that returns an object's plugin name as a string.
 */
package ch.dunes.scripting.common;

public interface ISDKObject {
	public String getPluginName();
}
