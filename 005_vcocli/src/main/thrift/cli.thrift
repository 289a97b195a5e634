/*
 * Protocol between a remote command-line client and the CLI plug-in: the client lists the open
 * script sessions, resumes or closes one, evaluates code in it and asks for code completions.
 * The Java classes are generated at build time (see the module's pom.xml).
 */
namespace java com.vmware.o11n.plugin.vcocli.proto.thrift

/** Why a request could not be served. */
struct Error {
	1: string message
}

/** One open session, as listed to clients. */
struct ProtoSession {
	1: string id
	2: string name
	3: string runningUser
	4: string ipAddress
	5: string startDate
}

struct EvalRequest {
	1: string sessionId
	2: string code
}

/** The result of the evaluated code as text, or the error. */
struct EvalResponse {
	1: optional string result
	2: optional Error error
}

/** Asks for the names that may complete the end of the code. */
struct CodeCompletionRequest {
	1: string sessionId
	2: string code
}

struct CodeCompletionResponse {
	1: optional list<string> candidates
	2: optional Error error
}

struct CloseSessionRequest {
	1: string sessionId
}

struct StatusResponse {
	1: optional Error error
}

struct GetAvailableSessionsRequest {
}

struct GetAvailableSessionsResponse {
	1: list<ProtoSession> sessions
}

struct ResumeSessionRequest {
	1: string sessionId
}

struct ResumeSessionResponse {
	1: string sessionId
}

service CliConnector {
	EvalResponse eval(1: EvalRequest request)
	StatusResponse closeSession(1: CloseSessionRequest request)
	GetAvailableSessionsResponse getAvailableSessions(1: GetAvailableSessionsRequest request)
	ResumeSessionResponse resumeSession(1: ResumeSessionRequest request)
	CodeCompletionResponse codeCompletion(1: CodeCompletionRequest request)
}
