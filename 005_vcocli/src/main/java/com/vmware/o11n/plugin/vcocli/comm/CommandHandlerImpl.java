/*
 * Routes remote client requests to sessions held by the injected SessionManager, looking each one
 * up by the session id the request carries. Eval, close and code-completion requests are pushed
 * onto the found session, and the response is then fetched from it with the same request object;
 * these three methods return null if that wait is interrupted. Unknown ids get a response carrying
 * the shared session-terminated error, except resume, which returns null. Listing sessions reads
 * no field of its request.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import com.vmware.o11n.plugin.vcocli.proto.thrift.CloseSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.GetAvailableSessionsRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.GetAvailableSessionsResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ProtoSession;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ResumeSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ResumeSessionResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.StatusResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handling the communication with the Vcocli workflow.
 */
@Component
public class CommandHandlerImpl implements CommandHandler {

    /**
     * Injected by Spring; every handler method reads sessions from it.
     */
    @Autowired
    private SessionManager sessionManager;

    private static final Logger log = LoggerFactory.getLogger(CommandHandlerImpl.class);

    /**
     * The answer to a request whose session is no longer known.
     */
    private static com.vmware.o11n.plugin.vcocli.proto.thrift.Error sessionTerminated() {
        // A new Error is built on each call, so no two responses share one instance.
        com.vmware.o11n.plugin.vcocli.proto.thrift.Error error = new com.vmware.o11n.plugin.vcocli.proto.thrift.Error();
        error.setMessage("Session was terminated. Possible reasons are session expiration or the workflow was canceled.");
        return error;
    }

    @Override
    public EvalResponse eval(EvalRequest request) {
        // A null lookup means the id is not known to the manager, which the else branch answers
        // with the terminated error.
        Session session = sessionManager.getSession(request.getSessionId());
        if (session != null) {
            try {
                // The request is pushed before its response is fetched, and the same request
                // object goes to both calls; the cast below throws ClassCastException if the
                // session answers with anything other than an EvalResponse.
                session.pushRequest(request);
                final EvalResponse res = (EvalResponse) session.getResponse(request);
                return res;
            } catch (InterruptedException e) {
                // On interruption the trace goes to standard error, not the logger, and the caller
                // receives null rather than an error response.
                e.printStackTrace();
                return null;
            }
        } else {
            EvalResponse res = new EvalResponse();
            res.setError(sessionTerminated());
            return res;
        }

    }

    @Override
    public StatusResponse closeSession(CloseSessionRequest request) {
        Session session = sessionManager.getSession(request.getSessionId());
        // Guard clause gives the same terminated answer as eval, wrapped in a StatusResponse.
        if (session == null) {
            StatusResponse res = new StatusResponse();
            res.setError(sessionTerminated());
            return res;
        }
        try {
            session.pushRequest(request);
            final StatusResponse res = (StatusResponse) session.getResponse(request);
            return res;
        } catch (InterruptedException e) {
            // Unlike eval and completion, the interruption is reported through the class logger.
            log.error("Error getting response ", e);
            return null;
        }
    }

    @Override
    public GetAvailableSessionsResponse getAvailableSessions(GetAvailableSessionsRequest request) {
        // Returns the manager's list as is; the request argument is not consulted.
        List<ProtoSession> protoSessions = sessionManager.getActiveSessions();
        GetAvailableSessionsResponse response = new GetAvailableSessionsResponse();
        response.setSessions(protoSessions);
        return response;
    }

    @Override
    public ResumeSessionResponse resumeSession(ResumeSessionRequest request) {
        Session session = sessionManager.getSession(request.getSessionId());
        // Stays null for an unknown id, so resume gives no terminated error, unlike the other
        // lookups.
        ResumeSessionResponse res = null;
        if (session != null) {
            res = new ResumeSessionResponse();
            // The id echoed back is taken from the found session rather than copied from the
            // request.
            res.setSessionId(session.getId());
        }
        return res;
    }

    @Override
    public CodeCompletionResponse codeCompletion(CodeCompletionRequest request) {
        Session session = sessionManager.getSession(request.getSessionId());
        if (session != null) {
            try {
                session.pushRequest(request);
                // Same push-then-fetch pattern as eval, cast to CodeCompletionResponse.
                final CodeCompletionResponse res = (CodeCompletionResponse) session.getResponse(request);
                return res;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            CodeCompletionResponse res = new CodeCompletionResponse();
            res.setError(sessionTerminated());
            return res;
        }
    }
}
