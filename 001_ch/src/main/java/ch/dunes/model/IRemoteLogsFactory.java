/*
 * Declares paged reads of the ScriptingExecutionLog entries of one execution, each returning a
 * LogPageResult typed with IPagingToken; the previous and next page calls take an IPagingToken as
 * their starting point.
 */
package ch.dunes.model;

import ch.dunes.log.IPagingToken;
import ch.dunes.log.LogPageResult;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.annotation.VSOMethodId;

public interface IRemoteLogsFactory
{

    /**
     * Its method id is getLogsBefore, not getLogs.
     */
    @VSOMethodId("getLogsBefore")
    LogPageResult<ScriptingExecutionLog, IPagingToken> getLogs(String executionId, int pageSize, ScriptingExecutionLog currentLog, int before, boolean sorted);
    
    @VSOMethodId("getPrevLogsPage")
    LogPageResult<ScriptingExecutionLog, IPagingToken> getPrevLogsPage(String executionId, int layoutItemsCount, IPagingToken fromToken, int direction);

    @VSOMethodId("getNextLogsPage")
    LogPageResult<ScriptingExecutionLog, IPagingToken> getNextLogsPage(String executionId, int layoutItemsCount, IPagingToken fromToken, int direction);
}
