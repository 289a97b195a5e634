/*
 * Extends the factory client with several additions: listener registration, a log factory and a
 * lock object. It also adds a buffer of execution logs keyed by execution id, plus switches for
 * notifications and SSL trust store settings.
 */
package ch.dunes.model.client;

import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.ILogFactory;
import ch.dunes.util.DunesServerException;

import java.util.Collection;

public interface IWorkflowAppFactoryClient extends IVSOFactoryClient {
	
	public void addPolicyFactoryClientListener(VSOFactoryClientListener listener);
	/**
	 * The execution log methods share their names and parameters with ExecutionLogsCache,
	 * including the per-id size limit.
	 */
	public void setMaximumExecutionLogSize(int size);
	public ILogFactory getLogFactory() throws DunesServerException;
	public Object getLocker();
	public void clearExecutionLog(String executionID);
	public void pushExecutionLog(ScriptingExecutionLog executionLog);
	public Collection<ScriptingExecutionLog> getExecutionLog(String executionID);
	public Collection<ScriptingExecutionLog> getLatestExecutionLog(String executionID);
	public ScriptingExecutionLog getFirstExecutionLog(String executionId);
	public void pushExecutionLog(Collection<ScriptingExecutionLog> executionLogs);	
	public void setNotificationEnabled(boolean enable);
	public void setSSLTrustStorePath(String path);
	public void setSSLTrustStorePassword(String password);
	
	public void removePolicyFactoryClientListener(VSOFactoryClientListener listener);
}
