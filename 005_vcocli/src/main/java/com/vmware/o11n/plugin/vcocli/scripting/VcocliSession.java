package com.vmware.o11n.plugin.vcocli.scripting;

import ch.dunes.scripting.server.script.MainScriptingObject;

import com.vmware.o11n.plugin.vcocli.comm.Session;
import com.vmware.o11n.plugin.vcocli.comm.SessionManager;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CloseSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.StatusResponse;

import org.apache.thrift.TBase;
import org.mozilla.javascript.Context;

/**
 * One open session in the workflow that answers it (see {@link VcocliManager#openSession}).
 */
public class VcocliSession {

    /** The code of the requests by which the plug-in asks whether the session still answers. */
    private static final String KEEP_ALIVE = "_";

    private final SessionManager sessionManager;
    private final Session session;
    private final MainScriptingObject scope;

    VcocliSession(SessionManager sessionManager, Session session, MainScriptingObject scope) {
        this.sessionManager = sessionManager;
        this.session = session;
        this.scope = scope;
    }

    public String getId() {
        return session.getId();
    }

    /**
     * Waits for the next request of the session and answers it: code to evaluate with its result as
     * text or its error, the keep-alive with an empty result, completions with the candidates of the
     * plug-in documentation. A request to close the session, or none in the session's expiry time,
     * ends the session.
     *
     * @return false when the session has ended
     */
    public boolean answerNextRequest() throws InterruptedException {
        TBase<?, ?> request;
        try {
            request = session.getNextRequest();
        } catch (InterruptedException e) {
            sessionManager.closeSession(getId());
            throw e;
        }
        if (request == null) {
            sessionManager.closeSession(getId());
            return false;
        }
        if (request instanceof CloseSessionRequest) {
            // gone from the sessions before the client hears it is closed
            sessionManager.closeSession(getId());
            session.respondTo(new StatusResponse(), request);
            return false;
        }
        if (request instanceof CodeCompletionRequest) {
            CodeCompletionResponse response = new CodeCompletionResponse();
            response.setCandidates(sessionManager.getTypeIntrospector().getCompletions(((CodeCompletionRequest) request).getCode()));
            session.respondTo(response, request);
        } else {
            String code = ((EvalRequest) request).getCode();
            session.respondTo(KEEP_ALIVE.equals(code) ? new EvalResponse() : eval(code), request);
        }
        return true;
    }

    private EvalResponse eval(String code) {
        EvalResponse response = new EvalResponse();
        try {
            response.setResult(Context.toString(scope.executeScript(code, "session " + getId())));
        } catch (RuntimeException e) {
            response.setError(new com.vmware.o11n.plugin.vcocli.proto.thrift.Error(e.getMessage()));
        }
        return response;
    }
}
