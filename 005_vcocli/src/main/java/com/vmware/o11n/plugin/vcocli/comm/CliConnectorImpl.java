/*
 * Implements the Thrift CliConnector service by passing each RPC unchanged to the injected
 * CommandHandler. ServerFactoryBean wraps this bean in a CliConnector.Processor. Each method
 * returns whatever the handler returns, including null.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import com.vmware.o11n.plugin.vcocli.proto.thrift.CliConnector;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CloseSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.CodeCompletionResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.GetAvailableSessionsRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.GetAvailableSessionsResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ResumeSessionRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ResumeSessionResponse;
import com.vmware.o11n.plugin.vcocli.proto.thrift.StatusResponse;

import org.apache.thrift.TException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thrift service implementation for CliConnector.
 */
@Component
public class CliConnectorImpl implements CliConnector.Iface {
    /**
     * Injected by Spring. All request logic lives behind this interface, so this class holds no
     * state of its own.
     */
    @Autowired
    private CommandHandler commandHandler;

    /**
     * Holds the Thrift worker thread until the session answers, because CommandHandlerImpl waits
     * on the session's response map.
     */
    public EvalResponse eval(EvalRequest request) throws TException {
        return commandHandler.eval(request);
    }

    public StatusResponse closeSession(CloseSessionRequest request) throws TException {
        return commandHandler.closeSession(request);
    }

    public GetAvailableSessionsResponse getAvailableSessions(GetAvailableSessionsRequest request) throws TException {
        return commandHandler.getAvailableSessions(request);
    }

    /**
     * Returns null when the handler finds no live session with the requested id.
     */
    public ResumeSessionResponse resumeSession(ResumeSessionRequest request) throws TException {
        return commandHandler.resumeSession(request);
    }

    public CodeCompletionResponse codeCompletion(CodeCompletionRequest request) throws TException {
        return commandHandler.codeCompletion(request);
    }
}
