/*
 * Defines the operations the Thrift service hands off: one method per RPC, each taking the
 * generated request type and returning its generated response. CliConnectorImpl calls these
 * methods, and CommandHandlerImpl implements them.
 */
package com.vmware.o11n.plugin.vcocli.comm;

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

public interface CommandHandler {
    /**
     * None of these methods declares checked exceptions. Failures therefore reach the caller as
     * returned values, such as an error field or null, or as unchecked exceptions.
     */
    EvalResponse eval(EvalRequest request);

    StatusResponse closeSession(CloseSessionRequest request);

    GetAvailableSessionsResponse getAvailableSessions(GetAvailableSessionsRequest request);

    ResumeSessionResponse resumeSession(ResumeSessionRequest request);

    CodeCompletionResponse codeCompletion(CodeCompletionRequest request);
}
