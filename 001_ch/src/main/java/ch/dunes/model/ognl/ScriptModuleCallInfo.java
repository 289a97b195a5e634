package ch.dunes.model.ognl;

import ch.dunes.model.dunes.ScriptModule;

/**
 * One script module call found in an OGNL expression: the called module
 * and the argument expressions passed to it.
 */
public class ScriptModuleCallInfo {

    private final ScriptModule scriptModule;

    private String[] arguments;

    public ScriptModuleCallInfo(ScriptModule aScriptModule) {
	this.scriptModule = aScriptModule;
    }

    public ScriptModule getScriptModule() {
	return this.scriptModule;
    }

    public void setArguments(String[] someArguments) {
	this.arguments = someArguments;
    }
}
