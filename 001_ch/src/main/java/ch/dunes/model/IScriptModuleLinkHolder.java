/*
 * Lets a holder's collection of ScriptModuleLink items be read or replaced through a setter.
 */
package ch.dunes.model;

import java.util.Collection;

public interface IScriptModuleLinkHolder {

	public abstract Collection<ScriptModuleLink> getScriptModuleLinks();

	public abstract void setScriptModuleLinks(
			Collection<ScriptModuleLink> scriptModuleLinks);

}
