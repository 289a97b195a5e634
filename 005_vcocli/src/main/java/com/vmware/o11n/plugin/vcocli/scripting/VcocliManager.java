package com.vmware.o11n.plugin.vcocli.scripting;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;

import com.vmware.o11n.plugin.vcocli.VcocliAdaptor;
import com.vmware.o11n.plugin.vcocli.comm.SessionManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;

/**
 * The plug-in's singleton in scripts (<code>Vcocli</code>): opens the sessions that the remote
 * clients list, resume and send their requests to.
 */
public class VcocliManager {

    private final SessionManager sessionManager;

    public VcocliManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Called by the plug-in loader when a script first uses the singleton.
     */
    public static VcocliManager createScriptingSingleton(IPluginAdaptor adaptor, IPluginFactory factory) {
        return new VcocliManager(((VcocliAdaptor) adaptor).getSessionManager());
    }

    /**
     * Opens the session of a workflow run: its id is the token's, its name the token's title, its
     * user the token's running user, its address this server's. Loads the plug-in documentation the
     * completions come from. The session's code runs in a script scope of its own below the scope of
     * the calling script, so it sees what that script sees (<code>System</code>, <code>Server</code>,
     * <code>workflow</code>, its variables) and keeps its own variables from one request to the next.
     */
    public VcocliSession openSession(WorkflowToken token) throws UnknownHostException {
        MainScriptingObject caller = MainScriptingObject.findInScope(ScriptRuntime.getTopCallScope(Context.getCurrentContext()));
        MainScriptingObject scope = new MainScriptingObject(caller.getFactory(), caller.getLoggingService(), token.getId(),
                MainScriptingObject.MODE_WORKFLOW, caller);
        sessionManager.createSession(token.getId(), token.getTitle(), token.getRunningUserName(),
                InetAddress.getLocalHost().getHostAddress(), new Date());
        sessionManager.loadDocumentation(token);
        return new VcocliSession(sessionManager, sessionManager.getSession(token.getId()), scope);
    }
}
