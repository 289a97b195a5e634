/*
 * Receives script log text together with a name and one of the level constants below.
 */
package ch.dunes.scripting.server.script;

public interface ScriptingCoreAdaptor {

    static final int LOG_DEBUG = -1;
    static final int LOG_ERROR = 2;
    static final int LOG_WARN = 1;
    static final int LOG_INFO = 0;

    void logString(String text, String name, int level);
}
